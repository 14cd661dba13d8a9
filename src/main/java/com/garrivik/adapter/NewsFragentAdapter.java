/*
 * Serves the news pages to a ViewPager and names each one from the news_tabs string array, which
 * is read once in the constructor.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.garrivik.yantuyun.R;

import java.util.List;

/**
 * Pages of the news screen; the tab strip takes their titles from the news_tabs array, in page
 * order.
 */
public class NewsFragentAdapter extends FragmentPagerAdapter {
	private List<Fragment> list;
	private String[] titles;

	public NewsFragentAdapter(Activity activity, FragmentManager fm, List<Fragment> list) {
		super(fm);
		this.list = list;
		this.titles = activity.getResources().getStringArray(R.array.news_tabs);
	}

	@Override
	public Fragment getItem(int position) {
		return list.get(position);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Pages past the end of the array get an empty title: with 3 titles and 4 pages, page 3
		// shows "".
		return position < titles.length ? titles[position] : "";
	}
}
