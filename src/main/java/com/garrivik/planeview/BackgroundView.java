/*
 * Draws a grid anchored to plan coordinates and turned with the plane, reading currentScale,
 * currentX, currentY and currentAngle from planeView on every draw. It keeps no plan state of its
 * own: getStep picks the spacing, onDraw covers every point that can be on screen, and
 * drawPlanLine maps each plan segment to screen pixels. The view fills its parent, so its centre
 * is the plane's centre.
 */
package com.garrivik.planeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

/**
 * The plan's grid, drawn over the whole plane view and turned with it. The grid step is 1, 2 or 5
 * times a power of ten plan units, the smallest that is at least 48dp on screen; the step is
 * written in the bottom left corner.
 */
public class BackgroundView extends View {
	private static final int MIN_STEP_DP = 48;
	private BasePlaneView planeView;
	private float density;
	private Paint linePaint = new Paint();
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public BackgroundView(Context context, BasePlaneView planeView) {
		super(context);
		this.planeView = planeView;
		density = context.getResources().getDisplayMetrics().density;
		linePaint.setColor(0x22000000);
		linePaint.setStrokeWidth(1);
		textPaint.setColor(0x88000000);
		textPaint.setTextSize(12 * density);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * The grid step in plan units for the current scale.
	 */
	private double getStep() {
		// Example: density 2 and scale 0.5 px per unit give min = 48 * 2 / 0.5 = 192 units. power
		// is then 100, factors 1 and 2 give 100 and 200, and 200 is the first at least 192, so the
		// step is 200 units, that is 100 px.
		double min = MIN_STEP_DP * density / planeView.currentScale;
		double power = Math.pow(10, Math.floor(Math.log10(min)));
		for (int factor : new int[] { 1, 2, 5, 10 }) {
			if (factor * power >= min) {
				return factor * power;
			}
		}
		// power is at most min and 10 * power exceeds it, so in exact arithmetic the loop has
		// returned by factor 10 at the latest.
		return 10 * power;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A zero or negative scale would divide by zero or take the log of a non-positive number
		// in getStep.
		if (planeView.currentScale <= 0) {
			return;
		}
		double step = getStep();
		// Every plan point within this distance of the centre may be on screen, whatever the angle.
		double reach = Math.hypot(getWidth(), getHeight()) / 2 / planeView.currentScale;
		double cx = planeView.currentX;
		double cy = planeView.currentY;
		// Starting at the multiple of step just below the reach puts lines on multiples of step,
		// so they stay fixed to the plan while panning; for example, 130 with step 50 starts at
		// 100.
		for (double x = Math.floor((cx - reach) / step) * step; x <= cx + reach; x += step) {
			drawPlanLine(canvas, x, cy - reach, x, cy + reach);
		}
		for (double y = Math.floor((cy - reach) / step) * step; y <= cy + reach; y += step) {
			drawPlanLine(canvas, cx - reach, y, cx + reach, y);
		}
		// Steps of 1 or more print without decimals, as in 50m. Smaller steps print the float's
		// shortest form, such as 0.5m.
		String label = step >= 1 ? String.format("%.0fm", step) : String.format("%sm", (float) step);
		canvas.drawText(label, 8 * density, getHeight() - 8 * density, textPaint);
	}

	/**
	 * Draws the plan segment (x1, y1)-(x2, y2) the way the plane view places its children.
	 */
	private void drawPlanLine(Canvas canvas, double x1, double y1, double x2, double y2) {
		double scale = planeView.currentScale;
		// Same mapping as the children use: offset from the centre, scaled to pixels, then turned
		// by currentAngle.
		PlanePoint p1 = planeView.rotatePoint(planeView.currentAngle, (x1 - planeView.currentX) * scale,
				(y1 - planeView.currentY) * scale);
		PlanePoint p2 = planeView.rotatePoint(planeView.currentAngle, (x2 - planeView.currentX) * scale,
				(y2 - planeView.currentY) * scale);
		float w = getWidth() / 2f;
		float h = getHeight() / 2f;
		// Plan y grows upward and screen y downward, so the y values are subtracted from the
		// centre.
		canvas.drawLine((float) (w + p1.x), (float) (h - p1.y), (float) (w + p2.x), (float) (h - p2.y),
				linePaint);
	}
}
