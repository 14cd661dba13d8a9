/*
 * Downloads a file in blocks. The constructor fetches the file length once per URL and splits the
 * file into equal blocks; start then runs one DownloadThread per block and polls them, blocking
 * until they are done, so it belongs off the main thread. Threads report their bytes through
 * append and their positions through update, both synchronized because the threads run
 * concurrently. start reads those totals to restart failed threads and to feed the listener, and
 * stop ends the polling and stops every thread.
 */
package com.garrivik.download;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads one file into a folder with several DownloadThreads, each fetching one block of it
 * with a Range request. A thread that fails is started again from the position it had reached.
 */
public class Downloader {
	private static final String TAG = "Downloader";
	/** 已下载文件长度 */
	private int downloadSize = 0;
	/** 原始文件长度 */
	private int fileSize = 0;
	private DownloadThread[] threads;
	private File saveFile;
	/** 各线程已下载到的位置 */
	private Map<Integer, Integer> data = new HashMap<Integer, Integer>();
	/** 每条线程下载的长度 */
	private int block;
	private String downloadUrl;
	private boolean stopped = false;

	/**
	 * Asks the server for the file's length; throws when the file can't be had.
	 */
	public Downloader(Context context, String downloadUrl, File fileSaveDir, int threadNum) {
		try {
			this.downloadUrl = downloadUrl;
			URL url = new URL(this.downloadUrl);
			if (!fileSaveDir.exists()) fileSaveDir.mkdirs();
			this.threads = new DownloadThread[threadNum];
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5 * 1000);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept-Language", "zh-CN");
			conn.setRequestProperty("Referer", downloadUrl);
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.connect();
			if (conn.getResponseCode() == 200) {
				this.fileSize = conn.getContentLength();
				conn.disconnect();
				// A missing or zero Content-Length can't be split into blocks, so it is refused.
				if (this.fileSize <= 0) throw new RuntimeException("Unkown file size ");
				String filename = downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1);
				this.saveFile = new File(fileSaveDir, filename);
				// The block size is rounded up: 10 bytes over 3 threads gives a block of 4 and
				// start positions 0, 4 and 8, with the last thread fetching only 2 bytes.
				this.block = (this.fileSize % threadNum) == 0 ? this.fileSize / threadNum : this.fileSize / threadNum + 1;
				for (int i = 0; i < threadNum; i++) {
					// Keys are thread ids starting at 1, matching the ids later given to
					// newThread.
					data.put(i + 1, this.block * i);
				}
			} else {
				conn.disconnect();
				throw new RuntimeException("server no response ");
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			// Every failure ends here as one RuntimeException, including the two thrown above and
			// a threadNum of 0, which fails at the modulo; only the log keeps the cause.
			throw new RuntimeException("don't connection this url");
		}
	}

	public int getFileSize() {
		return fileSize;
	}

	public File getSaveFile() {
		return saveFile;
	}

	/** 累计已下载大小 */
	protected synchronized void append(int size) {
		downloadSize += size;
	}

	/** 更新指定线程最后下载的位置 */
	protected synchronized void update(int threadId, int pos) {
		this.data.put(threadId, pos);
	}

	public void stop() {
		stopped = true;
		for (DownloadThread thread : threads) {
			if (thread != null) thread.stopDownload();
		}
	}

	/**
	 * Runs the download to its end (or until stop) and returns the bytes downloaded; the listener
	 * hears the progress.
	 */
	public int start(DownloadProgressListener listener) throws Exception {
		RandomAccessFile randOut = new RandomAccessFile(this.saveFile, "rw");
		// Sizing the file to its full length first lets each thread seek to its own block and
		// write independently.
		randOut.setLength(this.fileSize);
		randOut.close();
		URL url = new URL(this.downloadUrl);
		for (int i = 0; i < this.threads.length; i++) {
			int pos = this.data.get(i + 1);
			// A thread starts only if its saved position is still inside its own block and before
			// the end of the file.
			if (pos - this.block * i < this.block && pos < this.fileSize) {
				this.threads[i] = newThread(url, pos, i + 1);
			} else {
				this.threads[i] = null;
			}
		}
		boolean notFinish = true;
		while (notFinish && !stopped) {
			// Polls every 900 ms, so stop takes effect only after the current sleep ends.
			Thread.sleep(900);
			notFinish = false;
			for (int i = 0; i < this.threads.length; i++) {
				if (this.threads[i] != null && !this.threads[i].isFinish()) {
					notFinish = true;
					// 下载失败的线程从已下载到的位置重新开始
					if (this.threads[i].getDownLength() == -1) {
						this.threads[i] = newThread(url, this.data.get(i + 1), i + 1);
					}
				}
			}
			if (listener != null) listener.onDownloadSize(this.downloadSize);
		}
		return this.downloadSize;
	}

	private DownloadThread newThread(URL url, int pos, int threadId) throws Exception {
		// Each thread gets its own RandomAccessFile already placed at pos, so the threads never
		// share a file pointer.
		RandomAccessFile randomFile = new RandomAccessFile(this.saveFile, "rw");
		randomFile.seek(pos);
		DownloadThread thread = new DownloadThread(this, url, randomFile, this.block, pos, threadId);
		thread.setPriority(7);
		thread.start();
		return thread;
	}
}
