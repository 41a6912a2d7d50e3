/*
 * Drives AlarmActivity end to end under Robolectric. A user is logged in through Host and the
 * alarm screen is opened; the first test checks the zone cards, the looping alarm sound, the
 * camera slideshow and its failure case, and the return to monitoring. The second test checks
 * layout rules for odd sensor data, ImageDownloader's chunked downloads and cache, bitmap
 * sampling, and the release of the earlier sound player. Both tests share static state
 * (AlarmActivity's player and flags, LoginActivity.httpClient's interceptors), so logIn resets the
 * activity's statics first.
 */
package com.example.max.datloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.okhttp.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {
    /** Logs in as alarm/alarm123 with "remember"; returns the Intent of the screen it opens. */
    static Intent logIn() {
        // The same call later supplies the context that userColumn opens DatabaseHelper with.
        Host.start();
        // Every media source reports a 1000 ms duration, so the later 3 s idle runs well past the
        // sound's end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // These statics outlive a single test, so they are reset to not resumed and sound on
        // before each login.
        AlarmActivity.isResumed = false;
        AlarmActivity.soundEnabled = true;
        return Host.logIn("alarm", "alarm123", true);
    }

    /**
     * Assumes the alarm user's row exists; the column name is pasted into the SQL text as given.
     */
    static String userColumn(String column) {
        Cursor c = new DatabaseHelper(Host.start()).getReadableDatabase()
                .rawQuery("SELECT " + column + " FROM users WHERE login = 'alarm'", null);
        c.moveToFirst();
        return c.getString(0);
    }

    private static AlarmActivity openAlarmScreen(Intent intent) {
        // setup() takes the activity through create, start and resume; the wait then returns once
        // at least one zone card is laid out.
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        Host.waitFor(() -> list.getChildCount() > 0);
        return activity;
    }

    @Test
    public void alarmScreen() {
        Intent intent = logIn();
        assertEquals(AlarmActivity.class.getName(), intent.getComponent().getClassName());
        AlarmActivity activity = openAlarmScreen(intent);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals(2, list.getChildCount());
        View warehouse = list.getChildAt(0), office = list.getChildAt(1);
        assertEquals("Warehouse", ((TextView) warehouse.findViewById(R.id.name)).getText().toString());
        ViewGroup sensors = warehouse.findViewById(R.id.sensors);
        assertEquals(2, sensors.getChildCount());
        // row > camera container > (title and blocks, camera button)
        ViewGroup doors = (ViewGroup) ((ViewGroup) sensors.getChildAt(0)).getChildAt(0);
        ViewGroup titleAndBlocks = (ViewGroup) doors.getChildAt(0);
        assertEquals("Doors", ((TextView) titleAndBlocks.getChildAt(0)).getText().toString());
        assertEquals(4, ((ViewGroup) titleAndBlocks.getChildAt(1)).getChildCount());
        int on = activity.getResources().getColor(R.color.alarm_container_on);
        // Only the alarmed zone's container gets the on colour; the quiet one has no background at
        // all.
        assertEquals(on, ((ColorDrawable) warehouse.findViewById(R.id.data_container).getBackground()).getColor());
        assertNull(office.findViewById(R.id.data_container).getBackground());

        // the sound loops past its end until muted
        assertTrue(AlarmActivity.alarmPlayer.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(AlarmActivity.alarmPlayer.isPlaying());
        activity.findViewById(R.id.sound_control).performClick();
        assertFalse(AlarmActivity.alarmPlayer.isPlaying());

        // the Doors camera: cam1, cam2 (camera 0) and cam4 (camera 1) as a fullscreen slideshow
        List<String> fetched = new CopyOnWriteArrayList<>();
        // Records each camera image name without the host prefix and passes the request on
        // unchanged; the list is copy-on-write because requests can run off the test thread.
        LoginActivity.httpClient.interceptors().add(chain -> {
            String url = chain.request().urlString();
            if (url.contains("/cam/")) fetched.add(url.replace("https://server.example/cam/", ""));
            return chain.proceed(chain.request());
        });
        doors.getChildAt(1).performClick();
        View slideshow = activity.findViewById(R.id.cam_view_container);
        Host.waitFor(() -> slideshow.getVisibility() == View.VISIBLE);
        // Compared as sets because the downloads may finish in any order.
        assertEquals(Set.of("cam1.jpg", "cam2.jpg", "cam4.jpg"), new HashSet<>(fetched));
        assertFalse(activity.getSupportActionBar().isShowing());
        ImageView cam = activity.findViewById(R.id.cam_view);
        Object first = ((BitmapDrawable) cam.getDrawable()).getBitmap();
        // it plays and loops; back at the first frame (held 1 s) a tap pauses it
        Host.waitFor(() -> ((BitmapDrawable) cam.getDrawable()).getBitmap() != first);
        Host.waitFor(() -> ((BitmapDrawable) cam.getDrawable()).getBitmap() == first);
        cam.performClick();
        Object paused = ((BitmapDrawable) cam.getDrawable()).getBitmap();
        // A real sleep longer than the 1 s a frame is held; the always-true wait afterwards lets
        // pending main-thread work run, so an unchanged frame shows the slideshow really paused.
        try {
            Thread.sleep(1200);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        Host.waitFor(() -> true);
        assertSame(paused, ((BitmapDrawable) cam.getDrawable()).getBitmap());
        cam.performClick();
        // A second tap resumes and moves to another frame at once.
        assertNotSame(paused, ((BitmapDrawable) cam.getDrawable()).getBitmap());
        // a long press (slower frames) is consumed, so no tap follows it
        assertTrue(cam.performLongClick());
        // Back closes the slideshow first instead of the activity, which also brings the action
        // bar back.
        activity.onBackPressed();
        assertEquals(View.GONE, slideshow.getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertFalse(activity.isFinishing());

        // Windows' only image cannot be had: the viewer opens without frames and back closes it
        LoginActivity.httpClient.interceptors().add(chain -> {
            // Appended after the recording interceptor; throwing IOException makes the only
            // Windows image fail.
            if (chain.request().urlString().endsWith("cam3.jpg")) throw new IOException("no route");
            return chain.proceed(chain.request());
        });
        ((ViewGroup) ((ViewGroup) sensors.getChildAt(1)).getChildAt(0)).getChildAt(1).performClick();
        // Waiting for the progress view to be gone as well shows the failed download has finished.
        Host.waitFor(() -> slideshow.getVisibility() == View.VISIBLE && activity.findViewById(R.id.images_download_progress).getVisibility() == View.GONE);
        activity.onBackPressed();
        assertEquals(View.GONE, slideshow.getVisibility());

        Host.returnsToMonitoring(activity);
        assertEquals("0", userColumn("app_type"));

        // the alarmed card's holder bound again to the quiet Office zone loses the alarm colour
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        ((AlarmZoneAdapter) list.getAdapter()).onBindViewHolder(holder, 1);
        assertNull(holder.itemView.findViewById(R.id.data_container).getBackground());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void alarmScreenRules() throws Exception {
        Intent intent = logIn();
        // a sensor of one string gets "" as its code (no row); more than two strings are cut
        ContentValues cv = new ContentValues();
        // The null where clause rewrites alarm_data for every row of users, before the screen
        // opens.
        cv.put("alarm_data", "[{\"imei\":\"1\",\"name\":\"Z\",\"sensors\":[[\"Solo\"],[\"Doors\",\"10\",\"x\"]],\"cam\":[]}]");
        new DatabaseHelper(Host.start()).getWritableDatabase().update("users", cv, null, null);
        AlarmActivity activity = openAlarmScreen(intent);
        MediaPlayer sound = AlarmActivity.alarmPlayer;
        ViewGroup sensors = ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(0).findViewById(R.id.sensors);
        assertEquals(1, sensors.getChildCount());
        ViewGroup doors = (ViewGroup) ((ViewGroup) ((ViewGroup) sensors.getChildAt(0)).getChildAt(0)).getChildAt(0);
        assertEquals("Doors", ((TextView) doors.getChildAt(0)).getText().toString());
        // After the cut "x" is gone, and the two blocks come from "10" alone.
        assertEquals(2, ((ViewGroup) doors.getChildAt(1)).getChildCount());
        // the block numbers take the dimension's size once (a dense screen, 2 px a dp)
        assertEquals(activity.getResources().getDimension(R.dimen.alarm_block_text_size),
                ((TextView) ((ViewGroup) doors.getChildAt(1)).getChildAt(0)).getTextSize(), 0.01);

        // 12 URLs, two already cached: the first 10 positions go first, then the rest
        List<String> ready = new CopyOnWriteArrayList<>();
        // Construction alone produces one callback before any URLs are given; the wait below takes
        // that entry, and the later subList(1, ...) skips it.
        ImageDownloader loader = new ImageDownloader(activity, new ImageDownloader.DownloadQueueListener() {
            public void onQueueEmpty() {
                ready.add("cache");
            }

            public void onQueueReady(ArrayList<String> queue) {
                ready.addAll(queue);
            }
        }, 100, 100);
        Host.waitFor(() -> ready.size() == 1);
        ArrayList<String> urls = new ArrayList<>();
        // i % 4 + 1 cycles cam1 to cam4, and ?n=i makes each URL distinct, so each has its own
        // cache key and the interceptor can read its index.
        for (int i = 0; i < 12; i++) urls.add("https://server.example/cam/cam" + (i % 4 + 1) + ".jpg?n=" + i);
        Bitmap cached = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // Cache keys are the SHA-256 hex of the full URL; positions 1 and 11 are cached, so they
        // are never requested.
        loader.cache.put(ImageDiskCache.sha256Hex(urls.get(1)), cached);
        loader.cache.put(ImageDiskCache.sha256Hex(urls.get(11)), cached);
        // each request's start (+n) and answer (-n): the next chunk starts once the first has answered
        List<String> events = new CopyOnWriteArrayList<>();
        LoginActivity.httpClient.interceptors().add(chain -> {
            String url = chain.request().urlString();
            if (!url.contains("?n=")) return chain.proceed(chain.request());  // an earlier test's poll
            String n = url.substring(url.indexOf("?n=") + 3);
            events.add("+" + n);
            Response response = chain.proceed(chain.request());
            events.add("-" + n);
            return response;
        });
        loader.currentQueue = urls;
        loader.downloadBatch(urls);
        Host.waitFor(() -> ready.size() > 1);
        // The ready callback reports the whole queue in its original order, cached entries
        // included.
        assertEquals(urls, ready.subList(1, ready.size()));
        Set<String> firstChunk = new HashSet<>();
        for (int n : new int[]{0, 2, 3, 4, 5, 6, 7, 8, 9}) firstChunk.addAll(List.of("+" + n, "-" + n));
        // Worked: positions 0 to 9 minus cached 1 give nine requests, 18 events in any order; of
        // 10 and 11 only 10 is not cached, so its pair comes last.
        assertEquals(firstChunk, new HashSet<>(events.subList(0, 18)));
        assertEquals(List.of("+10", "-10"), events.subList(18, events.size()));
        // Every URL, fetched or cached beforehand, ends up in the cache.
        for (String url : urls) assertTrue(loader.cache.contains(ImageDiskCache.sha256Hex(url)));

        // the sample size halves while both halves stay at or above the request (32x24 image)
        byte[] jpeg = Files.readAllBytes(Paths.get("stubs/data/cam1.jpg"));
        // Worked: the halves of 32x24 are 16x12, and with a 4x4 request the sample goes 1, 2, 4
        // and stops because 12 / 4 = 3 is below 4, giving 8x6.
        Bitmap small = ImageDownloader.decodeStream(new ByteArrayInputStream(jpeg), 4, 4);
        assertEquals(8, small.getWidth());
        assertEquals(6, small.getHeight());
        // A request equal to the image size keeps the sample at 1, so the width stays 32.
        assertEquals(32, ImageDownloader.decodeStream(new ByteArrayInputStream(jpeg), 32, 24).getWidth());

        // a new alarm screen releases the sound player of the earlier one
        openAlarmScreen(intent);
        // END is the state MediaPlayer reaches after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
    }
}
