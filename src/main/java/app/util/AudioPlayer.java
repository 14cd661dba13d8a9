/*
 * Plays one audio source at a time through a single MediaPlayer that play() creates on first use
 * and reuses, and that release() frees. The completion listener set beforehand is attached on each
 * play() call, and a failed start is retried once before play() reports false.
 */
package app.util;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

public class AudioPlayer {

	private final String TAG = "Player";
	private Context context;
	private MediaPlayer player;
	private MediaPlayer.OnCompletionListener completionListener;

	public AudioPlayer(Context context) {
		this.context = context;
	}

	public void release() {
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
			// The player is released and the reference dropped; the next play() creates a new MediaPlayer.
			player.release();
			player = null;
		}
	}

	/**
	 * Takes effect at the next play(), which passes the current listener to the player.
	 */
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		this.completionListener = l;
	}

	/**
	 * Works synchronously, because prepare() blocks until the source is ready. Returns true once
	 * start() has succeeded on either attempt.
	 */
	public boolean play(String audioPath) {

		if (player == null) {
			player = new MediaPlayer();
		}
		player.reset();
		//播放完成后不循环播放
		player.setLooping(false);

		//设置播放结束监听回调
		player.setOnCompletionListener(completionListener);

		try {
			//设置数据源
			player.setDataSource(audioPath);
			player.prepare();
			//开始播放
			player.start();
		} catch (Exception e) {
			Logger.logError(TAG, e.toString());
			try {
				player.reset();
				player.setDataSource(audioPath);
				player.prepare();
				player.start();
			} catch (IOException e1) {
				Logger.logError(TAG, e.toString());
				return false;
			}
		}

		return true;
	}
}
