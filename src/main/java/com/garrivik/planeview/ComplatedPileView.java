/*
 * Shows a finished pile as a clickable 64dp square card with a translucent green rounded
 * background and four centred lines of text. setData stores the plan point and name for whoever
 * places and identifies the card, and fixes the deviation angle. onDraw then paints a red line in
 * that direction before the text. getPoint and getName return what setData was given, and they are
 * null before it has been called.
 */
package com.garrivik.planeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A finished pile on the plan: a card with its name, finish date, length in metres and deviation
 * in millimetres, and a red line from its centre in the direction of the deviation.
 */
public class ComplatedPileView extends TextView {
	public static final int SIZE = 64;
	private PlanePoint point;
	private String name;
	private double angle;
	private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ComplatedPileView(Context context) {
		super(context);
		init(context);
	}

	public ComplatedPileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		// A size of 10 in scaled pixels, TextView's default unit.
		setTextSize(10);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setClickable(true);
		GradientDrawable background = new GradientDrawable();
		background.setColor(0xcc2e7d32);
		background.setCornerRadius(6 * density);
		setBackground(background);
		setLayoutParams(new ViewGroup.LayoutParams((int) (SIZE * density), (int) (SIZE * density)));
		linePaint.setColor(Color.RED);
		linePaint.setStrokeWidth(2 * density);
	}

	/**
	 * angle is the deviation's direction in degrees, clockwise from plan north (up).
	 */
	public void setData(PlanePoint point, String name, String time, String length,
			String deviation, double angle) {
		this.point = point;
		this.name = name;
		this.angle = angle;
		// The units m and mm are added here, so callers pass the bare length and deviation.
		setText(name + "\n" + time + "\n" + length + "m\n" + deviation + "mm");
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The line goes under the text.
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// Half the shorter side, so the line ends at the card's edge.
		float r = Math.min(cx, cy);
		double radians = Math.toRadians(angle);
		// Example: angle 0 ends at (cx, cy - r), straight up; angle 90 ends at (cx + r, cy), to
		// the right. Screen y grows downward, which makes growing angles turn clockwise.
		canvas.drawLine(cx, cy, (float) (cx + r * Math.sin(radians)), (float) (cy - r * Math.cos(radians)),
				linePaint);
		super.onDraw(canvas);
	}

	public PlanePoint getPoint() {
		return point;
	}

	public String getName() {
		return name;
	}
}
