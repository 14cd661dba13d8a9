package com.garrivik.bean;

import java.io.Serializable;

/**
 * Drawing of a project.
 */
public class DrawingObject implements Serializable {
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
}
