/*
 * Holds the values of the update file as plain fields; until set they read false, 0 and null.
 */
package com.garrivik.app.bean;

/**
 * Latest version of the app from the update file: completed is the forced-update flag, endTime
 * and title the download server and file, startTime the version name.
 */
public class Task {

	private boolean completed;
	private String endTime;
	/**
	 * An int, so it reads 0 when never set, below any positive version code.
	 */
	private int latestVersionCode;
	private String startTime;
	private String title;

	public boolean getCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public int getLatestVersionCode() {
		return latestVersionCode;
	}

	public void setLatestVersionCode(int latestVersionCode) {
		this.latestVersionCode = latestVersionCode;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
