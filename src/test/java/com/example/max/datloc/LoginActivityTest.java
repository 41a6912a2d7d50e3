/*
 * Robolectric tests of LoginActivity against the stub tracker server, each started through
 * Host.start. submit fills and sends the form, opens waits for the next screen's Intent and checks
 * it, and one reads a single value from the app's SQLite database to check what a login stored.
 * remember leaves a stored session of demo, so a later open(null) logs in by itself. Tests steer
 * the server and client through JVM-wide state: the static httpClient's interceptors and the
 * stub.data and stub.push.demo system properties. retry clears both before tapping Retry.
 */
package com.example.max.datloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.jaredrummler.android.device.DeviceName;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import main.java.com.mindscapehq.android.raygun4android.RaygunClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * The snackbar's text view, found through the activity's views once a snackbar is up.
     */
    private static final int SNACK_TEXT = com.google.android.material.R.id.snackbar_text;

    /**
     * setup runs the activity through create, start and resume; a null Intent starts it as a
     * normal launch would.
     */
    private static LoginActivity open(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static void submit(LoginActivity a, String login, String password, boolean remember) {
        // The form stays hidden while an automatic login or progress is showing, so typing waits
        // for it.
        Host.waitFor(() -> a.findViewById(R.id.login_form).isShown());
        field(a, R.id.login).setText(login);
        field(a, R.id.password).setText(password);
        ((CheckBox) a.findViewById(R.id.remember_box)).setChecked(remember);
        a.findViewById(R.id.login_sign_in_button).performClick();
    }

    private static EditText field(LoginActivity a, int id) {
        return (EditText) a.findViewById(id);
    }

    /** Waits for the screen the login opens, checks it and takes its Intent off the queue. */
    private static Intent opens(LoginActivity a, Class<?> screen) {
        Host.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A remembered session of demo, made through the form. */
    private static void remember() {
        Host.start();
        LoginActivity a = open(null);
        submit(a, "demo", "demo123", true);
        opens(a, MainActivity.class);
    }

    /**
     * First column of the first row; null both when no row comes back and when the value is SQL
     * NULL, and the database and cursor are closed either way.
     */
    private static String one(String sql) {
        try (SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
             Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static void assertError(LoginActivity a, int fieldId, int textId) {
        // String.valueOf turns a missing error into "null", so the check fails with a message
        // rather than a NullPointerException.
        assertEquals(a.getString(textId), String.valueOf(field(a, fieldId).getError()));
    }

    /** Waits for the snackbar with that text, lets the network work again and taps Retry. */
    private static void retry(LoginActivity a, int textId) {
        Host.waitFor(() -> a.findViewById(SNACK_TEXT) != null);
        assertEquals(a.getString(textId), ((TextView) a.findViewById(SNACK_TEXT)).getText().toString());
        // Clearing every interceptor and the data override lets the retried request reach the stub
        // normally.
        LoginActivity.httpClient.interceptors().clear();
        System.clearProperty("stub.data");
        a.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
    }

    @Test
    public void logInRemembered() {
        remember();
        // A remembered user keeps its password and a non-empty token, and main's session_user
        // points at that row.
        String user = one("SELECT _id FROM users WHERE login = 'demo' AND password = 'demo123' AND token <> ''");
        assertEquals(user, one("SELECT session_user FROM main"));
        // Counts match the stub's default data: two groups and three trackers for demo.
        assertEquals("2", one("SELECT count(*) FROM groups"));
        assertEquals("3", one("SELECT count(*) FROM trackers WHERE user_id = " + user));
    }

    @Test
    public void logInNotRemembered() {
        Host.start();
        LoginActivity a = open(null);
        submit(a, "demo", "demo123", false);
        Intent intent = opens(a, MainActivity.class);
        assertEquals("demo", intent.getStringExtra("login"));
        assertEquals("demo123", intent.getStringExtra("password"));
        // Without remembering, login, password and the 32-character token go to the next screen in
        // the Intent instead, and no user row is written.
        assertEquals(32, intent.getStringExtra("token").length());
        assertEquals("0", one("SELECT count(*) FROM users"));
    }

    @Test
    public void logInWithAlarmDataOpensAlarmScreen() {
        Host.start();
        LoginActivity a = open(null);
        submit(a, "alarm", "alarm123", false);
        opens(a, AlarmActivity.class);
        // The alarm user's alarm data is stored on its row, reached through main's session_user.
        assertTrue(one("SELECT alarm_data FROM users, main WHERE users._id = session_user").contains("Warehouse"));
    }

    @Test
    public void autoLoginOnStart() {
        remember();
        // Cleared so the final check proves the automatic login sent the push token again.
        System.clearProperty("stub.push.demo");
        LoginActivity a = open(null);
        assertFalse(a.findViewById(R.id.login_form).isShown());
        opens(a, MainActivity.class);
        // The form stays hidden before and after the automatic login.
        assertFalse(a.findViewById(R.id.login_form).isShown());
        assertTrue(System.getProperty("stub.push.demo") != null);
    }

    @Test
    public void pushTokenStoredAndSentAtLogin() {
        Host.start();
        System.clearProperty("stub.push.demo");
        LoginActivity a = open(null);
        submit(a, "demo", "demo123", false);
        opens(a, MainActivity.class);
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(token, one("SELECT fcm_token FROM main"));
        // The stub records the token, device name and Android release, joined by bars.
        assertEquals(token + "|" + DeviceName.getDeviceName() + "|Android " + Build.VERSION.RELEASE,
                System.getProperty("stub.push.demo"));
    }

    /** Play services that give no push token (say, no network at the first start). */
    @Implements(FirebaseInstanceId.class)
    public static class NoPushToken {
        @Implementation
        protected Task<InstanceIdResult> getInstanceId() {
            // A failed task, so the activity must handle having no token.
            return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        }
    }

    @Test
    @Config(shadows = NoPushToken.class, instrumentedPackages = "com.google.firebase.iid")
    public void noPushTokenStillShowsTheForm() {
        Host.start();
        LoginActivity a = open(null);
        Host.waitFor(() -> a.findViewById(R.id.login_form).isShown());
        assertEquals(null, one("SELECT fcm_token FROM main"));
    }

    @Test
    public void crashReportingSetUpAtStart() {
        // The default handler is JVM-wide, so the old one is put back even when the check fails.
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        try {
            Host.start();
            open(null);
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof RaygunClient.RaygunUncaughtExceptionHandler);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }

    @Test
    public void formChecksSendNothing() {
        Host.start();
        LoginActivity a = open(null);
        String[] values = {"", "ab#c", "ab"};
        int[] loginErrors = {R.string.error_field_required, R.string.error_invalid_login_1, R.string.error_invalid_login_2};
        int[] passwordErrors = {R.string.error_field_required, R.string.error_invalid_password_1, R.string.error_invalid_password_2};
        for (int i = 0; i < 3; i++) {
            // Each value serves as the login in one round and the password in the one before, e.g.
            // round 0 sends login "" and password "ab#c", which must give required and the first
            // invalid-password message.
            submit(a, values[i], values[(i + 1) % 3], false);
            assertError(a, R.id.login, loginErrors[i]);
            assertError(a, R.id.password, passwordErrors[(i + 1) % 3]);
            // No running call means the checks stopped the login before any request.
            assertEquals(0, LoginActivity.httpClient.getDispatcher().getRunningCallCount());
        }
    }

    @Test
    public void unknownLoginAndWrongPassword() {
        remember();
        // The exit extra keeps the remembered session from logging in by itself, so the form is
        // free for typing.
        LoginActivity a = open(new Intent().putExtra("exit", true));
        submit(a, "no.such_user-1 x", "demo123", false);
        Host.waitFor(() -> field(a, R.id.login).getError() != null);
        assertError(a, R.id.login, R.string.login_not_found);
        submit(a, "demo", "wrong", false);
        Host.waitFor(() -> field(a, R.id.password).getError() != null);
        assertError(a, R.id.password, R.string.password_incorrect);
        // the stored password no longer works for the automatic login
        try (SQLiteDatabase db = new DatabaseHelper(a).getWritableDatabase()) {
            // The stored password differs from the server's, so the next automatic login is
            // refused with its own message on the password field.
            db.execSQL("UPDATE users SET password = 'old123'");
        }
        LoginActivity auto = open(null);
        Host.waitFor(() -> field(auto, R.id.password).getError() != null);
        assertError(auto, R.id.password, R.string.password_has_change);
    }

    @Test
    public void noAnswerOrServerErrorOffersRetry() throws Exception {
        Host.start();
        LoginActivity a = open(null);
        LoginActivity.httpClient.interceptors().add(chain -> {
            // Every request fails as if there were no network, which shows the first internet
            // error with Retry.
            throw new IOException("no route");
        });
        submit(a, "demo", "demo123", true);
        retry(a, R.string.error_internet_1);
        opens(a, MainActivity.class);
        // the automatic login gets an HTTP error (the server cannot read its data), so does its
        // first retry, whose error body is closed
        System.setProperty("stub.data", "/nonexistent");
        LoginActivity auto = open(null);
        Host.waitFor(() -> auto.findViewById(SNACK_TEXT) != null);
        AtomicInteger closed = new AtomicInteger();
        LoginActivity.httpClient.interceptors().add(Host.countClosedBodies("login=demo", closed));
        auto.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // The first retry also fails; its error body must be closed once before the second message
        // is checked.
        Host.waitFor(() -> closed.get() == 1);
        retry(auto, R.string.error_internet_2);
        // After the last retry succeeds, the map screen opens without the form ever showing.
        opens(auto, MainActivity.class);
        assertFalse(auto.findViewById(R.id.login_form).isShown());
    }

    @Test
    public void exitOrMissingPlayServicesStopAutoLogin() {
        remember();
        LoginActivity exit = open(new Intent().putExtra("exit", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(exit.findViewById(R.id.login_form).isShown());
        // With exit, nothing is started and the form shows.
        assertNull(shadowOf(exit).peekNextStartedActivity());
        Context context = RuntimeEnvironment.getApplication();
        // Without the Play Services package, a dialog is shown and neither form nor progress
        // appears.
        shadowOf(context.getPackageManager()).removePackage("com.google.android.gms");
        LoginActivity missing = open(null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, missing.findViewById(R.id.login_progress).getVisibility());
        assertFalse(missing.findViewById(R.id.login_form).isShown());
    }
}
