/*
 * Draws a straight line between two plane points and prints its length above the midpoint,
 * following the pan, zoom and rotation of the BasePlaneView it was given. The length is computed
 * once at construction with PilingUtils.distance. Each onDraw maps both endpoints again from the
 * plane's current centre, scale and angle, so every redraw reflects the current view.
 */
package com.garrivik.planeview;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.garrivik.utils.PilingUtils;

public class DistanceLineView extends TextView{

	public static final int PADING = 104;

	/**
	 * The endpoints are in plane coordinates, not pixels.
	 */
	private double x1;
	private double y1;
	private double x2;
	private double y2;

	private double distance;
	private BasePlaneView planeView;
	private float mDensity;
	private Canvas mCanvas;
	private Paint mPaint = new Paint();

	public DistanceLineView(Context context, BasePlaneView planeView, double x1, double y1, double x2, double y2) {
		super(context);
		this.planeView = planeView;
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;

		this.distance = PilingUtils.distance(x1, y1, x2, y2);

		init(context);

	}


	@SuppressLint("NewApi")
	private void init(Context context) {
		DisplayMetrics metric = context.getResources().getDisplayMetrics();
		mDensity = metric.density;
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		setLayoutParams(params);
		mPaint = new Paint();
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mCanvas=canvas;
		// Each endpoint is offset from the plane's centre, scaled and rotated, as
		// CoordinateAdjustPlaneView.onLayout does for piles.
		double x1 = this.x1 - planeView.currentX;
		double y1 = this.y1 - planeView.currentY;
		double x2 = this.x2 - planeView.currentX;
		double y2 = this.y2 - planeView.currentY;
		//transform
		PlanePoint point1 = planeView.rotatePoint(planeView.currentAngle,  x1 * planeView.currentScale, y1 * planeView.currentScale);
		PlanePoint point2 = planeView.rotatePoint(planeView.currentAngle,  x2 * planeView.currentScale, y2 * planeView.currentScale);

		int width = getWidth();
		int heigth = getHeight();

		// Shift to this view's centre and flip y, because screen y grows downward. Example: in a
		// 1080 by 1920 view, a mapped point (100, 50) lands at (640, 910).
		point1.x += (float)width / 2;
		point2.x += (float)width / 2;

		point1.y = -point1.y + (float)heigth / 2;
		point2.y = -point2.y + (float)heigth / 2;

		mPaint.setAntiAlias(true);
		// ARGB colour: red with partial alpha.
		mPaint.setColor(0x8FFF0000);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(2);
		mPaint.setTextSize(11 * mDensity);

		Path path = new Path();
		path.moveTo((float) point1.x, (float) point1.y); // 设置Path的起点
		path.lineTo((float) point2.x, (float) point2.y); // 设置Path的终点
		path.close(); // 封闭起点 和 终点
		canvas.drawPath(path, mPaint);

		float textPointX = (float) ((point1.x + point2.x)/2);
		// The label sits 13 dp above the midpoint. The distance is printed with three decimals in
		// the default locale, so 12.3456 shows as 12.346M.
		float textPointY = (float) ((point1.y + point2.y)/2) - 13 * mDensity;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setStrokeWidth(1);
		mPaint.setTextSize(11 * mDensity);
		canvas.drawText(String.format("%.3fM", distance), textPointX, textPointY, mPaint);
	}
}
