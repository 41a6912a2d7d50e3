/*
 * Robolectric tests of the map screen's history mode against the stub tracker server. openHistory
 * logs in as demo with Car 1's three-point track, moves the default time zone so the clock reads
 * about 11:30, switches the drawer to history and opens the time panel. The tests then drive that
 * panel's day and time controls, build a track and step through it with the seek bar and arrows.
 * They also check the error messages for a stale token, an empty range, a lost tracker and a
 * failed re-login. The map shadow's polylines and markers, and the main looper, are shared by the
 * helpers and the tests.
 */
package com.example.max.datloc;

import static com.example.max.datloc.MainActivityTest.data;
import static com.example.max.datloc.MainActivityTest.defaultData;
import static com.example.max.datloc.MainActivityTest.drawer;
import static com.example.max.datloc.MainActivityTest.icon;
import static com.example.max.datloc.MainActivityTest.map;
import static com.example.max.datloc.MainActivityTest.open;
import static com.example.max.datloc.MainActivityTest.text;
import static com.example.max.datloc.MainActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Captured when the test instance is built, before openHistory replaces the JVM-wide default;
     * restoreZone puts it back so later tests do not see the shifted clock.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /** Car 1's track: three points a few minutes ago (epoch seconds) and their speeds. */
    private final long now = System.currentTimeMillis() / 1000;
    /**
     * Points 30 seconds apart ending two minutes before now, so they fall before the end of any
     * range that ends at the current time.
     */
    private final long[] times = {now - 180, now - 150, now - 120};

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Depth-first, parent before children; the root itself may match, and a view that is not a
     * ViewGroup ends the loop at once, so the result is the first match in tree order or null.
     */
    static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Needs an exact, visible TextView match, so a message still in a hidden view does not count.
     */
    static boolean shows(MainActivity main, String text) {
        return find(main.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text)) != null;
    }

    /**
     * A new format is built on each call, so it takes the default zone in force at that moment,
     * the shifted one during these tests.
     */
    static String day(long millis) {
        return new SimpleDateFormat("dd-MM-yyyy").format(new Date(millis));
    }

    /** The server's data with Car 1's three points, the first at that speed. */
    String track(String firstSpeed) throws Exception {
        // The speeds 20.4 and 30.6 are later shown rounded, as 20 and 31 km/h; the last point
        // (50.42, 30.42) gets the finish marker.
        return defaultData() + "point|356307042441013|" + times[0] + "|50.40|30.40|" + firstSpeed + "|1\n"
                + "point|356307042441013|" + times[1] + "|50.41|30.41|20.4|1\n"
                + "point|356307042441013|" + times[2] + "|50.42|30.42|30.6|0\n";
    }

    /** Opens the history panel again once the fab's animation is over. */
    static void reopenPanel(MainActivity main) {
        // Advances the paused main looper's clock one second so the fab's animation ends and its
        // click is handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(R.id.fab).performClick();
        until(() -> main.findViewById(R.id.pager).isShown());
    }

    /**
     * Logs in as demo with a track around now (local time is set to 11:30, so that the track lies
     * inside today whenever the test runs), switches to history and opens its panel.
     */
    MainActivity openHistory() throws Exception {
        Host.start();
        // Offset chosen so local time-of-day is now's UTC time-of-day plus (11:30 minus it), cut
        // to whole minutes; e.g. UTC 20:00:15 gives (41400000 − 72015000) / 60000 = −510 minutes,
        // so local 11:30:15.
        TimeZone.setDefault(new SimpleTimeZone((int) ((41400000L - now * 1000 % 86400000L) / 60000 * 60000), "11:30"));
        data(track("10"));
        MainActivity main = open("demo", "demo123", true);
        drawer(main, R.id.history);
        View fab = main.findViewById(R.id.fab);
        // The fab is shown with ic_time_edit once history mode is up, and only then can the panel
        // be opened.
        until(() -> fab.isShown() && icon(fab) == R.drawable.ic_time_edit);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));  // the fab's panel taps need a layout
        fab.performClick();
        // The pager can show before its pages exist, so the end time picker is awaited too.
        until(() -> main.findViewById(R.id.pager).isShown() && main.findViewById(R.id.time_picker_end) != null);
        return main;
    }

    @Test
    public void history() throws Exception {
        MainActivity main = openHistory();
        long today = System.currentTimeMillis(), yesterday = today - 86400000L;
        assertEquals(day(today), text(main, R.id.current_date_start));
        // A fresh range starts at midnight.
        assertEquals("00 : 00", text(main, R.id.current_time_start));

        // Yesterday puts both ends on yesterday, ending at 23:59; the day arrows then move one day
        // each way.
        main.findViewById(R.id.yesterday).performClick();
        assertEquals(day(yesterday), text(main, R.id.current_date_start));
        assertEquals(day(yesterday), text(main, R.id.current_date_end));
        assertEquals("23 : 59", text(main, R.id.current_time_end));
        main.findViewById(R.id.day_right).performClick();
        assertEquals(day(today), text(main, R.id.current_date_start));
        main.findViewById(R.id.day_left).performClick();
        assertEquals(day(yesterday), text(main, R.id.current_date_end));
        main.findViewById(R.id.today).performClick();
        assertEquals(day(today), text(main, R.id.current_date_end));
        // Today puts the end back to the current time, which the shifted zone keeps at 11 o'clock.
        assertTrue(text(main, R.id.current_time_end).startsWith("11 : "));

        // a range tapped end first: today, then the 1st of this month
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Cells are matched by the Day key in their tag; after these taps the start is the earlier
        // day, whichever was tapped first.
        for (long tap : new long[]{today, first.getTimeInMillis()}) {
            int key = new DayPickerAdapter.Day(tap).key();
            find(main.findViewById(R.id.picker_view), v -> v.getTag() instanceof DayPickerAdapter.Day
                    && ((DayPickerAdapter.Day) v.getTag()).key() == key).performClick();
        }
        assertEquals(day(first.getTimeInMillis()), text(main, R.id.current_date_start));
        assertEquals(day(today), text(main, R.id.current_date_end));
        ((TimePicker) main.findViewById(R.id.time_picker_start)).setHour(11);
        assertEquals("11 : 00", text(main, R.id.current_time_start));

        main.findViewById(R.id.track_create).performClick();
        SeekBar seekBar = main.findViewById(R.id.seekBar);
        // The seek bar is enabled only once the track is drawn, so both are awaited.
        until(() -> seekBar.isEnabled() && !map.polylines.isEmpty());
        assertEquals(3, map.polylines.get(0).getPoints().size());
        assertEquals("lat/lng: (50.42,30.42)", marker("ic_track_finish").getPosition().toString());
        // One step per point after the first: three points give a maximum of 2.
        assertEquals(2, seekBar.getMax());
        assertEquals(TimeUtils.formatTime(times[0] * 1000), text(main, R.id.seek_date));
        assertEquals("10 km/h", text(main, R.id.seek_speed));
        // The forward arrow moves one point, updates date and speed, and centres the camera on
        // that point.
        main.findViewById(R.id.imageView).performClick();
        assertEquals(1, seekBar.getProgress());
        assertEquals(TimeUtils.formatTime(times[1] * 1000), text(main, R.id.seek_date));
        assertEquals("20 km/h", text(main, R.id.seek_speed));
        assertEquals("lat/lng: (50.41,30.41)", map.getCameraPosition().target.toString());
        assertEquals("lat/lng: (50.4,30.4)", marker("ic_track_start").getPosition().toString());
        main.findViewById(R.id.imageView2).performClick();
        assertEquals("10 km/h", text(main, R.id.seek_speed));
        // 30.6 is shown as 31, so the speed label rounds.
        seekBar.setProgress(2);
        assertEquals("31 km/h", text(main, R.id.seek_speed));
        // the range again, with point 0 chosen and a new speed there: its labels show the new data
        seekBar.setProgress(0);
        // Point 0 stays chosen while the server's data changes; rebuilding the range must show the
        // new speed there, not the old label.
        data(track("15"));
        reopenPanel(main);
        main.findViewById(R.id.track_create).performClick();
        until(() -> text(main, R.id.seek_speed).equals("15 km/h"));

        // a thinning pass after a camera move, still waiting when another group is chosen, is dropped
        List<Runnable> waiting = new ArrayList<>();
        // Captures each AsyncTask instead of running it, so the pass started by the camera move is
        // still pending when the group changes.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        try {
            map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(50.41, 30.41)));
            ((Spinner) main.findViewById(R.id.spinnerGroup)).setSelection(1);
            until(() -> map.polylines.isEmpty());
        } finally {
            // Restores the normal executor even when the wait times out.
            ShadowPausedAsyncTask.reset();
        }
        assertEquals(1, waiting.size());
        // The pass runs only after the group change, when its result arrives late.
        waiting.get(0).run();

        // back to monitoring: its fab and polling again
        drawer(main, R.id.monitoring);
        View fab = main.findViewById(R.id.fab);
        // Back in monitoring, the fab shows ic_data_info again and updateTimer is set once more.
        until(() -> fab.isShown() && icon(fab) == R.drawable.ic_data_info);
        assertTrue(main.findViewById(R.id.network_state).isShown());
        assertNotNull(MainActivity.updateTimer);
    }

    /** The marker whose icon is that drawable. */
    static Marker marker(String icon) {
        for (Marker marker : map.markers) {
            // Matches on the bitmap shadow's description holding the drawable's name; null when no
            // marker has it.
            if (shadowOf(marker.icon.bitmap).getDescription().contains(icon)) return marker;
        }
        return null;
    }

    /**
     * The first request with a stale token: one re-login, then the track. "5": no points in the
     * range; "4": the tracker is no longer the user's; "0" again after the re-login: an error.
     */
    @Test
    public void historyErrors() throws Exception {
        MainActivity main = openHistory();
        // The token in the database is now refused, so the first request has to log in again
        // before the track loads.
        new DatabaseHelper(main).getWritableDatabase().execSQL("UPDATE users SET token = 'stale'");
        main.findViewById(R.id.track_create).performClick();
        until(() -> main.findViewById(R.id.seekBar).isEnabled() && !map.polylines.isEmpty());
        reopenPanel(main);
        // Yesterday holds no points, so the server answers with no data and the build button stays
        // available.
        main.findViewById(R.id.yesterday).performClick();
        main.findViewById(R.id.track_create).performClick();
        until(() -> shows(main, main.getString(R.string.history_update_no_data)));
        assertTrue(main.findViewById(R.id.track_create).isShown());

        // Car 1's owner becomes alarm, so demo no longer owns the tracker.
        data(defaultData().replace("|Car 1|demo|", "|Car 1|alarm|"));
        main.findViewById(R.id.track_create).performClick();
        until(() -> shows(main, main.getString(R.string.history_update_no_imei)));

        // Requests whose form holds type=1 get a 200 answer with body 0, while all others, the
        // re-login among them, reach the stub.
        Interceptor expired = chain -> !Host.form(chain).contains("type=1") ? chain.proceed(chain.request())
                : new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200)
                        .body(ResponseBody.create(MediaType.parse("text/html"), "0")).build();
        LoginActivity.httpClient.interceptors().add(expired);
        try {
            main.findViewById(R.id.track_create).performClick();
            until(() -> shows(main, main.getString(R.string.error_internet_2)));
            assertTrue(main.findViewById(R.id.track_create).isShown());
        } finally {
            // Removed in finally so the static client does not keep answering 0 in later tests.
            LoginActivity.httpClient.interceptors().remove(expired);
        }
    }
}
