/*
 * Single-field holder for a city name, stored exactly as set.
 */
package com.garrivik.bean;

/**
 * City of the area list.
 */
public class Location {

	private String city;

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}
}
