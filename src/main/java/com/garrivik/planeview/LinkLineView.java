/*
 * Draws a partly transparent red line from the plane view's selected machine to its selected pile
 * or, if there is none, to its selected point. It maps each plane position through the view's
 * offset, scale and angle, so the line lines up with the shapes drawn by the plane view. It draws
 * only when a machine and one target are both selected.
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

public class LinkLineView extends TextView {
	public static final int PADING = 104;
	private Paint mPaint = new Paint();
	private float mDensity;
	private BasePlaneView planeView;
	private Canvas mCanvas;

	public LinkLineView(Context context, BasePlaneView planeView) {
		super(context);
		this.planeView = planeView;
		init(context);
	}

	@SuppressLint("NewApi") 
	private void init(Context context) {
		DisplayMetrics metric = context.getResources().getDisplayMetrics();
		mDensity = metric.density;
		// MATCH_PARENT on both axes makes the overlay cover its parent, so the view centre used in
		// onDraw is the parent's centre.
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		this.setLayoutParams(params);
		mPaint = new Paint();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		this.setMeasuredDimension(widthMeasureSpec,heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mCanvas = canvas;
		// The selected pile takes priority over the selected point when both are set.
		if(planeView.selectedMachine!=null&&(planeView.selectedPile!=null||planeView.selectedPoint!=null)){
			// Positions are taken relative to the plane's current centre, so the view centre is
			// where currentX and currentY are drawn.
			double xm = planeView.selectedMachine.getPoint().getX()-planeView.currentX;
			double ym = planeView.selectedMachine.getPoint().getY()-planeView.currentY;
			double xp;
			double yp;
			if(planeView.selectedPile!=null){
				xp = planeView.selectedPile.getPoint().getX()-planeView.currentX;
				yp = planeView.selectedPile.getPoint().getY()-planeView.currentY;
			}else{
				xp = planeView.selectedPoint.getPoint().getX()-planeView.currentX;
				yp = planeView.selectedPoint.getPoint().getY()-planeView.currentY;
			}
			// Offsets are scaled to pixels before rotation, matching how ImagePlaneView places its
			// image.
			PlanePoint p1 = planeView.rotatePoint(planeView.currentAngle, xm*planeView.currentScale, ym*planeView.currentScale);
			PlanePoint p2 = planeView.rotatePoint(planeView.currentAngle, xp*planeView.currentScale, yp*planeView.currentScale);
			int w = this.getWidth();
			int h = this.getHeight();
			// Shifts to the view centre and flips Y for screen coordinates. A rotated x of 100 in
			// a 400-wide view becomes 300.
			p1.x+=w/2f;
			p2.x+=w/2f;
			p1.y=-p1.y+h/2f;
			p2.y=-p2.y+h/2f;
			mPaint.setAntiAlias(true);
			mPaint.setColor(0x8fff0000); 
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(2);
			Path path = new Path();
			path.moveTo((float) p1.x, (float) p1.y);
			path.lineTo((float) p2.x, (float) p2.y);
			path.close();
			canvas.drawPath(path, mPaint);			
		}
	}

}
