/*
 * Holds one chat session's display data as a serializable bean with no logic; callers set each
 * field and read it back unchanged.
 */
package com.garrivik.bean;

import java.io.Serializable;

/**
 * Chat session (conversation) of the legacy HTTP chat.
 */
public class Session implements Serializable {
	private static final long serialVersionUID = 1L;

	private String img;
	private String msg;
	private String name;
	private int show;
	private String sid;
	/**
	 * Kept as a long, unlike the string times in other beans; no unit or conversion is applied
	 * here.
	 */
	private long time;
	/**
	 * The int counters and flags from here on start at 0 and accept any value, including
	 * negatives, because the setters check nothing.
	 */
	private int tip;
	private int top;
	private int type;
	private String uid;
	private int unread;

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getShow() {
		return show;
	}

	public void setShow(int show) {
		this.show = show;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getTip() {
		return tip;
	}

	public void setTip(int tip) {
		this.tip = tip;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public int getUnread() {
		return unread;
	}

	public void setUnread(int unread) {
		this.unread = unread;
	}
}
