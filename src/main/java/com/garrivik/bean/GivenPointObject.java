/*
 * Mutable record for one known-point check: the measured x0, y0 and z0, the geodetic b, l and h,
 * the point number, a deviation value and a givenTest flag. Nothing is computed here; every value
 * is stored exactly as set.
 */
package com.garrivik.bean;

/**
 * Known point measured for the back test: the measured x0/y0/z0 against the known coordinates.
 */
public class GivenPointObject {

	private double b;
	/**
	 * The deviation is stored by the caller; this class never derives it from x0, y0 or z0.
	 */
	private double deviation;
	/**
	 * Stays false until set.
	 */
	private boolean givenTest;
	private double h;
	/**
	 * id and projectId have setters only and cannot be read back through this class.
	 */
	private int id;
	private double l;
	private String no;
	private String projectId;
	private double x0;
	private double y0;
	private double z0;

	public double getB() {
		return b;
	}

	public void setB(double b) {
		this.b = b;
	}

	public double getDeviation() {
		return deviation;
	}

	public void setDeviation(double deviation) {
		this.deviation = deviation;
	}

	public boolean isGivenTest() {
		return givenTest;
	}

	public void setGivenTest(boolean givenTest) {
		this.givenTest = givenTest;
	}

	public double getH() {
		return h;
	}

	public void setH(double h) {
		this.h = h;
	}

	public void setId(int id) {
		this.id = id;
	}

	public double getL() {
		return l;
	}

	public void setL(double l) {
		this.l = l;
	}

	public String getNo() {
		return no;
	}

	public void setNo(String no) {
		this.no = no;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public double getX0() {
		return x0;
	}

	public void setX0(double x0) {
		this.x0 = x0;
	}

	public double getY0() {
		return y0;
	}

	public void setY0(double y0) {
		this.y0 = y0;
	}

	public double getZ0() {
		return z0;
	}

	public void setZ0(double z0) {
		this.z0 = z0;
	}
}
