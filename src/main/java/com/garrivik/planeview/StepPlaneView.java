/*
 * Shows pile, drill and machine markers as child views placed on a plane that can be panned,
 * pinch-zoomed and rotated. The view maps each marker's plane coordinates to the screen from the
 * centre (currentX, currentY), currentScale and currentAngle. addPile, addDrill and updateMachine
 * register markers. refresh() starts a RefreshThread that picks which piles to attach and then
 * posts to the main thread, which adds and removes children and requests a layout; onLayout then
 * positions them. The isRefreshing and isPostRefresh flags merge overlapping refreshes into one
 * follow-up pass, and tempList and tempTwoList carry the worker's results to the posted runnable.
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

public class StepPlaneView extends BasePlaneView implements View.OnClickListener,
		View.OnTouchListener, GestureDetector.OnGestureListener,
		ScaleGestureDetector.OnScaleGestureListener,
		View.OnLongClickListener {
	private static final String TAG = StepPlaneView.class.getSimpleName();
	/**
	 * Step filters used by isPileViewShow: each step other than STEP_ALL shows only piles with one
	 * specific status value.
	 */
	public static int STEP_ALL = 0;
	public static int STEP_LINE = 1;
	public static int STEP_BUILD = 2;
	public static int STEP_CHECK = 3;
	public static int STEP_FINISH = 4;
	private int step = STEP_ALL;

	/**
	 * Pixel cut-off for attaching piles: a pile is considered only when its centre distance times
	 * currentScale is below this. It is recomputed in onMeasure.
	 */
	private double radius = 1000;
	private CenterMachineView centerMachineView = null;

	private Context mContext;

	/**
	 * Every registered pile. It is iterated on the RefreshThread while the main thread may change
	 * it, so it is a copy-on-write list.
	 */
	private CopyOnWriteArrayList<PileView> list;
	/**
	 * Filled by the RefreshThread with the piles to attach in the next pass.
	 */
	private CopyOnWriteArrayList<PileView> tempList;
	/**
	 * Starts each pass as every pile currently attached; piles chosen for display are taken out,
	 * and the rest are detached.
	 */
	private CopyOnWriteArrayList<PileView> tempTwoList;
	private Map<String, MachineView> machineList;

	BackgroundView backgroundView;
	private LinkLineView linkLineView;

	private boolean isPostRefresh = false;
	private boolean isRefreshing = false;

	private Handler handler = new Handler();

	private float density;

	GestureDetector gestureDetector;
	ScaleGestureDetector scaleGestureDetector;

	int measureWidth = 0;
	int measureHeigth = 0;

	/**
	 * Snaps the zoom back to the default when it falls below 0.75 times or rises above 5 times the
	 * default scale.
	 */
	private Runnable defaultScaleRunnable = new Runnable() {
		@Override
		public void run() {
			double defalutScale = getDefalutScale();
			if (currentScale < 0.75 * defalutScale) {
				currentScale = defalutScale;
				refresh();
			} else if (currentScale > 5.0 * defalutScale) {
				currentScale = defalutScale;
				refresh();
			}
		}
	};

	private boolean initRange = false;

	private List<DrillView> drillList;

	public StepPlaneView(Context context) {
		super(context);
		init(context);
	}

	public StepPlaneView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public StepPlaneView(Context context, AttributeSet attrs, int defStyle) {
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

		list = new CopyOnWriteArrayList<PileView>();
		tempList = new CopyOnWriteArrayList<PileView>();
		tempTwoList = new CopyOnWriteArrayList<PileView>();
		machineList = new HashMap<String, MachineView>();

		backgroundView = new BackgroundView(context, this);

		drillList = new ArrayList<DrillView>();

		centerMachineView = new CenterMachineView(mContext);

		linkLineView = new LinkLineView(context, this);

	}

	/**
	 * xdpi / 2.54 is screen pixels per centimetre, so at this scale one plane unit spans one
	 * centimetre; for example, xdpi 254 gives 100 px per unit.
	 */
	private double getDefalutScale() {
		float temp = getResources().getDisplayMetrics().xdpi / 2.54f;

		return temp;
	}

	/**
	 * Before each pile is drawn, sets its selected flag by comparing its name with selectedPile's.
	 * Piles marked done keep whatever state they already have.
	 */
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {

		if (child instanceof PileView) {
			PileView pileView = ((PileView) child);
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
	};

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		measureWidth = MeasureSpec.getSize(widthMeasureSpec);
		measureHeigth = MeasureSpec.getSize(heightMeasureSpec);

		// Half the larger side plus 48 dp, so markers slightly off screen stay attached; for
		// example, 1080x1920 at density 3 gives (1920 + 144) / 2 = 1032 px.
		radius = (Math.max(measureWidth, measureHeigth) + 48.0f * density) / 2;
		setMeasuredDimension(measureWidth, measureHeigth);

		for (int i = 0; i < this.getChildCount(); i++) {
			View v = getChildAt(i);

			// A child whose layout size is neither positive nor one of the two constants keeps
			// spec 0, which means UNSPECIFIED with size 0.
			int widthSpec = 0;
			int heightSpec = 0;

			ViewGroup.LayoutParams params = v.getLayoutParams();

			if (params.width > 0) {
				widthSpec = MeasureSpec.makeMeasureSpec(params.width,
						MeasureSpec.EXACTLY);
			} else if (params.width == ViewGroup.LayoutParams.FILL_PARENT) {
				widthSpec = MeasureSpec.makeMeasureSpec(measureWidth,
						MeasureSpec.EXACTLY);
			} else if (params.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
				widthSpec = MeasureSpec.makeMeasureSpec(measureWidth,
						MeasureSpec.AT_MOST);
			}

			if (params.height > 0) {
				heightSpec = MeasureSpec.makeMeasureSpec(params.height,
						MeasureSpec.EXACTLY);
			} else if (params.height == ViewGroup.LayoutParams.FILL_PARENT) {
				heightSpec = MeasureSpec.makeMeasureSpec(measureHeigth,
						MeasureSpec.EXACTLY);
			} else if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
				heightSpec = MeasureSpec.makeMeasureSpec(measureWidth,
						MeasureSpec.AT_MOST);
			}
			v.measure(widthSpec, heightSpec);
		}
	}

	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		// Screen centre: each child is centred on its projected point, offset from here.
		int baseY = (b - t) / 2;
		int baseX = (r - l) / 2;

		int childCount = getChildCount();

		for (int i = 0; i < childCount; i++) {
			View childView = getChildAt(i);

			int measuredHeight = childView.getMeasuredHeight();
			int measuredWidth = childView.getMeasuredWidth();

			if (childView instanceof PileView) {
				PileView pileView = (PileView) childView;

				// The offset from the view centre is scaled to pixels and rotated. Screen y grows
				// downward, so the rotated y is subtracted below.
				PlanePoint point = rotatePoint(currentAngle,
						(pileView.getPoint().getX() - currentX) * currentScale,
						(pileView.getPoint().getY() - currentY) * currentScale);

				double x = baseX + point.x;
				double y = baseY - point.y;

				childView.layout((int) (x - measuredWidth / 2),
						(int) (y - measuredHeight / 2),
						(int) (measuredWidth / 2 + x),
						(int) (measuredHeight / 2 + y));
			} else if (childView instanceof MachineView) {
				MachineView machineView = (MachineView) childView;

				PlanePoint point = rotatePoint(
						currentAngle,
						(machineView.getPoint().getX() - currentX)
								* currentScale,
						(machineView.getPoint().getY() - currentY)
								* currentScale);

				double x = baseX + point.x;
				double y = baseY - point.y;

				childView.layout((int) (x - measuredWidth / 2),
						(int) (y - measuredHeight / 2),
						(int) (measuredWidth / 2 + x),
						(int) (measuredHeight / 2 + y));
			} else if (childView instanceof CenterMachineView) {
				CenterMachineView centerMachineView = (CenterMachineView) childView;

				double x = baseX;
				double y = baseY;
				// Puts the point 54 dp (half of 108 dp) below the view's top exactly on the screen
				// centre, instead of centring the view's whole height.
				double offset = density * 108.0f / 2 + 0.5;

				childView.layout((int) (x - measuredWidth / 2),
						(int) (y - offset),
						(int) (measuredWidth / 2 + x),
						(int) (y - offset + measuredHeight));
			} else if (childView instanceof BackgroundView) {
				childView.layout(0, 0, r - l, b - t);
			} else if (childView instanceof DrillView) {
				DrillView drillView = (DrillView) childView;

				PlanePoint point = rotatePoint(
						currentAngle,
						(drillView.getPoint().getX() - currentX) * currentScale,
						(drillView.getPoint().getY() - currentY) * currentScale);

				double x = baseX + point.x;
				double y = baseY - point.y;

				childView.layout((int) (x - measuredWidth / 2),
						(int) (y - measuredHeight / 2),
						(int) (measuredWidth / 2 + x),
						(int) (measuredHeight / 2 + y));
			} else if (childView instanceof LinkLineView) {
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
			// Piles marked done cannot be selected by a tap, though onLongClick still selects
			// them.
			if (pileView.isDone()) {
				return;
			}

			selectedPile = pileView;

			refresh();

			if (onPlaneViewListener != null) {
				onPlaneViewListener.onSelectPilePosition();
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

	/**
	 * Both detectors see every event before normal dispatch, so pans and pinches are recognised
	 * even when a clickable marker child consumes the touch.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		gestureDetector.onTouchEvent(event);

		scaleGestureDetector.onTouchEvent(event);

		return super.dispatchTouchEvent(event);
	}

	/**
	 * Returning true keeps this view receiving the rest of a gesture that starts on empty space.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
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

	/**
	 * The first parameter is the event where the gesture began and the second is the current one;
	 * the names do not match their roles.
	 */
	@Override
	public boolean onScroll(MotionEvent up, MotionEvent down, float distanceX,
			float distanceY) {

		// Movement within 30 px of the start on both axes is ignored, so a slightly shaky tap on a
		// marker is not turned into a pan.
		if (Math.abs(up.getX() - down.getX()) < 30
				&& Math.abs(up.getY() - down.getY()) < 30) {
			return false;
		}

		// Panning works only in overview mode; while a machine is selected, the refresh recentres
		// on that machine anyway.
		if (selectedMachine == null) {
			// Pixel deltas are divided by the scale into plane units and rotated back by the
			// inverse angle. Y is negated because screen y grows downward. The centre is then
			// clamped to half a screen beyond the bounds.
			PlanePoint point = rotatePoint(360.0 - currentAngle, distanceX
					/ currentScale, -distanceY / currentScale);
			currentX += point.x;
			currentY += point.y;

			PlanePoint minPoint = new PlanePoint(minX, minY);
			PlanePoint maxPoint = new PlanePoint(maxX, maxY);

			// Half the screen in plane units, for example 1080 / 2 / 100 = 5.4 units at 100 px per
			// unit; the integer half is taken before dividing.
			double w = measureWidth / 2 / currentScale;
			double h = measureHeigth / 2 / currentScale;

			if (currentX < (minPoint.x - w)) {

				currentX = (minPoint.x - w);

			} else if (currentX > (maxPoint.x + w)) {
				currentX = (maxPoint.x + w);
			}

			if (currentY < (minPoint.y - h)) {
				currentY = (minPoint.y - h);
			} else if (currentY > (maxPoint.y + h)) {
				currentY = (maxPoint.y + h);
			}

			refresh();
		}

		return true;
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

		// Factors within 1% of 1 are rejected. Returning false makes the detector keep
		// accumulating until the change is large enough, which avoids a refresh for each tiny
		// step.
		if (detector.getScaleFactor() < 1.01
				&& detector.getScaleFactor() > 0.99) {
			return false;
		}

		currentScale = currentScale * detector.getScaleFactor();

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
	public boolean onLongClick(View v) {

		// Unlike onClick, this selects a pile even when it is marked done. Returning false reports
		// the long click as not consumed.
		if (v instanceof PileView) {
			PileView pileView = (PileView) v;
			selectedPile = pileView;
			refresh();

			if (onPlaneViewListener != null) {
				onPlaneViewListener.onLongClickPilePosition(selectedPile
						.getName());
			}
		}

		return false;
	}

	private boolean isPileViewShow(PileView temp) {
		return (step == STEP_ALL)
				|| (step == STEP_LINE && temp.getStatus() == 0)
				|| (step == STEP_BUILD && temp.getStatus() == 3)
				|| (step == STEP_CHECK && temp.getStatus() == 4)
				|| (step == STEP_FINISH && temp.getStatus() == 2);
	}

	/**
	 * Worker pass that decides which piles to attach. All view changes are posted to the main
	 * thread through handler, because views must not be added or removed off that thread.
	 */
	class RefreshThread extends Thread {

		public void run() {
			Log.d(TAG, "RefreshThread run");

			isPostRefresh = false;
			isRefreshing = true;

			tempTwoList.clear();
			tempList.clear();
			ArrayList<PileView> items = new ArrayList<PileView>();
			for (PileView temp : list) {

				if (temp.getParent() != null) {
					tempTwoList.add(temp);
				}

				double distance = distanceCenter(temp.getPoint().getX(), temp
						.getPoint().getY());

				// distance is in plane units, so it is scaled to pixels before comparing with the
				// pixel radius.
				if (radius > distance * currentScale) {

					if (selectedMachine == null) {
						if (isPileViewShow(temp)) {
							items.add(temp);
						}
					} else {

						// With a machine selected, piles within 30 units of the centre always join
						// tempList and skip the sampling below.
						if (distance < 30) {
							if (isPileViewShow(temp)) {
								if (tempTwoList.contains(temp)) {
									tempTwoList.remove(temp);
								}

								tempList.add(temp);
							}
						} else {
							if (isPileViewShow(temp)) {
								items.add(temp);
							}
						}
					}
				}
			}

			// Show only a sample of the piles when many are in range
			int div = items.size() / 250 * (items.size() / 250) + 160;
			int result = (1 + items.size() / div);

			for (PileView temp : items) {
				int code = 0;
				String name = temp.getName();
				// Numeric names are sampled by value; other names fall back to hashCode. A pile is
				// kept when code % result is 0, so which piles appear is fixed by name, not by
				// position.
				try {
					code = Integer.parseInt(name);
				} catch (NumberFormatException e) {
					code = name.hashCode();
				}

				if (code % result == 0) {
					if (tempTwoList.contains(temp)) {
						tempTwoList.remove(temp);
					}

					tempList.add(temp);
				}
			}

			handler.post(new Runnable() {

				@Override
				public void run() {

					// A selected machine pins the view centre to its position on every pass.
					if (selectedMachine != null) {
						currentX = selectedMachine.getPoint().x;
						currentY = selectedMachine.getPoint().y;
					}

					// Removing and re-adding the background moves it to the end of the child order
					// before the new piles are appended.
					removeView(backgroundView);
					addView(backgroundView);

					for (View temp : tempList) {
						try {
							// Piles that are already attached are skipped, because adding a view
							// that has a parent throws.
							if (temp.getParent() == null)
								addView(temp);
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

					// A selected pile that the current step filter no longer matches is detached
					// and deselected.
					if (selectedPile != null && !isPileViewShow(selectedPile)) {
						removeView(selectedPile);
						selectedPile = null;
					}
					
					removeView(linkLineView);
					if (selectedPile != null && selectedMachine != null) {
						addView(linkLineView);
					}

					// Re-adding the selected pile moves it after the other piles, so it is drawn
					// over them.
					if (selectedPile != null) {
						removeView(selectedPile);
						addView(selectedPile);
					}

					Iterator iter = machineList.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry entry = (Map.Entry) iter.next();
						Object value = entry.getValue();

						removeView((MachineView) value);
						// Machines are detached on every pass and re-attached only in overview
						// mode; with a machine selected, centerMachineView stands in for it.
						if (selectedMachine == null) {
							addView((MachineView) value);
						}

					}

					removeView(centerMachineView);
					if (selectedMachine != null) {
						// The heading is given relative to the plane rotation, so the centre
						// marker turns with the map.
						centerMachineView.setAngle(selectedMachine.getPoint()
								.getAngle() - currentAngle);
						centerMachineView
								.setOnline(selectedMachine.isOnline());
						addView(centerMachineView);
					}

					requestLayout();
					Log.d(TAG, "requestLayout()");

					// The flag is cleared only after the main-thread work finishes. A refresh
					// requested meanwhile set isPostRefresh and is run once here.
					isRefreshing = false;
					if (isPostRefresh) {
						refresh();
					}
				}
			});

		}

	}

	/**
	 * Starts a pass if none is running; otherwise it marks one pending, so any number of calls
	 * during a pass cause only one more pass.
	 */
	public void refresh() {
		Log.d(TAG, "refresh()");

		if (!isRefreshing) {
			isRefreshing = true;
			new RefreshThread().start();
		} else {
			isPostRefresh = true;
		}
	}

	public void moveToCenter() {

		currentX = (maxX + minX) / 2;
		currentY = (maxY + minY) / 2;

		refresh();
	}

	public void rotateDirectionTo(double angle) {

		currentAngle = angle;
		refresh();
	}

	public void setPileDone(String id) {

		for (PileView temp : list) {
			if (id.equals(temp.getName())) {
				temp.setDone();
				break;
			}
		}

		refresh();
	}

	/**
	 * Takes y before x. A point not strictly inside the recorded bounds is ignored, with no
	 * refresh.
	 */
	public void moveTo(double y, double x) {

		if (x < maxX && x > minX && y < maxY && y > minY) {
			currentX = x;
			currentY = y;

			refresh();
		}
	}

	/**
	 * Takes y before x. The new pile is only stored in list; it is not attached until the next
	 * refresh.
	 */
	public void addPile(String name, double y, double x, double z, int status) {

		addRange(y, x);

		PileView view = new PileView(mContext, name, new PlanePoint(x, y, z, 0.0),
				status);
		view.setOnClickListener(this);
		view.setOnLongClickListener(this);
		list.add(view);
	}

	/**
	 * The first point opens a ±0.001 box so the minimum and maximum differ; later points only
	 * widen it.
	 */
	public void addRange(double y, double x) {

		if (!this.initRange) {
			this.initRange = true;

			minX = x - 0.001;
			maxX = x + 0.001;

			maxY = y + 0.001;
			minY = y - 0.001;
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
	}

	/**
	 * Inserted at child index 0, so it draws beneath the other markers. It is attached at once and
	 * never filtered by refresh.
	 */
	public void addDrill(String id, double y, double x) {

		DrillView view = new DrillView(mContext, id, new PlanePoint(x, y));
		view.setOnClickListener(this);
		drillList.add(view);
		addView(view, 0);

	}

	/**
	 * A machine counts as online when updateTime, in epoch milliseconds, is under 30 s old.
	 * Neither branch refreshes, so changes show on the next refresh.
	 */
	public void updateMachine(String id, String name, double y, double x,
			double z, double angle, long updateTime) {

		boolean online = false;

		if (System.currentTimeMillis() - updateTime < 30 * 1000) {
			online = true;
		}

		MachineView machineView = machineList.get(id);
		if (machineView != null) {
			machineView.getPoint().setX(x);
			machineView.getPoint().setY(y);
			machineView.getPoint().setZ(z);
			machineView.getPoint().setAngle(angle);
			machineView.setName(name);

			machineView.setOnline(online);

		} else {
			machineView = new MachineView(mContext, id, name, new PlanePoint(
					x, y, z, angle));
			machineView.setOnClickListener(this);
			machineView.setOnline(online);

			machineList.put(id, machineView);
		}
	}

	/**
	 * The list is emptied at once so the next RefreshThread sees no piles, while detaching the
	 * views and dropping a removed selection are posted to the main thread.
	 */
	public void clearAllPiles() {
		final List<PileView> removed = new ArrayList<PileView>(list);
		list.clear();
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (PileView temp : removed) {
					removeView(temp);
				}
				if (selectedPile != null && removed.contains(selectedPile)) {
					selectedPile = null;
				}
			}
		});
	}

	/**
	 * Leaves machine mode and resets the rotation. It returns true only when a machine was
	 * selected.
	 */
	public boolean back() {

		if (this.selectedMachine != null) {
			this.selectedMachine = null;
			this.currentAngle = 0;

			this.refresh();

			return true;
		}

		return false;
	}

	public boolean isSelectedPile() {
		return selectedPile != null;
	}

	public boolean isSelectedMachine() {
		return selectedMachine != null;
	}

	/**
	 * Requires a selected pile; it dereferences selectedPile without a null check.
	 */
	public double getSelectedDsitance() {
		return distanceCenter(selectedPile.getPoint().getX(), selectedPile
				.getPoint().getY());
	}

	private OnPlaneViewListener onPlaneViewListener = null;

	public void setOnPlaneViewListener(OnPlaneViewListener onPlaneViewListener) {
		this.onPlaneViewListener = onPlaneViewListener;
	}

	public MachineView getSelectedMachine() {
		return selectedMachine;
	}

	public PileView getSelectedPile() {
		return selectedPile;
	}

	/**
	 * Requires a selected pile, as do the status setters below. Each one changes the pile,
	 * deselects it and refreshes so the step filter is applied again.
	 */
	public void finishPile() {

		selectedPile.setDone();
		selectedPile.setSelected(false);
		selectedPile = null;

		this.refresh();
	}

	public void interruptPile() {

		selectedPile.setInterrupt();

		selectedPile = null;

		this.refresh();
	}

	public void linePile() {
		selectedPile.setLine();

		selectedPile = null;

		this.refresh();
	}

	public void buildPile() {
		selectedPile.setBuild();

		selectedPile = null;

		this.refresh();
	}

	public void defalutPile() {
		selectedPile.setDefalut();

		selectedPile = null;

		this.refresh();
	}

	public int getStep() {
		return step;
	}

	/**
	 * The refresh applies the new filter, which can also drop a selected pile that no longer
	 * matches.
	 */
	public void setStep(int step) {
		this.step = step;
		this.refresh();
	}

	
}
