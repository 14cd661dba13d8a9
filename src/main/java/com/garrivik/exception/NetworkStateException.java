/*
 * Unchecked IllegalStateException matched first in ExceptionTool.getErrorTip, which shows its
 * message.
 */
package com.garrivik.exception;

public class NetworkStateException extends IllegalStateException {
	private static final long serialVersionUID = 1L;
	public NetworkStateException(String s) {
		super(s);
	}
}
