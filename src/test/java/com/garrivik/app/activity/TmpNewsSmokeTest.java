package com.garrivik.app.activity;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import com.garrivik.app.bean.Order;
import com.garrivik.fragment.*;
import com.garrivik.yantuyun.TestSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TmpNewsSmokeTest {
	@Test
	public void smoke() throws Exception {
		TestSupport.backend();
		Robolectric.buildActivity(com.garrivik.yantuyun.activity.StoreActivity.class).setup().get();
		Robolectric.buildActivity(com.garrivik.yantuyun.activity.WebviewActivity.class, new Intent().putExtra("title", "t").putExtra("url", "http://files.example/x.html")).setup().get();
		Order o = new Order(); o.setPickupCode("1"); o.setReceiverName("2.00");
		Robolectric.buildActivity(GoodsPayActivity.class, new Intent().putExtra("order", o).putExtra("orderNo", "1").putExtra("totalPrice", "2.00").putExtra("payMethod", 2)).setup().get();
		Robolectric.buildActivity(GoodsBankTransferActivity.class, new Intent().putExtra("order", o)).setup().get();
		Robolectric.buildActivity(GoodsLogisticsActivity.class, new Intent().putExtra("company", "SF").putExtra("waybillNo", "1")).setup().get();
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, HelpSetMobileStationFragment.newInstance()).commitNow();
		host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, HelpSetPlaneFragment.newInstance()).commitNow();
		host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, HelpSetRefrenceStationFragment.newInstance()).commitNow();
		for (int i = 0; i < 50; i++) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(40); }
		System.out.println("TMP smoke ok");
	}
}
