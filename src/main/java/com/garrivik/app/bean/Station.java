/*
 * Plain Serializable bean for one reference station, so a whole station can be put in an Intent or
 * Bundle. It holds no logic beyond its accessors.
 */
package com.garrivik.app.bean;

import java.io.Serializable;

/**
 * Reference station of the station list and details screens.
 */
public class Station implements Serializable {
	/**
	 * Kept fixed so a serialized copy still loads after fields are added; any new field reads as
	 * its default.
	 */
	private static final long serialVersionUID = 1L;

	private String address;
	private String brand;
	private String code;
	private int count;
	private String description;
	/**
	 * distance and rating are doubles and count, rank and type are ints, so they read 0 when never
	 * set, while the string fields stay null.
	 */
	private double distance;
	private String location;
	private String model;
	private String name;
	private String owner;
	private String phone;
	private int rank;
	private double rating;
	private String remark;
	private String status;
	private String title;
	private int type;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public double getRating() {
		return rating;
	}

	public void setRating(double rating) {
		this.rating = rating;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
