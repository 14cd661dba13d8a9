/*
 * Holds a supporting layer's name, distance and height text as a serializable bean whose natural
 * order is by name.
 */
package com.garrivik.bean;

import java.io.Serializable;

/**
 * Supporting layer met near a pile: its name and the elevation (or elevation range). Lists are
 * sorted by name.
 */
public class Suppporting implements Serializable, Comparable<Suppporting> {
	private static final long serialVersionUID = 1L;

	private double distance;
	private String height;
	private String name;

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int compareTo(Suppporting another) {
		// Uses plain String order, which is case-sensitive, so "B" sorts before "a". A null name
		// on either side throws NullPointerException.
		return name.compareTo(another.getName());
	}
}
