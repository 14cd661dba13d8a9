/*
 * Serializable base value object for a device. It holds identity (id, name, IMEI, description and
 * an int type), the project, status strings for online state, position, angle and battery, owner
 * and share user details, and the selected flag and sortKey used by lists. PileDriver extends it,
 * so a pile driver can be passed wherever an Equipment is expected. getEquStatusName turns the
 * status code into display text through string resources, and compareTo sorts devices by sortKey.
 */
package com.garrivik.bean;

import android.content.Context;

import com.garrivik.yantuyun.R;

import java.io.Serializable;

/**
 * 设备（工作站、参考站等），桩机 PileDriver 与项目工作站 WorkStation 也按设备传递
 */
public class Equipment implements Serializable, Comparable<Equipment> {
	/**
	 * Fixed version id; subclasses such as PileDriver declare their own.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String imei;
	private String desc;
	/**
	 * Device kind as an int; 0 when never set.
	 */
	private int type;
	private String projectId;
	private String projectName;
	/** 在线状态：1 在线，0 离线，其他（如 -2）未知 */
	private String equStatus;
	/**
	 * Position, angle and battery states are kept as the text they were set with; nothing here
	 * interprets them.
	 */
	private String positionStatus;
	private String angleStatus;
	private String battery;
	/**
	 * Owner id, name and head image have setters only; no getter exposes them in this class.
	 */
	private String belongId;
	private String belongName;
	private String belongHeadimg;
	/**
	 * Share user id, name and head image, readable and writable through plain accessors.
	 */
	private String shareId;
	private String shareName;
	private String shareHeadimg;
	private String sortKey;
	private boolean selected;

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

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getEquStatus() {
		return equStatus;
	}

	public void setEquStatus(String equStatus) {
		this.equStatus = equStatus;
	}

	/**
	 * 在线状态的显示文字（字符串资源 online、offline、unknow）
	 */
	public String getEquStatusName(Context context) {
		// Uses "1".equals(equStatus) rather than equStatus.equals, so a null status selects unknow
		// instead of throwing. Example: "1" gives online and "0" gives offline, while "-2", "" or
		// null all give unknow. The Context is needed only to resolve the resource id into a
		// localized string.
		return context.getString("1".equals(equStatus) ? R.string.online : "0".equals(equStatus) ? R.string.offline : R.string.unknow);
	}

	public String getPositionStatus() {
		return positionStatus;
	}

	public void setPositionStatus(String positionStatus) {
		this.positionStatus = positionStatus;
	}

	public String getAngleStatus() {
		return angleStatus;
	}

	public void setAngleStatus(String angleStatus) {
		this.angleStatus = angleStatus;
	}

	public String getBattery() {
		return battery;
	}

	public void setBattery(String battery) {
		this.battery = battery;
	}

	public void setBelongId(String belongId) {
		this.belongId = belongId;
	}

	public void setBelongName(String belongName) {
		this.belongName = belongName;
	}

	public void setBelongHeadimg(String belongHeadimg) {
		this.belongHeadimg = belongHeadimg;
	}

	public String getShareId() {
		return shareId;
	}

	public void setShareId(String shareId) {
		this.shareId = shareId;
	}

	public String getShareName() {
		return shareName;
	}

	public void setShareName(String shareName) {
		this.shareName = shareName;
	}

	public String getShareHeadimg() {
		return shareHeadimg;
	}

	public void setShareHeadimg(String shareHeadimg) {
		this.shareHeadimg = shareHeadimg;
	}

	public String getSortKey() {
		return sortKey;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Orders by sortKey with case-sensitive String.compareTo: "A" sorts before "b", but "b" sorts
	 * after "C". Every device in a sorted list needs a non-null sortKey, or a NullPointerException
	 * is thrown.
	 */
	@Override
	public int compareTo(Equipment another) {
		return sortKey.compareTo(another.getSortKey());
	}
}
