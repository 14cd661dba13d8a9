/*
 * Shows piles, survey points, drill holes and machines of a site plan as child views around a
 * movable, rotatable, zoomable center. The add and update methods record items and widen the
 * min/max range. refresh() starts a RefreshThread that picks which piles to show, then posts the
 * view additions and removals through a Handler. onLayout then places each child by its offset
 * from currentX/currentY, scaled by currentScale and rotated by currentAngle. Scroll and pinch
 * gestures, fed from dispatchTouchEvent, change those values and call refresh. While a machine is
 * selected the plane follows it, hiding the other machines and drawing a CenterMachineView in the
 * middle.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Acts as the click and long-click listener for its own child views and as the listener for both
 * gesture detectors.
 */
public class MeasurePointPlaneView extends BasePlaneView implements
		View.OnClickListener, View.OnTouchListener, GestureDetector.OnGestureListener,
		ScaleGestureDetector.OnScaleGestureListener, View.OnLongClickListener {
	private static final String TAG = MeasurePointPlaneView.class
			.getSimpleName();

	/**
	 * Pixel radius around the center; a pile is a display candidate only when its scaled distance
	 * is below it. onMeasure replaces the 1000 default.
	 */
	private double radius = 1000;

	private Context mContext;
	/**
	 * Every pile known to the plane, attached or not.
	 */
	private CopyOnWriteArrayList<PileView> list;
	/**
	 * Piles to attach on the next UI pass of a refresh.
	 */
	private CopyOnWriteArrayList<PileView> tempList;
	/**
	 * Attached piles to detach on the next UI pass; a pass removes any pile it decides to keep.
	 */
	private CopyOnWriteArrayList<PileView> tempTwoList;

	/**
	 * Points are attached as soon as they are added and are not filtered by refresh.
	 */
	private CopyOnWriteArrayList<PointView> pointList;
	private List<DrillView> drillList;

	/**
	 * Keyed by machine id, so updateMachine reuses the same view for repeated updates of one
	 * machine.
	 */
	private Map<String, MachineView> machineList;

	private CenterMachineView centerMachineView=null;

	BackgroundView backgroundView;
	GestureDetector gestureDetector;
	ScaleGestureDetector scaleGestureDetector;
	/**
	 * Set when refresh is called during a running pass, so exactly one more pass follows it and
	 * bursts of gesture events coalesce.
	 */
	private boolean isPostRefresh = false;
	private boolean isRefreshing = false;
	/**
	 * Created on the thread that builds the view, so posted runnables change the view tree on that
	 * thread.
	 */
	private Handler handler = new Handler();
	int measureWidth = 0;
	int measureHeigth = 0;
	private float density;
	/**
	 * Resets the zoom to the default when it has drifted below 0.75x or above 5x of it, for
	 * example to 160 when the default is 160 and the scale is 100.
	 */
	private Runnable defaultScaleRunnable = new Runnable() {

		@Override
		public void run() {
			double scale = getDefalutScale();
			if (currentScale < 0.75 * scale) {
				currentScale = scale;
				refresh();
			} else if (currentScale > 5 * scale) {
				currentScale = scale;
				refresh();
			}
		}
	};
	private LinkLineView linkLineView;
	private boolean initRange=false;
	

	public MeasurePointPlaneView(Context context) {
		super(context);
		init(context);
	}

	public MeasurePointPlaneView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MeasurePointPlaneView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);

	}

	/**
	 * Must run before any add or update call, because it creates the lists and detectors; the zoom
	 * starts at the default scale.
	 */
	private void init(Context context) {
		Log.d(TAG, "init()");
		this.mContext = context;
		gestureDetector = new GestureDetector(mContext, this);
		scaleGestureDetector = new ScaleGestureDetector(mContext, this);
		setOnTouchListener(this);
		density = getResources().getDisplayMetrics().density;
		currentScale = getDefalutScale();
		list = new CopyOnWriteArrayList<PileView>();
		tempList = new CopyOnWriteArrayList<PileView>();
		tempTwoList = new CopyOnWriteArrayList<PileView>();
		machineList = new HashMap<String, MachineView>();
		backgroundView = new BackgroundView(context, this);
		drillList = new ArrayList<DrillView>();
		centerMachineView=new CenterMachineView(this.mContext);
		pointList = new CopyOnWriteArrayList<PointView>();
		linkLineView=new LinkLineView(context,this);
	}

	class RefreshThread extends Thread {

		@Override
		public void run() {
			Log.d(TAG, "RefreshThread start");
			isPostRefresh = false;
			isRefreshing = true;
			// The lists are reused on each pass, so results from an earlier pass are dropped
			// first.
			tempTwoList.clear();
			tempList.clear();
			ArrayList<PileView> tempThreeList = new ArrayList<PileView>();
			for (PileView temp : list) {
				// Every attached pile starts as a removal candidate and stays one unless this pass
				// keeps it.
				if (temp.getParent() != null) {
					tempTwoList.add(temp);
				}
				double distance = distanceCenter(temp.getPoint().getX(), temp
						.getPoint().getY());
				// The distance is scaled to pixels before being compared, so zooming in shrinks
				// the area that counts as visible.
				if (radius > currentScale * distance) {
					if (selectedMachine == null) {
						tempThreeList.add(temp);
					} else if (distance < 30) {
						if (tempTwoList.contains(temp)) {
							tempTwoList.remove(temp);
						}
						tempList.add(temp);
					} else {
						tempThreeList.add(temp);
					}
				}
			}
			// Thin out the visible piles: only every result-th pile (by its code) is shown
			int div= tempThreeList.size()/250*(tempThreeList.size()/250)+160;
			// For example, 600 candidates give div = 2*2+160 = 164 and result = 600/164+1 = 4, so
			// about every fourth pile shows; under 160 candidates result is 1 and all show.
			int result = tempThreeList.size() / div + 1;
			for (PileView temp : tempThreeList) {
				int value=0;
				try {
					// A name that is not an integer is thinned by its hash code instead, which is
					// stable for the same name across passes.
					value=Integer.parseInt(temp.getName());
				} catch (NumberFormatException e) {
					value=temp.getName().hashCode();
				}
				if (value % result == 0) {
					if (tempTwoList.contains(temp)) {
						tempTwoList.remove(temp);
					}
					tempList.add(temp);
				}
			}
			// Selection runs off the main thread; all view-tree changes happen in this posted
			// runnable.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The center snaps to the selected machine so the plane follows it.
					if (selectedMachine != null) {
						currentX = selectedMachine.getPoint().x;
						currentY = selectedMachine.getPoint().y;
					}
					// Re-adding the background makes it the newest child again, ahead of the piles
					// attached below.
					removeView(backgroundView);
					addView(backgroundView);
					for (View temp : tempList) {
						try {
							// Only detached piles are added, since adding a view that already has
							// a parent throws.
							if (temp.getParent() == null) {
								addView(temp);
							}
						} catch (Exception e) {
							Log.d(TAG, e.toString());
						}
					}
					for (View temp : tempTwoList) {
						try {
							removeView(temp);
						} catch (Exception e) {
							Log.d(TAG, e.toString());
						}
					}
					
					// The link line is shown only when a machine and either a pile or a point are
					// selected.
					removeView(linkLineView);
					if ((selectedPile != null || selectedPoint != null)
							&& selectedMachine != null) {
						addView(linkLineView);
					}

					// Removing and re-adding moves the selected pile to the end of the child
					// order, so it is drawn above the others even if thinning skipped it.
					if (selectedPile != null) {
						removeView(selectedPile);
						addView(selectedPile);
					}
					if(selectedPoint!=null){
						removeView(selectedPoint);
						addView(selectedPoint);
					}
					// Machine views are detached every pass and come back only when no machine is
					// selected; the selected one is drawn as the center view with its online state
					// and angle.
					removeView(centerMachineView);
					Iterator iter = machineList.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry entry = (Map.Entry) iter.next();
						View temp = (View) entry.getValue();
						removeView(temp);
						if (selectedMachine == null) {
							addView(temp);
						}
					}

					if (selectedMachine != null) {
						centerMachineView.setOnline(selectedMachine.isOnline());
						centerMachineView.setAngle(selectedMachine.getPoint().getAngle());
						addView(centerMachineView);
					}
					// Triggers onLayout, which positions children for the new center, scale and
					// angle.
					requestLayout();
					isRefreshing = false;
					// Runs the refresh requested while this pass was busy.
					if (isPostRefresh) {
						refresh();
					}
				}
			});

		}

	}

	/**
	 * xdpi / 2.54 is pixels per centimeter, so at the default scale one plane unit spans one
	 * centimeter on screen; for example, 320 xdpi gives about 126 pixels per unit.
	 */
	private double getDefalutScale() {
		return this.getResources().getDisplayMetrics().xdpi / 2.54f;
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		if (child instanceof PileView) {
			PileView pile = (PileView) child;
			// Selection is matched by name, so any view with the selected name is drawn as
			// selected.
			if (selectedPile != null && pile.getName().equals(selectedPile.getName())) {
				pile.setSelected(true);
			} else {
				pile.setSelected(false);
			}
		}else if (child instanceof PointView) {
			PointView pointView = (PointView) child;
			if (selectedPoint != null && pointView.getName().equals(selectedPoint.getName())) {
				pointView.setSelected(true);
			} else {
				pointView.setSelected(false);
			}
		}
		return super.drawChild(canvas, child, drawingTime);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Log.d(TAG, "onMeasure()");
		measureWidth = MeasureSpec.getSize(widthMeasureSpec);
		measureHeigth = MeasureSpec.getSize(heightMeasureSpec);
		// Half the larger side plus 24dp; for example, 1080x1920 at density 3 gives (1920+144)/2 =
		// 1032 pixels.
		radius = (Math.max(measureWidth, measureHeigth) + 48 * density) / 2;
		setMeasuredDimension(measureWidth, measureHeigth);
		// Each child is measured from its layout params; a size not covered by these cases leaves
		// a spec of 0.
		for (int i = 0; i < this.getChildCount(); i++) {
			View v = this.getChildAt(i);
			int width = 0;
			int height = 0;
			ViewGroup.LayoutParams p = v.getLayoutParams();
			if (p.width > 0) {
				width = MeasureSpec.makeMeasureSpec(p.width,
						MeasureSpec.EXACTLY);
			} else if (p.width == ViewGroup.LayoutParams.MATCH_PARENT) {
				width = MeasureSpec.makeMeasureSpec(measureWidth,
						MeasureSpec.EXACTLY);
			} else if (p.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
				width = MeasureSpec.makeMeasureSpec(measureWidth,
						MeasureSpec.AT_MOST);
			}
			if (p.height > 0) {
				height = MeasureSpec.makeMeasureSpec(p.height,
						MeasureSpec.EXACTLY);
			} else if (p.height == ViewGroup.LayoutParams.MATCH_PARENT) {
				height = MeasureSpec.makeMeasureSpec(measureHeigth,
						MeasureSpec.EXACTLY);
			} else if (p.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
				height = MeasureSpec.makeMeasureSpec(measureWidth,
						MeasureSpec.AT_MOST);
			}
			v.measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Log.d(TAG, "onLayout()");
		// The view's midpoint is where the plane center (currentX, currentY) is drawn.
		int baseY = (b - t) / 2;
		int baseX = (r - l) / 2;
		for (int i = 0, size = this.getChildCount(); i < size; i++) {
			View childView = this.getChildAt(i);
			int height = childView.getMeasuredHeight();
			int width = childView.getMeasuredWidth();
			if (childView instanceof PileView) {
				PileView v = (PileView) childView;
				PlanePoint targetPoint = rotatePoint(
						currentAngle,
						(v.getPoint().getX() - currentX)
								* currentScale,
						(v.getPoint().getY() - currentY)
								* currentScale);
				double x = baseX + targetPoint.x;
				// The y offset is subtracted because plane y grows upward and screen y grows
				// downward. For example, a pile at (12,5) with the center at (10,5), scale 100 and
				// angle 0 lands 200 pixels right of the midpoint.
				double y = baseY - targetPoint.y;
				childView.layout((int) (x - width / 2),
						(int) (y - height / 2),
						(int) (x + width / 2),
						(int) (y + height / 2));
			} else if (childView instanceof MachineView) {
				MachineView v = (MachineView) childView;
				PlanePoint targetPoint = rotatePoint(
						currentAngle,
						(v.getPoint().getX() - currentX)
								* currentScale,
						(v.getPoint().getY() - currentY)
								* currentScale);
				double x = baseX + targetPoint.x;
				double y = baseY - targetPoint.y;
				childView.layout((int) (x - width / 2),
						(int) (y - height / 2),
						(int) (x + width / 2),
						(int) (y + height / 2));
			} else if (childView instanceof CenterMachineView) {
				CenterMachineView v = (CenterMachineView) childView;
				double x = (baseX);
				double y = (baseY);
				// Top edge sits half of the 108dp machine icon above the center
				y -= 54 * density + 0.5;
				// The view hangs downward from y by its own height, not centered on it.
				childView.layout((int) (x - width / 2),
						(int) (y),
						(int) (x + width / 2),
						(int) (y + height));
			} else if (childView instanceof BackgroundView) {
				// The background and the link line fill the whole view.
				childView.layout(0, 0, r - l, b - t);
			} else if (childView instanceof DrillView) {
				DrillView v = (DrillView) childView;
				PlanePoint targetPoint = rotatePoint(
						currentAngle,
						(v.getPoint().getX() - currentX)
								* currentScale,
						(v.getPoint().getY() - currentY)
								* currentScale);
				double x = baseX + targetPoint.x;
				double y = baseY - targetPoint.y;
				childView.layout((int) (x - width / 2),
						(int) (y - height / 2),
						(int) (x + width / 2),
						(int) (y + height / 2));
			} else if (childView instanceof PointView) {
				PointView v = (PointView) childView;
				PlanePoint targetPoint = rotatePoint(
						currentAngle,
						(v.getPoint().getX() - currentX)
								* currentScale,
						(v.getPoint().getY() - currentY)
								* currentScale);
				double x = baseX + targetPoint.x;
				double y = baseY - targetPoint.y;
				childView.layout((int) (x - width / 2),
						(int) (y - height / 2),
						(int) (x + width / 2),
						(int) (y + height / 2));
			}else if(childView instanceof LinkLineView){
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
		if (v instanceof PileView) {
			PileView pileView = (PileView) v;
			// Selecting a pile clears any selected point, and selecting a point clears the pile; a
			// machine selection is kept.
			selectedPile = pileView;
			selectedPoint=null;
			refresh();
			if (onPlaneViewListener != null) {
				onPlaneViewListener.onSelectPilePosition();
			}
		}
		if(v instanceof PointView){
			PointView pointView=(PointView) v;
			selectedPoint=pointView;
			selectedPile=null;
			refresh();
			if (onPlaneViewListener != null) {
				onPlaneViewListener.onSelectPoint();
			}
		} else if (v instanceof MachineView) {
			MachineView machineView = (MachineView) v;
			selectedMachine = machineView;
			refresh();
			if (onPlaneViewListener != null) {
				onPlaneViewListener.onSelectPileMachine();
			}
		} else if (v instanceof DrillView) {
			if (onPlaneViewListener != null) {
				onPlaneViewListener.onClickDrill(((DrillView) v).getDrillId());
			}
		}
	}

	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Both detectors see every event before the children, so pan and pinch work even when a
		// touch starts on a pile.
		gestureDetector.onTouchEvent(ev);
		scaleGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consuming the events lets the view keep receiving the rest of a gesture that starts on
		// empty space.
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

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Moves under 30 pixels from the down point are ignored, so small finger movement does not
		// pan the plane.
		if (Math.abs(e1.getX() - e2.getX()) < 30
				&& Math.abs(e1.getY() - e2.getY()) < 30) {
		} else {
			// Panning is disabled while a machine is selected, because refresh re-centers on that
			// machine.
			if(selectedMachine!=null){
				return false;
			}
			// The drag distance is converted to plane units and rotated into plane axes; y is
			// negated because screen y grows downward.
			PlanePoint move = rotatePoint(currentAngle, distanceX
					/ currentScale, -distanceY / currentScale);
			currentX += move.x;
			currentY += move.y;
			PlanePoint minPoint = rotatePoint(currentAngle, minX, minY);
			PlanePoint maxPoint = rotatePoint(currentAngle, maxX, maxY);
			// The center may go at most half a screen past the rotated range corners; for example,
			// 1080 pixels wide at scale 100 allows 5.4 units.
			double minMoveX = measureWidth / 2 / currentScale;
			double minMoveY = measureHeigth / 2 / currentScale;
			if (currentX < minPoint.x - minMoveX) {
				currentX = minPoint.x - minMoveX;
			} else if (currentX > maxPoint.x + minMoveX) {
				currentX = maxPoint.x + minMoveX;
			}
			if (currentY < minPoint.y - minMoveY) {
				currentY = minPoint.y - minMoveY;
			} else if (currentY > maxPoint.y + minMoveY) {
				currentY = maxPoint.y + minMoveY;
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
		// Factors within 1% of 1 are ignored; returning false lets the detector keep accumulating
		// until the change passes that threshold.
		if (detector.getScaleFactor() < 1.01 && detector.getScaleFactor() > 0.99) {
			return false;
		} else {
			currentScale = currentScale * detector.getScaleFactor();
			refresh();
			return true;
		}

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
		// Only one RefreshThread runs at a time; calls made during a pass just set the follow-up
		// flag.
		if (!isRefreshing) {
			isRefreshing = true;
			RefreshThread thread = new RefreshThread();
			thread.start();
		} else {
			isPostRefresh = true;
		}
	}

	public void moveToCenter() {
		// Centers on the middle of the range that addRange has collected.
		currentX = (maxX + minX) / 2;
		currentY = (maxY + minY) / 2;
		refresh();
	}

	public void rotateDirectionTo(double angle) {
		this.currentAngle = angle;
		refresh();
	}

	public void setPileDone(String id) {
		// Only the first pile with that name is marked; an unknown id changes nothing but still
		// refreshes.
		for (PileView temp : list) {
			if (id.equals(temp.getName())) {
				temp.setDone();
				break;
			}
		}
		refresh();
	}

	/**
	 * Takes y before x; a target on or outside the range edges is ignored without refreshing.
	 */
	public void moveTo(double y, double x) {
		if (x < maxX && x > minX && y < maxY && y > minY) {
			currentX = x;
			currentY = y;
			refresh();
		}
	}

	/**
	 * No duplicate check is made, and the new pile is not attached until the next refresh.
	 */
	public void addPile(String name, double y, double x, int status) {
		addRange(y, x);
		PileView v = new PileView(mContext, name, new PlanePoint(x, y),
				status);
		v.setOnClickListener(this);
		list.add(v);
	}

	public void addOrUpdatePile(String name, double y, double x,
			int status) {
		addRange(y, x);
		// An existing pile is only moved, and the status argument is ignored for it.
		for (PileView temp : list) {
			if (name.equals(temp.getName())) {
				temp.getPoint().setX(x);
				temp.getPoint().setY(y);
				return;
			}
		}
		PileView v = new PileView(mContext, name, new PlanePoint(x, y),
				status);
		v.setOnClickListener(this);
		list.add(v);
	}

	/**
	 * The range only grows, and it grows for moves too.
	 */
	public void addRange(double y, double x) {
		if (!initRange) {
			this.initRange=true;
			// The first coordinate gets a 0.002-wide box, so min and max differ even with a single
			// item.
			minX=x-0.001;
			maxX=x+0.001;
			maxY=y+0.001;
			minY=y-0.001;
		}else{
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
	}
	
	
	/**
	 * z is used only when the point is created; for an existing name only x and y change.
	 */
	public void addPoint(String name, double y, double x, double z) {
		for (PointView temp : pointList) {
			if (name.equals(temp.getName())) {
				temp.getPoint().setX(x);
				temp.getPoint().setY(y);
				return;
			}
		}
		PointView v = new PointView(mContext, name, new PlanePoint(x, y, z, 0));
		v.setOnClickListener(this);
		v.setOnLongClickListener(this);
		pointList.add(v);
		addView(v);
	}

	public void removeAllPoint() {
		// The loop iterates over a snapshot, so removing from the list inside it does not disturb
		// the iteration.
		for (PointView temp : pointList) {
			removeView(temp);
			pointList.remove(temp);
		}
		if (selectedPoint != null) {
			selectedPoint = null;
		}
	}
	
	
	/**
	 * The drill is attached at once without a duplicate check; it reaches its place on the next
	 * layout pass.
	 */
	public void addDrill(String id, double y, double x) {
		DrillView v = new DrillView(mContext, id, new PlanePoint(x, y));
		v.setOnClickListener(this);
		drillList.add(v);
		addView(v);
	}

	public void updateMachine(String id, String name, double y, double x,
			double z, double angle, long updateTime) {
		boolean isOnline = false;
		// A machine counts as online when its last update is under 30 seconds old, for example
		// 12000 ms ago.
		if ((System.currentTimeMillis() - updateTime) < 30000) {
			isOnline = true;
		} else {
			isOnline = false;
		}
		MachineView view = machineList.get(id);
		if (view != null) {
			view.getPoint().setX(x);
			view.getPoint().setY(y);
			view.getPoint().setZ(z);
			view.getPoint().setAngle(angle);
			view.setOnline(isOnline);
		} else {
			view = new MachineView(mContext, id, name, new PlanePoint(x, y, z,
					angle));
			view.setOnClickListener(this);
			view.setOnline(isOnline);
			machineList.put(id, view);
		}
	}

	public void clearAllPiles() {
		// Neither the range nor the selection changes here.
		list.clear();
	}

	/**
	 * Returns true only when it cleared a machine selection, which also resets the rotation to 0.
	 */
	public boolean back() {
		boolean isProcessed = false;
		if (selectedMachine != null) {
			selectedMachine = null;
			currentAngle = 0;
			isProcessed = true;
			refresh();
		}
		return isProcessed;
	}

	public boolean isSelectedPile() {
		if (selectedPile != null) {
			return true;
		}
		return false;
	}
	
	public boolean isSelectedPoint(){
		if(selectedPoint!=null){
			return true;
		}
		return false;
	}

	public boolean isSelectedMachine() {
		if (selectedMachine != null) {
			return true;
		}
		return false;
	}

	/**
	 * Needs a selected pile; the same holds for the point variant below.
	 */
	public double getSelectedDsitance() {
		return distanceCenter(this.selectedPile.getPoint().getX(),
				selectedPile.getPoint().getY());
	}
	
	public double getSelectedPointDsitance(){
		return distanceCenter(this.selectedPoint.getPoint().getX(),
				selectedPoint.getPoint().getY());
	}

	public void setOnPlaneViewListener(OnPlaneViewListener onPlaneViewListener) {
		this.onPlaneViewListener = onPlaneViewListener;
	}

	public MachineView getSelectedMachine() {
		return this.selectedMachine;
	}

	public PileView getSelectedPile() {
		return selectedPile;
	}
	
	public PointView getSelectedPoint(){
		return selectedPoint;
	}
	

	@Override
	public boolean onLongClick(View v) {
		// A long press selects the point as a click does and reports its name, but does not
		// consume the event.
		if(v instanceof PointView){
			PointView pointView=(PointView)v;
			selectedPoint=pointView;
			selectedPile=null;
			refresh();
			if(onPlaneViewListener!=null){
				onPlaneViewListener.onLongClickPoint(selectedPoint.getName());
			}
		}
		return false;
	}

	public void removePoint(String name) {
		// The name match also clears a selected point with that name, even when no listed point
		// matched.
		for (PointView temp : pointList) {
			if (name.equals(temp.getName())) {
				pointList.remove(temp);
				removeView(temp);
				break;
			}
		}
		if (selectedPoint!=null && name.equals(selectedPoint.getName())) {
			selectedPoint = null;
		}
		refresh();
	}

	/**
	 * Stays null until set; every callback is guarded by a null check.
	 */
	private OnPlaneViewListener onPlaneViewListener = null;
}
