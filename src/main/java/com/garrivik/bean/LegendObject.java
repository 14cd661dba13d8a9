/*
 * Serializable holder for one legend: id, name, image URL, project id, a scale kept as text, a
 * creation time with a setter only, and the selected flag and sortKey used by list screens.
 * compareTo orders legends by sortKey alone.
 */
package com.garrivik.bean;

import java.io.Serializable;

/**
 * Legend (scaled image) of an offset-measure project. Lists are sorted by sortKey, the pinyin
 * initials of the name.
 */
public class LegendObject implements Serializable, Comparable<LegendObject> {
	private static final long serialVersionUID = 1L;

	private String createTime;
	private String id;
	private String imageUrl;
	private String legendName;
	private String projectId;
	/**
	 * The scale is text, so it must be parsed before it can be used as a factor.
	 */
	private String scale;
	private boolean selected;
	private String sortKey;

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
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

	public String getLegendName() {
		return legendName;
	}

	public void setLegendName(String legendName) {
		this.legendName = legendName;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getScale() {
		return scale;
	}

	public void setScale(String scale) {
		this.scale = scale;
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

	/**
	 * Case-sensitive String.compareTo on sortKey, so keys "A" and "b" order as "A" first. Every
	 * legend in a sorted list needs a non-null sortKey, or sorting throws NullPointerException.
	 */
	@Override
	public int compareTo(LegendObject another) {
		return sortKey.compareTo(another.getSortKey());
	}
}
