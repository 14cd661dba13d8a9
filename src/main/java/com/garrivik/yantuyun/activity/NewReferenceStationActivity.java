/*
 * Hosts the form for creating a reference station and passes it the device picked in a device
 * list. The activity adds the fragment once. Later it forwards the picker result to whichever
 * fragment sits in the container.
 */
package com.garrivik.yantuyun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garrivik.base.BaseActivity;
import com.garrivik.bean.Equipment;
import com.garrivik.fragment.NewReferenceStationFragment;
import com.garrivik.service.Controller;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;

/**
 * 新建基站: hosts NewReferenceStationFragment and hands it the device chosen in the picker.
 */
public class NewReferenceStationActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_reference_station);
		// On recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, NewReferenceStationFragment.newInstance()).commit();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The fragment opens the device picker from this activity, so its result comes here. Only
		// the first device is used; the label is "name(imei)".
		if (requestCode == Controller.REQUEST_ADD && resultCode == RESULT_OK) {
			ArrayList<Equipment> selects = (ArrayList<Equipment>) data.getSerializableExtra("selects");
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
			// An empty selection, or a different fragment in the container, leaves the form as it
			// is.
			if (selects.size() != 0 && fragment instanceof NewReferenceStationFragment) {
				Equipment e = selects.get(0);
				((NewReferenceStationFragment) fragment).refresh(e.getName() + "(" + e.getImei() + ")", e.getId(), e.getImei());
			}
		}
	}
}
