package com.garrivik.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that can also play a GIF file. Setting any other image stops the GIF.
 */
public class GifImageView extends ImageView {
	private Movie movie;
	private long movieStart;
	private boolean playing;

	public GifImageView(Context context) {
		super(context);
	}

	public GifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the GIF at path, animated when play is true, else its first frame. A file that is no
	 * GIF is shown as a still image. The view redraws itself, so handler is not needed for it.
	 */
	public void showGif(Handler handler, String path, boolean play) {
		setImageDrawable(null);
		movie = Movie.decodeFile(path);
		if (movie == null) {
			setImageBitmap(BitmapFactory.decodeFile(path));
			return;
		}
		playing = play;
		movieStart = 0;
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		requestLayout();
		invalidate();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		movie = null;
		super.setImageDrawable(drawable);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (movie == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec),
					resolveSize(movie.height(), heightMeasureSpec));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null) {
			super.onDraw(canvas);
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (movieStart == 0) {
			movieStart = now;
		}
		int duration = movie.duration();
		movie.setTime(playing && duration > 0 ? (int) ((now - movieStart) % duration) : 0);
		// The frame is scaled down to fit the view, keeping its proportions.
		float scale = Math.min(1f, Math.min((float) getWidth() / movie.width(),
				(float) getHeight() / movie.height()));
		canvas.save();
		canvas.scale(scale, scale);
		movie.draw(canvas, 0, 0);
		canvas.restore();
		if (playing) {
			invalidate();
		}
	}
}
