/*
 * Plain holder for one news item, with String fields for image URL, content, id, title, type, URL
 * and time. newsId and newsType can be set but have no getters, so they are not readable through
 * this class.
 */
package com.garrivik.bean;

/**
 * News item.
 */
public class NewsObject {

	private String imageUrl;
	private String newsContent;
	private String newsId;
	private String newsTitle;
	private String newsType;
	private String newsUrl;
	/**
	 * Time kept as text, not parsed into a date.
	 */
	private String time;

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setNewsContent(String newsContent) {
		this.newsContent = newsContent;
	}

	public String getNewsContent() {
		return newsContent;
	}

	public void setNewsId(String newsId) {
		this.newsId = newsId;
	}

	public String getNewsTitle() {
		return newsTitle;
	}

	public void setNewsTitle(String newsTitle) {
		this.newsTitle = newsTitle;
	}

	public void setNewsType(String newsType) {
		this.newsType = newsType;
	}

	public String getNewsUrl() {
		return newsUrl;
	}

	public void setNewsUrl(String newsUrl) {
		this.newsUrl = newsUrl;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTime() {
		return time;
	}
}
