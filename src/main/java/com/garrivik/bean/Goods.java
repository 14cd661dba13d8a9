/*
 * Plain holder for a store item: its image, name, price and link, all Strings. The price stays
 * text, so it keeps whatever format it was set with and is never summed or compared as a number
 * here.
 */
package com.garrivik.bean;

/**
 * Goods of the store list.
 */
public class Goods {

	private String img;
	private String name;
	private String price;
	private String url;

	public void setImg(String img) {
		this.img = img;
	}

	public String getImg() {
		return img;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getPrice() {
		return price;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
