/*
 * Base for a listener that hears the steps of an update check and then runs the download and
 * install itself. The five abstract hooks are called as the check and the download progress.
 * buildUpdateMessage builds the prompt text, and startDownload fetches info.apkUrl on a background
 * thread, sends each new percentage to onDownloadProgress and, once the file is written, hands it
 * to the system installer. Every step of startDownload reads context, so context must be set
 * before that call.
 */
package com.app.updater.library.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.app.updater.library.util.ErrorLogger;

/**
 * Receives the steps of an update check; UpdateChecker.check sets context before the check starts.
 */
public abstract class UpdateListener {
	protected Context context = null;

	public abstract void onDownloadProgress(UpdateInfo info, UpdateTask task, int state);

	public abstract void onUpdateFound(UpdateInfo info);

	public abstract void onNoUpdate();

	public abstract void onCheckStart();

	public abstract void onCheckFinish();

	/**
	 * The dialog text: version name, description, then each update tip on its own line.
	 */
	public String buildUpdateMessage(UpdateInfo info) {
		// For example, versionName 2.1, description Fixes and one tip Faster give three lines:
		// Version 2.1, Fixes, Faster; tips follow the map's iteration order.
		StringBuilder message = new StringBuilder("Version ").append(info.versionName);
		if (info.appDescription != null)
			message.append("\n").append(info.appDescription);
		if (info.updateTips != null)
			for (String tip : info.updateTips.values())
				message.append("\n").append(tip);
		return message.toString();
	}

	/**
	 * Downloads info.apkUrl into the app's files folder, reporting each new percentage through
	 * onDownloadProgress on the main thread, then opens the package in the system installer.
	 */
	public void startDownload(final UpdateInfo info) {
		// Notification channels exist only from Android O, so older versions skip this step.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(UpdateConstants.NOTIFICATION_CHANNEL_ID,
					"App update", NotificationManager.IMPORTANCE_LOW));
		}
		final UpdateTask task = new UpdateTask(context);
		task.url = info.apkUrl;
		// The name is fixed, so each download overwrites the file left by the previous one.
		task.filePath = new File(context.getFilesDir(), "update.apk").getPath();
		new AsyncTask<Void, Integer, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(task.url).openConnection();
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(15000);
					// The content length is -1 when the server sends none; the size check below
					// then publishes no progress.
					task.size = connection.getContentLength();
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(task.filePath);
					byte[] buffer = new byte[8192];
					long done = 0;
					int percent = -1;
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						done += count;
						// Publishes only when the whole percentage changes: with a size of 200,000
						// bytes, after 8192 bytes done * 100 / size gives 4.
						if (task.size > 0 && done * 100 / task.size != percent) {
							percent = (int) (done * 100 / task.size);
							publishProgress(percent);
						}
					}
					out.close();
					in.close();
					return true;
				} catch (Exception e) {
					ErrorLogger.log("startDownload", e);
					return false;
				}
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				onDownloadProgress(info, task, values[0]);
			}

			@Override
			protected void onPostExecute(Boolean done) {
				if (!done)
					return;
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The authority must match a FileProvider declared for this package, or
				// getUriForFile throws.
				intent.setDataAndType(FileProvider.getUriForFile(context,
						context.getPackageName() + ".fileprovider", new File(task.filePath)),
						"application/vnd.android.package-archive");
				// The read grant lets the installer open the content URI; NEW_TASK is needed
				// because context may not be an activity.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}.execute();
	}

	/**
	 * The user declined the update: nothing has started yet, and the next check asks again.
	 */
	public void cancelUpdate() {
	}
}
