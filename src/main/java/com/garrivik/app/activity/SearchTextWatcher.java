/*
 * Reacts to changes in the station search box on the reference station list.
 */
package com.garrivik.app.activity;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

/**
 * Typing narrows the loaded stations to the ones whose name or IMEI holds the text; clearing the
 * text loads the nearby stations again.
 */
class SearchTextWatcher implements TextWatcher {
	final ReferenceStationListActivity activity;

	SearchTextWatcher(ReferenceStationListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Trimming makes text of only spaces count as empty; the keyword is stored on the activity
		// before either call below.
		activity.searchKeyword = s.toString().trim();
		if (TextUtils.isEmpty(activity.searchKeyword)) {
			// While a lookup runs, clearing the box starts no second one.
			if (!activity.isSearching)
				activity.startTimedLookup();
		} else {
			activity.filterStations();
		}
	}
}
