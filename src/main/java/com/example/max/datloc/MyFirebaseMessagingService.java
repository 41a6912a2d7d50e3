/*
 * Handles incoming push messages by their "type" field. Type 1 messages are throttled so that a
 * burst collapses into one delayed notification or alarm refresh; types 0 and 2 are stored and
 * shown at once. Stored notifications belong to the session user read from the "main" table, and
 * each insert also prunes rows from before today. When AlarmActivity is in the foreground, a type
 * 1 message fetches fresh alarm data instead, saves it to the user's row and restarts
 * AlarmActivity. Type 0 messages that carry an id are confirmed to the server with the stored FCM
 * token, with up to five retries.
 */
package com.example.max.datloc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Time of the last type 1 message that passed the throttle and was acted on; static, so it is
     * shared by every instance of the service in the process.
     */
    private static long lastMessageTime;
    /**
     * A Handler built without a Looper binds to the looper of the thread that constructs the
     * service, and pendingRunnable is posted through it.
     */
    private Handler handler = new Handler();
    /**
     * The latest title and data received, kept so that pendingRunnable can show the last message
     * of a burst.
     */
    private String lastTitle = "", lastData = "";
    /**
     * Number of type 1 messages in the current burst; a value above 1 means the throttle window is
     * being checked.
     */
    public static int messageCount;
    private int messageType = 0;
    /**
     * True while a delayed pendingRunnable is posted, so that one burst posts only one runnable.
     */
    private static boolean timerLaunched;

    /**
     * Ends a burst by resetting the counter to 1, so that the next message counts as a repeat and
     * is checked against the window. It then acts on the last held message as a clearable
     * notification or an alarm refresh, without writing it to the notifications table.
     */
    private Runnable pendingRunnable = new Runnable() {
        public final void run() {
            // the burst state is shared with onMessageReceived on the messaging worker thread
            synchronized (MyFirebaseMessagingService.class) {
                MyFirebaseMessagingService.messageCount = 1;
                timerLaunched = clearTimerFlag();
            }
            if (AlarmActivity.isResumed) {
                requestAlarmData();
            } else {
                MyFirebaseMessagingService.this.showNotification(lastTitle, lastData, true, false);
            }
        }
    };

    /**
     * Stores a message for the session user, taken from the last row of "main". If there is no row
     * or the user is 0, nothing is written. The row gets the current time in milliseconds, and
     * then older rows are deleted, so the table keeps only the current day's entries that
     * NotificationListActivity lists.
     */
    private void saveNotification(String message) {
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();
        Cursor cursor = sqLiteDatabase.query("main", null, null, null, null, null, null);
        int user_id = 0;
        // Every row is read and only the last value is kept.
        while (cursor.moveToNext()) {
            user_id = cursor.getInt(cursor.getColumnIndex("session_user"));
        }
        if (user_id == 0) {
            cursor.close();
            databaseHelper.close();
            sqLiteDatabase.close();
            return;
        }

        ContentValues cv = new ContentValues();
        cv.put("message", message);
        cv.put("user_id", user_id);
        cv.put("time", System.currentTimeMillis());
        sqLiteDatabase.insert("notifications", null, cv);
        // The cutoff is one second before the start of today, and rows with an earlier time are
        // deleted.
        Long start_of_time = TimeUtils.startOfDay(System.currentTimeMillis()) - 1000;
        String where = "time < ?";
        String[] whereArgs = {String.valueOf(start_of_time)};
        sqLiteDatabase.delete("notifications", where, whereArgs);
        cursor.close();
        databaseHelper.close();
        sqLiteDatabase.close();
    }

    /**
     * The clearable flag picks the id. Clearable messages use id 0, so each new one replaces the
     * last. The others get an id from the clock, so they stack. fromFCM picks the activity that a
     * tap opens.
     */
    private void showNotification(String title, String message, boolean clearable, boolean fromFCM) {
        PendingIntent pendingIntent;
        int uniqueNotificationId = 0;
        Intent intent;
        if (fromFCM) {
            intent = new Intent(this, NotificationListActivity.class);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }
        // Set on both targets; NotificationListActivity checks for this extra to route its drawer
        // item back to LoginActivity.
        intent.putExtra("start_login", "1");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (!clearable) {
            // The cast keeps only the low 32 bits of the millisecond clock, so the id may be
            // negative. It serves as both the PendingIntent request code and the notification id,
            // so messages at different milliseconds do not replace each other.
            uniqueNotificationId = (int) System.currentTimeMillis();
        }
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code, so
        // the shared id 0 always carries the newest intent.
        pendingIntent = PendingIntent.getActivity(this, uniqueNotificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        String NOTIFICATION_CHANNEL_ID = getString(R.string.notification_channel_id);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID).setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title).setContentText(message).setOngoing(false);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder = notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        notificationBuilder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From Android 8 on, sound, lights and vibration come from the channel and the builder's
        // settings are ignored; the else branch sets them only for older versions. After a channel
        // exists, the platform keeps its first sound and vibration settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Channel human readable title", importance);
            notificationChannel.setSound(soundUri, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            notificationChannel.setDescription(message);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(notificationChannel);
        } else {
            notificationBuilder.setSound(soundUri);
            notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
            notificationBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        }
        notificationManager.notify(uniqueNotificationId, notificationBuilder.build());
    }

    /**
     * Clears the shared timer flag and returns false.
     */
    static boolean clearTimerFlag() {
        timerLaunched = false;
        return false;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A message with no data payload, or without both "type" and "data", is ignored. A
        // non-numeric "type" makes parseInt throw out of this handler.
        if (remoteMessage.getData().size() > 0) {
            if (remoteMessage.getData().containsKey("type") &&
                    remoteMessage.getData().containsKey("data")) {
                messageType = Integer.parseInt(remoteMessage.getData().get("type"));
                String title = remoteMessage.getData().get("title");
                String data = remoteMessage.getData().get("data");

                // Other type values match no case and only update lastTitle and lastData below.
                switch (messageType) {
                    case 1:
                        // Messages arriving in quick succession are held back; the delayed
                        // runnable shows the last one once the burst is over. The burst state is
                        // shared with pendingRunnable on the main thread.
                        synchronized (MyFirebaseMessagingService.class) {
                            messageCount++;
                            // The first message after start or reset only raises the count from 0
                            // to 1, so it skips this block and is acted on at once.
                            if (messageCount > 1) {
                                if (!timerLaunched) {
                                    timerLaunched = true;
                                    handler.postDelayed(pendingRunnable, 10000L);
                                }
                                // The window counts from the last message that was shown, not from
                                // the last one received. Example: messages shown at 0 s and then
                                // received at 5 s and 11 s are held back. A message at 12 s or later
                                // resets the counter and is shown. A held-back message is kept in
                                // lastTitle/lastData for pendingRunnable.
                                if (System.currentTimeMillis() - lastMessageTime < 12000L) {
                                    lastTitle = title;
                                    lastData = data;
                                    return;
                                } else {
                                    messageCount = 1;
                                }
                            }
                            // Only messages that are acted on move the window start.
                            lastMessageTime = System.currentTimeMillis();
                        }
                        // While the alarm screen is visible, its data is refreshed instead and
                        // nothing is stored or notified.
                        if (AlarmActivity.isResumed) {
                            requestAlarmData();
                        } else {
                            saveNotification(data);
                            showNotification(title, data, true, false);
                        }
                        break;
                    case 2:
                        // Stored and shown as a stacking notification that opens
                        // NotificationListActivity.
                        saveNotification(data);
                        showNotification(title, data, false, true);
                        break;
                    case 0:
                        // An empty id means no confirmation is sent; confirmFcmToken returns early
                        // for it.
                        String message_id = "";
                        if (remoteMessage.getData().containsKey("id")) {
                            message_id = remoteMessage.getData().get("id");
                        }
                        saveNotification(data);
                        showNotification(title, data, false, true);
                        confirmFcmToken(message_id);
                        break;
                }
                // Updated for every parsed message, not only type 1, so a pending runnable shows
                // whichever message arrived last.
                lastTitle = title;
                lastData = data;
            }
        }
    }

    /**
     * Reads the session user. With none, it opens LoginActivity. Otherwise it loads that user's
     * credentials. Only app_type 1 continues: while AlarmActivity is still resumed, it posts the
     * credentials with get_cam_data to the server and hands the reply to AlarmDataCallback; if it
     * is not, it opens LoginActivity. Any other app type does nothing.
     */
    private void requestAlarmData() {
        Intent intent;

        DatabaseHelper db = new DatabaseHelper(getApplicationContext());
        SQLiteDatabase sqLiteDatabase = db.getWritableDatabase();
        Cursor cursor = sqLiteDatabase.query("main", null, null, null, null, null, null);
        int sessionUser = 0;
        while (cursor.moveToNext()) {
            sessionUser = cursor.getInt(cursor.getColumnIndex("session_user"));
        }
        if (sessionUser == 0) {
            intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            String login = "", password = "", selectedUser = "-1";
            int idUser = 0, idType = 0;
            cursor.close();
            cursor = sqLiteDatabase.query("users", null, "_id = ?", new String[]{String.valueOf(sessionUser)}, null, null, null);
            while (cursor.moveToNext()) {
                login = cursor.getString(cursor.getColumnIndex("login"));
                password = cursor.getString(cursor.getColumnIndex("password"));
                selectedUser = cursor.getString(cursor.getColumnIndex("selected_user"));
                idUser = cursor.getInt(cursor.getColumnIndex("_id"));
                idType = cursor.getInt(cursor.getColumnIndex("app_type"));
            }
            // A null column means no user is selected, and "-1" makes the request leave out
            // selected_user.
            if (selectedUser == null) {
                selectedUser = "-1";
            }
            if (idType == 1) {
                if (AlarmActivity.isResumed) {
                    com.squareup.okhttp.FormEncodingBuilder form = new com.squareup.okhttp.FormEncodingBuilder().add("login", login).add("password", password).add("get_cam_data", "1");
                    if (!selectedUser.equals("-1")) {
                        form.add("selected_user", selectedUser);
                    }
                    RequestBody body = form.build();
                    Request request = new Request.Builder().url("https://server.example/app_scripts/datloc_server.php").method("POST", body).build();
                    // The call is asynchronous on the client shared from LoginActivity, and the
                    // callback runs after this method has closed the database.
                    LoginActivity.httpClient.newCall(request).enqueue(new AlarmDataCallback(idUser));
                } else {
                    intent = new Intent(getApplicationContext(), LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }

            }

        }
        cursor.close();
        db.close();
        sqLiteDatabase.close();
    }

    /**
     * Handles the alarm data reply for one user row. A successful, non-empty body is stored in
     * that row's alarm_data column, and then AlarmActivity starts on a cleared task to show it. An
     * unsuccessful status or an empty body does nothing more. A network failure opens
     * LoginActivity.
     */
    final class AlarmDataCallback implements com.squareup.okhttp.Callback {
        private int userId;

        AlarmDataCallback(int userId) {
            this.userId = userId;
        }

        @Override
        public final void onResponse(Response response) throws IOException {
            if (!response.isSuccessful()) {
                // Closing the body frees the connection, because it is never read here.
                response.body().close();
                return;
            }
            String result = response.body().string();
            if (!result.equals("")) {
                DatabaseHelper db = new DatabaseHelper(getApplicationContext());
                SQLiteDatabase sqLiteDatabase = db.getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put("alarm_data", result);
                sqLiteDatabase.update("users", cv, "_id = ?", new String[]{String.valueOf(userId)});
                db.close();
                sqLiteDatabase.close();

                Intent intent = new Intent(getApplicationContext(), AlarmActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }

        }

        @Override
        public final void onFailure(Request request, IOException e) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }


    }

    /**
     * Resends the same confirmation request until the server answers exactly "1". Each retry
     * creates a new callback that carries the count forward.
     */
    final class ConfirmCallback implements com.squareup.okhttp.Callback {
        private int repeatCount = 0;
        private Request request;

        private ConfirmCallback(Request request, int repeatCount) {
            this.request = request;
            this.repeatCount = repeatCount;
        }

        ConfirmCallback(Request request) {
            this.request = request;
        }

        private void retry() {
            repeatCount++;
            // Example: the first attempt has count 0. Each failure adds one, and a resend happens
            // while the count is at most 5. After the sixth failed attempt the count is 6 and it
            // stops, giving one attempt plus five retries.
            if (repeatCount <= 5) {
                LoginActivity.httpClient.newCall(request).enqueue(new ConfirmCallback(request, repeatCount));
            }

        }

        @Override
        public final void onResponse(Response response) throws IOException {
            if (!response.isSuccessful()) {
                response.body().close();
                retry();
                return;
            }
            String result = response.body().string();
            if (!result.equals("1")) {
                retry();
            }
        }

        @Override
        public final void onFailure(Request request, IOException e) {
            retry();
        }


    }

    /**
     * Needs a non-empty message id and a non-empty token from the last row of "main"; without
     * either, nothing is sent.
     */
    private void confirmFcmToken(String messageId) {
        String fcmToken = "";
        if ((messageId == null) || messageId.equals("")) {
            return;
        }
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();
        Cursor cursor = sqLiteDatabase.query("main", null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            fcmToken = cursor.getString(cursor.getColumnIndex("fcm_token"));
        }
        cursor.close();
        databaseHelper.close();
        sqLiteDatabase.close();

        if ((fcmToken == null) || fcmToken.equals("")) {
            return;
        }
        RequestBody body = new com.squareup.okhttp.FormEncodingBuilder()
                .add("fcm_confirm", "1")
                .add("fcm_token", fcmToken)
                .add("id", messageId)
                .build();
        Request request = new Request.Builder()
                .url("https://server.example/app_scripts/datloc_server.php")
                .method("POST", body).build();
        LoginActivity.httpClient.newCall(request).enqueue(new ConfirmCallback(request));
    }
}
