package com.example.max.datloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okio.Buffer;
import okio.ForwardingSource;
import okio.Okio;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.TrackerServer;

/**
 * What the device and its host give the app in a run: the server stand-in, Play Services
 * installed, the app's icon; and a wait that lets the app's threads and main looper run.
 */
final class Host {
    static Context start() {
        TrackerServer.ensureStarted();
        System.clearProperty("stub.data");
        // no admin's user choice kept from an earlier test
        System.getProperties().keySet().removeIf(key -> key.toString().startsWith("stub.selected_user."));
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(context.getPackageManager()).installPackage(gms);
        shadowOf(context.getPackageManager()).setApplicationIcon(context.getPackageName(), new ColorDrawable());
        return context;
    }

    /** Logs in through the form as the user does; gives the Intent of the screen the login opens. */
    static Intent logIn(String user, String password, boolean remember) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> login.findViewById(R.id.login_form).isShown());
        ((EditText) login.findViewById(R.id.login)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((CheckBox) login.findViewById(R.id.remember_box)).setChecked(remember);
        login.findViewById(R.id.login_sign_in_button).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /** The form a request posts ("" for none). */
    static String form(Interceptor.Chain chain) throws java.io.IOException {
        if (chain.request().body() == null) return "";
        Buffer body = new Buffer();
        chain.request().body().writeTo(body);
        return body.readUtf8();
    }

    /** Passes each answer on; that to a form holding formPart with a body that counts its closing in closed. */
    static Interceptor countClosedBodies(String formPart, AtomicInteger closed) {
        return chain -> {
            Response response = chain.proceed(chain.request());
            if (!form(chain).contains(formPart)) return response;
            ResponseBody body = response.body();
            ForwardingSource source = new ForwardingSource(body.source()) {
                @Override
                public void close() throws java.io.IOException {
                    closed.incrementAndGet();
                    super.close();
                }
            };
            return response.newBuilder().body(ResponseBody.create(body.contentType(), body.contentLength(), Okio.buffer(source))).build();
        };
    }

    /** The drawer's way back to monitoring: the map screen opens as a new, cleared task and this screen ends. */
    static void returnsToMonitoring(Activity screen) {
        ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.alarm_to_monitoring, 0);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(screen.isFinishing());
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
