/*
 * Plain holder for one supporting layer of a drill hole, with its depth, effective length,
 * elevation and name. Unlike most beans beside it, it does not implement Serializable.
 */
package com.garrivik.bean;

/**
 * Supporting layer of a drill hole.
 */
public class SupportingDetails {

	private double depth;
	private double effective_length;
	private double elevation;
	private String name;

	public void setDepth(double depth) {
		this.depth = depth;
	}

	public void setEffective_length(double effective_length) {
		this.effective_length = effective_length;
	}

	public double getElevation() {
		return elevation;
	}

	public void setElevation(double elevation) {
		this.elevation = elevation;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
