/*
 * Shows a swipeable news screen of four pages: three NewsFragmentMoudel pages built with keys "0",
 * "1" and "2", and an ActivityFragment page at index 3. Every page gets the user id read from the
 * "config" preferences. onCreate builds the fragment list and adapter before initViews binds them
 * to the ViewPager and tab strip. The add button is shown only while page 3 is selected, and it
 * opens AddNewsActivityActivity. Results for request codes 1 and 1001 are handed on to the
 * ActivityFragment page.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.garrivik.adapter.NewsFragentAdapter;
import com.garrivik.fragment.ActivityFragment;
import com.garrivik.fragment.NewsFragmentMoudel;
import com.garrivik.widget.PagerSlidingTabStrip;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.List;

public class NewsActivity extends FragmentActivity implements View.OnClickListener {
	public static interface OnTrendsTabChangerListener {
		public void onTrendsTabChanger(int index);
	}

	private FragmentTabHost tabHost;
	private ViewPager viewPager;
	private PagerSlidingTabStrip tabStrip;
	private NewsFragentAdapter adapter;
	/**
	 * Starts at 0, so the first page opens selected. The add button keeps its layout visibility
	 * until the first page change, because only onPageSelected changes it.
	 */
	private int currentPos = 0;
	private List<Fragment> fragmentList = new ArrayList<Fragment>();
	private Context context;
	private String userId;
	private Button callBack,addTrends;
	/**
	 * Kept apart from fragmentList so that onActivityResult can forward results straight to the
	 * page at index 3.
	 */
	private ActivityFragment fragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		context = this;
		//加载ViewPage Fragment 需要传递 参数
		SharedPreferences preference = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// Falls back to an empty string when no "userid" was saved, and that value is still passed
		// to every page and to AddNewsActivityActivity.
		userId = preference.getString("userid", "");
		fragmentList.add(NewsFragmentMoudel.newInstance("0",userId));
		fragmentList.add(NewsFragmentMoudel.newInstance("1",userId));
		fragmentList.add(NewsFragmentMoudel.newInstance("2",userId));
		fragment = ActivityFragment.newInstance("0",userId);
		fragmentList.add(fragment);
		// The adapter must exist before initViews runs, because initViews attaches it to the
		// ViewPager.
		adapter = new NewsFragentAdapter(this, getSupportFragmentManager(), fragmentList);
		initViews();
	}

	private void initViews() {
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(adapter);
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabStrip);
		tabStrip.setViewPager(viewPager);
		viewPager.setCurrentItem(currentPos);
		callBack = (Button) findViewById(R.id.back_button);
		addTrends = (Button) findViewById(R.id.add);
		callBack.setOnClickListener(this);
		addTrends.setOnClickListener(this);
		adapter.notifyDataSetChanged();
		setListener();
	}

	private void setListener() {
		tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentPos = position;
				// Index 3 is the ActivityFragment page, added last in onCreate, so new entries can
				// only be added from that page.
				if (currentPos == 3)
					addTrends.setVisibility(View.VISIBLE);
				else
					addTrends.setVisibility(View.GONE);
				if (NewsActivity.this instanceof OnTrendsTabChangerListener) {
					OnTrendsTabChangerListener changeListener = (OnTrendsTabChangerListener) NewsActivity.this;
					changeListener.onTrendsTabChanger(position);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * Starts the screen with no extras, because onCreate reads the user id from preferences
	 * instead.
	 */
	public static void jum(Activity activity) {
		Intent intent = new Intent(activity, NewsActivity.class);
		activity.startActivity(intent);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.add:
			AddNewsActivityActivity.jump(this, userId, "0");
			break;

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results with request code 1001 or 1 reach the ActivityFragment page, and
		// the superclass alone sees every other result.
		if(requestCode == 1001 && resultCode == Activity.RESULT_OK){
			fragment.onActivityResult(requestCode,resultCode,data);
		}
		if(requestCode ==1 && resultCode == Activity.RESULT_OK){
			fragment.onActivityResult(requestCode,resultCode,data);
		}
	}
}
