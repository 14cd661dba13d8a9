package com.garrivik.app.bean;

import java.io.Serializable;

/**
 * Message holder. stationId starts at 0 and selected at false. With no serialVersionUID the id is
 * computed from the class shape, so adding or changing fields breaks reading earlier serialized
 * copies.
 */
public class Message2 implements Serializable {

	private String title;
	private String content;
	private String summary;
	private String sender;
	private String date;
	private String url;
	
	private int stationId;
	private boolean selected;
	
	public String getTitle() {
		return title;
	}
	
	public int getStationId() {
		return stationId;
	}
	public void setStationId(int stationId) {
		this.stationId = stationId;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDate() {
		return date;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public String getSummary() {
		return summary;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getSender() {
		return sender;
	}

    
    
}
