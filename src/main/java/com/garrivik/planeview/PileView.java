/*
 * Shows one pile as a clickable 48 dp square with a single-line white label, whose circular
 * background encodes the pile's status and whether it is selected. Status codes map as 0 default,
 * 1 interrupt, 2 done, 3 line, 4 build. Each status setter and setSelected reruns showData to pick
 * the matching drawable. The pile's name and PlanePoint are carried along for callers.
 */
package com.garrivik.planeview;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.TextView;

import com.garrivik.yantuyun.R;

public class PileView extends TextView {
	private int status = 0;
	private float mDensity;
	public static final int SIZE = 48;
	private PlanePoint point;
	private String name;
	private boolean selected;

	public PileView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public PileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PileView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Fields are assigned before init so that setText(name) and showData see them; the other
	 * constructors leave name null and status 0.
	 */
	public PileView(Context context, String name, PlanePoint point, int status) {
		super(context);
		this.point = point;
		this.name = name;
		this.status = status;
		init(context);
	}

	@SuppressLint("NewApi")
	private void init(Context c) {
		DisplayMetrics metric = c.getResources().getDisplayMetrics();
		mDensity = metric.density;
		// Size in sp, since the single-argument setTextSize uses scaled pixels.
		this.setTextSize(13);
		this.setText(name);
		this.setTextColor(Color.WHITE);
		this.setPadding((int) (mDensity * 2), (int) (mDensity * 2),
				(int) (mDensity * 2), (int) (mDensity * 2));
		this.setClickable(true);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
				(int) (mDensity * SIZE), (int) (mDensity * SIZE));
		this.setLayoutParams(params);
		this.setGravity(Gravity.CENTER);
		this.setLines(1);
		showData();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * @param selected
	 *            the selected to set
	 */
	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
		showData();
	}

	/**
	 * Any status outside 1 to 4, including negative values passed to setStatus, falls through to
	 * the plain pile_circle background.
	 */
	private void showData() {
		if (status==4) {
			if (selected) {
				this.setBackgroundResource(R.drawable.pile_circle_build_selected);
			} else {
				this.setBackgroundResource(R.drawable.pile_circle_build);
			}
		} else if (status==3) {
			if (selected) {
				this.setBackgroundResource(R.drawable.pile_circle_line_selected);
			} else {
				this.setBackgroundResource(R.drawable.pile_circle_line);
			}
		} else if (status==2) {
			if (selected) {
				this.setBackgroundResource(R.drawable.pile_circle_done_selected);
			} else {
				this.setBackgroundResource(R.drawable.pile_circle_done);
			}
		} else if (status==1) {
			if (selected) {
				this.setBackgroundResource(R.drawable.pile_circle_interrupt_selected);
			} else {
				this.setBackgroundResource(R.drawable.pile_circle_interrupt);
			}
		}else {
			if (selected) {
				this.setBackgroundResource(R.drawable.pile_circle_selected);
			} else {
				this.setBackgroundResource(R.drawable.pile_circle);
			}

		}
	}
	
	public void setDone() {
		status = 2;
		showData();
	}
	public void setInterrupt() {
		status = 1;
		showData();
	}
	public void setLine() {
		status = 3;
		showData();
	}
	public void setBuild() {
		status = 4;
		showData();
	}
	public void setDefalut() {
		status = 0;
		showData();
	}

	public PlanePoint getPoint() {
		return point;
	}

	/**
	 * Only stores the point; the view's appearance does not change.
	 */
	public void setPoint(PlanePoint point) {
		this.point = point;
	}

	public String getName() {
		return name;
	}

	/**
	 * True only for status 2; interrupted, line and build piles are not done.
	 */
	public boolean isDone() {
		return status == 2;
	}
	public void setStatus(int status) {
		this.status = status;
		showData();
	}
	public int getStatus() {
		return status;
	}

}
