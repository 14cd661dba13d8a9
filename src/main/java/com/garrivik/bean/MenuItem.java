/*
 * Serializable menu entry that pairs an int id with its title, so the whole item can travel in an
 * Intent extra.
 */
package com.garrivik.bean;

import java.io.Serializable;

/**
 * An entry of the list menu screen (ListMenuActivity).
 */
public class MenuItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String title;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
