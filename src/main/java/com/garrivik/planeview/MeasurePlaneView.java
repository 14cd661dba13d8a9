/*
 * Shows piles, target points, drills and pile machines as child views on a pannable, zoomable and
 * rotatable plane, and positions each one from its plane coordinates. Touch events go to a gesture
 * detector and a scale detector; scrolling, pinching, selection and the data-setting methods
 * change currentX, currentY, currentScale, currentAngle or the selection, then call refresh.
 * refresh runs a RefreshThread that culls and thins the piles off the main thread. It then posts
 * to the handler, which attaches and detaches children, sets their z-order and requests a layout
 * so that onLayout places everything. Only one refresh runs at a time; a request that arrives
 * during a run is folded into a single rerun.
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

public class MeasurePlaneView extends BasePlaneView implements
	View.OnClickListener, View.OnTouchListener, GestureDetector.OnGestureListener,
	ScaleGestureDetector.OnScaleGestureListener, View.OnLongClickListener {
    private static final String TAG = MeasurePlaneView.class.getSimpleName();
    /**
     * Screen-space cut-off radius in pixels, reset in onMeasure. Piles whose scaled distance from
     * the centre is larger stay detached.
     */
    private double radius = 1000;
    private CenterMachineView centerMachineView = null;
    /**
     * Set when refresh is called during a run, so the posted UI step starts one more refresh when
     * it ends.
     */
    private boolean isPostRefresh = false;//是否覆盖刷新
    private boolean isRefreshing = false;//是否正在刷新;
    private Handler handler = new Handler();
    /**
     * list holds every pile; tempList collects the piles to attach and tempTwoList the currently
     * attached piles to detach, both rebuilt on each refresh.
     */
    private CopyOnWriteArrayList<PileView> list, tempList, tempTwoList;
    private CopyOnWriteArrayList<PointView> pointList;
    private List<DrillView> drillList;
    /**
     * Keyed by machine id, so updateMachine updates an existing view in place rather than adding a
     * duplicate.
     */
    private Map<String, MachineView> machineList;
    private Context mContext;
    private float density;
    private LinkLineView linkLineView;
    GestureDetector gestureDetector;
    ScaleGestureDetector scaleGestureDetector;
    BackgroundView backgroundView;
    int measureWidth = 0, measureHeigth = 0;
    private Runnable defaultScaleRunnable = new Runnable() {

	@Override
	public void run() {
	    // Snaps the zoom back to the default when it drifts below 0.75 times or above 5 times the
	    // default. For example, a default of 126 resets any scale under 94.5 or over 630.
	    double defaultScale = getDefalutScale();
	    if (currentScale < defaultScale * 0.75) {
		currentScale = defaultScale;
		refresh();
	    } else if (currentScale > defaultScale * 5) {
		currentScale = defaultScale;
		refresh();
	    }
	}
    };
    /**
     * False until the first addRange call, which seeds the bounds around that first point.
     */
    private boolean initRange = false;
    private OnPlaneViewListener onPlaneViewListener = null;

    public MeasurePlaneView(Context context) {
	super(context);
	init(context);
    }

    public MeasurePlaneView(Context context, AttributeSet attrs) {
	super(context, attrs);
	init(context);
    }

    public MeasurePlaneView(Context context, AttributeSet attrs, int defStyle) {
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
	// Starts at the default zoom, so one plane unit is drawn one centimetre wide.
	currentScale = getDefalutScale();
	list = new CopyOnWriteArrayList<PileView>();
	tempList = new CopyOnWriteArrayList<PileView>();
	tempTwoList = new CopyOnWriteArrayList<PileView>();
	machineList = new HashMap<String, MachineView>();
	backgroundView = new BackgroundView(context, this);
	drillList = new ArrayList<DrillView>();
	centerMachineView = new CenterMachineView(mContext);
	pointList = new CopyOnWriteArrayList<PointView>();
	linkLineView = new LinkLineView(context, this);
    }

    /** 获取默认缩放系数 */
    private double getDefalutScale() {
	// xdpi is pixels per inch, and dividing by 2.54 gives pixels per centimetre; for example, 320
	// xdpi gives about 126 pixels per plane unit.
	float temp = getResources().getDisplayMetrics().xdpi / 2.54f;
	return temp;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
	// Selection is matched by name on every draw, so a view counts as selected whenever its name
	// equals the selected one's, even if it is a different instance.
	if (child instanceof PileView) {
	    PileView pileView = (PileView) child;
	    if (selectedPile != null
		    && pileView.getName().equals(selectedPile.getName())) {
		pileView.setSelected(true);
	    } else {
		pileView.setSelected(false);
	    }
	} else if (child instanceof PointView) {
	    PointView pointView = (PointView) child;
	    if (selectedPoint != null
		    && pointView.getName().equals(selectedPoint.getName())) {
		pointView.setSelected(true);
	    } else {
		pointView.setSelected(false);
	    }
	}
	return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	measureWidth = MeasureSpec.getSize(widthMeasureSpec);
	measureHeigth = MeasureSpec.getSize(heightMeasureSpec);
	// Half the larger side plus a 48dp margin. For example, 1080x1920 at density 3 gives (1920 +
	// 144) / 2 = 1032 pixels.
	radius = (Math.max(measureWidth, measureHeigth) + 48 * density) / 2;
	setMeasuredDimension(measureWidth, measureHeigth);

	for (int i = 0; i < getChildCount(); i++) {
	    View v = getChildAt(i);

	    int widthSpec = 0, heightSpec = 0;
	    ViewGroup.LayoutParams params = v.getLayoutParams();

	    // Positive widths are exact sizes; MATCH_PARENT and WRAP_CONTENT are negative constants,
	    // so they fall to the later branches. Any other value leaves a spec of 0, which is
	    // UNSPECIFIED with size 0.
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
	// The view centre is the screen point where the plane point (currentX, currentY) is drawn.
	int baseY = (b - t) / 2;
	int baseX = (r - l) / 2;
	int childCount = getChildCount();
	for (int i = 0; i < childCount; i++) {
	    View childView = getChildAt(i);
	    int measuredHeight = childView.getMeasuredHeight();
	    int measuredWidth = childView.getMeasuredWidth();
	    if (childView instanceof PileView) {// 按点位展示桩位
		PileView pileView = (PileView) childView;
		// The offset from the view centre is scaled to pixels and rotated by currentAngle. Y is
		// subtracted below because screen Y grows downward while plane Y grows upward. Each child
		// is then centred on its point.
		PlanePoint point = rotatePoint(
			currentAngle,
			(pileView.getPoint().getX() - currentX) * currentScale,
			(pileView.getPoint().getY() - currentY) * currentScale);
		double x = baseX + point.x;
		double y = baseY - point.y;
		childView.layout((int) (x - measuredWidth / 2),
			(int) (y - measuredHeight / 2),
			(int) (x + measuredWidth / 2),
			(int) (y + measuredHeight / 2));
	    } else if (childView instanceof MachineView) {// 按点位展示其他桩机
		MachineView machineView = (MachineView) childView;
		PlanePoint point = rotatePoint(currentAngle,
			(machineView.getPoint().getX() - currentX)
				* currentScale,
			(machineView.getPoint().getY() - currentY)
				* currentScale);
		double x = baseX + point.x;
		double y = baseY - point.y;
		childView.layout((int) (x - measuredWidth / 2),
			(int) (y - measuredHeight / 2),
			(int) (x + measuredWidth / 2),
			(int) (y + measuredHeight / 2));
	    } else if (childView instanceof CenterMachineView) {// 在中心显示单机
		CenterMachineView view = (CenterMachineView) childView;
		double x = baseX, y = baseY;
		// The top sits 54dp above centre, so the point 54dp down inside the view lands on the
		// screen centre; the 0.5 rounds up before the int cast.
		double imgy = (108 * density / 2) + 0.5;
		childView.layout((int) (x - measuredWidth / 2),
			(int) (y - imgy),
			(int) (x + measuredWidth / 2),
			(int) (y - imgy + measuredHeight));
	    } else if (childView instanceof BackgroundView) {
		// Background and link line fill the whole view, so they can draw in view coordinates.
		childView.layout(0, 0, r - l, b - t);
	    } else if (childView instanceof DrillView) {// 按点位展示钻机
		DrillView drillView = (DrillView) childView;
		PlanePoint point = rotatePoint(currentAngle,
			(drillView.getPoint().getX() - currentX) * currentScale,
			(drillView.getPoint().getY() - currentY) * currentScale);
		double x = baseX + point.x;
		double y = baseY - point.y;
		childView.layout((int) (x - measuredWidth / 2),
			(int) (y - measuredHeight / 2),
			(int) (x + measuredWidth / 2),
			(int) (y + measuredHeight / 2));
	    } else if (childView instanceof PointView) {
		PointView pileView = (PointView) childView;
		PlanePoint point = rotatePoint(
			currentAngle,
			(pileView.getPoint().getX() - currentX) * currentScale,
			(pileView.getPoint().getY() - currentY) * currentScale);
		double x = baseX + point.x;
		double y = baseY - point.y;
		childView.layout((int) (x - measuredWidth / 2),
			(int) (y - measuredHeight / 2),
			(int) (x + measuredWidth / 2),
			(int) (y + measuredHeight / 2));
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
	// Picking a pile clears any selected point, and the next handler clears a selected pile, so at
	// most one of the two stays selected.
	if (v instanceof PileView) {// 点击桩位
	    PileView pileView = (PileView) v;
	    selectedPile = pileView;
	    selectedPoint = null;
	    refresh();
	    if (onPlaneViewListener != null) {
		onPlaneViewListener.onSelectPilePosition();
	    }
	}
	if (v instanceof PointView) {// 点击标靶
	    PointView pointView = (PointView) v;
	    selectedPoint = pointView;
	    selectedPile = null;
	    refresh();
	    if (onPlaneViewListener != null) {
		onPlaneViewListener.onSelectPoint();
	    }
	}

	else if (v instanceof MachineView) {// 点击桩机
	    MachineView machineView = (MachineView) v;
	    selectedMachine = machineView;
	    refresh();
	    if (onPlaneViewListener != null) {
		onPlaneViewListener.onSelectPileMachine();
	    }
	} else if (v instanceof DrillView) {// 点击钻机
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
	// Both detectors see every event before normal dispatch, so a pan or pinch that starts on a
	// child view still moves the plane.
	gestureDetector.onTouchEvent(ev);
	scaleGestureDetector.onTouchEvent(ev);
	return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
	// Returning true claims the ACTION_DOWN, so the rest of the gesture keeps reaching this view
	// and its detectors.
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
	// Movement under 30 pixels on both axes from the first touch is treated as a tap, so a click
	// on a child does not nudge the plane.
	if (Math.abs(e1.getX() - e2.getX()) < 30
		&& Math.abs(e1.getY() - e2.getY()) < 30) {
	    return false;
	}
	// Panning only works with no machine selected; in machine mode each refresh recentres on the
	// selected machine.
	if (selectedMachine == null) {
	    // Screen pixels are turned into plane units by dividing by the scale, and Y is negated for
	    // screen direction. The result is rotated by 360 - currentAngle, so a drag follows the
	    // finger whatever the current rotation.
	    PlanePoint point = rotatePoint(360 - currentAngle, distanceX
		    / currentScale, -distanceY / currentScale);
	    currentX += point.x;
	    currentY += point.y;
	    // 防止滚动出边界
	    PlanePoint minPoint = rotatePoint(0, (double) minX,
		    (double) minY);
	    PlanePoint maxPoint = rotatePoint(0, (double) maxX,
		    (double) maxY);
	    // Half the view size in plane units; for example, 1080 pixels wide at scale 126 gives w =
	    // 540 / 126 ≈ 4.29. measureWidth / 2 is integer division before the double division.
	    double w = measureWidth / 2 / currentScale;
	    double h = measureHeigth / 2 / currentScale;
	    // The centre may go at most half a screen beyond the data bounds, so some data always
	    // stays near the screen.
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
	boolean result = false;
	// Returning false for changes under 1% makes ScaleGestureDetector keep accumulating the span,
	// so slow pinches still apply once they add up to 1%.
	if (detector.getScaleFactor() < 1.01
		&& detector.getScaleFactor() > 0.99) {
	} else {
	    currentScale = currentScale * detector.getScaleFactor();
	    result = true;
	    refresh();
	}

	return result;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
	return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    public void refresh() {// 刷新图形
	// This flag and isPostRefresh are read and written on the caller's thread, the worker and the
	// main thread without locking.
	if (!isRefreshing) {
	    isRefreshing = true;
	    new RefreshThread().start();
	} else {
	    isPostRefresh = true;
	}

    }

    public void moveToCenter() {
	// Centres on the middle of the bounding box grown by addRange.
	currentX = (maxX + minX) / 2;
	currentY = (maxY + minY) / 2;
	refresh();
    }

    public void rotateDirectionTo(double angle) {
	currentAngle = angle;
	refresh();
    }

    public void setPileDone(String id) {// 设置桩位完成
	for (PileView temp : list) {
	    if (id.equals(temp.getName())) {
		temp.setDone();
		break;
	    }
	}
	refresh();
    }

    /**
     * Takes y before x. A target outside or on the edge of the data bounds is ignored with no
     * refresh.
     */
    public void moveTo(double y, double x) {// 移动到某点
	if (x < maxX && x > minX && y < maxY && y > minY) {
	    currentX = x;
	    currentY = y;
	    refresh();
	}
    }

    public void addPile(String name, double y, double x, double z, int status) {
	addRange(y, x);
	// The pile is only stored in list, not attached; RefreshThread decides whether it becomes a
	// child.
	PileView view = new PileView(mContext, name, new PlanePoint(x, y, z, 0),
		status);
	view.setOnClickListener(this);
	list.add(view);
    }

    public void addRange(double y, double x) {
	if (!initRange) {
	    initRange = true;
	    // The first point gets a ±0.001 box, so the bounds never collapse to zero width or height;
	    // later calls only widen it.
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

    public void addPoint(String name, double y, double x, double z) {// 添加标靶
	addRange(y, x);
	// A name already present only moves that target's X and Y; z is kept and no new view is made.
	for (PointView temp : pointList) {
	    if (name.equals(temp.getName())) {
		temp.getPoint().setX(x);
		temp.getPoint().setY(y);
		return;
	    }
	}
	// Unlike piles, targets are attached right away and are not culled or thinned by
	// RefreshThread.
	PointView view = new PointView(mContext, name, new PlanePoint(x, y, z,
		0));
	view.setOnClickListener(this);
	view.setOnLongClickListener(this);
	pointList.add(view);
	addView(view);
    }

    public void removeAllPoint() {// 移除所有标靶
	// CopyOnWriteArrayList iterates over a snapshot, so removing elements inside this loop does
	// not throw.
	for (PointView temp : pointList) {
	    removeView(temp);
	    pointList.remove(temp);
	}
	if(selectedPoint != null){
	    selectedPoint = null;
	}
    }

    /**
     * Drills are attached right away and do not widen the data bounds.
     */
    public void addDrill(String id, double y, double x) {
	DrillView view = new DrillView(mContext, id,
		new PlanePoint(x, y));
	view.setOnClickListener(this);
	drillList.add(view);
	addView(view);
    }

    public void updateMachine(String id, String name, double y, double x,
	    double z, double angle, long updateTime) {
	boolean online = false;
	// Online means reported within the last 30 seconds; for example, an updateTime 45 s old marks
	// the machine offline.
	if (System.currentTimeMillis() - updateTime < 30 * 1000) {
	    online = true;
	}
	MachineView machineView = machineList.get(id);
	if (machineView != null) {
	    machineView.getPoint().setX(x);
	    machineView.getPoint().setY(y);
	    machineView.getPoint().setZ(z);
	    machineView.getPoint().setAngle(angle);
	    machineView.setOnline(online);
	} else {
	    // New machines are only put in the map; the next refresh attaches them.
	    machineView = new MachineView(mContext, id, name, new PlanePoint(
		    x, y, z, angle));
	    machineView.setOnClickListener(this);
	    machineView.setOnline(online);
	    machineList.put(id, machineView);
	}
    }

    /**
     * The views are detached, the list is emptied and the pile selection is cleared, with no
     * refresh.
     */
    public void clearAllPiles() {
	for (PileView temp : list) {
	    removeView(temp);
	}
	list.clear();
	selectedPile = null;
    }

    /**
     * Returns true only when it leaves machine mode, which also resets the rotation to 0;
     * otherwise the caller can handle back itself.
     */
    public boolean back() {
	if (selectedMachine != null) {
	    selectedMachine = null;
	    currentAngle = 0;
	    refresh();
	    return true;
	}
	return false;
    }

    public boolean isSelectedPile() {
	return selectedPile != null;
    }
    public boolean isSelectedPoint() {
	return selectedPoint != null;
    }

    public boolean isSelectedMachine() {
	return selectedMachine != null;
    }

    /**
     * Builds tempList and tempTwoList off the main thread and leaves all view changes to a
     * Runnable posted to the main-thread handler.
     */
    class RefreshThread extends Thread {
	@Override
	public void run() {
	    Log.d(TAG, "RefreshThread run");
	    isPostRefresh = false;
	    isRefreshing = true;
	    tempTwoList.clear();
	    tempList.clear();
	    ArrayList<PileView> items = new ArrayList<PileView>();
	    // Every attached pile starts as a removal candidate in tempTwoList; a pile chosen for
	    // display below is taken back out.
	    for (PileView temp : list) {
		if (temp.getParent() != null) {
		    tempTwoList.add(temp);
		}
		double distance = distanceCenter(temp.getPoint().getX(), temp
			.getPoint().getY());
		// The distance is in plane units, so multiplying by currentScale compares it in pixels
		// with radius.
		if (radius > distance * currentScale) {
		    if (selectedMachine == null) {
			items.add(temp);
		    } else {
			// In machine mode, piles within 30 plane units of the centre always show and skip
			// thinning.
			if (distance < 30) {
			    if (tempTwoList.contains(temp)) {
				tempTwoList.remove(temp);
			    }
			    tempList.add(temp);
			} else {
			    items.add(temp);
			}
		    }
		}
	    }
	    // 桩位较多时按编号抽稀显示
	    int div = (items.size() / 250) * (items.size() / 250) + 160;
	    int result = items.size() / div + 1;
	    for (PileView temp : items) {
		int code;
		String name = temp.getName();
		try {
		    // Numeric names are thinned by their number and other names by their hashCode. A
		    // negative hash still passes when it is a multiple of result.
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
		    if (selectedMachine != null) {
			// Machine mode keeps the selected machine at the screen centre.
			currentX = selectedMachine.getPoint().x;
			currentY = selectedMachine.getPoint().y;
		    }
		    // Children draw in the order they were added, so re-adding the background first keeps
		    // it beneath the views added after it.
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
		    // The link line appears only when a machine and a pile or point are both selected.
		    if ((selectedPile != null || selectedPoint != null )&& selectedMachine != null) {
			addView(linkLineView);
		    }

		    if (selectedPile != null) {
			// Re-adding the selected pile or point moves it to the end of the child list, so it
			// draws above the others.
			removeView(selectedPile);
			addView(selectedPile);
		    }
		    if (selectedPoint != null) {
			removeView(selectedPoint);
			addView(selectedPoint);
		    }

		    removeView(centerMachineView);
		    Iterator iter = machineList.entrySet().iterator();
		    while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			Object value = entry.getValue();
			removeView((View) value);
			// Every machine view is detached; they are re-added only outside machine mode, where
			// the centre view stands in for the selected machine.
			if (selectedMachine == null) {
			    addView((View) value);
			}
		    }
		    if (selectedMachine != null) {
			centerMachineView.setOnline(selectedMachine.isOnline());
			// The icon angle is relative to the plane rotation, so it stays right when the view is
			// rotated.
			centerMachineView.setAngle(selectedMachine.getPoint()
				.getAngle()
				- currentAngle);
			addView(centerMachineView);
		    }
		    // requestLayout makes onLayout run and place the new child set with the current X, Y,
		    // scale and angle.
		    requestLayout();
		    isRefreshing = false;
		    if (isPostRefresh) {
			refresh();
		    }
		}
	    });
	}
    }

    public void setOnPlaneViewListener(OnPlaneViewListener onPlaneViewListener) {
	this.onPlaneViewListener = onPlaneViewListener;
    }
    /**
     * Requires a selected pile; check isSelectedPile first, as a null selectedPile is dereferenced
     * here.
     */
    public double getSelectedDsitance() {
	return distanceCenter(selectedPile.getPoint().getX(), selectedPile
		.getPoint().getY());
    }
    
    /**
     * Requires a selected target point; check isSelectedPoint first.
     */
    public double getSelectedPointDsitance() {
	return distanceCenter(selectedPoint.getPoint().getX(), selectedPoint
		.getPoint().getY());
    }

    public MachineView getSelectedMachine() {
	return selectedMachine;
    }

    public PileView getSelectedPile() {
	return selectedPile;
    }
    public PointView getSelectedPoint() {
	return selectedPoint;
    }

    

    @Override
    public boolean onLongClick(View v) {
	if (v instanceof PointView) {// 长按标靶
	    PointView pointView = (PointView) v;
	    selectedPoint = pointView;
	    selectedPile = null;
	    refresh();
	    if (onPlaneViewListener != null) {
		onPlaneViewListener.onLongClickPoint(selectedPoint.getName());
	    }
	}
	// Returning false leaves the long press unconsumed after notifying the listener.
	return false;
    }

    public void removePoint(String name) {// 移除标靶
	// Removes only the first target with this name, then clears the selection if it named that
	// target.
	for (PointView temp : pointList) {
	    if (name.equals(temp.getName())) {
		pointList.remove(temp);

		removeView(temp);

		break;
	    }
	}
	if (selectedPoint != null && name.equals(selectedPoint.getName())) {
	    selectedPoint = null;
	}
	refresh();
    }

}
