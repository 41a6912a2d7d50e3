/*
 * Holds a day count, set to zero by the constructor, and converts it to milliseconds.
 */
package com.app.updater.library.core;

public final class UpdateInterval {
	private int days = -1;

	public UpdateInterval() {
		this.days = 0;
	}

	public final long toMillis() {
		return days * 24 * 60 * 60 * 1000;
	}
}
