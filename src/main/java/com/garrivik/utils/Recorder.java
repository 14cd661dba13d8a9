/*
 * Records microphone audio to a 3GPP file named after the start time. The file goes under
 * WorkCircle/Voice on external storage when it is mounted, otherwise into the app cache directory.
 * startRecord builds the file and a fresh MediaRecorder, getDb samples loudness while recording,
 * and stopRecord measures the duration and releases the recorder. recorder is null when nothing is
 * recording or setup failed, and each method using it checks it first.
 */
package com.garrivik.utils;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;

/**
 * 录音
 */
public class Recorder
{
	private final String TAG = "Recorder";
	private static final String _FILENAME = ".audio";
	private final String PATH = Environment.getExternalStorageDirectory().getPath() + "/WorkCircle/Voice";
	private long startTime;
	private long recorderTime;
	private MediaRecorder recorder;
	private Context context;
	private File file;

	public Recorder(Context context)
	{
		this.context = context;
	}

	public File getFile()
	{
		return file;
	}

	/**
	 * 获取录音时间
	 * 
	 * @return
	 */
	public long getRecorderTime()
	{
		return recorderTime;
	}

	/**
	 * 开始录音
	 */
	public void startRecord()
	{
		startTime = System.currentTimeMillis();

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			File f = new File(PATH);
			if (!f.exists())
			{
				f.mkdirs();
			}

			file = new File(PATH, startTime + _FILENAME);
		}
		else
		{
			file = new File(context.getCacheDir(), startTime + _FILENAME);
		}

		// Removes any file with the same name; an unfinished recorder from an earlier start is
		// stopped and released before a new one is made.
		file.delete();
		if (recorder != null)
		{
			try
			{
				recorder.stop();
			}
			catch (Exception e)
			{
				LogUtils.e(TAG, e.toString());
			}
			recorder.release();
			recorder = null;
		}

		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		recorder.setOutputFile(file.getAbsolutePath());

		try
		{
			recorder.prepare();
			recorder.start();
			LogUtils.d(TAG, "start record...");
		}
		catch (Exception e)
		{
			// On failure the recorder is released and set to null, so getDb returns 0 and
			// stopRecord only sets the duration.
			LogUtils.e(TAG, e.toString());
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * 获取声音
	 * 
	 * @return
	 */
	public int getDb()
	{
		int db = 0;
		if (recorder != null)
		{
			int value = recorder.getMaxAmplitude();
			// Integer division by 600 before the log: amplitude 6000 gives 10 and 20 dB, while
			// anything under 1200 yields 0.
			value = value / 600;
			if (value > 1)
			{
				db = (int) (20 * Math.log10(value));
			}
		}
		return db;
	}

	/**
	 * 停止录音
	 */
	public void stopRecord()
	{
		// Set even when no recorder is running, so it measures from the last startRecord call.
		recorderTime = System.currentTimeMillis() - startTime;

		LogUtils.d(TAG, "stop record");
		if (recorder != null)
		{
			try
			{
				recorder.stop();
			}
			catch (Exception e)
			{
				LogUtils.e(TAG, e.toString());
			}

			recorder.release();
			recorder = null;

			if (file.exists())
			{
				LogUtils.e(TAG, "file path:" + file.getAbsolutePath());
				LogUtils.e(TAG, "file size:" + (double) (file.length() / 1024d) + "k");
			}
		}
	}
}
