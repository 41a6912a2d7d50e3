package com.example.max.datloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static GoogleMap map;

    /** Logs in through the form and opens the map screen with the Intent the login builds. */
    static MainActivity open(String user, String password, boolean remember) {
        return mapOf(Robolectric.buildActivity(MainActivity.class, Host.logIn(user, password, remember)).setup().get());
    }

    /** Waits for the screen's map and its markers. */
    static MainActivity mapOf(MainActivity main) {
        map = null;
        ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        Host.waitFor(() -> map != null && !map.markers.isEmpty());
        return main;
    }

    /** Waits while the main looper's clock runs on (animations, delayed posts). */
    static void until(BooleanSupplier condition) {
        Host.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    static void drawer(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static int icon(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    static String users(String column) {
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT " + column + " FROM users", null)) {
            return c.moveToNext() ? c.getString(0) : null;
        }
    }

    /** The server's data (stub.data) from now on. */
    static void data(String text) throws Exception {
        File file = File.createTempFile("tracker-data", ".txt");
        file.deleteOnExit();
        Files.writeString(file.toPath(), text);
        System.setProperty("stub.data", file.getPath());
    }

    static String defaultData() throws Exception {
        return Files.readString(Path.of("stubs/data/tracker-data.txt"));
    }

    /** Answers every poll and login with that text; the forms with the session's token, and the logins, go to posted. */
    static Interceptor answering(String answer, String token, List<String> posted) {
        return chain -> {
            String form = Host.form(chain);
            // an earlier test's timer may still send its poll, with another token
            if (form.startsWith("login=") || form.startsWith("token=" + token)) posted.add(form.replaceAll("=.*", ""));
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200)
                    .body(ResponseBody.create(MediaType.parse("text/html"), answer)).build();
        };
    }

    /** The tint that the markers last gave the marker drawable's shared state, which the held drawable keeps from the resource cache's weak hold. */
    static int tint(Drawable marker) {
        return ((PorterDuffColorFilter) marker.getColorFilter()).getColor();
    }

    /** Stops this test's polls, as leaving the map screen does, so that none carries its user choice into a later test. */
    @After
    public void stopPolling() {
        if (MainActivity.updateTimer != null) MainActivity.updateTimer.cancel();
        MainActivity.updateTimer = null;
    }

    @Test
    public void monitoring() throws Exception {
        Host.start();
        Drawable marker = ContextCompat.getDrawable(RuntimeEnvironment.getApplication(), R.drawable.ic_marker_position);
        MainActivity main = open("demo", "demo123", true);
        // the first group's trackers at their latest points, tinted with the group's colour
        assertEquals(2, map.markers.size());
        assertEquals("lat/lng: (50.463,30.549)", map.markers.get(0).getPosition().toString());
        assertEquals("lat/lng: (50.433,30.4932)", map.markers.get(1).getPosition().toString());
        assertEquals(0xffff0000, tint(marker));
        Spinner groups = main.findViewById(R.id.spinnerGroup);
        Spinner trackers = main.findViewById(R.id.spinnerImei);
        assertEquals(2, groups.getAdapter().getCount());
        assertEquals("Trucks", groups.getAdapter().getItem(1));
        assertEquals("Car 2", trackers.getAdapter().getItem(1));

        trackers.setSelection(1);
        until(() -> map.getCameraPosition().target.toString().equals("lat/lng: (50.433,30.4932)"));
        main.findViewById(R.id.fab).performClick();
        until(() -> main.findViewById(R.id.imei_value).isShown());
        assertEquals("356307042441021", text(main, R.id.imei_value));
        assertEquals("12", text(main, R.id.speed_value));
        assertEquals(TimeUtils.formatTime(1714552200000L), text(main, R.id.time_value));
        assertEquals(R.drawable.ic_ign_on, icon(main.findViewById(R.id.ign_image)));

        // a poll (the network icon syncs at once) brings the tracker's new point
        data(defaultData() + "point|356307042441021|1714560000|50.5|30.6|77.4|0\n");
        main.findViewById(R.id.network_state).performClick();
        until(() -> text(main, R.id.speed_value).equals("77"));
        assertEquals(R.drawable.ic_ign_off, icon(main.findViewById(R.id.ign_image)));
        assertEquals("lat/lng: (50.5,30.6)", map.markers.get(1).getPosition().toString());
        // the poll keeps every group's trackers in SQLite
        assertEquals(3, android.database.DatabaseUtils.queryNumEntries(new DatabaseHelper(main).getReadableDatabase(), "trackers"));

        // a token the server does not know: one re-login with the stored credentials
        new DatabaseHelper(main).getWritableDatabase().execSQL("UPDATE users SET token = 'stale'");
        main.findViewById(R.id.network_state).performClick();
        until(() -> !users("token").equals("stale") && icon(main.findViewById(R.id.network_state)) == R.drawable.ic_network_update_on);

        groups.setSelection(1);
        until(() -> map.markers.size() == 1 && "Truck 1".equals(trackers.getAdapter().getItem(0)));
        assertEquals("lat/lng: (50.429,30.589)", map.markers.get(0).getPosition().toString());
        assertEquals(0xff0000ff, tint(marker));
        // the chosen group's dropdown row is highlighted; recycled for another group it is not
        GroupSpinnerAdapter groupRows = (GroupSpinnerAdapter) groups.getAdapter();
        View row = groupRows.getDropDownView(1, null, groups);
        assertEquals(ContextCompat.getColor(main, R.color.buttonBackColorActive), ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) groupRows.getDropDownView(0, row, groups).getBackground()).getColor());
    }

    /** A poll that brings fewer trackers than the chosen position, with the marker search on. */
    @Test
    public void pollWithFewerTrackers() throws Exception {
        Host.start();
        MainActivity main = open("demo", "demo123", true);
        Spinner trackers = main.findViewById(R.id.spinnerImei);
        trackers.setSelection(1);
        until(() -> map.getCameraPosition().target.toString().equals("lat/lng: (50.433,30.4932)"));
        main.findViewById(R.id.marker_search).performClick();
        data(defaultData().replace("tracker|356307042441021|Car 2|demo|Cars\n", ""));
        main.findViewById(R.id.network_state).performClick();
        until(() -> map.markers.size() == 1);
        assertEquals(1, trackers.getAdapter().getCount());
        assertEquals("lat/lng: (50.463,30.549)", map.markers.get(0).getPosition().toString());
    }

    /** A pause and resume before the first timed poll: the screen still polls in one chain. */
    @Test
    public void pauseAndResumeKeepOnePollChain() throws Exception {
        Host.start();
        Intent intent = Host.logIn("demo", "demo123", false);
        String token = intent.getStringExtra("token");
        AtomicInteger answered = new AtomicInteger();
        LoginActivity.httpClient.interceptors().add(chain -> {
            Response response = chain.proceed(chain.request());
            if (Host.form(chain).startsWith("token=" + token)) answered.incrementAndGet();
            return response;
        });
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, intent).create();
        Field interval = MainActivity.class.getDeclaredField("refreshIntervalSec");
        interval.setAccessible(true);
        interval.setInt(screen.get(), 2);  // the first timed poll after 2 s instead of 10
        mapOf(screen.start().postCreate(null).resume().visible().get());
        screen.pause().resume();  // polls at once
        Thread.sleep(2500);  // that poll is answered and the timed one falls due, both waiting for the main thread
        int before = markerId();
        Host.waitFor(() -> answered.get() == 2);
        Thread.sleep(300);
        Host.waitFor(() -> true);
        // one refresh (two markers made anew): the timed poll was stale and began no second chain
        assertEquals(before + 2, markerId());
    }

    static int markerId() {
        return Integer.parseInt(map.markers.get(0).getId().substring(1));
    }

    @Test
    public void markerSearch() {
        Host.start();
        MainActivity main = open("demo", "demo123", true);
        List<Marker> markers = map.markers;
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(0, 0)));  // the user pans away
        main.findViewById(R.id.marker_search).performClick();
        assertTrue(markers.get(0).isVisible());
        assertFalse(markers.get(1).isVisible());
        assertEquals(markers.get(0).getPosition().toString(), map.getCameraPosition().target.toString());
        main.findViewById(R.id.marker_search).performClick();
        assertTrue(markers.get(0).isVisible() && markers.get(1).isVisible());
    }

    /** Picks the user at that index in the drawer's users dialog. */
    static void pickUser(MainActivity main, int index) {
        drawer(main, R.id.users);
        Dialog[] dialog = new Dialog[1];
        Host.waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d.findViewById(R.id.usersSelectSpinner) != null) dialog[0] = d;
            }
            return dialog[0] != null;
        });
        ((Spinner) dialog[0].findViewById(R.id.usersSelectSpinner)).setSelection(index);
        until(() -> !dialog[0].isShowing());
    }

    @Test
    public void usersOfAdmin() {
        Host.start();
        MainActivity main = open("admin", "admin123", true);
        assertTrue(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.users).isVisible());
        assertEquals("Car 1", ((Spinner) main.findViewById(R.id.spinnerImei)).getAdapter().getItem(0));
        pickUser(main, 1);
        until(() -> "Gate".equals(((Spinner) main.findViewById(R.id.spinnerImei)).getAdapter().getItem(0)));
        assertEquals("Home", ((Spinner) main.findViewById(R.id.spinnerGroup)).getAdapter().getItem(0));
        assertEquals("lat/lng: (50.47,30.48)", map.markers.get(0).getPosition().toString());
        assertEquals("1", users("selected_user"));

        // the session token goes stale: the poll's re-login keeps the choice
        new DatabaseHelper(main).getWritableDatabase().execSQL("UPDATE users SET token = 'stale'");
        main.findViewById(R.id.network_state).performClick();
        until(() -> !users("token").equals("stale") && icon(main.findViewById(R.id.network_state)) == R.drawable.ic_network_update_on);
        assertEquals("Gate", ((Spinner) main.findViewById(R.id.spinnerImei)).getAdapter().getItem(0));
        assertEquals("Home", ((Spinner) main.findViewById(R.id.spinnerGroup)).getAdapter().getItem(0));
        assertEquals("lat/lng: (50.47,30.48)", map.markers.get(0).getPosition().toString());
        assertEquals("1", users("selected_user"));
    }

    @Test
    public void userChoiceOfIntentSessionStaysInMemory() {
        Host.start();
        MainActivity main = open("admin", "admin123", false);
        // the first sync for the new user finds no server; its retry still moves to the user's first tracker
        AtomicBoolean failed = new AtomicBoolean();
        LoginActivity.httpClient.interceptors().add(chain -> {
            if (Host.form(chain).contains("unum=1") && failed.compareAndSet(false, true)) throw new IOException("no route");
            return chain.proceed(chain.request());
        });
        pickUser(main, 1);
        until(() -> "Gate".equals(((Spinner) main.findViewById(R.id.spinnerImei)).getAdapter().getItem(0)));
        assertTrue(failed.get());
        assertEquals("356307042441047", MainActivity.sessionImei);
        assertEquals(1, main.selectedUser);
        assertEquals(null, users("selected_user"));
    }

    @Test
    public void alarmMode() {
        Host.start();
        MainActivity main = open("demo", "demo123", true);
        assertEquals("-1", users("app_type"));
        drawer(main, R.id.main_alarm);
        assertEquals(AlarmActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1", users("app_type"));
    }

    @Test
    public void notifications() {
        Host.start();
        MainActivity main = open("demo", "demo123", true);
        drawer(main, R.id.notification_list);
        assertEquals(NotificationListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exit() {
        Host.start();
        MainActivity main = open("demo", "demo123", true);
        drawer(main, R.id.exit);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("exit"));
        assertTrue(main.isFinishing());
    }

    /**
     * "3" answers to every poll and login: one re-login, then the failed state. Tracker data that
     * does not parse: one plain retry, then the failed state, with the markers kept.
     */
    @Test
    public void pollFailsAfterOneRelogin() {
        Host.start();
        MainActivity main = open("demo", "demo123", false);
        MainActivity.updateTimer.cancel();  // no timed poll in between
        List<String> posted = new ArrayList<>();
        String token = main.getIntent().getStringExtra("token");
        Interceptor answer3 = answering("3", token, posted);
        LoginActivity.httpClient.interceptors().add(answer3);
        try {
            main.findViewById(R.id.network_state).performClick();
            until(() -> icon(main.findViewById(R.id.network_state)) == R.drawable.ic_network_update_off);
            assertEquals(List.of("token", "login"), posted);
        } finally {
            LoginActivity.httpClient.interceptors().remove(answer3);
        }
        main.findViewById(R.id.network_state).performClick();
        until(() -> icon(main.findViewById(R.id.network_state)) == R.drawable.ic_network_update_on);
        posted.clear();
        Interceptor malformed = answering("[1]", token, posted);
        LoginActivity.httpClient.interceptors().add(malformed);
        try {
            main.findViewById(R.id.network_state).performClick();
            until(() -> icon(main.findViewById(R.id.network_state)) == R.drawable.ic_network_update_off);
            assertEquals(List.of("token", "token"), posted);
            assertEquals(2, map.markers.size());
        } finally {
            LoginActivity.httpClient.interceptors().remove(malformed);
        }
    }
}
