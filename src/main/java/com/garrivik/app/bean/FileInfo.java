/*
 * Serializable file record; only title has a setter, so name, path and size keep their defaults
 * unless set from this package or by deserialization.
 */
package com.garrivik.app.bean;

import java.io.Serializable;

public class FileInfo implements Serializable {
	String name;
	String path;
	String title;
	long size;
	public String getPath() {
		return path;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public long getSize() {
		return size;
	}

	public String getName() {
		return name;
	}

}
