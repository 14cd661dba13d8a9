package com.garrivik.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled list of actions. Picking one closes the sheet and passes the action's index, in the
 * order added, as which.
 */
public class ActionSheetDialog {

	public static class ActionSheetBuilder {
		private Context context;
		private int title;
		private List<String> items = new ArrayList<String>();
		private DialogInterface.OnClickListener itemClickListener;

		public ActionSheetBuilder(Context context) {
			this.context = context;
		}

		public void setTitle(int titleId) {
			this.title = titleId;
		}

		public void addItem(String item) {
			items.add(item);
		}

		public void setOnItemClickListener(DialogInterface.OnClickListener listener) {
			this.itemClickListener = listener;
		}

		public void show() {
			new AlertDialog.Builder(context).setTitle(title)
					.setItems(items.toArray(new String[items.size()]), itemClickListener)
					.show();
		}
	}
}
