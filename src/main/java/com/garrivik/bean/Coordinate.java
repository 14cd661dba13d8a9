/*
 * Mutable position sample of a device: construction coordinates x, y and z, the attitude angles,
 * the pile tube angle, and the device id, IMEI and name. All fields are public, so code can assign
 * them directly. The four angles have getters but no setters, so they can only be set by direct
 * field assignment.
 */
package com.garrivik.bean;

/**
 * 设备（桩机、工作站）解算出的当前位置：施工坐标 x、y、z 与姿态角
 */
public class Coordinate {
	public double x;
	public double y;
	public double z;
	/** 俯仰角（度） */
	public double pitch;
	/** 翻滚角（度） */
	public double roll;
	/** 航向角（度） */
	public double heading;
	/** 桩机桩管方向角（度） */
	public double angle;
	public String id;
	/**
	 * The IMEI has no accessor; it is read and written only as a public field.
	 */
	public String imei;
	public String name;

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

	public double getPitch() {
		return pitch;
	}

	public double getRoll() {
		return roll;
	}

	public double getHeading() {
		return heading;
	}

	public double getAngle() {
		return angle;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Prints every field, including imei, which has no getter.
	 */
	@Override
	public String toString() {
		return "Coordinate [x=" + x + ", y=" + y + ", z=" + z + ", pitch=" + pitch + ", roll=" + roll
				+ ", heading=" + heading + ", angle=" + angle + ", id=" + id + ", imei=" + imei + ", name=" + name + "]";
	}
}
