/*
 * Holds a reference station's position, declination and device data as a serializable bean, and
 * turns the device status code into display text from the app's string resources. Latitude and
 * longitude are doubles, while the height is kept as text.
 */
package com.garrivik.bean;

import android.content.Context;
import android.text.TextUtils;

import com.garrivik.yantuyun.R;

import java.io.Serializable;

/**
 * Reference (base) station: its position, declination and the device it runs on.
 */
public class ReferenceStation implements Serializable {
	private static final long serialVersionUID = 1L;

	private double b;
	private double declination;
	private double dis;
	private String equ_name;
	private String h;
	private int id;
	private String imei;
	private double l;
	private String machinedId;
	private String referenceName;
	private String updateTime;
	private String userId;
	private String equStatus;

	public double getB() {
		return b;
	}

	public void setB(double b) {
		this.b = b;
	}

	public double getDeclination() {
		return declination;
	}

	public void setDeclination(double declination) {
		this.declination = declination;
	}

	public double getDis() {
		return dis;
	}

	public String getEqu_name() {
		return equ_name;
	}

	public String getH() {
		return h;
	}

	public void setH(String h) {
		this.h = h;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public double getL() {
		return l;
	}

	public void setL(double l) {
		this.l = l;
	}

	public String getMachinedId() {
		return machinedId;
	}

	public String getReferenceName() {
		return referenceName;
	}

	public void setReferenceName(String referenceName) {
		this.referenceName = referenceName;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Device status text: "1" online, "-2" or empty unknown, any other value offline.
	 */
	public String getEquStatusName(Context context) {
		// TextUtils.isEmpty is true for null as well as "", so a station whose status was never
		// filled shows as unknown. The literal-first equals calls never throw on null.
		if (TextUtils.isEmpty(equStatus) || "-2".equals(equStatus)) {
			return context.getString(R.string.unknow);
		} else if ("1".equals(equStatus)) {
			return context.getString(R.string.online);
		}
		// Any other code, such as "0" or "2", falls through to offline.
		return context.getString(R.string.offline);
	}
}
