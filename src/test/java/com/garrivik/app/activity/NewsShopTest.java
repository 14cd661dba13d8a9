/*
 * Drives the shop screens under Robolectric against the backend reached through TestSupport. Each
 * test seeds rows straight into the backend store, builds activities, clicks views and follows the
 * intents they start to reach the next screen. It then checks view text, toasts and the stored
 * order status. The seed and status helpers take the store's monitor, and tests poll with waitFor,
 * because screens load their data after the click returns. openOrder walks from the store menu
 * through the order list into one order's detail screen, and three of the order tests start from
 * it.
 */
package com.garrivik.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.app.fragment.GoodsOrderListFragment;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.TestSupport;
import com.garrivik.yantuyun.activity.NewsJobsTest;
import com.garrivik.yantuyun.activity.WebviewActivity;
import com.garrivik.yantuyun.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * Jobs 73-74: the store (the "my" screen's web shop, the goods grid and the cart) and an order:
 * listed, opened, paid (which stays unpaid here), cancelled; and the rules these rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsShopTest {

	/**
	 * Inserts the row while holding the store's own monitor, so the write cannot interleave with
	 * requests the screens are serving, and returns what the store's seed returns.
	 */
	private static JSONObject seed(String table, JSONObject row) throws Exception {
		BackendServer b = TestSupport.backend();
		synchronized (b.store()) {
			return b.store().seed(table, row);
		}
	}

	/**
	 * Reads one shopOrder row's status string by id under the same lock; the tests compare it with
	 * "0" for an unpaid order and with "1", which is what a cancel leaves.
	 */
	private static String status(String orderId) throws Exception {
		BackendServer b = TestSupport.backend();
		synchronized (b.store()) {
			return b.store().one("shopOrder", "id", orderId).getString("status");
		}
	}

	/** An order of two "Rain boots" (ware 7401) for the user. */
	private static void order(String id, String userId, String status) throws Exception {
		// The ware row always gets id 7401 and price "50", so an order of two gives 2 × 50 = 100,
		// the sum checked as "¥100.00" on the detail screen and as the cart total.
		seed("ware", new JSONObject().put("id", 7401).put("name", "Rain boots").put("detail", "size 42").put("imgurl", "upload/boots.jpg")
				.put("price", "50").put("time", "2024-05-01 10:00:00").put("discount", "1").put("cutPrice", "0").put("status", 0).put("storeId", "1"));
		// The wares entry links to the ware through itemId "7401" (a string) with itemCount 2.
		seed("shopOrder", new JSONObject().put("id", id).put("userId", userId).put("status", status).put("createTime", "2024-05-03 08:00:00")
				.put("receiver", "Li Wei").put("mobile", "13874000000").put("address", "Hubei").put("addressDetail", "Site 3")
				.put("company", "Crew A").put("packagecompany", "SF").put("yundanhao", "SF123")
				.put("wares", new JSONArray().put(new JSONObject().put("itemId", "7401").put("itemCount", 2))));
	}

	/** The order list of the store menu, and the detail screen of its order with this number. */
	private static GoodsOrderDetailActivity openOrder(String account, String orderId) throws Exception {
		StoreActivity1 store = Robolectric.buildActivity(StoreActivity1.class).setup().get();
		// Position 1 of the store menu opens the order list; the shadow records the started intent
		// rather than launching it, so the list is built from that intent below.
		new MenuItemClickListener(store).onItemClick(null, 1, 1);
		Intent list = shadowOf(store).getNextStartedActivity();
		GoodsOrderListActivity orders = Robolectric.buildActivity(GoodsOrderListActivity.class, list).setup().get();
		ListView listView = (ListView) orders.findViewById(R.id.listView);
		// The list fills only after its reply arrives, so the test polls until the adapter reports
		// more than two entries before searching it.
		TestSupport.waitFor(() -> listView.getAdapter().getCount() > 2);
		// Stays -1 if no Order row carries this number; because the loop does not break, the last
		// matching row wins.
		int row = -1;
		for (int i = 0; i < listView.getCount(); i++)
			if (listView.getItemAtPosition(i) instanceof com.garrivik.app.bean.Order
					&& orderId.equals(((com.garrivik.app.bean.Order) listView.getItemAtPosition(i)).getOrderNo())) row = i;
		// The detail screen is started for a result, which is why the next line reads
		// getNextStartedActivityForResult.
		listView.performItemClick(null, row, 0);
		Intent open = shadowOf(orders).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(GoodsOrderDetailActivity.class, open).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void job73_theMyScreenOpensTheWebShopAndGoodsGoIntoTheCart() throws Exception {
		// First half: the "my" screen entry must open the web view with the shop address in its
		// "url" extra.
		Intent web = NewsJobsTest.fromMyScreen("13870000083", R.id.layout04);
		assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://store.example/s/000000000?wfr=c", web.getStringExtra("url"));

		// Only the ware row matters here; user "0" just fills the order's userId.
		order("7300", "0", "0");
		StoreActivity1 store = Robolectric.buildActivity(StoreActivity1.class).setup().get();
		GridView grid = (GridView) store.findViewById(R.id.gridview);
		TestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		// A null convertView makes the adapter inflate a fresh cell; its cart button still updates
		// the activity's counter, which is what the "2" badge proves after two clicks.
		View cell = grid.getAdapter().getView(0, null, grid);
		assertEquals("Rain boots", ((TextView) cell.findViewById(R.id.name)).getText().toString());
		cell.findViewById(R.id.add_cart).performClick();
		cell.findViewById(R.id.add_cart).performClick();
		assertEquals("2", text(store, R.id.carsNumber));

		store.findViewById(R.id.goods_car).performClick();
		Intent cart = shadowOf(store).getNextStartedActivityForResult().intent;
		GoodsCarActivity car = Robolectric.buildActivity(GoodsCarActivity.class, cart).setup().get();
		// Two clicks on the same ware give one cart row holding count 2, and the total is
		// formatted from 100f, that is 2 × 50.
		assertEquals(1, ((ListView) car.findViewById(R.id.listView)).getAdapter().getCount());
		assertEquals(String.format(car.getString(R.string.cart_total), 100f), text(car, R.id.total));
	}

	@Test
	public void job74_anOrderIsOpenedFromTheListPaidByWechatWhichStaysUnpaidAndCancelled() throws Exception {
		String uid = TestSupport.user("13870000084", "pw1234").getString("id");
		TestSupport.login("13870000084", "pw1234");
		order("7401", uid, "0");
		GoodsOrderDetailActivity detail = openOrder("13870000084", "7401");
		assertEquals(detail.getString(R.string.wait_pay), text(detail, R.id.order_status));
		assertEquals("Li Wei", text(detail, R.id.receiver_name));
		assertEquals("¥100.00", text(detail, R.id.goods_money));
		assertEquals(1, ((LinearLayout) detail.findViewById(R.id.goodslayout)).getChildCount());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.paylayout).getVisibility());

		detail.findViewById(R.id.pay_wechat).performClick();
		detail.findViewById(R.id.sure).performClick();
		// The toast appears only after the payment request returns, so the test polls for it; the
		// status check below shows that the attempt wrote nothing.
		TestSupport.waitFor(() -> detail.getString(R.string.not_support_the_payment_function).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", status("7401"));
		assertEquals(detail.getString(R.string.wait_pay), text(detail, R.id.order_status));

		detail.findViewById(R.id.cancel_order).performClick();
		TestSupport.waitFor(() -> detail.isFinishing());
		// 5003 is the result code the detail screen hands back to the list that started it for a
		// result.
		assertEquals(5003, shadowOf(detail).getResultCode());
		assertEquals("1", status("7401"));
	}

	@Test
	public void aPaymentReportedUnpaidIsShownAndTheOrderStaysUnpaid() throws Exception {
		String uid = TestSupport.user("13870000085", "pw1234").getString("id");
		TestSupport.login("13870000085", "pw1234");
		order("7402", uid, "0");
		GoodsOrderDetailActivity detail = openOrder("13870000085", "7402");

		// The detail screen listens for the local "payResult" broadcast; a data value of -1 must
		// produce the failure toast.
		Intent fail = new Intent("payResult").putExtra("data", -1);
		LocalBroadcastManager.getInstance(detail).sendBroadcast(fail);
		TestSupport.waitFor(() -> detail.getString(R.string.pay_money_fail).equals(ShadowToast.getTextOfLatestToast()));

		// errCode -2 sent to the pay entry screen must produce the cancel toast and close that
		// screen, and the order must stay "0" through both reports.
		PayResp cancelled = new PayResp();
		cancelled.errCode = -2;
		WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).create().get();
		entry.onResp(cancelled);
		TestSupport.waitFor(() -> detail.getString(R.string.pay_money_cancel).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(entry.isFinishing());
		assertEquals("0", status("7402"));
	}

	// The user pays an order opened by its number (as the pay screen opens it): it reloads as paid, its goods listed once
	@Test
	public void aPaidOrderReloadsWithItsGoodsListedOnce() throws Exception {
		String uid = TestSupport.user("13870000087", "pw1234").getString("id");
		TestSupport.login("13870000087", "pw1234");
		order("7404", uid, "0");
		// Opened directly through the "orderId" extra, without going through the list.
		GoodsOrderDetailActivity detail = Robolectric.buildActivity(GoodsOrderDetailActivity.class,
				new Intent().putExtra("orderId", "7404")).setup().get();
		TestSupport.waitFor(() -> detail.getString(R.string.wait_pay).equals(text(detail, R.id.order_status)));
		// Seeding the same id with status "2" changes the stored order, so the reload that errCode
		// 0 triggers must show the wait_send state.
		seed("shopOrder", new JSONObject().put("id", "7404").put("status", "2"));
		PayResp paid = new PayResp();
		paid.errCode = 0;
		Robolectric.buildActivity(WXPayEntryActivity.class).create().get().onResp(paid);
		TestSupport.waitFor(() -> detail.getString(R.string.wait_send).equals(text(detail, R.id.order_status)));
		// One child in goodslayout after the reload shows that the goods were replaced rather than
		// appended a second time.
		assertEquals(1, ((LinearLayout) detail.findViewById(R.id.goodslayout)).getChildCount());
	}

	// The goods list loads empty: the list stays shown beside the empty notice, so a pull can refresh it
	@Test
	public void anEmptyGoodsListCanStillBePulled() throws Exception {
		com.garrivik.yantuyun.activity.StoreActivity store = Robolectric.buildActivity(com.garrivik.yantuyun.activity.StoreActivity.class).setup().get();
		TestSupport.waitFor(() -> store.findViewById(R.id.layout01).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, store.findViewById(R.id.listView).getVisibility());
	}

	@Test
	public void anOrderCancelledElsewhereIsNotChangedAgain() throws Exception {
		String uid = TestSupport.user("13870000086", "pw1234").getString("id");
		TestSupport.login("13870000086", "pw1234");
		order("7403", uid, "0");
		GoodsOrderDetailActivity detail = openOrder("13870000086", "7403");
		// The status is changed on the server behind the open screen, so the cancel must be
		// refused with cancel_failure, the screen stays open and the status stays "1".
		seed("shopOrder", new JSONObject().put("id", "7403").put("status", "1"));

		detail.findViewById(R.id.cancel_order).performClick();
		TestSupport.waitFor(() -> detail.getString(R.string.cancel_failure).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!detail.isFinishing());
		assertEquals("1", status("7403"));
	}

}
