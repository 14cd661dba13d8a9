/*
 * Rewinds the media player to position 0 each time playback completes, so the next start plays
 * from the beginning.
 */
package com.garrivik.app.activity;

import android.media.MediaPlayer;

class ReplayCompletionListener implements MediaPlayer.OnCompletionListener {
	final QRCaptureActivity activity;
	ReplayCompletionListener(QRCaptureActivity activity){
		this.activity=activity;
	}

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
      mediaPlayer.seekTo(0);
    }
  }
