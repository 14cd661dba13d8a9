/*
 * Long-click listener that always returns false, so a long press is never consumed and takes no
 * action here.
 */
package com.garrivik.app.activity;

import android.view.View;
import android.widget.AdapterView;

class SelectCollectionLongClickListener implements AdapterView.OnItemLongClickListener {
	final SelectCollectionActivity activity;

	SelectCollectionLongClickListener(SelectCollectionActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return false;
	}
}
