/*
 * Serializable holder for an attached file's name, local path, size, numeric type and remote url.
 * Its getters and setters add no checks.
 */
package com.garrivik.bean;

import java.io.Serializable;

/**
 * File attached to a news activity: local path while picked, url once uploaded.
 */
public class Attachment implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String path;
	/**
	 * size and type default to 0 when never set. What each type number means is decided by
	 * callers.
	 */
	private long size;
	private int type;
	private String url;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
