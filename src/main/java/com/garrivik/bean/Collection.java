/*
 * Serializable value object for one favourite entry: a title, a type code, an extra string, the
 * owning project, an update time, and the selected flag and sortKey used by list screens. Values
 * are stored exactly as set, with no checks. The type code is a String, so the codes in the class
 * comment must be compared as text, for example "2".equals(getData_type()).
 */
package com.garrivik.bean;

import java.io.Serializable;

/**
 * Favourite (collected item) of the user. data_type: 1 deviation chart, 2 pile plan, 3 construction
 * table, 4 pile-machine parameters, 5 reference station, 6 known points.
 */
public class Collection implements Serializable {
	/**
	 * Fixed version id: changing it makes objects serialized before the change fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String data_title;
	/**
	 * Kept as text, so a code arrives as "3" rather than 3, and a null value means no type was
	 * set.
	 */
	private String data_type;
	private String extra;
	private int id;
	private String project_id;
	private boolean selected;
	private String sortKey;
	private String update_time;

	public String getData_title() {
		return data_title;
	}

	public void setData_title(String data_title) {
		this.data_title = data_title;
	}

	public String getData_type() {
		return data_type;
	}

	public void setData_type(String data_type) {
		this.data_type = data_type;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getProject_id() {
		return project_id;
	}

	public void setProject_id(String project_id) {
		this.project_id = project_id;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getSortKey() {
		return sortKey;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	public String getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(String update_time) {
		this.update_time = update_time;
	}
}
