package com.garrivik.app.activity;

import android.view.View;
import android.view.ViewGroup;
import com.garrivik.yantuyun.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import android.support.v4.app.FragmentTabHost;

@RunWith(RobolectricTestRunner.class)
public class ScratchMainTest {
	static void dump(View v, String ind) {
		System.out.println(ind + v.getClass().getName() + " id=" + v.getId());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
	}
	@Test public void t() throws Exception {
		try {
			Robolectric.buildActivity(MainActivity.class).setup();
		} catch (Throwable e) { e.printStackTrace(); }
	}
}
