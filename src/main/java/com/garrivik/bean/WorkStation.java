/*
 * Adds a per-station tilt-correction flag to Equipment; it is separate from PilingParameter's
 * project-level tiltSet bitmask.
 */
package com.garrivik.bean;

/**
 * 项目中的工作站（流动站）
 */
public class WorkStation extends Equipment {
	private static final long serialVersionUID = 1L;
	/** 单杆倾斜改正：1 参与计算 */
	private int tiltSet;

	public int getTiltSet() {
		return tiltSet;
	}

	public void setTiltSet(int tiltSet) {
		this.tiltSet = tiltSet;
	}
}
