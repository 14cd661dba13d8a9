// Stand-in for the chat SDK class com.easemob.exceptions.EaseMobException (the SDK can't be had).
package com.easemob.exceptions;

/**
 * A failed chat call. Codes used by the stand-in: -1015 user already exists, -1021 wrong or
 * empty password, -1025 illegal user name, -1 anything else (not logged in, no such group ...).
 */
public class EaseMobException extends Exception {

	private final int errorCode;

	public EaseMobException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
