package com.app.updater.library.core;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.app.updater.library.util.ErrorLogger;

/**
 * Fetches and parses the feed of an UpdateTask. The result is the feed's UpdateInfo when its
 * versionCode is above the installed app's, else null; a failed fetch or parse also gives null.
 */
final class CheckTask extends AsyncTask<UpdateTask, Void, UpdateInfo> {
	private final UpdateListener listener;

	/**
	 * force is applied by UpdateChecker before the task starts; the check itself is the same.
	 */
	CheckTask(UpdateListener listener, boolean force) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		listener.onCheckStart();
	}

	@Override
	protected UpdateInfo doInBackground(UpdateTask... tasks) {
		Context context = tasks[0].context;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(tasks[0].url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
			in.close();
			UpdateInfo info = UpdateInfoParser.parse(out.toString("UTF-8"));
			int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			if (info != null && Integer.parseInt(info.versionCode) > installed)
				return info;
		} catch (Exception e) {
			ErrorLogger.log("CheckTask", e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(UpdateInfo info) {
		listener.onCheckFinish();
		if (info != null)
			listener.onUpdateFound(info);
		else
			listener.onNoUpdate();
	}
}
