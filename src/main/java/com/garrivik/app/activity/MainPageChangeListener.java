/*
 * Keeps MainActivity's tab host in step with its pager: selecting page n makes tab n current, so
 * pages and tabs must be in the same order. Scroll callbacks are ignored.
 */
package com.garrivik.app.activity;

import android.support.v4.view.ViewPager;

/**
 * Swiping the main screen's pager selects the tab of the same index.
 */
class MainPageChangeListener implements ViewPager.OnPageChangeListener {
    final MainActivity activity;

    MainPageChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        activity.tabHost.setCurrentTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
