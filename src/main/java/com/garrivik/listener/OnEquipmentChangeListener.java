/*
 * Callback that receives the Equipment each time it changes.
 */
package com.garrivik.listener;

import com.garrivik.bean.Equipment;

public interface OnEquipmentChangeListener {
	void onChange(Equipment equipment);
}
