/*
 * Checked exception that carries only a detail message.
 */
package com.garrivik.exception;

public class DataFormatException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public DataFormatException(String detailMessage) {
		super(detailMessage);
	}
}
