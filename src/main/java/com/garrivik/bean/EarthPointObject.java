/*
 * Serializable holder for one cut-fill point of a project: its number, note, type, an edge flag
 * and the x, y and z coordinates. Every value, the coordinates included, is kept as a String. Any
 * arithmetic therefore needs parsing first, and Double.parseDouble throws on blank or non-numeric
 * text.
 */
package com.garrivik.bean;

import java.io.Serializable;

/**
 * Cut-fill point of a project (type "0" top, "1" base).
 */
public class EarthPointObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	/**
	 * The edge flag is text, not a boolean, so it must be compared as a string.
	 */
	private String pointIsEdge;
	private String pointNo;
	private String pointNote;
	/**
	 * Compare with "0".equals(pointType) or "1".equals(pointType); the constant-first form also
	 * copes with null.
	 */
	private String pointType;
	private String pointX;
	private String pointY;
	private String pointZ;
	private String projectId;

	/**
	 * id has a setter only and cannot be read back through this class.
	 */
	public void setId(String id) {
		this.id = id;
	}

	public String getPointIsEdge() {
		return pointIsEdge;
	}

	public void setPointIsEdge(String pointIsEdge) {
		this.pointIsEdge = pointIsEdge;
	}

	public String getPointNo() {
		return pointNo;
	}

	public void setPointNo(String pointNo) {
		this.pointNo = pointNo;
	}

	public String getPointNote() {
		return pointNote;
	}

	public void setPointNote(String pointNote) {
		this.pointNote = pointNote;
	}

	public String getPointType() {
		return pointType;
	}

	public void setPointType(String pointType) {
		this.pointType = pointType;
	}

	public String getPointX() {
		return pointX;
	}

	public void setPointX(String pointX) {
		this.pointX = pointX;
	}

	public String getPointY() {
		return pointY;
	}

	public void setPointY(String pointY) {
		this.pointY = pointY;
	}

	public String getPointZ() {
		return pointZ;
	}

	public void setPointZ(String pointZ) {
		this.pointZ = pointZ;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}
}
