/*
 * A fixed-size square text label for a named plane point: it shows the name in white, centred on
 * one line, and swaps between two background drawables when its selection changes.
 */
package com.garrivik.planeview;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.TextView;

import com.garrivik.yantuyun.R;

public class PointView extends TextView {

	private float mDensity;

	private boolean selected;
	private PlanePoint point;
	private String name;

	/**
	 * Size in dp; init converts it to pixels, e.g. 52 × 3 = 156 px at density 3.
	 */
	public static final int SIZE = 52;

	public PointView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public PointView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PointView(Context context) {
		super(context);
		init(context);
	}

	public PointView(Context context,String name, PlanePoint point) {
		super(context);
		this.point = point;
		// Name and point are set before init so setText shows the name; the other constructors
		// leave both null.
		this.name = name;
		init(context);
	}

	@SuppressLint("NewApi") private void init(Context context) {

		DisplayMetrics metric = context.getResources().getDisplayMetrics();
		mDensity = metric.density;

		this.setTextSize(13);
		this.setText(name);
		this.setTextColor(0xffffffff);
		this.setPadding((int) (mDensity * 2), (int) (mDensity * 2),
				(int) (mDensity * 2), (int) (mDensity * 2));
		setClickable(true);

		// Only the fixed width and height of these params matter; PlaneView's onMeasure reads them
		// and measures the label exactly.
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
				(int) (SIZE * mDensity), (int) (SIZE * mDensity));

		this.setLayoutParams(params);

		this.setGravity(Gravity.CENTER);
		this.setLines(1);

		showData();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
		showData();
	}

	private void showData() {
		if (selected) {
			setBackgroundResource(R.drawable.position_point_selected);
		} else {
			setBackgroundResource(R.drawable.position_point_normal);
		}
	}

	public PlanePoint getPoint() {
		return point;
	}

	public void setPoint(PlanePoint point) {
		this.point = point;
	}

	public String getName() {
		return name;
	}
}
