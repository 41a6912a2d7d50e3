/*
 * Logs an error with its stack trace under one fixed tag.
 */
package com.app.updater.library.util;

import android.util.Log;

public final class ErrorLogger {
	public static void log(String message, Throwable error) {
		Log.e("AutoUpdate", message, error);
	}
}
