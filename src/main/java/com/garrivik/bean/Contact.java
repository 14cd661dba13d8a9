/*
 * Serializable value object for one address-book user. It holds profile text fields, int flags for
 * admin, friend and type, a selected flag and a sortKey. compareTo orders contacts by sortKey
 * alone, so Collections.sort on a contact list arranges them in the key's natural String order.
 * Every element needs a non-null sortKey before such a sort.
 */
package com.garrivik.bean;

import java.io.Serializable;

/**
 * Contact (a user) of the address book. Lists of contacts are sorted by sortKey, the pinyin
 * initials of the name.
 */
public class Contact implements Serializable, Comparable<Contact> {
	/**
	 * Fixed version id: changing it breaks deserialization of contacts written before the change.
	 */
	private static final long serialVersionUID = 1L;

	private String address;
	/**
	 * int flags default to 0 when never set.
	 */
	private int admin;
	private String age;
	private String email;
	private int friend;
	private String gender;
	private String id;
	private String img;
	private String introduce;
	private String inviter;
	private String mobile;
	private String name;
	private boolean selected;
	private String sortKey;
	private int type;
	/**
	 * username has a setter only; no getter reads it back.
	 */
	private String username;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getAdmin() {
		return admin;
	}

	public void setAdmin(int admin) {
		this.admin = admin;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public int getFriend() {
		return friend;
	}

	public void setFriend(int friend) {
		this.friend = friend;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getIntroduce() {
		return introduce;
	}

	public void setIntroduce(String introduce) {
		this.introduce = introduce;
	}

	public String getInviter() {
		return inviter;
	}

	public void setInviter(String inviter) {
		this.inviter = inviter;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getSortKey() {
		return sortKey;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Uses String.compareTo, which is case-sensitive and compares UTF-16 code units: with keys "B"
	 * and "a", "B" sorts first because 'B' is 66 and 'a' is 97. Equal keys compare as 0, so a
	 * stable sort keeps such contacts in their input order. A null sortKey on either contact
	 * throws NullPointerException.
	 */
	@Override
	public int compareTo(Contact another) {
		return sortKey.compareTo(another.getSortKey());
	}
}
