/*
 * Looks up the cities of a province from a string array resource. get builds fresh Location
 * objects with only the city set, and getProfessionList always returns an empty list.
 */
package com.garrivik.db;

import android.content.Context;

import com.garrivik.bean.Location;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Area data of the select-area screen: the cities of each province, read from the array
 * area_city (each item is the province followed by its cities, split by spaces). A province
 * with no item (the municipalities and regions) has no cities.
 */
public class CommonDB {

	private Context context;

	public CommonDB(Context context) {
		this.context = context;
	}

	public List<Location> get(String province) {
		List<Location> list = new ArrayList<Location>();
		for (String item : context.getResources().getStringArray(R.array.area_city)) {
			// Splits on single spaces, and the first token must equal the province exactly. Every
			// matching item adds its cities, so an unknown province gives an empty list.
			String[] names = item.split(" ");
			if (names[0].equals(province)) {
				for (int i = 1; i < names.length; i++) {
					Location location = new Location();
					location.setCity(names[i]);
					list.add(location);
				}
			}
		}
		return list;
	}

	/**
	 * The app keeps no profession data, so no department has professions.
	 */
	public List<String> getProfessionList(String department) {
		return new ArrayList<String>();
	}
}
