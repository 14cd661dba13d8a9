/*
 * Logs through android.util.Log at debug, error or info level while enabled is set. When
 * writeToFile is also set, it appends the same message, marked --d--, --e-- or --i--, to a fixed
 * file in external storage. appendToFile writes timestamped lines to a file the caller names. Both
 * file writers skip the write when storage is not mounted and catch any exception, so file logging
 * does not throw to callers.
 */
package app.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {
    private static boolean enabled = true;		//日志总开关
    private static boolean writeToFile = false;	//是否写入到文件

    public static void appendLog(String text) {
        try {
            if (!Environment.getExternalStorageState().equals(
                    android.os.Environment.MEDIA_MOUNTED)) {
                return;
            }

            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss ", Locale.CHINESE);
            String time = sdf.format(new Date(System.currentTimeMillis()));

            File logFile = new File(
                    Environment.getExternalStorageDirectory()
                            , "beidouyun_log.txt");

            // rwd pushes content to storage on each write, and seeking to the current length
            // appends. A line looks like the timestamp, then "Player--e--" and the message, then
            // CRLF. getBytes() uses the platform default charset.
            RandomAccessFile raf = new RandomAccessFile(logFile, "rwd");
            raf.seek(raf.length());
            raf.write((time + text + "\r\n").getBytes());
            raf.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void logDebug(String tag, String msg) {
        if(enabled) {
            // The "" + prefix turns a null message into the text null.
            Log.d(tag, "" + msg);
            if(writeToFile) {
                appendLog(tag + "--d--" + msg);
            }
        }
    }
    public static void logError(String tag, String msg) {
        if(enabled) {
            Log.e(tag, "" + msg);
            if(writeToFile) {
                appendLog(tag + "--e--" + msg);
            }
        }
    }
    public static void logInfo(String tag, String msg) {
        if(enabled) {
            Log.i(tag, "" + msg);
            if(writeToFile) {
                appendLog(tag + "--i--" + msg);
            }
        }
    }


    /**
     * 追加写入到外部存储下的指定文件
     */
    public static void appendToFile(String fileName, String text) {
        try {
            if (!Environment.getExternalStorageState().equals(
                    android.os.Environment.MEDIA_MOUNTED)) {
                return;
            }

            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss ", Locale.CHINESE);
            String time = sdf.format(new Date(System.currentTimeMillis()));

            File logFile = new File(Environment.getExternalStorageDirectory(), fileName);

            RandomAccessFile raf = new RandomAccessFile(logFile, "rwd");
            raf.seek(raf.length());
            raf.write((time + text + "\r\n").getBytes());
            raf.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
