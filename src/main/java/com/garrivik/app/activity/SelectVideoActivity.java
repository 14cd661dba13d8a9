/*
 * Fills the whole screen with a VideoListFragment and is launched for a result with request code
 * 4.
 */
package com.garrivik.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.garrivik.app.base.BaseActivity;
import com.garrivik.app.fragment.VideoListFragment;

/**
 * 选择视频
 */
public class SelectVideoActivity extends BaseActivity {
	public static void start(Activity activity) {
		Intent intent = new Intent(activity, SelectVideoActivity.class);
		activity.startActivityForResult(intent, 4);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Looking up the tag first means a recreated activity keeps its restored fragment instead
		// of adding a second one.
		if (getSupportFragmentManager().findFragmentByTag("SelectVideoActivity") == null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(android.R.id.content, new VideoListFragment(), "SelectVideoActivity");
			transaction.commit();
		}
	}
}
