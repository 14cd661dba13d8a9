/*
 * Carries a background request's outcome: a success flag, the text to show, and named values that
 * the task stores with put and its result step reads back with get.
 */
package com.garrivik.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * Outcome of a background request: success flag, the text to show, and any values the task
 * hands to its result step under a key.
 */
public class Response {

	private boolean success;
	private String descriptor;
	private Map<String, Object> values = new HashMap<String, Object>();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getDescriptor() {
		return descriptor;
	}

	public void setDescriptor(String descriptor) {
		this.descriptor = descriptor;
	}

	/**
	 * Returns null for a key that was never put; the caller must cast the value to the type that
	 * was stored.
	 */
	public Object get(String key) {
		return values.get(key);
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}
}
