package com.garrivik.app.activity;
import android.view.View;
import android.view.ViewGroup;
class ScratchMainTestHook {
	static void dump(View v) { dump(v, ""); }
	static void dump(View v, String ind) {
		System.out.println(ind + v.getClass().getName() + " id=" + v.getId());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
	}
}
