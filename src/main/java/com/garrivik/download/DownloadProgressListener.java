/*
 * Progress callback for a running download, given the running byte total.
 */
package com.garrivik.download;

/**
 * Told the number of bytes downloaded so far, about once a second while a download runs.
 */
public interface DownloadProgressListener {
	public void onDownloadSize(int size);
}
