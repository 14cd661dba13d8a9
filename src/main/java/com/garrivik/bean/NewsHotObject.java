/*
 * Plain holder for one hot news item, all fields Strings. Only the image URL, the link and the
 * title can be read back; content, id, province, time and writer have setters only.
 */
package com.garrivik.bean;

/**
 * Hot news item.
 */
public class NewsHotObject {

	private String hotContent;
	private String hotId;
	private String hotImgUrl;
	/**
	 * The link is stored as given; nothing here checks that it is a valid URL.
	 */
	private String hotLink;
	private String hotProvince;
	private String hotTime;
	private String hotTitle;
	private String hotwriter;

	public void setHotContent(String hotContent) {
		this.hotContent = hotContent;
	}

	public void setHotId(String hotId) {
		this.hotId = hotId;
	}

	public String getHotImgUrl() {
		return hotImgUrl;
	}

	public void setHotImgUrl(String hotImgUrl) {
		this.hotImgUrl = hotImgUrl;
	}

	public String getHotLink() {
		return hotLink;
	}

	public void setHotLink(String hotLink) {
		this.hotLink = hotLink;
	}

	public void setHotProvince(String hotProvince) {
		this.hotProvince = hotProvince;
	}

	public void setHotTime(String hotTime) {
		this.hotTime = hotTime;
	}

	public String getHotTitle() {
		return hotTitle;
	}

	public void setHotTitle(String hotTitle) {
		this.hotTitle = hotTitle;
	}

	public void setHotwriter(String hotwriter) {
		this.hotwriter = hotwriter;
	}
}
