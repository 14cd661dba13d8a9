/*
 * Shows drill and pile markers as child views on a pannable, pinch-zoomable 2D plane. addDrill and
 * addPile turn plane coordinates into marker views, grow a shared bounding box (minX to maxY) and
 * keep the views in three lists. refresh rebuilds the children from those lists on the handler's
 * thread and requests a layout. onLayout then places each marker by offsetting its plane point
 * from the centre (currentX, currentY), scaling it by currentScale and rotating it by
 * currentAngle. Gestures change the scale or centre and call refresh. Drills should be added
 * before a pile, because addPile draws distance lines only to drills already in the list.
 */
package com.garrivik.planeview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * @ClassName: SupportingPlaneView
 * @Description: 2D planeview
 */
public class SupportingPlaneView extends BasePlaneView implements View.OnClickListener,
		View.OnTouchListener, GestureDetector.OnGestureListener,
		ScaleGestureDetector.OnScaleGestureListener {

	private static final String TAG = SupportingPlaneView.class.getSimpleName();
	private Context mContext;
	private float density;// 设备密度
	/**
	 * Replaced in onMeasure by half of the larger side plus 100 dp.
	 */
	private double radius = 1000;// 平面显示的半径
	/**
	 * Set when refresh is called while a rebuild is still pending, so that one more rebuild runs
	 * after it.
	 */
	private boolean isPostRefresh = false;// 是否要触发一次刷新视图的操作
	private boolean isRefreshing = false;// 刷新中标识
	/**
	 * Bound to the looper of the thread that builds the view, so the posted rebuild runs there.
	 */
	private Handler handler = new Handler();
	GestureDetector gestureDetector;
	ScaleGestureDetector scaleGestureDetector;
	int measureWidth = 0;
	int measureHeigth = 0;
	BackgroundView backgroundView;
	private int width;

	public SupportingPlaneView(Context context) {
		super(context);
		init(context);
	}

	public SupportingPlaneView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SupportingPlaneView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private CopyOnWriteArrayList<DistanceLineView> lineList;
	private CopyOnWriteArrayList<DrillView> list;
	private CopyOnWriteArrayList<PileView> list2;

	private LayoutInflater inflater;

	private void init(Context context) {
		Log.d(TAG, "init()");
		mContext = context;
		gestureDetector = new GestureDetector(mContext, this);
		scaleGestureDetector = new ScaleGestureDetector(mContext, this);
		this.setOnTouchListener(this);
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metric = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metric);
		width = metric.widthPixels;
		density = getResources().getDisplayMetrics().density;
		// distance is still 0 here, so getDefalutScale returns currentScale unchanged.
		currentScale = getDefalutScale();
		lineList = new CopyOnWriteArrayList<DistanceLineView>();
		list = new CopyOnWriteArrayList<DrillView>();
		list2 = new CopyOnWriteArrayList<PileView>();
		backgroundView = new BackgroundView(context, this);
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Plane distance that addPile maps to half the screen width.
	 */
	private double distance;

	/**
	 * Picks the scale at which distance plane units span half the screen width, for example 1080 /
	 * 2 / 54 = 10 pixels per unit; with distance 0 the current scale is kept.
	 */
	private double getDefalutScale() {
		if (distance == 0) {
			return currentScale;
		}
		double temp2 = width / 2.0 / distance;
		System.out.println("temp2------------------>" + temp2);
		return temp2;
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
		// For example, 1080x1920 at density 3 gives (1920 + 300) / 2 = 1110.
		radius = (Math.max(measureWidth, measureHeigth) + 100 * density) / 2;
		setMeasuredDimension(measureWidth, measureHeigth);

		/** 给孩子指定宽和高 */
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			// If a child has width or height 0, its spec stays 0, which is UNSPECIFIED with size
			// 0.
			int childWidthMeasureSpec = 0;
			int childHeightMeasureSpec = 0;
			LayoutParams params = v.getLayoutParams();
			if (params.width > 0) {
				childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(params.width,
						MeasureSpec.EXACTLY);
			} else if (params.width == LayoutParams.MATCH_PARENT) {
				childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(measureWidth,
						MeasureSpec.EXACTLY);
			} else if (params.width == LayoutParams.WRAP_CONTENT) {
				childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(measureWidth,
						MeasureSpec.AT_MOST);
			}
			if (params.height > 0) {
				childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(params.height,
						MeasureSpec.EXACTLY);
			} else if (params.height == LayoutParams.MATCH_PARENT) {
				childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(measureHeigth,
						MeasureSpec.EXACTLY);
			} else if (params.height == LayoutParams.WRAP_CONTENT) {
				childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(measureHeigth,
						MeasureSpec.AT_MOST);
			}
			v.measure(childWidthMeasureSpec, childHeightMeasureSpec);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Log.d(TAG, "onDraw()");
		super.onDraw(canvas);
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// Scale factors multiply, so the zoom accumulates over the gesture and across gestures.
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

	@Override
	public boolean onDown(MotionEvent e) {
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
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// The total drag from the down point must exceed 30 px on at least one axis before panning
		// starts.
		if (Math.abs(e1.getX() - e2.getX()) < 30 && Math.abs(e1.getY() - e2.getY()) < 30) {
			// 移动距离太小，忽略
		} else {
			// Pixel deltas are divided by the scale to get plane units; Y is negated because
			// screen Y grows downward while onLayout draws plane Y upward.
			PlanePoint point = rotatePoint(currentAngle, distanceX / currentScale, -distanceY
					/ currentScale);
			currentX += point.x;
			currentY += point.y;
			PlanePoint minPoint = rotatePoint(currentAngle, minX, minY);
			PlanePoint maxPoint = rotatePoint(currentAngle, maxX, maxY);
			// Half the view size in plane units; at width 1080 and scale 10 this is 54.
			double w = measureWidth / 2 / currentScale;
			double h = measureHeigth / 2 / currentScale;
			// Clamps the centre to the rotated bounding box, widened by half a view on each side.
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
		// Returning false keeps dispatchTouchEvent from cancelling the event for the children.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public void onClick(View v) {
		// Selecting a pile makes it the target that later addPile calls draw lines to.
		if (v instanceof PileView) {
			PileView pileView = (PileView) v;
			selectedPile = pileView;
			refresh();
			if (onPlaneViewListener != null)
				onPlaneViewListener.onSelectPilePosition();
		} else if (v instanceof DrillView) {
			if (onPlaneViewListener != null)
				onPlaneViewListener.onClickDrill(((DrillView) v).getDrillId());
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Log.d(TAG, "onLayout()");
		// The view centre is the screen position of plane point (currentX, currentY).
		int baseY = (b - t) / 2;
		int baseX = (r - l) / 2;
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View childView = getChildAt(i);
			int measuredHeight = childView.getMeasuredHeight();
			int measuredWidth = childView.getMeasuredWidth();
			if (childView instanceof DrillView) {
				DrillView drillView = (DrillView) childView;
				// With the point at (110, 205), the centre at (100, 200) and scale 10, the offset
				// before rotation is (100, 50) pixels.
				PlanePoint point = rotatePoint(currentAngle,
						(drillView.getPoint().getX() - currentX) * currentScale,
						(drillView.getPoint().getY() - currentY) * currentScale);
				double x = baseX + point.x;
				// Plane Y points up, so it is subtracted from the screen Y.
				double y = baseY - point.y;
				// Centres the marker on its computed position.
				childView.layout((int) (x - measuredWidth / 2), (int) (y - measuredHeight / 2),
						(int) (x + measuredWidth / 2), (int) (y + measuredHeight / 2));
			} else if (childView instanceof PileView) {
				PileView pileView = (PileView) childView;
				PlanePoint point = rotatePoint(currentAngle,
						(pileView.getPoint().getX() - currentX) * currentScale,
						(pileView.getPoint().getY() - currentY) * currentScale);
				double x = baseX + point.x;
				double y = baseY - point.y;
				childView.layout((int) (x - measuredWidth / 2), (int) (y - measuredHeight / 2),
						(int) (x + measuredWidth / 2), (int) (y + measuredHeight / 2));
			} else if (childView instanceof BackgroundView) {
				// Background and line views fill the whole area and draw their own geometry.
				childView.layout(0, 0, r - l, b - t);
			} else if (childView instanceof DistanceLineView) {
				childView.layout(0, 0, r - l, b - t);
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// When the gesture detector reports the event as handled, children get it as
		// ACTION_CANCEL.
		if (gestureDetector.onTouchEvent(event)) {
			event.setAction(MotionEvent.ACTION_CANCEL);
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		scaleGestureDetector.onTouchEvent(event);
		// Always true, so the later move and up events still arrive and reach both detectors.
		return true;
	}

	/**
	 * Arguments arrive as y then x. The marker is only shown after the next refresh.
	 */
	public void addDrill(String name, double y, double x, double z) {
		// The first marker of either kind resets the bounding box to its own point.
		if (list.size() == 0 && list2.size() == 0) {
			minX = x;
			maxX = x;
			maxY = y;
			minY = y;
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
		DrillView view = new DrillView(mContext, name, new PlanePoint(x, y, z, 0));
		view.setOnClickListener(this);
		list.add(view);
	}

	private double current_x;
	private double current_y;

	/**
	 * Same argument order as addDrill. Also sets the pan-to target, the zoom distance and the
	 * selection.
	 */
	public void addPile(String name, double y, double x, double z, int status, double dis) {
		if (list.size() == 0 && list2.size() == 0) {
			minX = x;
			maxX = x;
			maxY = y;
			minY = y;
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
		PileView view = new PileView(mContext, name, new PlanePoint(x, y, z, 0), status);
		view.setOnClickListener(this);
		// moveToCenter later recentres on this point.
		current_x = x;
		current_y = y;
		distance = dis;
		currentScale = getDefalutScale();
		selectedPile = view;
		list2.add(view);
		// Only drills already added get a line to the new pile.
		for (DrillView temp : list) {
			DistanceLineView lineView = new DistanceLineView(mContext, this, temp.getPoint().getX(),
					temp.getPoint().getY(), selectedPile.getPoint().getX(), selectedPile.getPoint()
							.getY());
			lineList.add(lineView);
		}
	}

	public void refresh() {
		Log.d(TAG, "refresh()");
		// Requests made while a rebuild is pending are merged into a single follow-up rebuild.
		if (!isRefreshing) {
			isRefreshing = true;
			new RefreshThread().start();
		} else {
			isPostRefresh = true;
		}
	}

	@SuppressLint("NewApi")
	public void moveToCenter() {
		currentX = current_x;
		currentY = current_y;
		refresh();
	}

	private OnPlaneViewListener onPlaneViewListener = null;

	public void setOnPlaneViewListener(OnPlaneViewListener onPlaneViewListener) {
		this.onPlaneViewListener = onPlaneViewListener;
	}

	/**
	 * @ClassName: RefreshThread
	 * @Description: 刷新线程
	 */
	class RefreshThread extends Thread {

		public void run() {
			Log.d(TAG, "RefreshThread run()");
			// Clears the flag before posting, so a refresh arriving after this point causes one
			// more rebuild.
			isPostRefresh = false;
			isRefreshing = true;
			// The thread only posts the work, because child views can be changed only on the
			// handler's thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Children are added in list order, so piles draw over drills and drills over
					// lines.
					removeAllViews();
					for (View temp : lineList) {
						try {
							addView(temp);
						} catch (Exception e) {
							// A failing add is logged and skipped so the remaining views are still
							// added.
							Log.d(TAG, e.toString());
						}
					}
					for (View temp : list) {
						try {
							addView(temp);
						} catch (Exception e) {
							Log.d(TAG, e.toString());
						}
					}
					for (View temp : list2) {
						try {
							addView(temp);
						} catch (Exception e) {
							Log.d(TAG, e.toString());
						}
					}
					// Triggers onMeasure and onLayout, which place the new children by the current
					// centre, scale and angle.
					requestLayout();
					// Cleared before the check so the follow-up refresh starts a new thread
					// instead of only setting the flag again.
					isRefreshing = false;
					if (isPostRefresh) {
						refresh();
					}
				}
			});
		}
	}
}
