/*
 * Serializable holder for one project drawing: its id, display name, image URL, owning projectId
 * and a type string. All of them are stored as Strings without validation. Being Serializable, the
 * object can be put into an Intent or Bundle as a single extra.
 */
package com.garrivik.bean;

import java.io.Serializable;

/**
 * Drawing of a project.
 */
public class DrawingObject implements Serializable {
	/**
	 * Fixed version id for serialized drawings.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String imageUrl;
	private String name;
	private String projectId;
	private String type;

	public String getId() {
		return id;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getName() {
		return name;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getType() {
		return type;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public void setType(String type) {
		this.type = type;
	}
}
