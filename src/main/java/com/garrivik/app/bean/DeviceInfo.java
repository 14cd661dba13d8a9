/*
 * Carries one device of the equipment screens between components. It is Serializable so it can
 * travel in a Bundle, as EditStationFragment does, and Comparable so lists of devices can be
 * sorted. The ordering depends solely on sn, which is set through setSn.
 */
package com.garrivik.app.bean;

import java.io.Serializable;

/**
 * Device (workstation or reference station) of the equipment screens. Lists are sorted by sn,
 * the pinyin initials of the name.
 */
public class DeviceInfo implements Serializable, Comparable<DeviceInfo> {
	/**
	 * Kept fixed so a serialized copy still loads after fields are added; any new field reads as
	 * its default.
	 */
	private static final long serialVersionUID = 1L;

	private String area;
	private boolean checked;
	private String description;
	private String deviceName;
	private String firmware;
	private String groupName;
	private String id;
	private String imageUrl;
	/**
	 * EditStationFragment sends getIp back as the device description on a rename, and fetches the
	 * description from the server when this is null.
	 */
	private String ip;
	private String model;
	private String room;
	private boolean selected;
	private String serial;
	/**
	 * Used only as the sort key in compareTo.
	 */
	private String sn;
	private String status;
	private boolean supportedModel;
	private int type;
	private String version;

	public void setArea(String area) {
		this.area = area;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getFirmware() {
		return firmware;
	}

	public void setFirmware(String firmware) {
		this.firmware = firmware;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setRoom(String room) {
		this.room = room;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isSupportedModel() {
		return supportedModel;
	}

	public void setSupportedModel(boolean supportedModel) {
		this.supportedModel = supportedModel;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public int compareTo(DeviceInfo another) {
		// Plain String.compareTo, so the order follows UTF-16 code units and is case-sensitive:
		// "B" sorts before "a". A null sn on either side throws NullPointerException, so every
		// device in a sorted list needs setSn first.
		return sn.compareTo(another.sn);
	}
}
