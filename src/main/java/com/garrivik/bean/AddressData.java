/*
 * Serializable holder for a drill-hole record: id, name, x/y/z coordinates, a distance and three
 * numbered pairs of layer name and elevation. Its getters and setters store and return values
 * unchanged, with no checks or conversions.
 */
package com.garrivik.bean;

import java.io.Serializable;

/**
 * Geological (drill hole) record of a project: position and up to three supporting layers, each
 * with its name and elevation.
 */
public class AddressData implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized copies readable after compatible field changes.
	 * Changing it makes copies written earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to 0.0 until setDistance is called. Nothing here computes it from x, y or z.
	 */
	private double distance;
	private int id;
	private String name;
	/**
	 * Elevations and coordinates are kept as strings, so callers must parse any numbers and handle
	 * parse failures. Unset ones stay null.
	 */
	private String one_elevation;
	private String one_supporting_name;
	private String two_elevation;
	private String two_supporting_name;
	private String three_elevation;
	private String three_supporting_name;
	private String x;
	private String y;
	private String z;

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOne_elevation() {
		return one_elevation;
	}

	public void setOne_elevation(String one_elevation) {
		this.one_elevation = one_elevation;
	}

	public String getOne_supporting_name() {
		return one_supporting_name;
	}

	public void setOne_supporting_name(String one_supporting_name) {
		this.one_supporting_name = one_supporting_name;
	}

	public String getTwo_elevation() {
		return two_elevation;
	}

	public void setTwo_elevation(String two_elevation) {
		this.two_elevation = two_elevation;
	}

	public String getTwo_supporting_name() {
		return two_supporting_name;
	}

	public void setTwo_supporting_name(String two_supporting_name) {
		this.two_supporting_name = two_supporting_name;
	}

	public String getThree_elevation() {
		return three_elevation;
	}

	public void setThree_elevation(String three_elevation) {
		this.three_elevation = three_elevation;
	}

	public String getThree_supporting_name() {
		return three_supporting_name;
	}

	public void setThree_supporting_name(String three_supporting_name) {
		this.three_supporting_name = three_supporting_name;
	}

	public String getX() {
		return x;
	}

	public void setX(String x) {
		this.x = x;
	}

	public String getY() {
		return y;
	}

	public void setY(String y) {
		this.y = y;
	}

	public String getZ() {
		return z;
	}

	public void setZ(String z) {
		this.z = z;
	}
}
