/*
 * A clickable marker that shows the drill drawable at a fixed square size and carries a drill id
 * and a plane position, which callers can read or replace.
 */
package com.garrivik.planeview;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.garrivik.yantuyun.R;

public class DrillView extends View {

	/**
	 * Side length in dp; at density 3 the view is 111 px square.
	 */
	public static final int SIZE = 37;
	private float mDensity;
	private PlanePoint point;
	private String drillId;

	public DrillView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}


	public DrillView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}


	public DrillView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Only this constructor sets the id and point; the other constructors leave both null.
	 */
	public DrillView(Context context,String drillId,PlanePoint point) {
		super(context);
		this.point = point;
		this.drillId = drillId;
		init(context);
	}

	@SuppressLint("NewApi")
	private void init(Context context) {
		DisplayMetrics metric = context.getResources().getDisplayMetrics();
		mDensity = metric.density;
		setBackgroundResource(R.drawable.drill);
		setClickable(true);
		// The cast truncates, so density 2.625 gives 97 px instead of 97.125.
		ActionBar.LayoutParams params = new ActionBar.LayoutParams((int)(mDensity * SIZE), (int)(mDensity * SIZE));
		setLayoutParams(params);
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}


	public PlanePoint getPoint() {
		return point;
	}

	public void setPoint(PlanePoint point) {
		this.point = point;
	}




	public String getDrillId() {
		return drillId;
	}

}
