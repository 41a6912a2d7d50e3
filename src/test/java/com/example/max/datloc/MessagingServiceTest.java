/*
 * Tests the push-message service under Robolectric by calling onMessageReceived directly with
 * messages built from a Bundle. Each test first logs in, resets the service's static counter,
 * timer flag and the stub.fcm_confirmed property, and only then builds the service, so nothing
 * carries over from an earlier push or test. pushMessages checks which notifications are shown,
 * which screen each opens, and which messages reach the notifications table. confirmRetries counts
 * the confirmation sends that pass through interceptors added to the shared
 * LoginActivity.httpClient. In pushMessages the interceptors are removed again before the next
 * request that must reach the server unchanged.
 */
package com.example.max.datloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    /**
     * The resets come after logging in and before the service is built. Clearing
     * stub.fcm_confirmed means the wait in pushMessages can only be met by this test's own
     * confirmation.
     */
    private static MyFirebaseMessagingService logInAndStart() {
        AlarmActivityTest.logIn();
        MyFirebaseMessagingService.messageCount = 0;
        MyFirebaseMessagingService.clearTimerFlag();
        System.clearProperty("stub.fcm_confirmed");
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /**
     * Each message gets a title of "T" plus its type. The id key is left out when id is null, so a
     * message without an id carries no id at all.
     */
    private static void push(MyFirebaseMessagingService service, String type, String data, String id) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putString("title", "T" + type);
        bundle.putString("data", data);
        if (id != null) bundle.putString("id", id);
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    /** "text > screen it opens" of each notification shown, and the stored messages. */
    private static List<String> shown(Context context) {
        // Notifications come first and stored rows follow in table order, so callers can slice the
        // list by position.
        List<String> shown = new ArrayList<>();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            shown.add(n.extras.getString(Notification.EXTRA_TEXT) + " > "
                    + shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName());
        }
        Cursor c = new DatabaseHelper(context).getReadableDatabase().rawQuery("SELECT message FROM notifications", null);
        while (c.moveToNext()) shown.add("stored " + c.getString(0));
        c.close();
        return shown;
    }

    @Test
    public void pushMessages() {
        MyFirebaseMessagingService service = logInAndStart();
        Context context = Host.start();
        push(service, "1", "alarm 1", null);
        push(service, "1", "alarm 2", null);  // within 12 s: held back
        // Alarm 2 is neither shown nor stored yet; only alarm 1 is in both places.
        assertEquals(List.of("alarm 1 > .LoginActivity", "stored alarm 1"), shown(context));
        // ten seconds on, the held-back message is shown in its place
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Alarm 2 replaces alarm 1's notification, so the list still holds one notification, and
        // alarm 2 is never stored.
        assertEquals(List.of("alarm 2 > .LoginActivity", "stored alarm 1"), shown(context));
        push(service, "2", "message 2", null);

        // with the alarm screen in front, fresh alarm data is fetched and the screen reopened; a
        // server error there opens nothing, and its body is closed
        ContentValues cv = new ContentValues();
        // Setting alarm_data to "[]" lets the check for "Warehouse" further down prove that fresh
        // data was fetched and written.
        cv.put("alarm_data", "[]");
        new DatabaseHelper(context).getWritableDatabase().update("users", cv, null, null);
        AtomicInteger closed = new AtomicInteger();
        Interceptor counting = Host.countClosedBodies("get_cam_data", closed);
        Interceptor serverError = chain -> serverError(chain, "get_cam_data");
        // Added first, so it wraps serverError and sees the 500 response whose body the service
        // has to close.
        LoginActivity.httpClient.interceptors().add(counting);
        LoginActivity.httpClient.interceptors().add(serverError);
        MyFirebaseMessagingService.messageCount = 0;
        // This static makes the alarm screen count as in front. It is set back to false after the
        // alarm pushes so later pushes and tests do not see it.
        AlarmActivity.isResumed = true;
        push(service, "1", "alarm 3", null);
        // One closed body means the error response was handled. The next line then checks that
        // nothing was started.
        Host.waitFor(() -> closed.get() == 1);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // With both interceptors gone, the repeated alarm 3 push fetches real alarm data and
        // reopens the alarm screen.
        LoginActivity.httpClient.interceptors().remove(counting);
        LoginActivity.httpClient.interceptors().remove(serverError);
        MyFirebaseMessagingService.messageCount = 0;
        push(service, "1", "alarm 3", null);
        Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(AlarmActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AlarmActivityTest.userColumn("alarm_data").contains("\"Warehouse\""));
        AlarmActivity.isResumed = false;

        // Only this message has an id. The wait ends when the stub.fcm_confirmed property reads
        // 77, showing its receipt was sent.
        push(service, "0", "message 0", "77");
        Host.waitFor(() -> "77".equals(System.getProperty("stub.fcm_confirmed")));
        List<String> all = shown(context);
        assertTrue(all.contains("message 2 > .NotificationListActivity"));
        assertTrue(all.contains("message 0 > .NotificationListActivity"));
        // The stored rows start at index 3, after three notifications: alarm 2, message 2 and
        // message 0. Neither alarm 2 nor either alarm 3 was stored.
        assertEquals(List.of("stored alarm 1", "stored message 2", "stored message 0"), all.subList(3, 6));
    }

    /** The server's answer to a form holding that field turned into an HTTP error, its body kept. */
    static Response serverError(Interceptor.Chain chain, String field) throws java.io.IOException {
        // The request really reaches the server first. Only the status code is rewritten, so the
        // response still has a body that the caller must close.
        Response response = chain.proceed(chain.request());
        return Host.form(chain).contains(field) ? response.newBuilder().code(500).build() : response;
    }

    @Test
    public void confirmRetries() {
        MyFirebaseMessagingService service = logInAndStart();
        // the receipt of message 5 answered "0": the first send and 5 retries, no more
        AtomicInteger sends = new AtomicInteger();
        AtomicInteger closed = new AtomicInteger();
        LoginActivity.httpClient.interceptors().add(Host.countClosedBodies("fcm_confirm", closed));
        // Only fcm_confirm forms are counted. Id 7 gets a 500, id 5 gets its body replaced by "0",
        // and any other id passes through unchanged.
        LoginActivity.httpClient.interceptors().add(chain -> {
            String form = Host.form(chain);
            if (!form.contains("fcm_confirm")) return chain.proceed(chain.request());
            sends.incrementAndGet();
            if (form.endsWith("id=7")) return serverError(chain, "fcm_confirm");
            if (!form.endsWith("id=5")) return chain.proceed(chain.request());
            return chain.proceed(chain.request()).newBuilder()
                    .body(ResponseBody.create(MediaType.parse("text/plain"), "0")).build();
        });
        push(service, "0", "m", "5");
        // Waiting for the dispatcher to go idle means no retry is still in flight, so the exact
        // count of 6 (1 send plus 5 retries) shows no seventh send follows.
        Host.waitFor(() -> sends.get() >= 6 && LoginActivity.httpClient.getDispatcher().getRunningCallCount() == 0);
        assertEquals(6, sends.get());
        // answered "1": sent once
        push(service, "0", "m", "6");
        Host.waitFor(() -> sends.get() >= 7 && LoginActivity.httpClient.getDispatcher().getRunningCallCount() == 0);
        assertEquals(7, sends.get());
        // answered with HTTP errors: the same retries, each error body closed
        int closedBefore = closed.get();
        push(service, "0", "m", "7");
        Host.waitFor(() -> sends.get() >= 13 && LoginActivity.httpClient.getDispatcher().getRunningCallCount() == 0);
        // 7 earlier sends plus 1 send and 5 retries for id 7 gives 13, and each of the six error
        // bodies must be closed.
        assertEquals(13, sends.get());
        assertEquals(6, closed.get() - closedBefore);
    }
}
