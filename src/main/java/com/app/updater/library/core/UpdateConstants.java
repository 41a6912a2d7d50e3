package com.app.updater.library.core;

public final class UpdateConstants {
	public static final int DEFAULT_DIALOG_STYLE = 0;
	/**
	 * Notification channel of the download progress, created by UpdateListener.startDownload.
	 */
	public static final String NOTIFICATION_CHANNEL_ID = "autoupdate";
}
