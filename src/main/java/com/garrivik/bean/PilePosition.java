/*
 * Holds one pile position record as a plain serializable bean that callers fill through the
 * setters and read back through the getters. Every coordinate, length, time and status value is
 * kept as the text it was given, with no parsing, range check or consistency check. Only id, type
 * and deviationAngle are numeric, and selected is a flag. No method depends on another, so the
 * setters may be called in any order.
 */
package com.garrivik.bean;

import java.io.Serializable;

/**
 * Pile position of a project with its construction record (start and end points, deviation).
 */
public class PilePosition implements Serializable {
	/**
	 * Fixed at 1, so serialized copies keep deserializing only while the field set stays
	 * compatible. Changing a field's type without changing this number makes older serialized data
	 * fail to load.
	 */
	private static final long serialVersionUID = 1L;

	private String description;
	private String deviation;
	/**
	 * This is the only numeric deviation value; the text field deviation sits beside it, and no
	 * setter keeps the two in step.
	 */
	private double deviationAngle;
	private String endTime;
	private int id;
	private String len;
	private String machineId;
	private String nx;
	private String ny;
	private String nz;
	/**
	 * Starts as an empty string, so getPile_no on a fresh object returns "" rather than null
	 * unless setPile_no(null) is called.
	 */
	private String pile_no = "";
	private String projectId;
	private boolean selected;
	private String startTime;
	private String status;
	private String sx;
	private String sy;
	private String sz;
	private int type;
	private String x;
	private String y;
	private String z;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDeviation() {
		return deviation;
	}

	public void setDeviation(String deviation) {
		this.deviation = deviation;
	}

	public double getDeviationAngle() {
		return deviationAngle;
	}

	public void setDeviationAngle(double deviationAngle) {
		this.deviationAngle = deviationAngle;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLen() {
		return len;
	}

	public void setLen(String len) {
		this.len = len;
	}

	public String getMachineId() {
		return machineId;
	}

	public void setMachineId(String machineId) {
		this.machineId = machineId;
	}

	public String getNx() {
		return nx;
	}

	public void setNx(String nx) {
		this.nx = nx;
	}

	public String getNy() {
		return ny;
	}

	public void setNy(String ny) {
		this.ny = ny;
	}

	public String getNz() {
		return nz;
	}

	public void setNz(String nz) {
		this.nz = nz;
	}

	public String getPile_no() {
		return pile_no;
	}

	public void setPile_no(String pile_no) {
		this.pile_no = pile_no;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getSx() {
		return sx;
	}

	public void setSx(String sx) {
		this.sx = sx;
	}

	public String getSy() {
		return sy;
	}

	public void setSy(String sy) {
		this.sy = sy;
	}

	public String getSz() {
		return sz;
	}

	public void setSz(String sz) {
		this.sz = sz;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getX() {
		return x;
	}

	public void setX(String x) {
		this.x = x;
	}

	public String getY() {
		return y;
	}

	public void setY(String y) {
		this.y = y;
	}

	public String getZ() {
		return z;
	}

	public void setZ(String z) {
		this.z = z;
	}
}
