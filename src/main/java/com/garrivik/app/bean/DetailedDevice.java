/*
 * Holds one workstation row of a project. getStatusText maps its status code to a localized
 * online, offline or unknown label.
 */
package com.garrivik.app.bean;

import android.content.Context;
import android.text.TextUtils;

import com.garrivik.yantuyun.R;

/**
 * Workstation of a project in the workstation list.
 */
public class DetailedDevice {

	private String brand;
	private String description;
	private String id;
	private String imei;
	private String projectId;
	private String scene;
	private String status;
	private String title;

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getDescription() {
		return description;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getScene() {
		return scene;
	}

	public void setScene(String scene) {
		this.scene = scene;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Status text of the locationStatus: "1" online, "-2" or empty unknown, any other value
	 * offline.
	 */
	public CharSequence getStatusText(Context context) {
		// isEmpty covers both null and "", so a device never given a status shows as unknown. For
		// example, "0" passes neither check and is shown as offline.
		if (TextUtils.isEmpty(status) || "-2".equals(status)) {
			return context.getString(R.string.unknow);
		} else if ("1".equals(status)) {
			return context.getString(R.string.online);
		}
		return context.getString(R.string.offline);
	}
}
