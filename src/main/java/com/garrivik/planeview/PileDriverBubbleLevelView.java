/*
 * Draws a tilt indicator. A bubble bitmap is placed away from the view's center by a distance
 * proportional to the tilt and in the direction of the heading, and while online the measured tilt
 * is printed below it. setAngle supplies both values, clamping the tilt used for drawing to plus
 * or minus maxAngle but keeping the raw value for the label and getTiltAngle. setOnline swaps
 * between enabled and disabled artwork and zeroes every angle when going offline. Each setter
 * calls postInvalidate so onDraw picks up the new state.
 */
package com.garrivik.planeview;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.garrivik.yantuyun.R;

import java.text.DecimalFormat;

public class PileDriverBubbleLevelView extends View {
	DecimalFormat format;
	private static final String TAG = PileDriverBubbleLevelView.class
			.getSimpleName();
	Bitmap bubbleBitmap;
	double headingAngle = 0;
	double tiltAngle = 0;

	/**
	 * Unclamped tilt from the last setAngle call, shown as the label and returned by getTiltAngle.
	 */
	double srcTiltAngle =0;

	Paint paint;
	private Context context;
	double maxAngle = 5.0;
	public static final int BUBBLE_SIZE = 13;
	public static final int H_SIZE = 180;
	public static final int W_SIZE = 70;
	
	private float mDensity;
	String space;

	public PileDriverBubbleLevelView(Context context) {
		super(context);
		init(context);
	}

	public PileDriverBubbleLevelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PileDriverBubbleLevelView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@SuppressLint("NewApi")
	private void init(Context context) {
		this.context = context;
		this.setBackgroundResource(R.drawable.bubble_pile_bg_disable);
		format = new DecimalFormat();
		space = context.getString(R.string.one_space);
		format.setMaximumFractionDigits(1);
		DisplayMetrics metric = this.context.getResources().getDisplayMetrics();
		mDensity = metric.density;
		// Fixed size of W_SIZE by H_SIZE dp, rounded to the nearest pixel; at density 1.5 this
		// gives 105 by 270 px.
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
				(int) (mDensity * W_SIZE + 0.5), (int) (mDensity * H_SIZE + 0.5));
			this.setLayoutParams(params);
		
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextAlign(Align.CENTER);
		paint.setColor(Color.RED);
		paint.setTextSize(context.getResources().getDimension(R.dimen.text_normal));
		bubbleBitmap = ((BitmapDrawable) this.context.getResources().getDrawable(
				R.drawable.bubble_pile_disable)).getBitmap();
	}

	private boolean online = false;

	public void setOnline(boolean online) {
		this.online = online;
		if (online) {
			bubbleBitmap = ((BitmapDrawable) this.context.getResources()
					.getDrawable(R.drawable.bubble_pile)).getBitmap();
			this.setBackgroundResource(R.drawable.bubble_pile_bg);
		} else {
			srcTiltAngle = tiltAngle = headingAngle = 0;
			bubbleBitmap = ((BitmapDrawable) this.context.getResources()
					.getDrawable(R.drawable.bubble_pile_disable)).getBitmap();
			this.setBackgroundResource(R.drawable.bubble_pile_bg_disable);
		}
		this.postInvalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bubbleBitmap != null) {
			// bubble offset from the center grows with tilt, its direction follows the heading
			double radius = 28.5 * mDensity * tiltAngle / maxAngle;
			double cx = Math.sin(headingAngle) * radius + mDensity * W_SIZE / 2.0F;
			// Heading 0 moves the bubble straight up because screen y grows downward; a heading of
			// 90 degrees (π/2 rad) moves it right.
			double cy = -radius * Math.cos(headingAngle) + mDensity * H_SIZE / 2.0F;
			canvas.drawBitmap(bubbleBitmap, (float) (cx - bubbleBitmap.getWidth() / 2),
					(float) (cy - bubbleBitmap.getHeight() / 2), paint);
			
			cx = mDensity * W_SIZE / 2.0F;
			// The label sits 172 dp down, near the bottom of the 180 dp height.
			cy = mDensity * 172.0F;
			if(online)	
				canvas.drawText(space+format.format(srcTiltAngle)+"°", (float)cx, (float)cy, paint);
		}
	}

	public void setMaxAangle(double maxAngle) {
		this.maxAngle = maxAngle;
	}

	public void setAngle(double headingAngle, double tiltAngle) {
		Log.d(TAG, "headingAngle=" + headingAngle + " tiltAngle="+tiltAngle);

		srcTiltAngle = tiltAngle;
		double tempTiltAngle; 
		// Clamped only for drawing: a tilt of 8 with maxAngle 5 puts the bubble at the edge but is
		// still labelled 8.
		if(tiltAngle>maxAngle)
			tiltAngle=maxAngle;
		if(tiltAngle<-maxAngle)
			tiltAngle=-maxAngle;
		tempTiltAngle = tiltAngle;
		// onDraw passes headingAngle to sin and cos, which take radians.
		headingAngle = Math.toRadians(headingAngle);
		this.headingAngle = headingAngle;
		this.tiltAngle = tempTiltAngle;
		this.postInvalidate();
	}
	public double getTiltAngle()
	{
		return srcTiltAngle;
	}

}
