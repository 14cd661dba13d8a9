/*
 * Adapts AudioPlayer to the names the chat lists call: startPlay passes the path to play and
 * returns its result, and stopPlay calls release.
 */
package com.garrivik.utils;

import android.app.Activity;

import app.util.AudioPlayer;

/**
 * Voice message player of the old chat lists; the work is {@link AudioPlayer}'s.
 */
public class Player extends AudioPlayer {

	public Player(Activity activity) {
		super(activity);
	}

	public boolean startPlay(String path) {
		return play(path);
	}

	public void stopPlay() {
		release();
	}
}
