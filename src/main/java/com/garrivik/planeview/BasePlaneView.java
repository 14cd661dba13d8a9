/*
 * Holds the view state the site plan subclasses share: position, scale, angle and the bounds of
 * what has been placed. Subclasses implement refresh to lay their children out from these fields.
 * moveToCenter and moveTo change the position and then call refresh, while setCurrentAngle waits
 * for the next refresh. The selected pile, machine and point fields are left for subclasses to
 * use.
 */
package com.garrivik.planeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * The plane shared by the site plan views. The view centre shows plan point (currentX, currentY);
 * one plan unit is currentScale pixels; the plan is turned counter-clockwise by currentAngle
 * degrees, so a machine heading of currentAngle points up. minX..maxX and minY..maxY bound what
 * has been placed on it.
 */
public abstract class BasePlaneView extends ViewGroup {
	protected double currentScale = 1;
	protected double currentX = 0;
	protected double currentY = 0;
	protected double currentAngle = 0;
	protected double minX = 0;
	protected double minY = 0;
	protected double maxX = 0;
	protected double maxY = 0;
	protected PileView selectedPile;
	protected MachineView selectedMachine;
	protected PointView selectedPoint;

	public BasePlaneView(Context context) {
		super(context);
	}

	public BasePlaneView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BasePlaneView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Lays the children out again for the current position, scale and angle.
	 */
	public abstract void refresh();

	/**
	 * Turns (x, y) counter-clockwise about the origin by angle degrees. For example, angle 90 takes
	 * (1, 0) to (0, 1); angle 360 - a undoes angle a.
	 */
	public PlanePoint rotatePoint(double angle, double x, double y) {
		double radians = Math.toRadians(angle);
		double cos = Math.cos(radians);
		double sin = Math.sin(radians);
		// Standard rotation; for example, angle 180 takes (1, 2) to (-1, -2).
		return new PlanePoint(x * cos - y * sin, x * sin + y * cos);
	}

	/**
	 * Distance in plan units from (x, y) to the point the view centre shows.
	 */
	public double distanceCenter(double x, double y) {
		return Math.hypot(x - currentX, y - currentY);
	}

	/**
	 * Centres the view on the middle of everything placed.
	 */
	public void moveToCenter() {
		// When nothing has been placed, all bounds are 0 and the view centres on the origin.
		currentX = (maxX + minX) / 2;
		currentY = (maxY + minY) / 2;
		refresh();
	}

	/**
	 * Takes y before x. Points on or outside the placed bounds are ignored.
	 */
	public void moveTo(double y, double x) {
		// The bounds are exclusive, so with bounds 0 to 100, x = 100 is ignored. When nothing has
		// been placed, min equals max and every move is ignored.
		if (x < maxX && x > minX && y < maxY && y > minY) {
			currentX = x;
			currentY = y;
			refresh();
		}
	}

	public double getCurrentAngle() {
		return currentAngle;
	}

	/**
	 * Takes effect at the next refresh().
	 */
	public void setCurrentAngle(double currentAngle) {
		this.currentAngle = currentAngle;
	}
}
