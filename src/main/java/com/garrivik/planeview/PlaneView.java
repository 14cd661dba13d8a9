/*
 * Shows piles, drill holes and machines as child views on a plane that the user pans by dragging
 * and zooms by pinching, mapping world coordinates to pixels through the inherited centre, scale
 * and angle. Callers register piles, drills and machines, then call refresh(), which picks piles
 * on a background thread and posts back to the UI thread to attach or detach views and request
 * layout. onLayout then places each child by scaling and rotating its offset from the current
 * centre. Selecting a machine switches to a machine-centred view that follows the machine's
 * position and heading and draws a large marker at the centre. The isRefreshing and isPostRefresh
 * flags merge overlapping refresh requests.
 */
package com.garrivik.planeview;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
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

public class PlaneView extends BasePlaneView implements View.OnClickListener,
		View.OnTouchListener, GestureDetector.OnGestureListener,
		ScaleGestureDetector.OnScaleGestureListener {
	private static final String TAG = PlaneView.class.getSimpleName();

	/**
	 * Screen density, used to turn the 48 dp radius margin and the 24 dp machine-marker offset
	 * into pixels.
	 */
	private float density;

	private Context mContext;
	/**
	 * Every pile registered through addPile, whether attached or not; the two temp lists are
	 * rebuilt on each refresh as the piles to attach and the piles to detach.
	 */
	private CopyOnWriteArrayList<PileView> list;
	private CopyOnWriteArrayList<PileView> tempList;
	private CopyOnWriteArrayList<PileView> tempTwoList;
	private List<DrillView> drillList;

	/**
	 * Keyed by machine id, so repeated updateMachine calls for one id move a single view instead
	 * of adding more.
	 */
	private Map<String, MachineView> machineList;

	GestureDetector gestureDetector;
	ScaleGestureDetector scaleGestureDetector;

	/**
	 * Pixel distance from the centre beyond which piles are not attached; set in onMeasure, 1000
	 * until the first measure.
	 */
	private double radius = 1000;

	private BigMachineView bigMachineView = null;

	/**
	 * While true, taps on piles leave the selection unchanged; back, finishPile and interruptPile
	 * clear it.
	 */
	private boolean isWork = false;

	BackgroundView backgroundView;

	private LinkLineView linkLineView;

	/**
	 * Set when refresh() is called during a running refresh, so the posted UI step runs exactly
	 * one more pass.
	 */
	private boolean isPostRefresh = false;
	private boolean isRefreshing = false;

	/**
	 * Created on the constructing thread, normally the UI thread, so the refresh thread can post
	 * view changes back to it.
	 */
	private Handler handler = new Handler();

	public PlaneView(Context context) {
		super(context);
		init(context);
	}

	public PlaneView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PlaneView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		Log.d(TAG, "init()");
		mContext = context;

		gestureDetector = new GestureDetector(mContext, this);
		scaleGestureDetector = new ScaleGestureDetector(mContext, this);
		this.setOnTouchListener(this);

		DisplayMetrics metric = getResources().getDisplayMetrics();
		density = metric.density;
		currentScale = getDefalutScale();

		list = new CopyOnWriteArrayList<PileView>();
		tempList = new CopyOnWriteArrayList<PileView>();
		tempTwoList = new CopyOnWriteArrayList<PileView>();

		machineList = new HashMap<String, MachineView>();
		backgroundView = new BackgroundView(context, this);
		linkLineView = new LinkLineView(context, this);

		drillList = new ArrayList<DrillView>();
		bigMachineView = new BigMachineView(mContext);
	}

	/**
	 * Pixels per centimetre across the screen (xdpi / 2.54), so at default scale one world unit is
	 * one centimetre; at xdpi 320 it is about 126.
	 */
	private double getDefalutScale() {
		float temp = getResources().getDisplayMetrics().xdpi / 2.54f;
		return temp;
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// Highlight is reapplied on every draw by comparing names with the selected pile, so any
		// pile sharing that name also shows as selected; done piles keep their own look.
		if (child instanceof PileView) {
			PileView pileView = (PileView) child;

			if (!pileView.isDone()) {
				if (selectedPile != null
						&& pileView.getName().equals(selectedPile.getName())) {
					pileView.setSelected(true);
				} else {
					pileView.setSelected(false);
				}
			}

		}
		return super.drawChild(canvas, child, drawingTime);
	}

	int measureWidth = 0;
	int measureHeigth = 0;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		measureWidth = MeasureSpec.getSize(widthMeasureSpec);
		measureHeigth = MeasureSpec.getSize(heightMeasureSpec);

		// For example 1080 x 1920 px at density 3: (1920 + 144) / 2 = 1032 px.
		radius = (Math.max(measureWidth, measureHeigth) + 48 * density) / 2;

		setMeasuredDimension(measureWidth, measureHeigth);

		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);

			int widthSpec = 0;
			int heightSpec = 0;

			ViewGroup.LayoutParams params = v.getLayoutParams();
			// Positive sizes are exact, MATCH_PARENT takes this view's full size exactly,
			// WRAP_CONTENT is bounded by it; any other value leaves the spec at 0.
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
				heightSpec = MeasureSpec.makeMeasureSpec(measureWidth,
						MeasureSpec.AT_MOST);
			}
			v.measure(widthSpec, heightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		// The view centre is where the world point (currentX, currentY) lands.
		int baseY = (b - t) / 2;
		int baseX = (r - l) / 2;

		int childCount = getChildCount();

		for (int i = 0; i < childCount; i++) {
			View childView = getChildAt(i);

			int measuredHeight = childView.getMeasuredHeight();
			int measuredWidth = childView.getMeasuredWidth();

			if (childView instanceof PileView) {
				PileView pileView = (PileView) childView;
				// The offset from the centre is scaled to pixels and rotated by the view angle; y
				// is subtracted because screen y grows downward. At scale 126 and angle 0, a pile
				// one unit east in a 1080 px wide view is centred at x = 540 + 126 = 666.
				PlanePoint point = rotatePoint(currentAngle,
						(pileView.getPoint().getX() - currentX)
								* currentScale, (pileView.getPoint().getY() - currentY)
								* currentScale);

				double x = baseX + point.x;
				double y = baseY - point.y;

				childView.layout((int) (x - measuredWidth / 2),
						(int) (y - measuredHeight / 2), (int) (measuredWidth
								/ 2 + x),
						(int) (measuredHeight / 2 + y));
			} else if (childView instanceof MachineView) {
				MachineView machineView = (MachineView) childView;
				PlanePoint point = rotatePoint(currentAngle,
						(machineView.getPoint().getX() - currentX)
								* currentScale,
						(machineView.getPoint().getY() - currentY)
								* currentScale);

				double x = baseX + point.x;
				double y = baseY - point.y;

				childView.layout((int) (x - measuredWidth / 2),
						(int) (y - measuredHeight / 2), (int) (measuredWidth
								/ 2 + x),
						(int) (measuredHeight / 2 + y));
			} else if (childView instanceof BigMachineView) {
				BigMachineView view = (BigMachineView) childView;
				double x = baseX;
				double y = baseY;
				// The marker is centred horizontally with its top 24 dp above the centre, so the
				// point 24 dp into it sits on the centre.
				double centerY = 24 * density + 0.5;

				childView.layout((int) (x - measuredWidth / 2),
						(int) (y - centerY),
						(int) (measuredWidth / 2 + x),
						(int) (y - centerY + measuredHeight));
			} else if (childView instanceof BackgroundView) {
				childView.layout(0, 0, r - l, b - t);
			} else if (childView instanceof DrillView) {
				DrillView drillView = (DrillView) childView;
				PlanePoint point = rotatePoint(currentAngle,
						(drillView.getPoint().getX() - currentX)
								* currentScale,
						(drillView.getPoint().getY() - currentY)
								* currentScale);

				double x = baseX + point.x;
				double y = baseY - point.y;

				childView.layout((int) (x - measuredWidth / 2),
						(int) (y - measuredHeight / 2), (int) (measuredWidth
								/ 2 + x),
						(int) (measuredHeight / 2 + y));
			} else if (childView instanceof LinkLineView) {
				childView.layout(0, 0, r - l, b - t);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Pile taps select only piles not done and only while no work is running; machine taps
		// always select; drill taps just forward the drill id.
		if (v instanceof PileView) {
			PileView pileView = (PileView) v;
			if(!pileView.isDone() && !isWork){
				selectedPile = pileView;
				refresh();
				if (onPlaneViewListener != null) {
					onPlaneViewListener.onSelectPilePosition();
				}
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
		// Both detectors see every event before normal dispatch, so pans and pinches work even
		// when the touch starts on a clickable child.
		gestureDetector.onTouchEvent(ev);
		scaleGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Returning true keeps the rest of a gesture that starts on empty space coming to this
		// view.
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
		boolean isScroll = false;
		// Drags under 30 px on both axes are treated as a tap and return false, so small finger
		// jitter does not move the plane.
		if (Math.abs(e1.getX() - e2.getX()) < 30
				&& Math.abs(e1.getY() - e2.getY()) < 30) {

		} else {
			// In machine view the centre is reset to the machine on each refresh, so panning
			// applies only in plane view; the pixel delta is divided by the scale, y negated and
			// rotated into world units.
			if (selectedMachine == null) {
				PlanePoint point = rotatePoint(currentAngle, distanceX
						/ currentScale, -distanceY / currentScale);
				currentX += point.x;
				currentY += point.y;
				
				// The centre may move at most half a view past the bounding box of piles; with a
				// 1080 px wide view at scale 126, w = 540 / 126 ≈ 4.3 units.
				PlanePoint minPoint = rotatePoint(currentAngle, minX ,minY);
				PlanePoint maxPoint = rotatePoint(currentAngle, maxX ,maxY);
				
				double w = measureWidth / 2 / currentScale;
				double h = measureHeigth / 2 / currentScale;
				
				
				
				if(currentX < minPoint.x - w){
					currentX = minPoint.x - w;
				}else if(currentX > maxPoint.x + w){
					currentX =  maxPoint.x + w;
				}
				if(currentY < minPoint.y - h){
					currentY = minPoint.y - h;
				}else if(currentY > maxPoint.y + h){
					currentY =  maxPoint.y + h;
				}
				
				refresh();
			}
			isScroll = true;
		}
		return isScroll;
	}

	private Runnable defaultScaleRunnable = new Runnable() {

		@Override
		public void run() {
			// Snaps the scale back to the default when it is below 0.75 or above 5 times the
			// default, then refreshes.
			double defalutScale = getDefalutScale();
			if (currentScale < defalutScale * 0.75) {
				currentScale = defalutScale;
				refresh();
			} else if (currentScale > defalutScale * 5) {
				currentScale = defalutScale;
				refresh();
			}
		}
	};

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		boolean isScale = false;
		// Factors within 1% of 1 return false, so the detector keeps measuring from the old span
		// until the change passes that threshold.
		if (detector.getScaleFactor() < 1.01 && detector.getScaleFactor() > .99) {

		} else {
			currentScale = detector.getScaleFactor() * currentScale;
			refresh();
			isScale = true;
		}
		return isScale;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}

	/**
	 * Only one refresh thread runs at a time; a burst of calls during a run collapses into a
	 * single follow-up pass.
	 */
	public void refresh() {
		Log.d(TAG,"refresh()");
		if(!isRefreshing){
			isRefreshing = true;
			new RefreshThread().start();
		}else{
			isPostRefresh = true;
		}
	}

	class RefreshThread extends Thread {
		@Override
		public void run() {
			
			Log.d(TAG,"RefreshThread run");
			
			isPostRefresh = false;
			isRefreshing = true;



			// tempTwoList starts as all attached piles; each pile chosen for display is taken out
			// of it, so what remains is detached later.
			tempTwoList.clear();
			tempList.clear();

			ArrayList<PileView> items = new ArrayList<PileView>();

			for (PileView temp : list) {
				if (temp.getParent() != null) {
					tempTwoList.add(temp);
				}
				double distance = distanceCenter(temp.getPoint().getX(), temp
						.getPoint().getY());
				// distanceCenter gives world units, so multiplying by the scale compares pixels
				// with radius.
				if (radius > currentScale * distance) {
					if (selectedMachine == null) {
						items.add(temp);
					} else {
						// In machine view, piles within 30 units of the centre are always shown
						// and skip the thinning below.
						if (distance < 30) {
							if (tempTwoList.contains(temp))
								tempTwoList.remove(temp);
							tempList.add(temp);
						} else {
							items.add(temp);
						}
					}
				}
			}

			// Show only every result-th pile, thinning out more as the count grows
			int div = items.size() / 250 * (items.size() / 250) + 160;

			// For 600 piles: 600 / 250 = 2, div = 4 + 160 = 164, result = 600 / 164 + 1 = 4, so
			// about one pile in four shows; under 160 piles result is 1 and all show.
			int result = items.size() / div + 1;

			for (PileView temp : items) {
				String name = temp.getName();
				int code = 0;
				// Numeric names use their value, others their hash, so the same piles are chosen
				// on every pass for a given result.
				try {
					code = Integer.parseInt(name);
				} catch (NumberFormatException e) {
					code = name.hashCode();
				}
				if (code % result == 0) {
					if (tempTwoList.contains(temp))
						tempTwoList.remove(temp);
					tempList.add(temp);
				}
			}

			// Child views may only be changed on the UI thread, so the chosen lists are applied in
			// a posted runnable.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// In machine view the centre and rotation follow the selected machine, keeping
					// it under the large marker.
					if (selectedMachine != null) {
						currentX = selectedMachine.getPoint().x;
						currentY = selectedMachine.getPoint().y;
						currentAngle = selectedMachine.getPoint().angle;
					}

					// Removing and re-adding a view appends it as the last child, which draws over
					// earlier children.
					removeView(backgroundView);
					addView(backgroundView);

					for (View temp : tempList) {
						try {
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

					removeView(linkLineView);
					// The link line appears only when both a pile and a machine are selected.
					if(selectedPile != null && selectedMachine != null)
						addView(linkLineView);

					if (selectedPile != null) {
						removeView(selectedPile);
						addView(selectedPile);
					}

					removeView(bigMachineView);

					// All machine views are detached; in plane view each is re-attached, while
					// machine view shows only the large marker with the selected machine's online
					// state.
					Iterator iter = machineList.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry entry = (Map.Entry) iter.next();
						Object val = entry.getValue();
						removeView((View) val);

						if (selectedMachine == null)
							addView((View) val);
					}

					if (selectedMachine != null) {
						bigMachineView.setOnline(selectedMachine.isOnline());
						addView(bigMachineView);
					}

					requestLayout();
					
					// Cleared before checking isPostRefresh so the follow-up call starts a new
					// thread instead of only setting the flag again.
					isRefreshing = false;
					
					if(isPostRefresh){
						refresh();
					}
				}
			});

		}
	};

	/**
	 * Arguments come as y then x; the pile is stored but shows only after the next refresh.
	 */
	public void addPile(String name, double y, double x, double z, int status) {
		addRange(y, x);
		PileView view = new PileView(mContext, name, new PlanePoint(x, y, z, 0),
				status);
		view.setOnClickListener(this);
		list.add(view);
	}

	
	private boolean initRange = false;
	public void addRange(double y, double x){
		// The first point gets a box of ±0.001 so min and max differ; later points only widen it,
		// and nothing here shrinks it.
		if(!initRange){
			initRange = true;
			minX = x - 0.001;
			maxX = x + 0.001;
			maxY = y + 0.001;
			minY = y - 0.001;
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
	 * Drills are attached at once at index 0, drawn beneath other children and never thinned.
	 */
	public void addDrill(String id, double y, double x) {

		DrillView view = new DrillView(mContext, id, new PlanePoint(x, y));
		view.setOnClickListener(this);
		drillList.add(view);
		addView(view, 0);
	}

	public void updateMachine(String id, String name, double y, double x,
			double z, double angle, long updateTime) {

		// A machine counts as online if its last update is under 30 s old, with updateTime in
		// epoch milliseconds.
		boolean online = System.currentTimeMillis() - updateTime < 30000 ? true
				: false;


		MachineView machineView = machineList.get(id);

		// An existing view's point is changed in place; new machine views are attached only by the
		// next refresh.
		if (machineView != null) {
			machineView.getPoint().setX(x);
			machineView.getPoint().setY(y);
			machineView.getPoint().setZ(z);
			machineView.getPoint().setAngle(angle);
			machineView.setOnline(online);
		} else {
			machineView = new MachineView(mContext, id, name, new PlanePoint(x,
					y, z, angle));
			machineView.setOnClickListener(this);
			machineView.setOnline(online);
			machineList.put(id, machineView);
		}
	}

	/**
	 * Detaches and drops all piles but leaves the selected pile and the range bounds as they are.
	 */
	public void clearAllPiles() {
		for (PileView temp : list) {
			if (temp.getParent() != null) {
				removeView(temp);
			}
		}
		list.clear();
	}

	/**
	 * Returns true only when leaving machine view, resetting the angle to 0; on false the caller
	 * handles back itself.
	 */
	public boolean back() {
		boolean isBack = false;
		if (selectedMachine != null) {
			selectedMachine = null;
			isWork = false;
			currentAngle = 0.0;
			refresh();
			isBack = true;
		}
		return isBack;
	}

	public boolean isSelectedPile() {
		return selectedPile != null;
	}

	public boolean isSelectedMachine() {
		return selectedMachine != null;
	}

	/**
	 * Needs a selected pile; the result is in world units from the current centre.
	 */
	public double getSelectedDsitance() {
		return distanceCenter(selectedPile.getPoint().getX(),
				selectedPile.getPoint().getY());
	}

	private OnPlaneViewListener onPlaneViewListener = null;

	public void setOnPlaneViewListener(OnPlaneViewListener onPlaneViewListener) {
		this.onPlaneViewListener = onPlaneViewListener;
	}

	public boolean isWork() {
		return isWork;
	}

	public void setWork(boolean isWork) {
		this.isWork = isWork;
	}

	public MachineView getSelectedMachine() {
		return selectedMachine;
	}

	public PileView getSelectedPile() {
		return selectedPile;
	}

	/**
	 * Needs a selected pile; done piles are skipped by drawChild, so the highlight must be cleared
	 * here.
	 */
	public void finishPile() {
		selectedPile.setDone();
		selectedPile.setSelected(false);
		selectedPile = null;
		isWork = false;
		refresh();
	}

	public void interruptPile() {
		// The highlight is not cleared here; drawChild clears it on the next draw unless the pile
		// is done.
		selectedPile.setInterrupt();
		selectedPile = null;
		isWork = false;
		refresh();

	}

}
