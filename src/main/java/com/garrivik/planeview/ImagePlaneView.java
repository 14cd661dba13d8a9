/*
 * Shows a drawing as an image that can be panned, pinch-zoomed and rotated over a BackgroundView,
 * and maps plane coordinates from BasePlaneView to screen pixels. Touch events feed a gesture
 * detector and a scale detector, whose callbacks change currentX, currentY and currentScale.
 * moveTo, moveToCenter and rotateDirectionTo change the same state from code. Each change calls
 * refresh, which queues a pass on the handler that resizes the image view and requests layout.
 * onLayout then places the image from that shared state. Call setRange before any of this, because
 * the drawing size stays zero until then.
 */
package com.garrivik.planeview;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garrivik.yantuyun.R;

public class ImagePlaneView extends BasePlaneView implements View.OnClickListener,
		View.OnTouchListener, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {
	private static final String TAG = ImagePlaneView.class.getSimpleName();
	private Context mContext;
	BackgroundView backgroundView;
	private float density;
	/**
	 * isRefreshing is set while a layout pass is queued. isPostRefresh records a refresh requested
	 * during that time, so exactly one more pass runs after the current one.
	 */
	private boolean isPostRefresh = false;
	private boolean isRefreshing = false;
	/**
	 * Bound to the looper of the thread that constructs the view, so the runnables posted by
	 * RefreshThread run on that thread.
	 */
	private Handler handler = new Handler();
	private double drawingW;
	private double drawingH;
	private ImageView drawingView;
	GestureDetector gestureDetector;
	ScaleGestureDetector scaleGestureDetector;

	public ImagePlaneView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ImagePlaneView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ImagePlaneView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		Log.d(TAG, "init()");
		mContext = context;
		gestureDetector = new GestureDetector(mContext, this);
		scaleGestureDetector = new ScaleGestureDetector(mContext, this);
		setOnTouchListener(this);
		density = this.getResources().getDisplayMetrics().density;
		// currentScale turns plane units into pixels, as onLayout shows, so the initial scale
		// draws one plane unit as one centimetre of screen width.
		currentScale = getDefalutScale();
		backgroundView = new BackgroundView(context, this);
		drawingView = new ImageView(context);
		drawingView.setBackgroundResource(R.drawable.ic_default);// 初始化为默认图片
		// The background is added first so the image view is drawn on top of it.
		addView(backgroundView);
		addView(drawingView);
	}

	private double getDefalutScale() {
		float dpi = this.getResources().getDisplayMetrics().xdpi;
		// xdpi is pixels per inch along x, so dividing by 2.54 gives pixels per centimetre; 320
		// dpi gives about 126.
		return dpi / 2.54f;// 2.54cm=1inch
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		return super.drawChild(canvas, child, drawingTime);
	}

	int measureWidth = 0;
	int measureHeigth = 0;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Log.d(TAG, "onMeasure()");
		measureWidth = MeasureSpec.getSize(widthMeasureSpec);
		measureHeigth = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(measureWidth, measureHeigth);
		// A positive layout size is measured exactly, MATCH_PARENT gets exactly this view's size,
		// and WRAP_CONTENT gets at most that size. Any other value leaves the spec at 0, which is
		// UNSPECIFIED with size 0.
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			int childMeasureWidthSpec = 0;
			int childMeasureHeightSpec = 0;
			ViewGroup.LayoutParams params = v.getLayoutParams();
			if (params.width > 0) {
				childMeasureWidthSpec = MeasureSpec.makeMeasureSpec(
						params.width, MeasureSpec.EXACTLY);
			} else if (params.width == ViewGroup.LayoutParams.MATCH_PARENT) {
				childMeasureWidthSpec = MeasureSpec.makeMeasureSpec(
						measureWidth, MeasureSpec.EXACTLY);
			} else if (params.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
				childMeasureWidthSpec = MeasureSpec.makeMeasureSpec(
						measureWidth, MeasureSpec.AT_MOST);
			}
			if (params.height > 0) {
				childMeasureHeightSpec = MeasureSpec.makeMeasureSpec(
						params.height, MeasureSpec.EXACTLY);
			} else if (params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
				childMeasureHeightSpec = MeasureSpec.makeMeasureSpec(
						measureHeigth, MeasureSpec.EXACTLY);
			} else if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
				childMeasureHeightSpec = MeasureSpec.makeMeasureSpec(
						measureHeigth, MeasureSpec.AT_MOST);
			}
			v.measure(childMeasureWidthSpec, childMeasureHeightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		Log.d(TAG, "onLayout()");
		// Despite their names, sureRawx holds half the height and sureRawy half the width;
		// together they form the view centre.
		int sureRawx = (bottom - top) / 2;// 屏幕中心Y
		int sureRawy = (right - left) / 2;// 屏幕中心X
		int childCount = this.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View childView = getChildAt(i);
			childView.getMeasuredHeight();
			childView.getMeasuredWidth();
			if (childView instanceof BackgroundView) {
				childView.layout(0, 0, right - left, bottom - top);
			} else if (childView instanceof ImageView) {
				// This is the image centre's offset from the view centre in pixels. With drawingW
				// 10, currentX 5 and scale 100, x is 0, so the image is centred horizontally. y is
				// subtracted below because screen Y grows downward.
				final PlanePoint plantPoint = rotatePoint(this.currentAngle,
						(drawingW / 2 - currentX) * currentScale,
						(drawingH / 2 - currentY) * currentScale);// (图片中点-当前偏移量)*缩放量
				int drawingViewWidth = (int) (drawingW * currentScale);
				int drawingViewHeigth = (int) (drawingH * currentScale);
				childView.layout(
						(int) ((sureRawy + plantPoint.x) - drawingViewWidth / 2),
						(int) ((sureRawx - plantPoint.y) - drawingViewHeigth / 2),
						(int) ((sureRawy + plantPoint.x) + drawingViewWidth / 2),
						(int) ((sureRawx - plantPoint.y) + drawingViewHeigth / 2));
			}
		}
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Both detectors see every event before normal dispatch, so they keep tracking gestures
		// even when a child consumes the touch.
		gestureDetector.onTouchEvent(event);
		scaleGestureDetector.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consuming every event keeps the rest of the gesture stream coming to this view after the
		// down event.
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	// 滑动手势
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Any drag within 30 px of the down point on both axes is ignored, so small jitter does
		// not pan.
		if (Math.abs(e1.getX() - e2.getX()) < 30
				&& Math.abs(e1.getY() - e2.getY()) < 30) {
			return false;
		}
		// 因为屏幕坐标系是在左上角,所以Y轴翻转
		final PlanePoint plantPoint = rotatePoint(this.currentAngle, distanceX
				/ currentScale, -distanceY / currentScale);//转换为BasePlaneView的坐标距离
		// The delta is screen pixels divided by scale, with Y flipped and rotated by the current
		// angle, so a pan follows the finger at any zoom or rotation.
		currentX += plantPoint.x;
		currentY += plantPoint.y;
		final PlanePoint minRotatedPoint = rotatePoint(this.currentAngle,
				minX, minY);// 对min坐标转换一下
		final PlanePoint maxRotatedPoint = rotatePoint(this.currentAngle,
				maxX, maxY);// 对max坐标转换一下
		// measureWidth / 2 is integer division before the double divide. A width of 1080 at scale
		// 100 gives 540 / 100 = 5.4 plane units of slack beyond the rotated range on each side.
		double widthLimit = measureWidth / 2 / currentScale;// 当前放大倍数,最大可偏移量
		double heightLimit = measureHeigth / 2 / currentScale;
		if (currentX < minRotatedPoint.x - widthLimit) {
			currentX = minRotatedPoint.x - widthLimit;
		} else if (currentX > maxRotatedPoint.x + widthLimit) {
			currentX = maxRotatedPoint.x + widthLimit;
		}
		if (currentY < minRotatedPoint.y - heightLimit) {
			currentY = minRotatedPoint.y - heightLimit;
		} else if (currentY > maxRotatedPoint.y + heightLimit) {
			currentY = maxRotatedPoint.y + heightLimit;
		}
		refresh();
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	// 缩放手势
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		 // Returning false leaves the detector's reference span unchanged, so small changes
		 // accumulate until the factor leaves 0.99–1.01.
		 if(detector.getScaleFactor()<1.01&&
		 detector.getScaleFactor()>0.99){// 跳过一个范围的改变。
		 return false;
		 }
		currentScale *= detector.getScaleFactor();
		refresh();
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		
	}

	/**
	 * A refresh requested while one is queued only sets a flag, so bursts of gestures collapse
	 * into at most one extra layout pass.
	 */
	public void refresh() {
		Log.d(TAG, "refresh()");
		if (!isRefreshing){
			isRefreshing = true;
			(new RefreshThread()).start();
		}else{
			isPostRefresh = true;
		}
	}
	public void moveToCenter(){
		// The midpoint of the range; a 0..10 range gives 5.
		currentX = (maxX+minX)/2;
		currentY = (maxY+minY)/2;
		this.refresh();
	}
	
	public void rotateDirectionTo(double angle){
		currentAngle = angle;
		this.refresh();
	}
	public void moveTo(double x,double y){
		// Only points strictly inside the range are accepted. Boundary or outside points are
		// ignored without a refresh.
		if(x<maxX&&x>minX&&y<maxY&&y>minY){
			currentX = x;
			currentY = y;
			this.refresh();
		}
	}
	/**
	 * The drawing spans 0..w and 0..h, as onLayout places it. This method does not refresh; the view
	 * changes on the next refresh or move.
	 */
	public void setRange(double h, double w) {
		drawingH = h;
		drawingW = w;
		// These bounds also set the pan clamp in onScroll and the accepted points in moveTo.
		minX = 0;
		maxX = w;
		maxY = h;
		minY = 0;
	}

	class RefreshThread extends Thread {
		@Override
		public void run() {
			Log.d(TAG, "RefreshThread run()");
        	isPostRefresh = false;
			isRefreshing = true;
			handler.post(new Runnable() {
				public void run() {
					// The image view's layout size is the drawing size times the display density.
					// onLayout sets its real bounds from currentScale.
					LayoutParams params = new LayoutParams(
							(int) (density * drawingW),
							(int) (density * drawingH));
					drawingView.setLayoutParams(params);

					ImagePlaneView.this.requestLayout();
					isRefreshing = false;
					// A refresh that arrived while this pass was pending starts another pass here,
					// after isRefreshing has been cleared.
					if (isPostRefresh){
						refresh();
					}
				};
			});
		}
	}

}
