/*
 * Plain holder for a device's data card. fastjson fills it through the public setters by matching
 * the reply keys imei, no, note and validDate, so renaming a property or its setter changes which
 * key is read.
 */
package com.garrivik.app.bean;

/**
 * Data card (SIM) of a device. Filled by fastjson from the flow-card reply, whose keys are the
 * property names.
 */
public class Flowcard {

	private String imei;
	private String no;
	private String note;
	private String validDate;

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getNo() {
		return no;
	}

	public void setNo(String no) {
		this.no = no;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getValidDate() {
		return validDate;
	}

	public void setValidDate(String validDate) {
		this.validDate = validDate;
	}
}
