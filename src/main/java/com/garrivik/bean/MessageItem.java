/*
 * Serializable record for one chat message. It holds the ids mid, sid, uid and sender, the text,
 * the sender name and image, an optional file with name, local path, remote url and size, and the
 * flags and codes used to display the message. It has no behaviour of its own: every field is read
 * and written through plain accessors, with no checks or conversions.
 */
package com.garrivik.bean;

import java.io.Serializable;

/**
 * Chat message of the legacy HTTP chat.
 */
public class MessageItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String extra;
	private String fileName;
	private String filePath;
	/**
	 * File size as a long; 0 when never set.
	 */
	private long fileSize;
	private String fileUrl;
	private String img;
	private boolean income;
	private String mid;
	private String msg;
	private String name;
	/**
	 * Boolean flag; false until set.
	 */
	private boolean play;
	private String sender;
	private String sid;
	/**
	 * int code whose values are not defined in this class; 0 by default.
	 */
	private int state;
	/**
	 * Time as a long; 0 until set, and never converted here.
	 */
	private long time;
	/**
	 * Message type code; 0 by default and not validated.
	 */
	private int type;
	private String uid;

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public boolean isIncome() {
		return income;
	}

	public void setIncome(boolean income) {
		this.income = income;
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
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

	public boolean isPlay() {
		return play;
	}

	public void setPlay(boolean play) {
		this.play = play;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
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
}
