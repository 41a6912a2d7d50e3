/*
 * Holds update settings in final fields, built through the nested builder. A caller creates the
 * builder from a Context, adjusts its fields, and calls build, which copies every builder field
 * into a new instance. Later changes to the builder do not affect options already built.
 */
package com.app.updater.library.core;

import android.content.Context;

public final class UpdateOptions {
	final UpdateInterval interval;
	final boolean forceCheck;
	final boolean wifiOnly;
	final String channel;
	final Context context;
	final boolean silentMode;
	final boolean autoDownload;
	final int dialogStyle;

	private UpdateOptions(UpdateOptionsBuilder builder) {
		this.interval = builder.interval;
		this.forceCheck = builder.forceCheck;
		this.silentMode = builder.silentMode;
		this.wifiOnly = builder.wifiOnly;
		this.autoDownload = builder.autoDownload;
		this.channel = builder.channel;
		this.context = builder.context;
		this.dialogStyle=builder.dialogStyle;
	}

	public static final class UpdateOptionsBuilder {
		/**
		 * Each builder gets its own zero-day interval; forceCheck, wifiOnly and silentMode default
		 * to false, while autoDownload defaults to true.
		 */
		public UpdateInterval interval = new UpdateInterval();
		boolean forceCheck = false;
		boolean wifiOnly = false;
		public String channel = null;
		Context context = null;
		boolean silentMode = false;
		public boolean autoDownload = true;
		public int dialogStyle=UpdateConstants.DEFAULT_DIALOG_STYLE;

		public UpdateOptionsBuilder(Context context) {
			// The application context is stored rather than the given one; a null argument throws
			// here because getApplicationContext is called on it.
			this.context = context.getApplicationContext();
		}

		public final UpdateOptions build() {
			return new UpdateOptions(this);
		}
	}
}
