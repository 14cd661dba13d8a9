/*
 * Reuses AddPointDialog's layout and buttons for pile positions. Its Builder copies a
 * PilePosition's number and coordinates into the inherited setters, and it overrides newDialog so
 * that create() builds an AddPileDialog.
 */
package com.garrivik.widget;

import android.content.Context;

import com.garrivik.bean.PilePosition;

/**
 * The point dialog for a pile position: the same four fields, filled from the pile being edited.
 */
public class AddPileDialog extends AddPointDialog {

	public AddPileDialog(Context context) {
		super(context);
	}

	public static class Builder extends AddPointDialog.Builder {

		public Builder(Context context) {
			super(context);
		}

		/**
		 * A null pile leaves the fields empty, for a new pile.
		 */
		public void setData(PilePosition data) {
			if (data != null) {
				setNo(data.getPile_no());
				setX(data.getX());
				setY(data.getY());
				setZ(data.getZ());
			}
		}

		/**
		 * create() calls this hook first, so the dialog it fills and returns is of this subclass.
		 */
		@Override
		AddPointDialog newDialog() {
			return new AddPileDialog(context);
		}
	}
}
