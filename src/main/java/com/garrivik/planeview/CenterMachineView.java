/*
 * Shows a position marker image, sized 108 dp square, whose drawable switches between active and
 * disabled variants through setOnline, and which setAngle turns by the given number of degrees.
 */
package com.garrivik.planeview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garrivik.yantuyun.R;

public class CenterMachineView extends ImageView {

	public static final int SIZE = 108;
	private float mDensity;
	private double angle;
	private boolean online = true;

	public CenterMachineView(Context context) {
		super(context);
		init(context);
	}

	public CenterMachineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CenterMachineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {

		DisplayMetrics metric = getResources().getDisplayMetrics();
		mDensity = metric.density;

		setImageResource(R.drawable.position_point);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int) (SIZE * mDensity), (int) (SIZE * mDensity));
		setLayoutParams(params);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
		if (online) {
			setImageResource(R.drawable.position_point);
		} else {
			setImageResource(R.drawable.position_point_disable);
		}
		postInvalidate();
	}

	@SuppressLint("NewApi")
	public void setAngle(double angle) {
		this.angle = angle;
		// setRotation needs API 11; on older devices the angle is only stored and the image stays
		// unrotated. Rotation turns about the view's pivot, its centre by default.
		if (Build.VERSION.SDK_INT >= 11) {
			setRotation((float) angle);
		}
	}
	

}
