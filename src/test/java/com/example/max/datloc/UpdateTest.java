/*
 * Tests the in-app update flow on the map screen. Opening MainActivity after a login starts an
 * automatic check whose dialog appears first. The drawer's update item opens a checking dialog
 * that a result dialog then follows. Dialogs are read from ShadowAlertDialog's latest one, and
 * nextDialog waits for one that differs from the dialog passed in. The feed is controlled by
 * rewriting the update line of the tracker data into a temp file and pointing stub.data at it. The
 * manual test also follows the download through to the install Intent, the saved APK and the
 * progress notification.
 */
package com.example.max.datloc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.app.updater.library.core.UpdateChecker;
import com.app.updater.library.core.UpdateOptions;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Test
    public void manualCheckDownloadsAndInstalls() throws Exception {
        Context app = Host.start();
        MainActivity main = startMain();
        // the automatic check at start comes first: decline it
        AlertDialog auto = nextDialog(null);
        auto.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AlertDialog checking = checkByHand(main);
        assertEquals(app.getString(R.string.autoupdate_checking), shadowOf(checking).getMessage());
        AlertDialog found = nextDialog(checking);
        assertEquals(app.getString(R.string.autoupdate_update_tips), shadowOf(found).getTitle());
        assertTrue(shadowOf(found).getMessage().toString().contains("Faster map and history"));
        // The install Intent starts only after the download, so waiting for it also covers the
        // download.
        found.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> shadowOf(main.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The content URI names update.apk, which the next assertion compares byte for byte with
        // the file in the app's files directory.
        assertEquals("content://com.example.max.datloc.fileprovider/update/update.apk", install.getDataString());
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/data/datloc-1.9.apk")),
                Files.readAllBytes(new File(app.getFilesDir(), "update.apk").toPath()));
        // Notification 0 must show the finished download at 100, with an immutable PendingIntent.
        Notification progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0);
        assertEquals("DatLoc", shadowOf(progress).getContentTitle());
        assertEquals("100%", shadowOf(progress).getContentText());
        assertEquals(100, shadowOf(progress).getProgress());
        assertTrue(shadowOf(progress.contentIntent).isImmutable());
    }

    @Test
    public void automaticCheckShowsFoundDialogOnce() {
        Context app = Host.start();
        MainActivity main = startMain();
        AlertDialog found = nextDialog(null);
        assertEquals(app.getString(R.string.autoupdate_update_tips), shadowOf(found).getTitle());
        // the next timed check while the dialog is open, as MainActivity's timer runs it
        UpdateHolder holder = new UpdateHolder(app, main);
        UpdateOptions.UpdateOptionsBuilder builder = new UpdateOptions.UpdateOptionsBuilder(app);
        builder.channel = "https://updates.example/download/update.xml";
        new UpdateChecker(app).check(app, builder.build(), new UpdateHolderListener(holder));
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true)); // runs after the check's fetch
        Host.waitFor(done::get);
        // Draining the main looper shows any dialog the check posts. The latest dialog is still
        // the first one, so no second dialog appeared.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(found, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(found.isShowing());
    }

    @Test
    public void noUpdateForOldOrMissingFeed() throws Exception {
        Context app = Host.start();
        // The test expects a record naming 1.8 to give no update.
        useFeedRecord("update|8|1.8|datloc-1.9.apk|DatLoc|Tracker client 1.8|Same");
        MainActivity main = startMain();
        String noUpdate = app.getString(R.string.autoupdate_no_update);
        assertEquals(noUpdate, shadowOf(nextDialog(checkByHand(main))).getMessage());
        useFeedRecord(""); // no feed: the server answers 500
        assertEquals(noUpdate, shadowOf(nextDialog(checkByHand(main))).getMessage());
    }

    /** Logs in without "remember" (the credentials travel in the Intent) and opens the map screen. */
    private static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class, Host.logIn("demo", "demo123", false)).setup().get();
    }

    /** The drawer's "app update" item; gives the checking dialog it opens. */
    private static AlertDialog checkByHand(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.app_update, 0);
        // The checking dialog is expected to be the latest dialog as soon as the drawer action
        // returns.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static AlertDialog nextDialog(AlertDialog previous) {
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * (?m) makes ^ and $ match at each line, so every update line is replaced whole. An empty
     * record leaves a blank line, so the feed has no update record.
     */
    private static void useFeedRecord(String record) throws Exception {
        Path data = Files.createTempFile("update-data", ".txt");
        data.toFile().deleteOnExit();
        Files.writeString(data, Files.readString(Path.of("stubs/data/tracker-data.txt"))
                .replaceAll("(?m)^update\\|.*$", record));
        System.setProperty("stub.data", data.toString());
    }
}
