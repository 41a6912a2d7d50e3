/*
 * Drives the interactive update check: a checking dialog while the check runs, then a prompt when
 * an update is found or a notice when none is, and an ongoing progress notification while the
 * download runs. The checking dialog is created in onCheckStart and kept in a field so
 * onCheckFinish can dismiss it, so those two calls must come in that order. Dialogs are attached
 * to the holder's activity and are skipped when that activity is going away.
 */
package com.example.max.datloc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.app.updater.library.core.UpdateInfo;
import com.app.updater.library.core.UpdateConstants;
import com.app.updater.library.core.UpdateListener;
import com.app.updater.library.core.UpdateTask;

final class CheckUpdateListener extends UpdateListener {
    final CheckHolder holder;

    CheckUpdateListener(final CheckHolder owner) {
        super();
        holder = owner;
    }

    /**
     * Created on the first progress call and reused, so each later call updates the same
     * notification.
     */
    private NotificationManager notificationManager = null;
    /**
     * The checking dialog from onCheckStart; the update prompt uses its own local variable and is
     * never stored here.
     */
    private AlertDialog dialog = null;
    private NotificationCompat.Builder builder = null;

    @Override
    public void onDownloadProgress(final UpdateInfo info, UpdateTask task, int state) {
        // Any missing piece ends the call without touching the notification.
        if(context == null) {
            return;
        }
        if(task == null) {
            return;
        }
        if(info == null) {
            return;
        }

        try{
            // The icon is looked up only as a check: if the app's own package cannot be resolved,
            // no notification is posted.
            context.getPackageManager().getApplicationIcon(context.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        Intent i = new Intent();
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0; immutable, so
        // no other app can fill in the empty intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        CharSequence contentTitle = info.appName;
        // state is used as a percentage: 42 gives the text "42%" and, with the maximum of 100 set
        // below, a bar 42% full.
        CharSequence contentText = new StringBuffer().append(state).append("%").toString();
        int icoID = context.getApplicationInfo().icon;
        // on changes state need update notification
        if(notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // Built once with the title of the first call; later calls change only text and progress.
        // Ongoing keeps the user from swiping the notification away.
        if(builder == null) {
            NotificationCompat.Builder cb = new NotificationCompat.Builder(holder.activity, UpdateConstants.NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(icoID)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText);
            cb.setContentIntent(contentIntent);
            builder = cb.setOngoing(true);
        }
        builder.setContentText(contentText);
        builder.setProgress(100, state, false);
        // The fixed id 0 replaces the previous progress notification instead of stacking new ones.
        notificationManager.notify(0, builder.build());
    }

    @Override
    public void onUpdateFound(final UpdateInfo info) {
        if(info == null) {
            return;
        }
        Context c = this.context;
        if(c == null || activityGone(holder.activity)) {
            return;
        }

            // Not cancelable, so back or an outside tap cannot close it; the user must choose
            // download or cancel.
            AlertDialog dialog = new AlertDialog.Builder(holder.activity)
                    .setTitle(c.getText(R.string.autoupdate_update_tips))
                    .setMessage(buildUpdateMessage(info))
                    .setPositiveButton(c.getText(R.string.autoupdate_confirm), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            startDownload(info);
                        }
                    })
                    .setNegativeButton(c.getText(R.string.autoupdate_only_cancel), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            cancelUpdate();
                        }
                    })
                    .setCancelable(false)
                    .create();
            dialog.show();
    }

    @Override
    public void onNoUpdate() {
        if(context == null || activityGone(holder.activity)) {
            return;
        }
        new AlertDialog.Builder(holder.activity)
                .setMessage(context.getText(R.string.autoupdate_no_update))
                .setCancelable(true)
                .create()
                .show();
    }

    @Override
    public void onCheckStart() {
        if(context == null || holder.activity.isFinishing()) {
            return;
        }
        // Cancelable, so the user may close it before the check ends; onCheckFinish dismisses it
        // otherwise.
        dialog = new AlertDialog.Builder(holder.activity)
                .setMessage(context.getText(R.string.autoupdate_checking))
                .setCancelable(true)
                .create();
        dialog.show();
    }

    @Override
    public void onCheckFinish() {
        // dialog is still null if the activity was finishing when the check started. Once the
        // activity is gone, its window and the dialog's are too, and dismiss would throw.
        if(dialog != null && !activityGone(holder.activity)) {
            dialog.dismiss();
        }
    }

    /**
     * True once the activity finishes or is destroyed (also by a rotation while a check runs): a
     * dialog can then no longer be shown or dismissed.
     */
    static boolean activityGone(Activity activity) {
        // isDestroyed exists only from API 17, so older releases rely on isFinishing alone; the
        // short-circuit keeps the call off those versions.
        return activity.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
    }
}
