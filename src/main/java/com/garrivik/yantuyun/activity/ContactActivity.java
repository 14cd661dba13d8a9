/*
 * Shows a ContactFragment in R.id.container of the activity_contact layout.
 */
package com.garrivik.yantuyun.activity;

import android.os.Bundle;

import com.garrivik.base.BaseActivity;
import com.garrivik.fragment.ContactFragment;
import com.garrivik.yantuyun.R;

/**
 * 联系人：承载联系人列表（我的群组在其列表头）。
 */
public class ContactActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);
		// after a restart the fragment manager brings the list back by itself
		if (savedInstanceState == null) {
			// Adding the fragment only on a fresh start avoids a second ContactFragment stacked
			// over the restored one.
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new ContactFragment()).commit();
		}
	}
}
