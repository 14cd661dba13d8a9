/*
 * Passes a background task's outcome to its UI-thread step, as EditStationFragment's SaveTask
 * does. flag defaults to false and name stays null until text is set.
 */
package com.garrivik.app.bean;

/**
 * Outcome of a background task: the flag tells success, name carries the message to show.
 */
public class ExtraBundle {

	private boolean flag;
	private String name;

	public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
