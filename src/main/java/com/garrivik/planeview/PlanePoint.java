/*
 * A serializable holder for one plan point. The fields are public and also have getters and
 * setters, so callers may use either. Nothing here checks ranges or units.
 */
package com.garrivik.planeview;

import java.io.Serializable;

/**
 * A point of the plane in plan units: x, y, height z, and the heading angle in degrees of what
 * stands there.
 */
public class PlanePoint implements Serializable {
	public double x;
	public double y;
	public double z;
	public double angle;

	/**
	 * Only x and y are set, so z and angle stay 0.0 until a setter or a direct write changes them.
	 */
	public PlanePoint(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public PlanePoint(double x, double y, double z, double angle) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.angle = angle;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getZ() {
		return z;
	}

	public void setZ(double z) {
		this.z = z;
	}

	public double getAngle() {
		return angle;
	}

	public void setAngle(double angle) {
		this.angle = angle;
	}
}
