/*
 * Serializable record for one news activity. It holds id, title, content, writer and writer id,
 * place, city, province, a time string, type, logo and image URL, plus lists of images and
 * attachments. The lists are created empty with the object and have getters only, so callers fill
 * them by adding to the returned lists. Serializing an object with attachments requires Attachment
 * to be Serializable, otherwise writeObject throws NotSerializableException.
 */
package com.garrivik.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * News activity (event) with its images and attachments.
 */
public class NewsActivityObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private String activityId;
	/**
	 * Final in practice: there is no setter, so this same list instance is the one returned every
	 * time.
	 */
	private ArrayList<Attachment> attachments = new ArrayList<Attachment>();
	/**
	 * city, province and type have setters only; their values cannot be read back through this
	 * class.
	 */
	private String city;
	private String content;
	/**
	 * Time kept as text and not parsed into a date.
	 */
	private String d_time;
	private String imageUrl;
	private ArrayList<String> imgs = new ArrayList<String>();
	private String logo;
	private String place;
	private String province;
	private String title;
	private String type;
	private String writer;
	private String writerId;

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public ArrayList<Attachment> getAttachments() {
		return attachments;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getD_time() {
		return d_time;
	}

	public void setD_time(String d_time) {
		this.d_time = d_time;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public ArrayList<String> getImgs() {
		return imgs;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getLogo() {
		return logo;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getWriter() {
		return writer;
	}

	public void setWriter(String writer) {
		this.writer = writer;
	}

	public String getWriterId() {
		return writerId;
	}

	public void setWriterId(String writerId) {
		this.writerId = writerId;
	}
}
