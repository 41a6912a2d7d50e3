package com.app.updater.library.core;

import android.content.Context;
import android.content.SharedPreferences;

public final class UpdateChecker {
	private final UpdateTask task;

	public UpdateChecker(Context context) {
		this.task = new UpdateTask(context);
	}

	/**
	 * Starts a check of options.channel unless the next-check time kept in the preferences is
	 * still ahead; forceCheck skips that wait. An interval of 0 days checks every time.
	 */
	public void check(Context context, UpdateOptions options, UpdateListener listener) {
		SharedPreferences preferences = context.getSharedPreferences(
				context.getString(UpdateResources.StringIds.preference_name), Context.MODE_PRIVATE);
		String key = context.getString(UpdateResources.StringIds.preference_key_next_check_update_time);
		long now = System.currentTimeMillis();
		if (!options.forceCheck && now < preferences.getLong(key, 0L))
			return;
		preferences.edit().putLong(key, now + options.interval.toMillis()).apply();
		listener.context = context;
		task.url = options.channel;
		task.startTask(context, listener, options.forceCheck);
	}
}
