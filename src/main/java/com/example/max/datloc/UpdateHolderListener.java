/*
 * Handles update callbacks quietly: nothing for check start, check finish or no update, only a
 * prompt when an update is found and a progress notification during the download. The static
 * UpdateHolder.dialogShowing flag keeps a second prompt from opening while one is on screen; it is
 * set after show and cleared by either button. The notification code matches CheckUpdateListener's
 * and also posts with id 0, so both listeners update the same notification.
 */
package com.example.max.datloc;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationCompat;

import com.app.updater.library.core.UpdateInfo;
import com.app.updater.library.core.UpdateConstants;
import com.app.updater.library.core.UpdateListener;
import com.app.updater.library.core.UpdateTask;

final class UpdateHolderListener extends UpdateListener {
    final UpdateHolder holder;

    UpdateHolderListener(final UpdateHolder owner) {
        super();
        holder = owner;
    }

    private NotificationManager notificationManager = null;
    /**
     * Created on the first progress call and reused; only its text and progress change afterwards.
     */
    private NotificationCompat.Builder builder = null;

    @Override
    public void onDownloadProgress(final UpdateInfo info, UpdateTask task, int state) {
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
            // Used only as a check: if the app's own package cannot be resolved, no notification
            // is posted.
            context.getPackageManager().getApplicationIcon(context.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        Intent i = new Intent();
        // immutable, so no other app can fill in the empty intent
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        CharSequence contentTitle = info.appName;
        // Example: state 57 gives the text "57%" and a bar filled to 57 of 100.
        CharSequence contentText = new StringBuffer().append(state).append("%").toString();
        int icoID = context.getApplicationInfo().icon;

        if(notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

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

        notificationManager.notify(0, builder.build());
    }

    @Override
    public void onUpdateFound(final UpdateInfo info) {
        if(info == null) {
            return;
        }
        // Shown only while the activity is alive and no prompt guarded by the same static flag is
        // already open.
        if(context != null && !CheckUpdateListener.activityGone(holder.activity) && !UpdateHolder.dialogShowing) {
            // add dialog
            AlertDialog dialog = new AlertDialog.Builder(holder.activity)
                    .setTitle(context.getText(R.string.autoupdate_update_tips))
                    .setMessage(buildUpdateMessage(info))
                    .setPositiveButton(context.getText(R.string.autoupdate_confirm), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            startDownload(info);
                            // Either button clears the flag so a later update can prompt again.
                            UpdateHolder.dialogShowing = false;
                        }
                    })
                    .setNegativeButton(context.getText(R.string.autoupdate_only_cancel), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            cancelUpdate();
                            UpdateHolder.dialogShowing = false;
                        }
                    })
                    .setCancelable(false)
                    .create();
            dialog.show();
            // Set after show, so if show throws the flag stays clear.
            UpdateHolder.dialogShowing = true;
        }
    }

    @Override
    public void onNoUpdate() {
    }

    @Override
    public void onCheckStart() {

    }

    @Override
    public void onCheckFinish() {

    }
}
