/*
 * Checked exception that carries an integer error code and builds its message from that code;
 * codes 1, 2 and 3 get specific messages, and every other code, including the 0 used by the
 * no-argument constructor, gets a generic one.
 */
package com.app.updater.library.core;

public final class UpdateException extends Exception {
	private int errorCode = 0;

	public UpdateException() {
		super(describeError(0));
		this.errorCode = 0;
	}

	public UpdateException(int errorCode) {
		super(describeError(errorCode));
		this.errorCode = errorCode;
	}

	private static String describeError(int errorCode) {
		String message = null;
		switch (errorCode) {
		case 1:
			message = "The Context is null or not valid!";
			break;
		case 2:
			message = "The Update Options is null or not valid!";
			break;
		case 3:
			message = "Failed to parse the UpdateInfo from the xml or json string.";
			break;
		default:
			message = "Unknown Error!";
			break;
		}
		return message;
	}
}
