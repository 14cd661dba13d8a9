/*
 * Serializable plain record for one work item, holding descriptive text, contact details, start
 * and end time strings, and numeric count, level and priority alongside an enabled flag. Owner,
 * phone and email have setters but no getters, so once set they can be read only inside the class
 * or through its serialized form. No setter validates its input.
 */
package com.garrivik.app.bean;

import java.io.Serializable;

public class WorkItem implements Serializable {
	private String name;
	private int count;
	private int level;
	private String status;
	/**
	 * Times are kept as plain strings with no parsing or format check, so any text is accepted and
	 * comparison is up to callers.
	 */
	private String startTime;
	private String endTime;
	private String owner;
	private String location;
	private String phone;
	private String email;
	private String note;
	private int priority;
	/**
	 * enabled starts false, the same as the Java default, until setEnabled is called.
	 */
	private boolean enabled=false;
	public String getStatus() {
		return status;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public void setOwner(String owner) {
		this.owner = owner;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public int getCount() {
		return count;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getStartTime() {
		return startTime;
	}
	/**
	 * No range check is made; any int, negative included, is stored as given.
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getName() {
		return name;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getLevel() {
		return level;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getLocation() {
		return location;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public int getPriority() {
		return priority;
	}
	public String getNote() {
		return note;
	}
	public boolean isEnabled() {
		return enabled;
	}
	
	
}
