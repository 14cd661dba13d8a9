// Stand-in for the chat SDK class com.easemob.chat.FileMessageBody (the SDK can't be had).
package com.easemob.chat;

import com.easemob.EMCallBack;
import com.easemob.exceptions.EaseMobException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URL;

/**
 * A body with an attached file. The local path stays as given. On sending, the stand-in server
 * keeps the file where it is and gives it a remote URL (file://...), which receivers can fetch
 * like any other remote URL.
 */
public abstract class FileMessageBody extends MessageBody {

	String fileName;
	String localUrl;
	String remoteUrl;
	String secret;
	private EMCallBack downloadCallback;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getLocalUrl() {
		return localUrl;
	}

	public void setLocalUrl(String localUrl) {
		this.localUrl = localUrl;
	}

	public String getRemoteUrl() {
		return remoteUrl;
	}

	public void setRemoteUrl(String remoteUrl) {
		this.remoteUrl = remoteUrl;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	/**
	 * Told about downloads of this body's files (see downloadFile).
	 */
	public void setDownloadCallback(EMCallBack downloadCallback) {
		this.downloadCallback = downloadCallback;
	}

	@Override
	MessageBody copy() {
		FileMessageBody body = (FileMessageBody) super.copy();
		body.downloadCallback = null;
		return body;
	}

	/**
	 * The server side of sending: the file must exist unless the body already has a remote URL.
	 */
	void upload() throws EaseMobException {
		if (remoteUrl != null) {
			return;
		}
		File file = localUrl == null ? null : new File(localUrl);
		if (file == null || !file.isFile()) {
			throw new EaseMobException(-1, "file not found: " + localUrl);
		}
		remoteUrl = "file://" + file.getAbsolutePath();
	}

	/**
	 * Fetches url into path (HttpURLConnection for http URLs) on the calling thread, reporting
	 * progress in percent, then success or the error, to the download callback.
	 */
	public boolean downloadFile(String url, String path) {
		EMCallBack callback = downloadCallback;
		File file = new File(path);
		InputStream in = null;
		OutputStream out = null;
		try {
			URLConnection connection = new URL(url).openConnection();
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			long total = connection.getContentLength();
			in = connection.getInputStream();
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			long done = 0;
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				done += n;
				if (callback != null && total > 0) {
					callback.onProgress((int) (done * 100 / total), null);
				}
			}
			out.close();
			out = null;
			if (callback != null) {
				callback.onSuccess();
			}
			return true;
		} catch (IOException e) {
			file.delete();
			if (callback != null) {
				callback.onError(-1, e.toString());
			}
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
