/*
 * A round, single-line label for one machine that shows its name and holds its id, its position on
 * the plane and its online state. Its size is SIZE density-independent pixels square. Each
 * constructor runs init, and only the four-argument constructor sets its fields before init, so
 * only that one shows a name at once.
 */
package com.garrivik.planeview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrivik.yantuyun.R;

public class MachineView extends TextView {
	public static final int SIZE = 78;
	private float mDensity;
	private String machineId;
	private String name;
	private PlanePoint point;
	private boolean online = false;
	private long updateTime = 0;

	public MachineView(Context context) {
		super(context);
		init(context);
	}

	public MachineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public MachineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MachineView(Context context, String machineId, String name,
			PlanePoint point) {
		super(context);
		this.point = point;
		this.name = name;
		this.machineId = machineId;
		init(context);
	}

	private void init(Context context) {
		DisplayMetrics metric = this.getResources().getDisplayMetrics();
		mDensity = metric.density;
		this.setTextSize(13);
		// Only the four-argument constructor sets name before init. The other constructors show
		// empty text until setName is called.
		this.setText(name);
		this.setTextColor(0xfff77b02);
		this.setBackgroundResource(R.drawable.machine_circle);
		this.setClickable(true);
		// The side is SIZE times density; at density 2 that gives 156 px.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int) (mDensity * SIZE),(int) (mDensity * SIZE));
		this.setLayoutParams(params);
		this.setPadding((int) (mDensity * 2), (int) (mDensity * 2),
				(int) (mDensity * 2), (int) (mDensity * 2));
		this.setLines(1);
		this.setGravity(Gravity.CENTER);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		this.setMeasuredDimension(widthMeasureSpec,heightMeasureSpec);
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

	public String getMachineId() {
		return machineId;
	}

	public boolean isOnline() {
		return online;
	}

	/**
	 * updateTime is stamped only when the state is set online. Going offline keeps the last online
	 * time, and it stays 0 if the machine was never online.
	 */
	public void setOnline(boolean online) {
		this.online = online;
		if(online){
			this.updateTime = System.currentTimeMillis();
		}
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setName(String name) {
		this.name = name;
		this.setText(name);
	}
	
	
}
