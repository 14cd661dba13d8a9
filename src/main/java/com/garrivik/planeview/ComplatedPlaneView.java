/*
 * Lays out pile markers on a plane that the user pans by dragging and zooms by pinching.
 * addComplatedPile and addPile create marker views and widen the min/max bounds, but markers
 * become children only when refresh runs. A background thread picks markers within radius of the
 * current centre and thins them when many qualify, then posts to the handler, which attaches and
 * detaches children and requests layout. onLayout places each marker from its plane point,
 * currentX/currentY, currentScale and currentAngle. isRefreshing and isPostRefresh let one pass
 * run at a time and fold requests made during it into one follow-up pass.
 */
package com.garrivik.planeview;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class ComplatedPlaneView extends BasePlaneView implements View.OnClickListener,
		View.OnTouchListener, GestureDetector.OnGestureListener,
		ScaleGestureDetector.OnScaleGestureListener {

	private static final String TAG = ComplatedPlaneView.class.getSimpleName();

	private Context mContext;

	private float density;
	// 半径
	private double radius = 1000;

	/**
	 * Every completed-pile view added so far. Copy-on-write lists let the refresh thread iterate
	 * them while piles are added elsewhere, without ConcurrentModificationException.
	 */
	private CopyOnWriteArrayList<ComplatedPileView> list;
	private CopyOnWriteArrayList<ComplatedPileView> tempList;
	private CopyOnWriteArrayList<ComplatedPileView> tempTwoList;

	private CopyOnWriteArrayList<PileView> list2;
	private CopyOnWriteArrayList<PileView> tempList2;
	private CopyOnWriteArrayList<PileView> tempTwoList2;

	BackgroundView backgroundView;

	private LayoutInflater inflater;

	private boolean isPostRefresh = false;
	private boolean isRefreshing = false;
	/**
	 * Created during construction, so posted work runs on the constructing thread, where children
	 * are added and removed.
	 */
	private Handler handler = new Handler();

	GestureDetector gestureDetector;
	ScaleGestureDetector scaleGestureDetector;

	public ComplatedPlaneView(Context context) {
		super(context);
		init(context);
	}

	public ComplatedPlaneView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ComplatedPlaneView(Context context, AttributeSet attrs, int defStyle) {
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
		currentScale = getDefalutScale();
		list = new CopyOnWriteArrayList<ComplatedPileView>();
		tempList = new CopyOnWriteArrayList<ComplatedPileView>();
		tempTwoList = new CopyOnWriteArrayList<ComplatedPileView>();

		list2 = new CopyOnWriteArrayList<PileView>();
		tempList2 = new CopyOnWriteArrayList<PileView>();
		tempTwoList2 = new CopyOnWriteArrayList<PileView>();

		backgroundView = new BackgroundView(context, this);
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private double getDefalutScale() {
		// xdpi / 2.54 is screen pixels per centimetre, so by default one plane unit spans one
		// centimetre; at xdpi 320 this is about 126.
		float temp = getResources().getDisplayMetrics().xdpi / 2.54f;
		return temp;
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		return super.drawChild(canvas, child, drawingTime);
	}

	int measureWidth = 0;
	int measureHeigth = 0;

	@SuppressWarnings("deprecation")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Log.d(TAG, "onMeasure()");
		measureWidth = MeasureSpec.getSize(widthMeasureSpec);
		measureHeigth = MeasureSpec.getSize(heightMeasureSpec);
		// This is half the longer side plus a 48 dp margin, so markers just off screen stay
		// attached; 1080×1920 at density 3 gives (1920 + 288) / 2 = 1104 px.
		radius = (Math.max(measureWidth, measureHeigth) + 48 * 2 * density) / 2;
		setMeasuredDimension(measureWidth, measureHeigth);
		for (int i = 0; i < this.getChildCount(); i++) {
			View v = this.getChildAt(i);
			int widthSpec = 0;
			int heightSpec = 0;
			ViewGroup.LayoutParams params = v.getLayoutParams();
			// A positive size is measured exactly, MATCH_PARENT gets this view's size exactly, and
			// WRAP_CONTENT gets it as an upper bound; a size of 0 leaves the spec 0.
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
		int baseY = (b - t) / 2;
		int baseX = (r - l) / 2;

		int childCount = getChildCount();

		for (int i = 0; i < childCount; i++) {
			View childView = getChildAt(i);

			int measuredHeight = childView.getMeasuredHeight();
			int measuredWidth = childView.getMeasuredWidth();
			if (childView instanceof ComplatedPileView) {
				ComplatedPileView pileView = (ComplatedPileView) childView;
				// The offset from the centre is scaled to pixels and rotated by currentAngle; at
				// scale 126 and angle 0, a pile one unit right of currentX lands 126 px right of
				// the view centre.
				PlanePoint point = rotatePoint(
						currentAngle,
						(pileView.getPoint().getX() - currentX)
								* (currentScale),
						(pileView.getPoint().getY() - currentY)
								* (currentScale));
				double x = baseX + point.x;
				// Subtracted because plane y grows upward while screen y grows downward; the child
				// is then centred on this point.
				double y = baseY - point.y;
				childView.layout((int) ((x - measuredWidth / 2)),
						(int) ((y - measuredHeight / 2)),
						(int) (measuredWidth / 2 + x),
						(int) (measuredHeight / 2 + y));
			} else if (childView instanceof PileView) {
				PileView pileView = (PileView) childView;
				PlanePoint point = rotatePoint(
						currentAngle,
						(pileView.getPoint().getX() - currentX)
								* (currentScale),
						(pileView.getPoint().getY() - currentY)
								* (currentScale));
				double x = baseX + point.x;
				double y = baseY - point.y;
				childView.layout((int) ((x - measuredWidth / 2)),
						(int) ((y - measuredHeight / 2)),
						(int) (measuredWidth / 2 + x),
						(int) (measuredHeight / 2 + y));
			} else if (childView instanceof BackgroundView) {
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
		// Both detectors see every event before children do, so a drag or pinch that starts on a
		// marker still moves the plane.
		gestureDetector.onTouchEvent(event);
		scaleGestureDetector.onTouchEvent(event);

		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
		return false;

	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float dX, float xY) {
		// Drags under 30 px from the down point on both axes are ignored, so taps on markers do
		// not become small pans.
		if (Math.abs(e1.getX() - e2.getX()) < 30
				&& Math.abs(e1.getY() - e2.getY()) < 30) {
			return false;
		}
		// The scroll distance is turned into plane units and rotated back by the current angle,
		// with y negated for the flipped axis. Adding it moves the centre against the finger, so
		// the content follows the finger.
		PlanePoint point = ComplatedPlaneView.this.rotatePoint(-currentAngle,
				dX / currentScale, -xY / currentScale);
		ComplatedPlaneView.this.currentX += point.x;
		ComplatedPlaneView.this.currentY += point.y;

		PlanePoint minPoint = ComplatedPlaneView.this.rotatePoint(currentAngle,
				minX, minY);
		PlanePoint maxPoint = ComplatedPlaneView.this.rotatePoint(currentAngle,
				maxX, maxY);

		// This is half the view size in plane units; the centre may pass the rotated bounds by
		// this much, e.g. 540 / 126 ≈ 4.3 units for a 1080 px wide view.
		double w = (measureWidth / 2) / currentScale;
		double h = (measureHeigth / 2) / currentScale;

		if (currentX < minPoint.x - w) {
			currentX = minPoint.x - w;
		} else {
			if (currentX > maxPoint.x + w) {
				currentX = maxPoint.x + w;
			}
		}
		if (currentY < minPoint.y - h) {
			currentY = minPoint.y - h;
		} else {
			if (currentY > maxPoint.y + h) {
				currentY = maxPoint.y + h;
			}
		}

		ComplatedPlaneView.this.refresh();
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
		// Factors within 1% of 1 are ignored, and returning false lets the detector keep
		// accumulating, so a slow pinch still applies once it passes the threshold. currentScale
		// has no bound here.
		if (detector.getScaleFactor() >= 1.01 || detector.getScaleFactor() <= 0.99) {
			currentScale *= detector.getScaleFactor();
			ComplatedPlaneView.this.refresh();
			return true;
		}

		return false;

	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {

	}

	public void refresh() {
		Log.d(TAG, "refresh()");

		// While a pass runs, only the flag is set; that pass calls refresh again when it ends, so
		// many requests collapse into one extra pass.
		if (!isRefreshing) {
			isRefreshing = true;
			new RefreshThread().start();
		} else {
			isPostRefresh = true;
		}
	}

	/**
	 * 功能：使区域居中
	 */
	public void moveToCenter() {
		currentX = (maxX + minX) / 2;
		currentY = (maxY + minY) / 2;
		refresh();
	}

	/**
	 * Parameters come as y before x. The view is only stored and appears after the next refresh.
	 */
	public void addComplatedPile(String name, double y, double x, String time,
			String length, String deviation, double angle) {

		// The first pile of either kind sets the bounds to its own point; later piles only widen
		// them.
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

		ComplatedPileView view = (ComplatedPileView) inflater.inflate(
				R.layout.layout_complated_pile, null);
		view.setData(new PlanePoint(x, y), name, time, length, deviation, angle);
		view.setOnClickListener(this);
		list.add(view);
	}

	/**
	 * This uses the same bounds update as addComplatedPile, and the view is attached on the next
	 * refresh.
	 */
	public void addPile(String name, double y, double x, int type) {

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
		PileView view = new PileView(mContext, name, new PlanePoint(x, y), type);
		view.setOnClickListener(this);
		list2.add(view);
	}

	class RefreshThread extends Thread {
		@Override
		public void run() {
			Log.d(TAG, "RefreshThread run()");
			// Cleared first, so any refresh requested from here on triggers one more pass after
			// this one.
			isPostRefresh = false;
			isRefreshing = true;
			tempList.clear();
			tempList2.clear();
			tempTwoList.clear();
			tempTwoList2.clear();
			ArrayList<ComplatedPileView> items = new ArrayList<ComplatedPileView>();
			ArrayList<PileView> items2 = new ArrayList<PileView>();

			for (ComplatedPileView temp : list) {
				// Attached views go into tempTwoList; those picked below are taken out again,
				// leaving only views to detach.
				if (temp.getParent() != null) {
					tempTwoList.add(temp);
				}

				if (radius > currentScale
						* ComplatedPlaneView.this.distanceCenter(
								temp.getPoint().getX(), temp.getPoint().getY())) {
					items.add(temp);
				}
			}

			for (PileView temp : list2) {
				if (temp.getParent() != null) {
					tempTwoList2.add(temp);
				}

				double distance = ComplatedPlaneView.this.distanceCenter(temp
						.getPoint().getX(), temp.getPoint().getY());
				if (radius > currentScale * distance) {
					items2.add(temp);
				}
			}

			// With n markers in range, only those whose code is a multiple of result are kept. For
			// n = 100, div is 162 and result is 1, so all show. For n = 400, div is 168 and result
			// is 3, so about a third show.
			int div = (items.size() + items2.size()) / 50 + 160;

			int result = (items.size() + items2.size()) / div + 1;

			int code;
			for (ComplatedPileView temp : items) {
				try {
					// A numeric name is used as is; other names use their hash code.
					code = Integer.parseInt(temp.getName());
				} catch (NumberFormatException e) {
					code = temp.getName().hashCode();
				}
				if (code % result == 0) {
					if (tempTwoList.contains(temp)) {
						tempTwoList.remove(temp);
					}
					tempList.add(temp);
				}
			}

			for (PileView temp : items2) {
				try {
					code = Integer.parseInt(temp.getName());
				} catch (NumberFormatException e) {
					code = temp.getName().hashCode();
				}
				if (code % result == 0) {
					if (tempTwoList2.contains(temp)) {
						tempTwoList2.remove(temp);
					}
					tempList2.add(temp);
				}
			}
			handler.post(new Runnable() {

				@Override
				public void run() {
					// Removing first avoids adding a view that still has a parent, which addView
					// rejects.
					ComplatedPlaneView.this.removeView(backgroundView);
					ComplatedPlaneView.this.addView(backgroundView);

					for (View temp : tempList) {
						try {
							if (temp.getParent() == null) {
								ComplatedPlaneView.this.addView(temp);
							}
						} catch (Exception e) {
							Log.d(TAG, e.toString());
						}
					}

					for (View temp : tempList2) {
						try {
							if (temp.getParent() == null) {
								ComplatedPlaneView.this.addView(temp);
							}
						} catch (Exception e) {
							Log.d(TAG, e.toString());
						}
					}
					// What remains here are attached views not picked this time.
					for (View temp : tempTwoList) {
						try {
							ComplatedPlaneView.this.removeView(temp);
						} catch (Exception e) {
							Log.d(TAG, e.toString());
						}
					}
					for (View temp : tempTwoList2) {
						try {
							ComplatedPlaneView.this.removeView(temp);
						} catch (Exception e) {
							Log.d(TAG, e.toString());
						}
					}
					ComplatedPlaneView.this.requestLayout();
					// Cleared only after children are updated, so refresh cannot start another
					// pass before now; a request made meanwhile runs here.
					isRefreshing = false;
					if (isPostRefresh) {
						refresh();
					}
				}
			});
		}
	}

}
