/*
 * Shows pile markers on a plane that can be panned, zoomed and rotated. updatePoint records each
 * pile in a name-keyed map and widens the plane bounds, and refresh rebuilds the child list from
 * that map so the next layout pass positions the piles. Touch events go to a GestureDetector and a
 * ScaleGestureDetector: scrolling moves the view centre (currentX, currentY) within the bounds
 * plus a margin, and pinching multiplies currentScale, each followed by refresh. onLayout turns a
 * pile's plane coordinates into pixels by offsetting them from the view centre, scaling, rotating
 * by currentAngle and flipping y. Rebuilds run on the handler's thread, and overlapping requests
 * collapse into one follow-up.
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

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CoordinateAdjustPlaneView extends BasePlaneView implements
		View.OnClickListener, View.OnTouchListener, GestureDetector.OnGestureListener,
		ScaleGestureDetector.OnScaleGestureListener {

	private final static String TAG = CoordinateAdjustPlaneView.class
			.getSimpleName();

	/**
	 * Set in onMeasure to half the larger view side plus 24 dp of margin.
	 */
	private double radius = 1000;
	/**
	 * isRefreshing stays true while a rebuild is pending on the handler, and isPostRefresh records
	 * that refresh was called meanwhile, so one more rebuild follows.
	 */
	private boolean isPostRefresh = false;
	private boolean isRefreshing = false;
	/**
	 * Created on the thread that builds the view, so posted rebuilds run on that thread's looper.
	 */
	private Handler handler = new Handler();
	ScaleGestureDetector scaleGestureDetector;
	GestureDetector gestureDetector;
	private Context mContext;
	private float density;
	/**
	 * Pile views keyed by name; refresh re-adds children from this map, not from the current child
	 * list.
	 */
	private Map<String, PileView> list;
	/**
	 * Measured size, also used by onScroll to size the pan margin.
	 */
	int measureWidth = 0;
	int measureHeigth = 0;

	BackgroundView backgroundView;

	/*
	 * 比例超出默认比例范围时恢复默认比例
	 */
	private Runnable defaultScaleRunnable = new Runnable() {
		@Override
		public void run() {
			// Example: with xdpi 400 the default is about 157.5 px per plane unit, so scales below
			// about 118.1 or above about 787.4 snap back to it and trigger a refresh.
			double defalutScale = getDefalutScale();
			if (currentScale < 0.75 * defalutScale) {
				currentScale = defalutScale;
				refresh();
			} else if (currentScale > 5 * defalutScale) {
				currentScale = defalutScale;
				refresh();
			}
		}
	};

	public CoordinateAdjustPlaneView(Context context) {
		super(context);
		init(context);
	}

	public CoordinateAdjustPlaneView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CoordinateAdjustPlaneView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		Log.d(TAG, "init()");
		mContext = context;
		gestureDetector = new GestureDetector(mContext, this);
		scaleGestureDetector = new ScaleGestureDetector(mContext, this);
		setOnTouchListener(this);
		density = getResources().getDisplayMetrics().density;
		// Starting at the default makes one plane unit span one physical centimetre horizontally.
		currentScale = getDefalutScale();

		list = new HashMap<String, PileView>();

		backgroundView = new BackgroundView(context, this);
	}

	/**
	 * 获取当前默认比例
	 * */
	private double getDefalutScale() {
		// 默认比例为每厘米多少个像素(px)
		float temp = getResources().getDisplayMetrics().xdpi / 2.54f;
		// Example: xdpi 320 gives about 126 px per plane unit.
		return temp;
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		return super.drawChild(canvas, child, drawingTime);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Log.d(TAG, "onMeasure()");
		measureWidth = MeasureSpec.getSize(widthMeasureSpec);
		measureHeigth = MeasureSpec.getSize(heightMeasureSpec);
		// Example: 1080 by 1920 at density 3 gives (1920 + 144) / 2 = 1032.
		radius = (Math.max(measureWidth, measureHeigth) + 48 * density) / 2;
		setMeasuredDimension(measureWidth, measureHeigth);
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			// A spec of 0 means size 0 in UNSPECIFIED mode, which is what a child keeps when its
			// layout width or height is exactly 0.
			int widthSpec = 0;
			int heightSpec = 0;
			ViewGroup.LayoutParams params = v.getLayoutParams();
			if (params.width > 0) {
				widthSpec = MeasureSpec.makeMeasureSpec(params.width,
						MeasureSpec.EXACTLY);
			} else if (params.width == ViewGroup.LayoutParams.MATCH_PARENT) {
				widthSpec = MeasureSpec.makeMeasureSpec(measureWidth,
						MeasureSpec.EXACTLY);
			} else if (params.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
				widthSpec = MeasureSpec.makeMeasureSpec(measureWidth,
						MeasureSpec.AT_MOST);
			}
			if (params.height > 0) {
				heightSpec = MeasureSpec.makeMeasureSpec(params.height,
						MeasureSpec.EXACTLY);
			} else if (params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
				heightSpec = MeasureSpec.makeMeasureSpec(measureHeigth,
						MeasureSpec.EXACTLY);
			} else if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
				heightSpec = MeasureSpec.makeMeasureSpec(measureHeigth,
						MeasureSpec.AT_MOST);
			}
			v.measure(widthSpec, heightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Log.d(TAG, "onLayout()");
		// Piles are placed relative to the view centre. Example: in a 1080 by 1920 view the base
		// is (540, 960), and a rotated offset of (200, 100) puts the child centre at (740, 860),
		// because screen y grows downward while plane y grows upward.
		int baseY = (b - t) / 2;
		int baseX = (r - l) / 2;
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View childView = getChildAt(i);
			int measuredHeight = childView.getMeasuredHeight();
			int measuredWidth = childView.getMeasuredWidth();
			if (childView instanceof PileView) {
				PileView pileView = (PileView) childView;
				PlanePoint point = rotatePoint(currentAngle,
						(pileView.getPoint().getX() - currentX) * currentScale,
						(pileView.getPoint().getY() - currentY) * currentScale);
				double x = baseX + point.x;
				double y = baseY - point.y;
				childView.layout((int) (x - measuredWidth / 2),
						(int) (y - measuredHeight / 2),
						(int) (measuredWidth / 2 + x),
						(int) (measuredHeight / 2 + y));
			} else if (childView instanceof BackgroundView) {
				// The background covers the whole view; children of any other type get no layout
				// here.
				childView.layout(0, 0, r - l, b - t);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Log.d(TAG, "onDraw()");
		super.onDraw(canvas);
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
		// When the detector reports the event as handled, the same event object is turned into a
		// cancel before dispatch, so children and this view's onTouchEvent receive ACTION_CANCEL
		// instead of the original action.
		if (gestureDetector.onTouchEvent(event)) {
			event.setAction(MotionEvent.ACTION_CANCEL);
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see each event that reaches this view.
		gestureDetector.onTouchEvent(event);
		scaleGestureDetector.onTouchEvent(event);
		return true;// 必须为true,否则只会响应一个动作(当dispatchTouchEvent set MotionEvent.ACTION_CANCEL
					// 时)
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

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Panning starts only once the finger is 30 px or more from the down point on either axis,
		// so small jitter during a tap does not move the plane.
		if (!(Math.abs(e1.getX() - e2.getX()) < 30 && Math.abs(e1.getY() - e2.getY()) < 30)) {
			// distanceX is the previous position minus the current one, so dragging right gives a
			// negative value and lowers currentX, which makes the plane follow the finger. y is
			// negated because screen y points down, dividing by currentScale turns pixels into
			// plane units, and the angle is the negation of the one onLayout uses.
			PlanePoint point = rotatePoint(-currentAngle, distanceX / currentScale, -distanceY / currentScale);
			currentX += point.x;
			currentY += point.y;
			PlanePoint minPoint = new PlanePoint(minX, minY);
			PlanePoint maxPoint = new PlanePoint(maxX, maxY);
			// The pan centre may go beyond the plane bounds by half a screen in plane units.
			// With width 1080 and scale 100, w is 5.4. The halving is integer division.
			double w = (measureWidth / 2) / currentScale;
			double h = (measureHeigth / 2) / currentScale;
			if (currentX < minPoint.x - w) {
				currentX = minPoint.x - w;
			} else if (currentX > maxPoint.x + w) {
				currentX = maxPoint.x + w;
			}
			if (currentY < minPoint.y - h) {
				currentY = minPoint.y - h;
			} else if (currentY > maxPoint.y + h) {
				currentY = maxPoint.y + h;
			}
			refresh();
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// No limit is applied here: a factor of 1.1 at scale 100 gives 110.
		currentScale = detector.getScaleFactor() * currentScale;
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

	/*
	 * 刷新布局
	 */
	public void refresh() {
		Log.d(TAG, "refresh()");
		// Calls made while a rebuild is pending only set isPostRefresh, so any number of them
		// collapse into a single follow-up refresh.
		if (!isRefreshing) {
			isRefreshing = true;
			new RefreshThread().start();
		} else {
			isPostRefresh = true;
		}
	}

	/*
	 * 布局刷新线程
	 */
	class RefreshThread extends Thread {
		@Override
		public void run() {
			Log.d(TAG, "RefreshThread start");
			isPostRefresh = false;
			isRefreshing = true;
			// Only the posting happens on the worker thread; the view changes run on the handler's
			// thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Every child is removed, then the background and the pile views are added
					// back. HashMap iteration order fixes the piles' drawing order.
					removeAllViews();
					addView(backgroundView);
					Iterator<Map.Entry<String, PileView>> iter = list.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry entry = (Map.Entry) iter.next();
						Object value = entry.getValue();
						addView((View) value);
					}
					// The layout pass then places the piles using the current centre, scale and
					// angle.
					requestLayout();
					isRefreshing = false;
					// Calling refresh again here serves the calls that arrived while this rebuild
					// was pending.
					if (isPostRefresh) {
						refresh();
					}
				}
			});
		}
	}

	/*
	 * 复位到中间位置
	 */
	public void moveToCenter() {
		// Example: x bounds of 10 and 30 put currentX at 20.
		currentX = (maxX + minX) / 2;
		currentY = (maxY + minY) / 2;
		refresh();
	}

	/*
	 * 旋转地图显示方向到
	 */
	public void rotateDirectionTo(double angle) {
		currentAngle = angle;
		refresh();
	}

	/*
	 * 将指定点设置为已完成
	 */
	public void setPileDone(String id) {
		// Matches on each pile's getName value and marks only the first match; refresh runs even
		// when no pile matches.
		Iterator<Map.Entry<String, PileView>> iter = list.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			PileView value = (PileView) entry.getValue();
			if (id.equals(value.getName())) {
				value.setDone();
				break;
			}
		}
		refresh();
	}

	/*
	 * 更新指定桩位坐标顾数据
	 */
	public void updatePoint(String name, double y, double x, int status) {
		// The first point sets all four bounds. After that the bounds only widen, so moving an
		// existing pile never shrinks them. Note that y comes before x in the parameters.
		if (list.size() == 0) {
			minX = maxX = x;
			maxY = minY = y;
		} else {
			if (minX > x) {
				minX = x;
			}
			if (maxX < x) {
				maxX = x;
			}
			if (minY > y) {
				minY = y;
			}
			if (maxY < y) {
				maxY = y;
			}
		}
		// An existing pile is updated in place. A new one is stored in the map but becomes a child
		// only at the next refresh, which this method does not call.
		PileView view = list.get(name);
		if (view != null) {
			view.getPoint().setX(x);
			view.getPoint().setY(y);
			view.setStatus(status);
		} else {
			PileView pileView = new PileView(mContext, name, new PlanePoint(x,
					y), status);
			pileView.setOnClickListener(this);
			list.put(name, pileView);
		}
	}
}
