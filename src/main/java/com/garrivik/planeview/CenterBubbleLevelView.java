/*
 * Draws a bubble level: a bubble bitmap is offset from the view centre toward a heading, by a
 * distance that grows with tilt, and the received tilt is printed below it in degrees. setAngle
 * clamps and stores each reading and requests a redraw, and onDraw turns the stored values into a
 * position. setOnline swaps between active and disabled bitmaps; going offline also zeroes the
 * angles and hides the text.
 */
package com.garrivik.planeview;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.garrivik.yantuyun.R;

import java.text.DecimalFormat;

public class CenterBubbleLevelView extends View {
	public static final int W_SIZE = 107;
	public static final int H_SIZE = 157;
	public static final int BUBBLE_SIZE = 19;

	private static final String TAG = CenterBubbleLevelView.class
			.getSimpleName();
	private float mDensity;

	Paint paint;
	Bitmap bubbleBitmap;

	double headingAngle = 0;
	double tiltAngle = 0;
	/**
	 * Unclamped tilt as received, shown in the text and returned by getTiltAngle; tiltAngle holds
	 * the clamped copy that places the bubble.
	 */
	double srcTiltAngle = 0;
	double maxAngle = 15;
	private Context context;
	DecimalFormat format;
	String space;

	public CenterBubbleLevelView(Context context) {
		super(context);
		init(context);
	}

	public CenterBubbleLevelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CenterBubbleLevelView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@SuppressLint("NewApi")
	private void init(Context context) {
		this.context = context;
		format = new DecimalFormat();
		space = context.getString(R.string.one_space);
		// With one fraction digit, a tilt of 3.14 is shown as 3.1.
		format.setMaximumFractionDigits(1);

		DisplayMetrics metric = context.getResources().getDisplayMetrics();
		mDensity = metric.density;
		// Adding 0.5 before the int cast rounds to nearest: at density 1.5, 107 dp is 160.5 px,
		// plus 0.5, giving 161 px.
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
				(int) (W_SIZE * mDensity + 0.5), (int) (H_SIZE * mDensity + 0.5));
		setLayoutParams(params);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.RED);
		paint.setTextSize(context.getResources().getDimension(
				R.dimen.text_normal));
		bubbleBitmap = ((BitmapDrawable) context.getResources().getDrawable(
				R.drawable.bubble_disable)).getBitmap();
	}

	private boolean online = false;

	public void setOnline(boolean online) {
		this.online = online;

		if (online) {
			bubbleBitmap = ((BitmapDrawable) context.getResources()
					.getDrawable(R.drawable.bubble)).getBitmap();
		} else {
			srcTiltAngle = 0;
			tiltAngle = 0;
			headingAngle = 0;
			bubbleBitmap = ((BitmapDrawable) context.getResources()
					.getDrawable(R.drawable.bubble_disable)).getBitmap();
		}
		postInvalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bubbleBitmap != null) {
			// The offset grows linearly up to 43.5 dp at maxAngle; at density 2, tilt 7.5 and
			// maxAngle 15 it is 43.5 px.
			double r = (43.5 * mDensity) * tiltAngle / maxAngle;
			// Heading 0 moves the bubble straight up and π/2 moves it right: with the numbers
			// above, centre (107, 157) becomes (150.5, 157). A negative tilt flips the direction.
			double x = r * Math.sin(headingAngle) + W_SIZE * mDensity / 2;
			double y = -r * Math.cos(headingAngle) + H_SIZE * mDensity / 2;
			canvas.drawBitmap(bubbleBitmap,
					(float) (x - bubbleBitmap.getWidth() / 2),
					(float) (y - bubbleBitmap.getHeight() / 2), paint);
			x = W_SIZE * mDensity / 2;
			y = (H_SIZE - 10) * mDensity;
			if (online)
				canvas.drawText(space + format.format(srcTiltAngle) + "°",
						(float) x, (float) (y), paint);
		}
	}

	public void setMaxAangle(double angle) {
		maxAngle = angle;
	}

	public void setAngle(double headingAngle, double tiltAngle) {
		Log.d(TAG, "headingAngle=" + headingAngle + " tiltAngle=" + tiltAngle);
		srcTiltAngle = tiltAngle;

		// Clamping to ±maxAngle keeps the bubble on or inside its rim; with maxAngle 15, a tilt of
		// 20 is drawn at 15 while the text still reads 20.
		if (tiltAngle > maxAngle) {
			tiltAngle = maxAngle;
		}
		if (tiltAngle < -maxAngle) {
			tiltAngle = -maxAngle;
		}
		// Heading arrives in degrees and is stored in radians for Math.sin and Math.cos in onDraw.
		this.headingAngle = Math.toRadians(headingAngle);
		this.tiltAngle = tiltAngle;
		postInvalidate();
	}

	public double getTiltAngle() {
		return srcTiltAngle;
	}
}
