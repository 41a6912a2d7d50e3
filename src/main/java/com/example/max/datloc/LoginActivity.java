/*
 * Runs the login flow for a tracking client: it sets up crash reporting, builds an OkHttp client
 * that trusts only the certificates in a bundled asset, and makes sure an FCM token is stored
 * before any login starts. The login then either starts automatically from a session saved in
 * SQLite or waits for the user to fill in the form. Every attempt posts a form to the same server
 * endpoint, and ServerCallback receives the reply on OkHttp's worker thread. A data reply is
 * parsed by storeLoginData, which fills the database and/or MainActivity's static group and
 * tracker fields and sets the static launchMode. The result is then handed to the UI thread, which
 * shows field errors or opens AlarmActivity or MainActivity. The autoLaunch and serverRequest
 * fields tie the automatic path to its retry actions and error display.
 */
package com.example.max.datloc;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import main.java.com.mindscapehq.android.raygun4android.messages.RaygunUserInfo;
import main.java.com.mindscapehq.android.raygun4android.RaygunClient;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Login screen activity. The static storeLoginData shares the static launchMode with the nested
 * ServerCallback, and the callback reads the instance fields below from OkHttp's thread and from
 * retry clicks.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate only after the certificate setup succeeds, and every request in this
     * class is enqueued through it. If that setup throws, onCreate returns before this assignment.
     */
    public static OkHttpClient httpClient;

    /**
     * Set by autoLogin: true when a stored session was found and the request was sent without the
     * form. The callbacks use it to decide whether to hide only the spinner or restore the whole
     * form, and whether a retry resends serverRequest or validates the fields again.
     */
    private boolean autoLaunch;
    private EditText loginInput;
    private EditText passwordInput;
    private CheckBox rememberBox;
    private View loginForm;
    private View progressView;
    private Snackbar snackbar;

    /**
     * Only autoLogin stores the request here, so an automatic retry resends the identical form
     * body. Manual retries build a new request from the fields.
     */
    private Request serverRequest;
    /**
     * Filled from the users row in autoLogin. onResponse passes it to storeLoginData and copies it
     * into the login field for automatic logins.
     */
    private String savedLogin = "";

    // 1 - режим тревоги, -1 - обычный режим, 0 - до получения ответа
    private static int launchMode;

    /**
     * Returns 0 when the input is valid, 1 when it is blank, 2 when it has a character other than
     * ASCII letters, digits, dot, whitespace, underscore or hyphen, and 3 when fewer than three
     * non-space characters remain. The checks run in that order, so "   " gives 1, "ab!" gives 2,
     * and "a b" (two characters once spaces are removed) gives 3. The character test runs on the
     * original text, so inner spaces are allowed.
     */
    private static int validateInput(String input) {
        String inputNoSpaces = input.replaceAll("\\s", "");

        if (inputNoSpaces.length() == 0) {
            return 1;
        }
        if (!input.matches("^[a-zA-Z.\\s\\d_-]+$")) {
            return 2;
        }
        if (inputNoSpaces.length() < 3) {
            return 3;
        }
        return 0;
    }

    /**
     * Shows the progress UI and hides the login form, or the other way round.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // The platform's short animation duration is used for both fades. Each end listener
            // applies the same final visibility again once its alpha animation finishes.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
            loginForm.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    // Сохраняет в хранилище все данные, полученные в JSON-пакете

    public static String[] storeLoginData(Context context, String login, String data, boolean isRemember) {
        // Parses the server's JSON array: [0] token, [1] password, [2] the groups block, [3] the
        // admin block, [4] the alarm block. The result has six slots: a tag, login, password,
        // token, admin users JSON and admin params JSON. The tag is "error" on an empty token or
        // any JSON failure, "db" when isRemember stored everything in SQLite, and "live" when the
        // data must travel in the Intent. The static launchMode is set as a side effect on every
        // path that reads the alarm block.
        try {
            // Stays all-null except on the not-remembered path, which fills all six slots before
            // the groups are read.
            String[] responseValues = new String[6];
            JSONArray fullServerData = new JSONArray(data);  // Весь массив данных, полученный от сервера

            String token = fullServerData.getString(0);  // Ключ безопасности
            String password = fullServerData.getString(1);  // Пароль
            // An empty token is rejected before the database is opened, so nothing is written for
            // it.
            if (token.equals("")) return new String[]{"error", "", "", "", "", ""};

            int loginID = 0;        // id логина в БД
            String login_imei = ""; // Текущий IMEI пользователя

            // Если отмечен чекбокс - сохраняем все значения в БД
            DatabaseHelper dbHelper = new DatabaseHelper(context);
            // The same helper and connection serve both the remember and alarm branches below;
            // each finishing branch closes them.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();

            // The session IMEI comes from the existing users row when there is one; otherwise the
            // first tracker read below supplies it.
            boolean needIMEI = true;    // Необходимо ли загрузить IMEI пользователя
            if (isRemember) {
                cv.put("login", login);
                cv.put("password", password);
                cv.put("token", token);

                // Проверяем наличие введенного логина в таблице users
                Cursor cursor = db.query("users", null, "login = ?", new String[]{login}, null, null, null);
                // If several rows share the login, the loop keeps the id and IMEI of the last one,
                // and only that row is updated.
                if (cursor.getCount() > 0) { // Если такой логин уже есть - обновим все данные
                    while (cursor.moveToNext()) {
                        login_imei = cursor.getString(cursor.getColumnIndex("session_imei"));
                        loginID = cursor.getInt(cursor.getColumnIndex("_id"));
                    }
                    db.update("users", cv, "_id = ?", new String[]{String.valueOf(loginID)}); // обновляем usr
                    needIMEI = false; // IMEI уже загружен
                } else {
                    // After the insert, the row is queried again to learn its _id. loginID stays 0
                    // if that query returns nothing.
                    db.insert("users", null, cv);   // Если такого логина еще нет

                    // Получаем id добавленного логина
                    cursor.close();
                    cursor = db.query("users", null, "login = ?", new String[]{login}, null, null, null);
                    while (cursor.moveToNext()) {
                        loginID = cursor.getInt(cursor.getColumnIndex("_id"));
                    }
                }
                cursor.close();
            } else { // Если не выбрана галка "запомнить", выдаем все данные в массиве responseValues, в дальнейшем эта информация будет добавлена в Intent
                // The "live" tag tells onResponse to put the credentials and admin data into the
                // MainActivity Intent instead of relying on the database.
                responseValues[0] = "live";
                responseValues[1] = login;
                responseValues[2] = password;
                responseValues[3] = token;
                // A non-empty admin block is read as [users array, params object, ...]. An empty
                // block yields empty strings, which onResponse takes to mean no admin extras.
                if (fullServerData.getJSONArray(3).length() > 0) {
                    responseValues[4] = fullServerData.getJSONArray(3).getJSONArray(0).toString();
                    responseValues[5] = fullServerData.getJSONArray(3).getJSONObject(1).toString();
                } else {
                    responseValues[4] = "";
                    responseValues[5] = "";
                }
            }

            // Получаем данные, касающиеся групп и трекеров
            //      Названия групп
            //      IMEI трекера
            //      Имя трекера
            //      Последние известные координаты
            //      Последняя известная скорость
            //      Последнее известное значение времени
            //      Статус зажигания
            // Built apart and published whole below, so the map screen never reads half-filled lists
            List<List<String>> groupData = new ArrayList<>();
            List<List<List<String>>> trackerData = new ArrayList<>();
            List<String> groupName = new ArrayList<>();     // Имена групп
            List<String> groupColor = new ArrayList<>();    // Цвета групп
            // The groups block is [names, colors, trackers per group], indexed in parallel by
            // group. A colors array shorter than the names array makes getString throw, and the
            // whole call returns the "error" tuple.
            JSONArray jsonGroupName = fullServerData.getJSONArray(2).getJSONArray(0);
            JSONArray jsonGroupColor = fullServerData.getJSONArray(2).getJSONArray(1);

            // Проходим по всем группам
            int groupID = 0;    // ID вносимой группы
            // Builds the in-memory lists for each group and, when remembering, upserts each group
            // by name in the same pass.
            for (int ng = 0; ng < jsonGroupName.length(); ng++) {
                groupName.add(jsonGroupName.getString(ng));
                groupColor.add(jsonGroupColor.getString(ng));

                if (isRemember) {
                    cv.clear();
                    cv.put("group_name", groupName.get(ng));
                    cv.put("group_color", groupColor.get(ng));

                    // Проверяем наличие группы в БД
                    Cursor cursor = db.query("groups", null, "group_name = ?", new String[]{groupName.get(ng)}, null, null, null);
                    if (cursor.getCount() > 0) { // Если такая группа уже есть - обновим все данные
                        // Reset so that a lookup with no rows cannot carry over the previous
                        // group's id.
                        groupID = 0;
                        while (cursor.moveToNext()) {
                            groupID = cursor.getInt(cursor.getColumnIndex("_id"));
                        }
                        db.update("groups", cv, "_id = ?", new String[]{String.valueOf(groupID)}); // обновляем
                    } else {
                        db.insert("groups", null, cv);   // Если такой группы еще нет

                        // Получаем id добавленной группы
                        cursor.close();
                        cursor = db.query("groups", null, "group_name = ?", new String[]{groupName.get(ng)}, null, null, null);
                        groupID = 0;
                        while (cursor.moveToNext()) {
                            groupID = cursor.getInt(cursor.getColumnIndex("_id"));
                        }
                    }
                    cursor.close();
                    cv.clear();

                    // Удаляем все записи о трекерах, принадлежащих пользователю c loginID
                    if (ng == 0) db.delete("trackers", "user_id = ?", new String[]{String.valueOf(loginID)});
                } else {
                    // Without remembering, no group rows exist, and the id is not used.
                    groupID = 0;
                }

                List<List<String>> trackers = new ArrayList<>();    // Данные по трекерам
                // An empty group still adds an empty list, so that index ng in trackerData keeps
                // matching index ng in groupName and groupColor.
                if (fullServerData.getJSONArray(2).getJSONArray(2).getJSONArray(ng).length() == 0) {

                    // Если нет ни одного трекера,
                    // добавляем пустой массив с данными трекеров
                    trackerData.add(trackers);
                } else {

                    // иначе проходим по всем имеющимся трекерам
                    JSONArray gData = fullServerData.getJSONArray(2).getJSONArray(2).getJSONArray(ng);
                    // Each inner array of gData is one field across all trackers of the group, and
                    // the tracker count is taken from the first field. For example, gData =
                    // [[i1,i2],[n1,n2],…] gives two trackers, and nd=1 builds [i2, n2, …]. A field
                    // column shorter than the first causes a JSONException and the "error" result.
                    int trackersInGroup = gData.getJSONArray(0).length();   // Количество трекеров в группе
                    for (int nd = 0; nd < trackersInGroup; nd++) {
                        List<String> tData = new ArrayList<>(); // Данные трекера

                        // Добавляем в массив tData все данные, касающиеся текущего трекера
                        for (int d = 0; d < gData.length(); d++) {
                            // The field order is fixed by the inserts below: 0 IMEI, 1 name, 2
                            // lat, 3 lon, 4 speed, 5 time, 6 ignition.
                            tData.add(gData.getJSONArray(d).getString(nd));
                        }

                        // Only the first tracker of the first non-empty group supplies the IMEI,
                        // and only when the users row did not.
                        if (needIMEI) {
                            login_imei = tData.get(0);
                            needIMEI = false;
                        }
                        // cv is not cleared between trackers, but each iteration overwrites every
                        // key it holds, so no value leaks from the previous tracker.
                        if (isRemember) {
                            cv.put("imei", tData.get(0));
                            cv.put("tracker_name", tData.get(1));
                            cv.put("lat", tData.get(2));
                            cv.put("lon", tData.get(3));
                            cv.put("speed", tData.get(4));
                            cv.put("time", tData.get(5));
                            cv.put("ign", tData.get(6));
                            cv.put("group_id", groupID);
                            cv.put("user_id", loginID);
                            db.insert("trackers", null, cv);
                        }

                        trackers.add(tData);
                    }

                    trackerData.add(trackers);
                }
            }

            // groupData is always two lists: index 0 holds names and index 1 holds colors.
            groupData.add(groupName);
            groupData.add(groupColor);
            MainActivity.groupData = groupData;
            MainActivity.trackerData = trackerData;

            // This is an empty string when no users row gave an IMEI and no group had trackers.
            MainActivity.sessionImei = login_imei;

            // This branch finishes the remembered session: it writes the admin and mode data into
            // the users row, points main at that row, and returns "db".
            if (isRemember) {
                cv.clear();
                cv.put("session_imei", MainActivity.sessionImei);

                // Данные администратора
                if (fullServerData.getJSONArray(3).length() > 0) {
                    cv.put("admin_users", fullServerData.getJSONArray(3).getJSONArray(0).toString());
                    cv.put("admin_params", fullServerData.getJSONArray(3).getJSONObject(1).toString());
                    // selected_user is stored as -1 when there is no admin block; autoLogin treats
                    // "-1" as no selected user and leaves it out of the form.
                    cv.put("selected_user", fullServerData.getJSONArray(3).getString(2));
                } else {
                    cv.put("admin_users", "");
                    cv.put("admin_params", "");
                    cv.put("selected_user", -1);
                }

                // Режим приложения
                if (fullServerData.getJSONArray(4).length() > 0) {
                    cv.put("app_type", 1);
                    cv.put("alarm_data", fullServerData.getJSONArray(4).toString());
                    launchMode = 1;
                } else {
                    cv.put("app_type", -1);
                    cv.put("alarm_data", "");
                    launchMode = -1;
                }

                // Обновляем данные о сессии в БД
                db.update("users", cv, "_id = ?", new String[]{String.valueOf(loginID)});

                cv.clear();
                // main is treated as a single-row table; session_user holds the users._id that
                // autoLogin reads on the next start.
                cv.put("session_user", loginID);
                Cursor cursor = db.query("main", null, null, null, null, null, null);
                if (cursor.moveToNext()) { // Если запись уже есть - обновим все данные
                    db.update("main", cv, null, null); // обновляем usr
                } else {
                    db.insert("main", null, cv);   // Если записи еще нет
                }
                cursor.close();
                dbHelper.close();
                db.close();

                return new String[]{"db", "", "", "", "", ""};
            }

            // Even without the remember box, alarm mode stores the login, password, token and
            // alarm data in users and points main.session_user at that row. A later autoLogin
            // therefore finds this session.
            if (fullServerData.getJSONArray(4).length() > 0) {
                launchMode = 1;

                cv.clear();
                cv.put("login", login);
                cv.put("password", password);
                cv.put("token", token);
                cv.put("app_type", 1);
                cv.put("alarm_data", fullServerData.getJSONArray(4).toString());

                // Проверяем наличие введенного логина в таблице users
                Cursor cursor = db.query("users", null, "login = ?", new String[]{login}, null, null, null);
                if (cursor.getCount() > 0) { // Если такой логин уже есть - обновим все данные
                    while (cursor.moveToNext()) {
                        loginID = cursor.getInt(cursor.getColumnIndex("_id"));
                    }
                    db.update("users", cv, "_id = ?", new String[]{String.valueOf(loginID)}); // обновляем
                } else {
                    db.insert("users", null, cv);   // Если такого логина еще нет

                    // Получаем id добавленного логина
                    cursor.close();
                    cursor = db.query("users", null, "login = ?", new String[]{login}, null, null, null);
                    while (cursor.moveToNext()) {
                        loginID = cursor.getInt(cursor.getColumnIndex("_id"));
                    }
                }
                cv.clear();
                cv.put("session_user", loginID);
                cursor.close();
                cursor = db.query("main", null, null, null, null, null, null);
                if (cursor.moveToNext()) {
                    db.update("main", cv, null, null);
                } else {
                    db.insert("main", null, cv);
                }

                cursor.close();
                dbHelper.close();
                db.close();
            } else {
                // In normal mode without remembering, the database is left unchanged; only
                // launchMode changes here.
                cv.put("app_type", -1);
                cv.put("alarm_data", "");
                launchMode = -1;
                dbHelper.close();
                db.close();
            }

            // This return is reached only on the not-remembered path, so the tag here is "live".
            return responseValues;

        } catch (JSONException ex) {

            // Rows written before the failing JSON read remain in the database, and launchMode
            // keeps whatever value it had at that point.
            return new String[]{"error", "", "", "", "", ""};
        }
    }

    /**
     * Gate for every login. It checks Google Play Services, makes sure an FCM token is stored, and
     * then either shows the form (logout is true) or tries autoLogin. The logout flag comes from
     * the "exit" extra passed in onCreate.
     */
    private void initFcmAndLogin(boolean logout) {
        boolean canContinue = true;

        /* Проверка на наличие в устройстве Google Play Services */
        com.google.android.gms.common.GoogleApiAvailability googleApiAvailability = com.google.android.gms.common.GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(LoginActivity.this);
        // A status of 0 is ConnectionResult.SUCCESS. Any other status shows a dialog and returns,
        // so neither the form nor autoLogin is triggered from here.
        if (status != 0) {
            if (googleApiAvailability.isUserResolvableError(status)) {
                googleApiAvailability.getErrorDialog(this, status, 9000, null).show();
            } else {
                androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(LoginActivity.this);
                alertDialog.setTitle(getResources().getString(R.string.error_title));
                alertDialog.setMessage(getResources().getString(R.string.play_service_not_support));
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                androidx.appcompat.app.AlertDialog alert = alertDialog.create();
                alert.show();
            }
            canContinue = false;
        }

        if (!canContinue) return;

        DatabaseHelper dbHelper = new DatabaseHelper(LoginActivity.this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        boolean needUpdateToken;

        /* Достаем из БД токен FCM */
        String fcmToken = "";
        // If main has several rows, the last one read wins. If it has none, the token stays empty
        // and a new one is requested.
        Cursor cursor = db.query("main", null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            fcmToken = cursor.getString(cursor.getColumnIndex("fcm_token"));
        }

        if (fcmToken == null || fcmToken.equals("")) {
            needUpdateToken = true;
        } else {
            needUpdateToken = false;
        }

        cursor.close();
        dbHelper.close();
        db.close();

        if (needUpdateToken) {
            /* Получаем новый токен FCM */
            FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
            // The token request is asynchronous, so the form or autoLogin step runs inside the
            // listener, only after the task completes with either outcome.
            instanceId.getInstanceId().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.iid.InstanceIdResult>() {
                @Override
                public void onComplete(com.google.android.gms.tasks.Task<com.google.firebase.iid.InstanceIdResult> task) {
                    if (task.isSuccessful()) {
                        String newToken = task.getResult().getToken();
                        DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        ContentValues cv = new ContentValues();

                        // The new token is upserted into the single main row, so the login
                        // requests built later can send it with the device fields.
                        cv.put("fcm_token", newToken);
                        Cursor cursor = db.query("main", null, null, null, null, null, null);
                        if (cursor.moveToNext()) {
                            db.update("main", cv, null, null);
                        } else {
                            db.insert("main", null, cv);
                        }
                        cursor.close();
                        dbHelper.close();
                        db.close();
                    }
                    // Without a token the app goes on too; the next start asks for one again
                    if (logout) {
                        autoLaunch = false;
                        loginForm.setVisibility(View.VISIBLE);
                    } else {
                        autoLogin();
                    }
                }
            });
        } else {
            // The token is already stored, so the same continuation runs at once on the calling
            // thread.
            if (logout) {
                autoLaunch = false;
                loginForm.setVisibility(View.VISIBLE);
            } else {
                autoLogin();
            }
        }
    }

    /**
     * Reads main.session_user; 0, which is also the result when main has no row, means there is no
     * saved session, and the form is shown. Otherwise it loads the stored credentials and posts
     * them without the form.
     */
    private void autoLogin() {
        DatabaseHelper dbHelper = new DatabaseHelper(LoginActivity.this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String fcmToken;
        Cursor cursor;

        // Получаем ID текущей сессии
        int loginID = 0;
        cursor = db.query("main", null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            loginID = cursor.getInt(cursor.getColumnIndex("session_user"));
        }

        if (loginID == 0) { // Если пользователь еще не авторизовался, запускаем вход ручками
            autoLaunch = false;
            loginForm.setVisibility(View.VISIBLE);
        } else { // Если пользователь авторизован, производим автоматический вход
            autoLaunch = true;

            // Получаем токен FCM
            fcmToken = "";
            cursor.close();
            cursor = db.query("main", null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                fcmToken = cursor.getString(cursor.getColumnIndex("fcm_token"));
            }

            // Получаем логин, пароль, ID пользователя, выбранного для администратора, и режим приложения
            String selectedUser = "-1";
            String appType = "-1";
            String password = "";
            cursor.close();
            // A null selected_user or app_type column is mapped to "-1", the value that keeps the
            // field out of the request below.
            cursor = db.query("users", null, "_id = ?", new String[]{String.valueOf(loginID)}, null, null, null);
            while (cursor.moveToNext()) {
                savedLogin = cursor.getString(cursor.getColumnIndex("login"));
                password = cursor.getString(cursor.getColumnIndex("password"));
                selectedUser = cursor.getString(cursor.getColumnIndex("selected_user"));
                appType = cursor.getString(cursor.getColumnIndex("app_type"));
            }
            if (selectedUser == null) {
                selectedUser = "-1";
            }
            if (appType == null) {
                appType = "-1";
            }

            // Only the spinner is shown here; loginForm's visibility is not changed on this path.
            progressView.setVisibility(View.VISIBLE);
            com.squareup.okhttp.FormEncodingBuilder formBuilder = new com.squareup.okhttp.FormEncodingBuilder()
                    .add("login", savedLogin)
                    .add("password", password);
            if (!selectedUser.equals("-1")) {
                formBuilder.add("selected_user", selectedUser);
            }
            if (!appType.equals("-1")) {
                formBuilder.add("app_type", appType);
            }
            // The device name, OS release and the fixed version code and name are sent only when
            // an FCM token is stored, in the same way as in the manual login.
            if (fcmToken != null && !fcmToken.equals("")) {
                String deviceName = com.jaredrummler.android.device.DeviceName.getDeviceName();
                String deviceOS = "Android " + android.os.Build.VERSION.RELEASE;
                formBuilder.add("fcm_token", fcmToken);
                formBuilder.add("device_name", deviceName);
                formBuilder.add("device_os", deviceOS);
                formBuilder.add("version_code", "8");
                formBuilder.add("version_name", "1.8");
            }

            RequestBody formBody = formBuilder.build();

            Request request = new Request.Builder()
                    .url("https://tracker-server.example/app_scripts/datloc_server.php")
                    .method("POST", formBody)
                    .build();
            // Kept for the retry action in ServerCallback, which resends it unchanged when
            // autoLaunch is true.
            serverRequest = request;
            // The reply arrives in ServerCallback on OkHttp's thread. The database handles are
            // closed below without waiting for it.
            httpClient.newCall(request).enqueue(new LoginActivity.ServerCallback());
        }
        cursor.close();
        dbHelper.close();
        db.close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: crash reporting is set up first, then the views, then the TLS client, and
        // only then initFcmAndLogin, which may send a request through httpClient.
        super.onCreate(savedInstanceState);

        Context context = getApplicationContext();

        // Инициализация отчетов об ошибках
        RaygunClient.apiKey = RaygunClient.getApiKey(context);
        RaygunClient.context = context;
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {}
        // A missing package version is reported as the string "Not provided".
        RaygunClient.version = versionName == null ? "Not provided" : versionName;
        RaygunClient.sessionId = UUID.randomUUID().toString();
        // The Raygun handler wraps the current default handler unless one is already installed, so
        // recreating the activity does not chain a second wrapper.
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (!(defaultHandler instanceof RaygunClient.RaygunUncaughtExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(RaygunClient.handler = new RaygunClient.RaygunUncaughtExceptionHandler(defaultHandler));
        }

        RaygunUserInfo userInfo = new RaygunUserInfo();
        userInfo.firstName = "Test app";
        userInfo.fullName = "Test";
        userInfo.email = "user@mail.com";
        userInfo.isAnonymous = Boolean.FALSE;
        RaygunClient.user = userInfo;

        setContentView(R.layout.activity_login);

        // Set up the login form.
        loginInput = (EditText) findViewById(R.id.login);
        passwordInput = (EditText) findViewById(R.id.password);

        rememberBox = (CheckBox) findViewById(R.id.remember_box);

        Button signInButton = (Button) findViewById(R.id.login_sign_in_button);
        loginForm = findViewById(R.id.login_form);
        progressView = findViewById(R.id.login_progress);

        // Validates both fields and posts the form. The retry actions in ServerCallback repeat
        // this logic line for line, so a change here must be made there as well.
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (snackbar != null) {
                    if (snackbar.isShown()) {
                        snackbar.dismiss();
                    }
                }

                int errorCode;

                // Сброс ошибок.
                loginInput.setError(null);
                passwordInput.setError(null);

                // Получаем значения из полей.
                String login = loginInput.getText().toString();
                String password = passwordInput.getText().toString();

                boolean cancel = false;
                View focusView = null;

                // Проверяем пароль
                errorCode = validateInput(password);
                if (errorCode != 0) {
                    switch (errorCode) {
                        case 1:
                            passwordInput.setError(getString(R.string.error_field_required));
                            break;
                        case 2:
                            passwordInput.setError(getString(R.string.error_invalid_password_1));
                            break;
                        case 3:
                            passwordInput.setError(getString(R.string.error_invalid_password_2));
                            break;
                    }
                    focusView = passwordInput;
                    cancel = true;
                }

                // Проверяем логин
                errorCode = validateInput(login);
                if (errorCode != 0) {
                    switch (errorCode) {
                        case 1:
                            loginInput.setError(getString(R.string.error_field_required));
                            break;
                        case 2:
                            loginInput.setError(getString(R.string.error_invalid_login_1));
                            break;
                        case 3:
                            loginInput.setError(getString(R.string.error_invalid_login_2));
                            break;
                    }
                    focusView = loginInput;
                    cancel = true;
                }

                if (cancel) {
                    // focusView is non-null here because every path that sets cancel also sets
                    // focusView.
                    focusView.requestFocus();
                } else {
                    DatabaseHelper dbHelper = new DatabaseHelper(LoginActivity.this);
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    String fcmToken;
                    Cursor cursor;

                    // Получаем токен FCM
                    fcmToken = "";
                    // Reads the stored FCM token so it and the device fields can be added to the
                    // form, the same way autoLogin does.
                    cursor = db.query("main", null, null, null, null, null, null);
                    while (cursor.moveToNext()) {
                        fcmToken = cursor.getString(cursor.getColumnIndex("fcm_token"));
                    }
                    cursor.close();
                    dbHelper.close();
                    db.close();

                    showProgress(true);
                    com.squareup.okhttp.FormEncodingBuilder formBuilder = new com.squareup.okhttp.FormEncodingBuilder()
                            .add("login", login)
                            .add("password", password);
                    if (fcmToken != null && !fcmToken.equals("")) {
                        String deviceName = com.jaredrummler.android.device.DeviceName.getDeviceName();
                        String deviceOS = "Android " + android.os.Build.VERSION.RELEASE;
                        formBuilder.add("fcm_token", fcmToken);
                        formBuilder.add("device_name", deviceName);
                        formBuilder.add("device_os", deviceOS);
                        formBuilder.add("version_code", "8");
                        formBuilder.add("version_name", "1.8");
                    }

                    RequestBody formBody = formBuilder.build();

                    Request request = new Request.Builder()
                            .url("https://tracker-server.example/app_scripts/datloc_server.php")
                            .method("POST", formBody)
                            .build();
                    // Unlike autoLogin, this request is not stored in serverRequest; the retries
                    // for manual logins rebuild it from the fields.
                    httpClient.newCall(request).enqueue(new LoginActivity.ServerCallback());
                }
            }
        });

        // Loads X.509 certificates from the bundled asset into an empty in-memory key store for as
        // long as bytes remain. The TrustManager built from it replaces the system trust store for
        // this client, so only server chains that lead to those certificates are accepted.
        SSLContext sslContext;
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            try (InputStream is = LoginActivity.this.getAssets().open("vcpserver_net_ua.crt")) {
                BufferedInputStream bis = new BufferedInputStream(is);
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                while (bis.available() > 0) {
                    Certificate cert = cf.generateCertificate(bis);
                    keyStore.setCertificateEntry("tracker-server.example", cert);
                }
            }

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            // Create an SSLContext that uses our TrustManager
            TrustManager[] tm = tmf.getTrustManagers();
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tm, null);
        } catch (Exception ex) {
            // Any failure in the certificate setup ends onCreate here, before httpClient is
            // created and before initFcmAndLogin runs.
            return;
        }

        // Инициализация сетевых настроек
        LoginActivity.httpClient = new OkHttpClient();
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        httpClient.setCookieHandler(cookieManager);
        httpClient.setSslSocketFactory(sslContext.getSocketFactory());

        // The presence of the "exit" extra is taken as a logout: after the token check the form is
        // shown instead of an automatic login.
        initFcmAndLogin(getIntent().hasExtra("exit"));
    }

    /**
     * OkHttp calls these methods on its worker thread, so every view change is posted with
     * runOnUiThread.
     */
    final class ServerCallback implements com.squareup.okhttp.Callback {
        @Override
        public void onFailure(Request request, final IOException e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (autoLaunch) {
                        progressView.setVisibility(View.GONE);
                    } else {
                        showProgress(false);
                    }
                    snackbar = Snackbar.make(loginForm, getString(R.string.error_internet_1), Snackbar.LENGTH_INDEFINITE)
                            .setActionTextColor(ContextCompat.getColor(getApplicationContext(), R.color.buttonBackColorActive2))
                            .setAction(getText(R.string.retry_request), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // In automatic mode the retry resends the saved serverRequest.
                                    // Otherwise it validates the fields again and builds a new
                                    // request, exactly like the sign-in button.
                                    if (autoLaunch) {
                                        progressView.setVisibility(View.VISIBLE);
                                        httpClient.newCall(serverRequest).enqueue(new ServerCallback());
                                    } else {
                                        int errorCode;

                                        // Сброс ошибок.
                                        loginInput.setError(null);
                                        passwordInput.setError(null);

                                        // Получаем значения из полей.
                                        String login = loginInput.getText().toString();
                                        String password = passwordInput.getText().toString();

                                        boolean cancel = false;
                                        View focusView = null;

                                        // Проверяем пароль
                                        errorCode = validateInput(password);
                                        if (errorCode != 0) {
                                            switch (errorCode) {
                                                case 1:
                                                    passwordInput.setError(getString(R.string.error_field_required));
                                                    break;
                                                case 2:
                                                    passwordInput.setError(getString(R.string.error_invalid_password_1));
                                                    break;
                                                case 3:
                                                    passwordInput.setError(getString(R.string.error_invalid_password_2));
                                                    break;
                                            }
                                            focusView = passwordInput;
                                            cancel = true;
                                        }

                                        // Проверяем логин
                                        errorCode = validateInput(login);
                                        if (errorCode != 0) {
                                            switch (errorCode) {
                                                case 1:
                                                    loginInput.setError(getString(R.string.error_field_required));
                                                    break;
                                                case 2:
                                                    loginInput.setError(getString(R.string.error_invalid_login_1));
                                                    break;
                                                case 3:
                                                    loginInput.setError(getString(R.string.error_invalid_login_2));
                                                    break;
                                            }
                                            focusView = loginInput;
                                            cancel = true;
                                        }

                                        if (cancel) {
                                            focusView.requestFocus();
                                        } else {
                                            DatabaseHelper dbHelper = new DatabaseHelper(LoginActivity.this);
                                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                                            String fcmToken;
                                            Cursor cursor;

                                            // Получаем токен FCM
                                            fcmToken = "";
                                            cursor = db.query("main", null, null, null, null, null, null);
                                            while (cursor.moveToNext()) {
                                                fcmToken = cursor.getString(cursor.getColumnIndex("fcm_token"));
                                            }
                                            cursor.close();
                                            dbHelper.close();
                                            db.close();

                                            showProgress(true);
                                            com.squareup.okhttp.FormEncodingBuilder formBuilder = new com.squareup.okhttp.FormEncodingBuilder()
                                                    .add("login", login)
                                                    .add("password", password);
                                            if (fcmToken != null && !fcmToken.equals("")) {
                                                String deviceName = com.jaredrummler.android.device.DeviceName.getDeviceName();
                                                String deviceOS = "Android " + android.os.Build.VERSION.RELEASE;
                                                formBuilder.add("fcm_token", fcmToken);
                                                formBuilder.add("device_name", deviceName);
                                                formBuilder.add("device_os", deviceOS);
                                                formBuilder.add("version_code", "8");
                                                formBuilder.add("version_name", "1.8");
                                            }

                                            RequestBody formBody = formBuilder.build();

                                            Request request = new Request.Builder()
                                                    .url("https://tracker-server.example/app_scripts/datloc_server.php")
                                                    .method("POST", formBody)
                                                    .build();
                                            httpClient.newCall(request).enqueue(new LoginActivity.ServerCallback());
                                        }
                                    }
                                }
                            });
                    snackbar.show();
                }
            });
        }

        @Override
        public void onResponse(Response response) throws IOException {
            // A non-2xx reply: the body is closed, and the same retry snackbar is shown with a
            // different message. The retry branches match those in onFailure.
            if (!response.isSuccessful()) {
                response.body().close();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (autoLaunch) {
                            progressView.setVisibility(View.GONE);
                        } else {
                            showProgress(false);
                        }
                        snackbar = Snackbar.make(loginForm, getString(R.string.error_internet_2), Snackbar.LENGTH_INDEFINITE)
                                .setActionTextColor(ContextCompat.getColor(getApplicationContext(), R.color.buttonBackColorActive2))
                                .setAction(getText(R.string.retry_request), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (autoLaunch) {
                                            progressView.setVisibility(View.VISIBLE);
                                            httpClient.newCall(serverRequest).enqueue(new ServerCallback());
                                        } else {
                                            int errorCode;

                                            // Сброс ошибок.
                                            loginInput.setError(null);
                                            passwordInput.setError(null);

                                            // Получаем значения из полей.
                                            String login = loginInput.getText().toString();
                                            String password = passwordInput.getText().toString();

                                            boolean cancel = false;
                                            View focusView = null;

                                            // Проверяем пароль
                                            errorCode = validateInput(password);
                                            if (errorCode != 0) {
                                                switch (errorCode) {
                                                    case 1:
                                                        passwordInput.setError(getString(R.string.error_field_required));
                                                        break;
                                                    case 2:
                                                        passwordInput.setError(getString(R.string.error_invalid_password_1));
                                                        break;
                                                    case 3:
                                                        passwordInput.setError(getString(R.string.error_invalid_password_2));
                                                        break;
                                                }
                                                focusView = passwordInput;
                                                cancel = true;
                                            }

                                            // Проверяем логин
                                            errorCode = validateInput(login);
                                            if (errorCode != 0) {
                                                switch (errorCode) {
                                                    case 1:
                                                        loginInput.setError(getString(R.string.error_field_required));
                                                        break;
                                                    case 2:
                                                        loginInput.setError(getString(R.string.error_invalid_login_1));
                                                        break;
                                                    case 3:
                                                        loginInput.setError(getString(R.string.error_invalid_login_2));
                                                        break;
                                                }
                                                focusView = loginInput;
                                                cancel = true;
                                            }

                                            if (cancel) {
                                                focusView.requestFocus();
                                            } else {
                                                DatabaseHelper dbHelper = new DatabaseHelper(LoginActivity.this);
                                                SQLiteDatabase db = dbHelper.getWritableDatabase();
                                                String fcmToken;
                                                Cursor cursor;

                                                // Получаем токен FCM
                                                fcmToken = "";
                                                cursor = db.query("main", null, null, null, null, null, null);
                                                while (cursor.moveToNext()) {
                                                    fcmToken = cursor.getString(cursor.getColumnIndex("fcm_token"));
                                                }
                                                cursor.close();
                                                dbHelper.close();
                                                db.close();

                                                showProgress(true);
                                                com.squareup.okhttp.FormEncodingBuilder formBuilder = new com.squareup.okhttp.FormEncodingBuilder()
                                                        .add("login", login)
                                                        .add("password", password);
                                                if (fcmToken != null && !fcmToken.equals("")) {
                                                    String deviceName = com.jaredrummler.android.device.DeviceName.getDeviceName();
                                                    String deviceOS = "Android " + android.os.Build.VERSION.RELEASE;
                                                    formBuilder.add("fcm_token", fcmToken);
                                                    formBuilder.add("device_name", deviceName);
                                                    formBuilder.add("device_os", deviceOS);
                                                    formBuilder.add("version_code", "8");
                                                    formBuilder.add("version_name", "1.8");
                                                }

                                                RequestBody formBody = formBuilder.build();

                                                Request request = new Request.Builder()
                                                        .url("https://tracker-server.example/app_scripts/datloc_server.php")
                                                        .method("POST", formBody)
                                                        .build();
                                                httpClient.newCall(request).enqueue(new LoginActivity.ServerCallback());
                                            }
                                        }
                                    }
                                });
                        snackbar.show();
                    }
                });
                return;
            }

            // The body is read here on the worker thread. The replies "0", "1" and "2" are status
            // codes, and any other text is parsed as the login data array.
            final String stringData = response.body().string();
            final String[] responseValues = new String[6];
            responseValues[0] = "";

            // Reset before parsing, so a status-code reply leaves mode at 0 and the success branch
            // then picks MainActivity unless storeLoginData sets 1.
            launchMode = 0;

            if (!stringData.equals("1") & !stringData.equals("2") & !stringData.equals("0")) { // Если прогрузка данных произошла успешно
                if (autoLaunch) {
                    // Automatic logins always pass isRemember=true, so the saved session is
                    // refreshed in the database. Manual logins follow the remember box.
                    System.arraycopy(storeLoginData(getApplicationContext(), savedLogin, stringData, true), 0, responseValues, 0, 6);
                } else {
                    if (!rememberBox.isChecked()) {
                        System.arraycopy(storeLoginData(getApplicationContext(), loginInput.getText().toString(), stringData, false), 0, responseValues, 0, 6);
                    } else {
                        System.arraycopy(storeLoginData(getApplicationContext(), loginInput.getText().toString(), stringData, true), 0, responseValues, 0, 6);
                    }
                }
            }
            // Copies the value that storeLoginData set for this reply, so the runnable does not
            // read the shared static field later.
            final int mode = launchMode;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (autoLaunch) {
                        // Fills the form with the saved login, so any error branch below that
                        // reveals the form shows which account failed.
                        loginInput.setText(savedLogin);
                    }

                    // An "error" tag, from an empty token or bad JSON, only restores the form; no
                    // field error is set.
                    if (responseValues[0].equals("error")) {
                        if (autoLaunch) {
                            loginForm.setVisibility(View.VISIBLE);
                        }
                        showProgress(false);
                    } else if (stringData.equals("1")) {         //Если неверный логин
                        loginInput.setError(getString(R.string.login_not_found));
                        loginInput.requestFocus();
                        if (autoLaunch) {
                            loginForm.setVisibility(View.VISIBLE);
                        }
                        showProgress(false);
                    } else if (stringData.equals("2")) {         //Если неверный пароль
                        // In automatic mode the stored password was rejected, so the message
                        // differs from a typed wrong password, and the hidden form is revealed.
                        if (autoLaunch) {
                            passwordInput.setError(getString(R.string.password_has_change));
                            loginForm.setVisibility(View.VISIBLE);
                        } else {
                            passwordInput.setError(getString(R.string.password_incorrect));
                        }
                        passwordInput.requestFocus();
                        showProgress(false);
                    } else if (stringData.equals("0")) {

                    } else {                //Если авторизационные данные верные
                        // In automatic mode the spinner is not hidden, because the activity
                        // finishes right after starting the next screen.
                        if (!autoLaunch) {
                            showProgress(false);
                        }

                        Intent gotoMain;

                        // Alarm mode opens AlarmActivity without extras. Otherwise MainActivity
                        // gets the credentials as extras only for a "live" result, while a "db"
                        // result relies on the stored session.
                        if (mode == 1) {
                            gotoMain = new Intent(LoginActivity.this, AlarmActivity.class);
                        } else {
                            gotoMain = new Intent(LoginActivity.this, MainActivity.class);
                            if (responseValues[0].equals("live")) {
                                gotoMain.putExtra("login", responseValues[1]);
                                gotoMain.putExtra("password", responseValues[2]);
                                gotoMain.putExtra("token", responseValues[3]);
                                // Admin extras are added only when the admin users JSON is
                                // non-empty; storeLoginData leaves both slots empty when the admin
                                // block is empty.
                                if (!responseValues[4].equals("")) {
                                    gotoMain.putExtra("admin_users", responseValues[4]);
                                    gotoMain.putExtra("admin_params", responseValues[5]);
                                }
                            }
                        }

                        if (!responseValues[0].equals("error")) {
                            startActivity(gotoMain);
                            // Finishing removes the login screen from the back stack, so Back from
                            // the next screen does not return here.
                            finish();
                        }
                    }
                }
            });
        }
    }
}
