/*
 * Serializable description of one previewer image. url is the image to show, originalUrl and
 * originalSize describe the full image, and two flags record whether an original exists and
 * whether the image is local.
 */
package com.garrivik.bean;

import java.io.Serializable;

/**
 * Image shown in the previewer: a local file, or a remote thumbnail with its original.
 */
public class ImagePreview implements Serializable {
	/**
	 * Fixed version id for serialized previews.
	 */
	private static final long serialVersionUID = 1L;

	private boolean existOriginal;
	private boolean existLocal;
	/**
	 * Size of the original as a long; 0 when never set.
	 */
	private long originalSize;
	private String originalUrl;
	private String url;

	public boolean isExistOriginal() {
		return existOriginal;
	}

	public boolean isExistLocal() {
		return existLocal;
	}

	public void setExistLocal(boolean existLocal) {
		this.existLocal = existLocal;
	}

	public long getOriginalSize() {
		return originalSize;
	}

	public void setOriginalSize(long originalSize) {
		this.originalSize = originalSize;
	}

	public String getOriginalUrl() {
		return originalUrl;
	}

	public void setOriginalUrl(String originalUrl) {
		this.originalUrl = originalUrl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
