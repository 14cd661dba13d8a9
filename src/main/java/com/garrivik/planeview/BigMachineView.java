/*
 * Draws the selected machine as a fixed 48dp square holding a filled disc and a white arrow
 * pointing up. The colour follows the online flag. setOnline uses postInvalidate, which queues the
 * redraw on the UI thread, so the flag can be changed from a background thread.
 */
package com.garrivik.planeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;

/**
 * The selected machine, drawn at the plane's centre: a disc with an arrow pointing up, its
 * heading, since the plane turns so that the heading points up. Orange when online, grey when not.
 */
public class BigMachineView extends View {
	public static final int SIZE = 48;
	private static final int ONLINE_COLOR = 0xfff77b02;
	private static final int OFFLINE_COLOR = 0xff9e9e9e;
	private boolean online = true;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public BigMachineView(Context context) {
		super(context);
		// SIZE is in dp; at density 2 the view is 96 px square.
		int size = (int) (SIZE * context.getResources().getDisplayMetrics().density);
		setLayoutParams(new ViewGroup.LayoutParams(size, size));
	}

	/**
	 * May be called from any thread.
	 */
	public void setOnline(boolean online) {
		this.online = online;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The radius follows the shorter side, so the disc fits even if the layout changes the
		// size.
		float r = Math.min(getWidth(), getHeight()) / 2f;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		paint.setColor(online ? ONLINE_COLOR : OFFLINE_COLOR);
		canvas.drawCircle(cx, cy, r, paint);
		Path arrow = new Path();
		// Tip 0.7r above the centre, wings 0.45r below and to each side, and a notch 0.2r below
		// the centre give an arrowhead pointing up.
		arrow.moveTo(cx, cy - r * 0.7f);
		arrow.lineTo(cx + r * 0.45f, cy + r * 0.45f);
		arrow.lineTo(cx, cy + r * 0.2f);
		arrow.lineTo(cx - r * 0.45f, cy + r * 0.45f);
		arrow.close();
		// The one Paint is recoloured before each shape, so the disc colour must be set again on
		// every draw, as it is above.
		paint.setColor(0xffffffff);
		canvas.drawPath(arrow, paint);
	}
}
