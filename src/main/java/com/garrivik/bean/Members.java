/*
 * Plain holder for one project member: display name, int role, user id, target id, a url and an
 * extra string. userId can be set but cannot be read back through this class, while targetId has
 * both accessors.
 */
package com.garrivik.bean;

/**
 * Member of a project with his role.
 */
public class Members {

	private String extra;
	private String name;
	/**
	 * The role is an int code; it is 0 when never set.
	 */
	private int role;
	private String targetId;
	private String url;
	private String userId;

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
