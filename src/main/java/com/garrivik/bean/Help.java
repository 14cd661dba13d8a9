/*
 * Plain holder for a help article's category, id, link and title, all Strings. The id can be set
 * but cannot be read back through this class.
 */
package com.garrivik.bean;

/**
 * Help article.
 */
public class Help {

	private String category;
	private String id;
	private String link;
	private String title;

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
