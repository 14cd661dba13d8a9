/*
 * Downloads one URL to a file on its own thread and posts callbacks to the activity's UI thread.
 * The loop streams 8 KB chunks to the file and posts a progress callback after each one. finish()
 * posts the final result, which is the file, or null after any exception, and it posts nothing
 * once cancel() has been called.
 */
package com.garrivik.thread;

import android.app.Activity;

import com.garrivik.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 聊天文件下载线程
 *
 * Fetches url into dir/name and reports progress and the end on the activity's main thread:
 * onDownloadFinish gets the file, or null when the download failed. A cancelled download reports
 * nothing. With cover false an existing file of that name is taken as it is.
 */
public class DownloadThread extends Thread {

    public interface OnDownloadListener {
        /**
         * totalSize is the server's content length as returned by URLConnection, which is -1 when
         * the server sends none.
         */
        void onDownloadProgress(int totalSize, int dowloadSize);

        void onDownloadFinish(File file);
    }

    private static final String TAG = "DownloadThread";
    private Activity activity;
    private String url;
    private String dir;
    private String name;
    private boolean cover;
    private OnDownloadListener listener;
    /**
     * Volatile because cancel() is called from another thread than the one running the loop.
     */
    private volatile boolean stop = false;

    public DownloadThread(Activity activity, String url, String dir, String name, boolean cover,
            OnDownloadListener listener) {
        this.activity = activity;
        this.url = url;
        this.dir = dir;
        this.name = name;
        this.cover = cover;
        this.listener = listener;
    }

    public void cancel() {
        stop = true;
    }

    @Override
    public void run() {
        LogUtils.d(TAG, "download " + url);
        File file = new File(dir, name);
        // The existing file is returned without any request, and no progress is reported.
        if (!cover && file.exists()) {
            finish(file);
            return;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            // The parent folders are created before the file is opened.
            file.getParentFile().mkdirs();
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            final int total = connection.getContentLength();
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int size = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                // Cancellation is checked once per chunk, so a cancel takes effect at the next
                // read. The partial file is deleted and no finish callback is posted.
                if (stop) {
                    out.close();
                    out = null;
                    file.delete();
                    return;
                }
                out.write(buffer, 0, n);
                size += n;
                final int done = size;
                // One runnable is posted per chunk, and done is copied to a final local so each
                // runnable reports its own count.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDownloadProgress(total, done);
                    }
                });
            }
            // The stream is closed before finish() so the listener gets a complete file; out is
            // nulled so finally does not close it again.
            out.close();
            out = null;
            finish(file);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed download removes the partial file, and the listener receives null unless
            // the download was cancelled.
            file.delete();
            finish(null);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
            }
        }
    }

    private void finish(final File file) {
        // Checked again here, so a cancel that arrives after the last chunk also suppresses the
        // result.
        if (stop) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onDownloadFinish(file);
            }
        });
    }
}
