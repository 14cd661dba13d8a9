/*
 * Plain holder for one comment on a news activity: its text, id, image, the commenter's uid and
 * name, and a time string. Every field is a String that is set and read through the accessors with
 * no conversion or checks.
 */
package com.garrivik.bean;

/**
 * Comment (report) on a news activity.
 */
public class Comment {

	private String comment;
	private String id;
	private String img;
	private String name;
	/**
	 * The time is kept as the text it was set with and is not parsed into a date.
	 */
	private String time;
	private String uid;

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
}
