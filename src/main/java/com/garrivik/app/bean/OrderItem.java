/*
 * Describes one goods line, carried between screens as Serializable. Values stay as received
 * strings, and getProfit turns price, multiplier and discount into the unit price paid.
 */
package com.garrivik.app.bean;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Goods line of an order or of the store list: base is the goods id, cost its name, sum its image,
 * price the unit price, multiplier the discount rate and discount the price cut.
 */
public class OrderItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String base;
	private String code;
	private String cost;
	private String discount;
	private String extra;
	private String multiplier;
	private String price;
	/**
	 * Whole items; getProfit ignores it and prices a single item.
	 */
	private int quantity;
	private String rate;
	private int selectedIndex;
	private String sum;
	private String unit;

	public String getBase() {
		return base;
	}

	public void setBase(String base) {
		this.base = base;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCost() {
		return cost;
	}

	public void setCost(String cost) {
		this.cost = cost;
	}

	public String getDiscount() {
		return discount;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getMultiplier() {
		return multiplier;
	}

	public void setMultiplier(String multiplier) {
		this.multiplier = multiplier;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setRate(String rate) {
		this.rate = rate;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public String getSum() {
		return sum;
	}

	public void setSum(String sum) {
		this.sum = sum;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	/**
	 * Price actually paid for one item: price times the discount rate, less the price cut. An
	 * empty rate counts as 1 and an empty cut as 0.
	 */
	public float getProfit() {
		// Float.valueOf throws NullPointerException on a null price and NumberFormatException on
		// an empty or non-numeric one, so price must hold a number before this is called.
		float value = Float.valueOf(price);
		if (!TextUtils.isEmpty(multiplier)) {
			// For example, price "100", multiplier "0.8" and discount "5" give 100 × 0.8 = 80,
			// then 80 − 5 = 75. The rate applies before the cut, so the cut itself is never
			// scaled.
			value *= Float.valueOf(multiplier);
		}
		if (!TextUtils.isEmpty(discount)) {
			value -= Float.valueOf(discount);
		}
		// There is no lower bound: a cut larger than the discounted price yields a negative value.
		return value;
	}
}
