/*
 * Plain holder for one check-record row: ids, date, project and status strings.
 */
package com.garrivik.bean;

/**
 * Row of the check-record list.
 */
public class CheckRecordObject {

	/**
	 * checkUserId, projectId and userId have setters but no getters, so this class can store them
	 * but never hands them back.
	 */
	private String checkId;
	private String checkUserId;
	private String date;
	private String projectId;
	private String projectName;
	private String status;
	private String userId;

	public String getCheckId() {
		return checkId;
	}

	public void setCheckId(String checkId) {
		this.checkId = checkId;
	}

	public void setCheckUserId(String checkUserId) {
		this.checkUserId = checkUserId;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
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

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
