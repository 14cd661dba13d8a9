package com.garrivik.widget.slidingmenu;

import android.view.View;
import android.view.ViewGroup;

/**
 * Please note: if Activity you are using has not been inherited from
 * SlidingActivity and uses custom implementation methods showContent,
 * showMenu and showSecondaryMenu will not have any effect
 * 
 */
public interface SlidingActivityBase {
    /**
     * The overloads take a view with layout params, a bare view, or a layout resource ID for the
     * content placed behind the main view.
     */
    public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams);

    public void setBehindContentView(View view);

    public void setBehindContentView(int layoutResID);

    public SlidingMenu getSlidingMenu();

    public void toggle();

    public void showContent();

    public void showMenu();

    public void showSecondaryMenu();

    public void setSlidingActionBarEnabled(boolean b);
}
