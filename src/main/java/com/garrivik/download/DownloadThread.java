/*
 * Downloads one fixed-size block of a file with an HTTP Range request, writes it into the
 * RandomAccessFile it was given and reports progress to a shared Downloader. Block n, where
 * threadId counts from 1, covers bytes block*(n-1) through block*n-1. startPos may fall inside
 * that range, so a partly fetched block resumes. After run, isFinish and getDownLength tell the
 * caller whether the block completed or needs a restart.
 */
package com.garrivik.download;

import android.util.Log;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadThread extends Thread {

	private static final String TAG = "DownloadThread";
	private RandomAccessFile saveFile;
	private URL downUrl;
	private int block;

	/** 下载开始位置 */
	private int startPos;
	/** 已经下载的内容大小 */
	private int downLength;
	/** 该线程是否完成下载的标志 */
	private boolean finish = false;

	private Downloader downloader;
	private boolean isRunning = true;
	private int threadId = -1;

	public DownloadThread(Downloader downloader, URL downUrl,
			RandomAccessFile saveFile, int block, int startPos, int threadId) {
		this.downUrl = downUrl;
		this.saveFile = saveFile;
		this.block = block;
		this.startPos = startPos;
		this.downloader = downloader;
		this.threadId = threadId;
		// Bytes of this block already fetched, e.g. block 1000, threadId 3 and startPos 2400 give
		// 400.
		downLength = startPos - (threadId - 1) * block;
	}

	@Override
	public void run() {

		int offset = 2048;

		// A complete block, or a thread stopped before starting, does no network work and leaves
		// finish false.
		if (downLength < block && isRunning) {
			try {
				// E.g. block 1000 and threadId 3 request bytes 2400-2999; on the last block this
				// end can lie past the end of the file.
				int endPos = block * threadId - 1;
				HttpURLConnection http = (HttpURLConnection) downUrl
						.openConnection();
				http.setRequestMethod("GET");
				http.setRequestProperty("Accept-Language", "zh-CN");
				http.setRequestProperty("Referer", downUrl.toString());

				http.setRequestProperty("Charset", "UTF-8");
				http.setRequestProperty("Range", "bytes=" + startPos + "-"
						+ endPos);
				http.setRequestProperty("Connection", "Keep-Alive");
				// 设置连接方式：保持连接

				InputStream inStream = http.getInputStream();
				if (block > 2048) {
					offset = 2048;
				} else if (block > 20) {
					offset = 20;
				} else {
					offset = 1;
				}

				byte[] buffer = new byte[offset];
				print("Thread " + threadId + " start from " + startPos + " to "
						+ endPos + ". ");
				while (downLength < block) {

					int len = inStream.read(buffer, 0, offset);

					if (len == -1 || !isRunning) {
						break;
					}
					// Nothing here seeks, so bytes land at the file pointer the caller had set.
					saveFile.write(buffer, 0, len);
					downLength += len;

					// 不超过本线程负责的块大小
					if (downLength > block) {
						downLength = block;
						print("Thread " + threadId + "too much downLength "
								+ downLength);
					}

					/**线程随时进度信息*/
					downloader.update(threadId, block * (threadId - 1)
							+ downLength);

					if (downLength < block) {
						downloader.append(len);
					} else {
						// 只累计到块末尾为止的字节数
						downloader.append(len - (downLength - block));
					}

					// Shrinks the read size to what remains, e.g. 500 bytes left caps a 2048 read
					// at 500; it never grows back.
					int remain = block - downLength;
					if (remain < offset) {
						offset = remain;
					}
				}

				saveFile.close();
				inStream.close();
				print("Thread " + threadId + " download length " + downLength
						+ " finished.");
				// The last block ends at the end of the file, so it can be shorter than block.
				int want = Math.min(block, downloader.getFileSize() - block * (threadId - 1));
				// E.g. file size 2500, block 1000, threadId 3 give want = min(1000, 500) = 500.
				if (downLength >= want) {
					finish = true;
				} else {
					// -1 makes Downloader restart this block from the position it reached.
					downLength = -1;
				}
				interrupt();
			} catch (Exception e) {
				// Connection, read or write errors mark the block for restart just as a short
				// download does.
				downLength = -1;
				print("Thread " + threadId + ":" + e);
			}
		}

	}

	private static void print(String msg) {
		Log.d(TAG, msg);
	}

	/**
	 * 下载是否完成
	 */
	public boolean isFinish() {
		return finish;
	}

	/**
	 * 已经下载的内容大小
	 */
	public long getDownLength() {
		return downLength;
	}

	public void stopDownload() {
		isRunning = false;
	}

}
