/*
 * One listener serves two QuickAction menus; the constructor used sets exactly one of activity and
 * store and leaves the other null. onItemClick checks store first and handles its two ids.
 * Otherwise it dispatches actionId to the station screen's work: background tasks, a fragment
 * swap, dialogs or the device picker. An id with no case, such as 2, does nothing.
 */
package com.garrivik.app.activity;

import com.garrivik.app.fragment.LocationFragment;
import com.garrivik.bean.Equipment;
import com.garrivik.service.Controller;
import com.garrivik.widget.quickaction.QuickAction;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;

/**
 * Items of the station menu: 0 collect, 1 modify the parameters (its position), 3 reset the use
 * password, 4 change the device, 5 cancel the project's reference station, 6 device settings.
 */
class MenuItemClickListener implements QuickAction.OnActionItemClickListener {
	final RefrenceStationDetailsActivity activity;
	/** The store's menu: 0 the cart, 1 my orders. */
	final StoreActivity1 store;

	MenuItemClickListener(RefrenceStationDetailsActivity activity) {
		this.activity = activity;
		this.store = null;
	}

	MenuItemClickListener(StoreActivity1 store) {
		this.activity = null;
		this.store = store;
	}

	@Override
	public void onItemClick(QuickAction source, int pos, int actionId) {
		// store is non-null only through the second constructor, so activity is never null in the
		// switch below.
		if (store != null) {
			if (actionId == 0) {
				GoodsCarActivity.start(store);
			} else if (actionId == 1) {
				GoodsOrderListActivity.start(store);
			}
			return;
		}
		switch (actionId) {
		case 0:
			// CancelStationTask below is created the same way, as an inner-class instance bound to
			// the activity, and runs as a fresh task on each click.
			activity.new CollectionTask().execute();
			break;
		case 1:
			// addToBackStack lets back return to the station view. commitAllowingStateLoss lets
			// the swap run even after state was saved, at the cost of the swap being lost on
			// restore.
			activity.getSupportFragmentManager().beginTransaction()
					.replace(R.id.container, LocationFragment.newInstance(activity.project, null, activity.station))
					.addToBackStack(null).commitAllowingStateLoss();
			break;
		case 3:
			activity.showResetPasswordDialog();
			break;
		case 4:
			// The picker answers request 26 with the chosen device under "selects".
			Controller.getController(activity).goSelectEquipmentActivity(activity, new ArrayList<Equipment>(), 7, 3, false);
			break;
		case 5:
			activity.new CancelStationTask().execute();
			break;
		case 6:
			activity.showEquipmentMenu();
			break;
		}
	}
}
