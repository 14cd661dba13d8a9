/*
 * Unchecked exception matched first by ExceptionManager.getErrorDesc, which appends its message.
 */
package com.garrivik.exception;

public class NetworkStatusLineException extends IllegalStateException {

	private static final long serialVersionUID = 1L;

	public NetworkStatusLineException(String s) {
		super(s);
	}
}
