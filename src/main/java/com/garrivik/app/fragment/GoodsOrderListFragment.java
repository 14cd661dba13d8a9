/*
 * Shows the signed-in user's orders in a pull-to-refresh list, fetched twenty at a time from
 * ShopApi.listOrder with the userid and token kept in the "config" preferences. LoadOrdersTask
 * does the fetch off the UI thread and parses each entry with parseOrder. Back on the UI thread it
 * appends the page to orders, which OrderAdapter draws. The scroll listener starts the next page
 * and onActivityResult starts a reload. Both share pageIndex, totalCount and the loading flag, and
 * loading keeps a second page load from starting while one is running.
 */
package com.garrivik.app.fragment;

import app.util.NetworkUtils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.app.base.BaseFragment;
import com.garrivik.app.bean.ExtraBundle;
import com.garrivik.app.bean.Order;
import com.garrivik.app.bean.OrderItem;
import com.garrivik.app.service.api.ShopApi;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的订单: the user's orders, newest first, a page at a time. A tap opens the order; pulling
 * down loads it again from page 1.
 */
public class GoodsOrderListFragment extends BaseFragment {
	/**
	 * Indexed by the numeric order status from the reply's status value: 0 shows wait_pay, 2
	 * wait_send and 5 returned_and_refunded, and any other number shows no status text.
	 */
	private static final int[] STATES = { R.string.wait_pay, R.string.cancel_ordered, R.string.wait_send,
			R.string.sure_receive, R.string.received, R.string.returned_and_refunded };
	PullToRefreshListview listView;
	View footerView;
	View emptyView;
	List<Order> orders = new ArrayList<Order>();
	BaseAdapter adapter;
	/**
	 * The next page to ask for, starting at 1; it moves on only after a page loads, so a failed
	 * page is asked for again on the next scroll to the end.
	 */
	int pageIndex = 1;
	/**
	 * The server's count of all orders, taken from each successful reply; the list is complete
	 * once orders holds this many.
	 */
	private int totalCount = 0;
	/**
	 * Set from onPreExecute until onPostExecute of a LoadOrdersTask; the scroll listener starts no
	 * page while it is set.
	 */
	private boolean loading = false;
	private String userId, token;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_goods_order_list, container, false);
		// A missing userid or token is read as an empty string and is still sent to the server.
		userId = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE).getString("userid", "");
		token = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE).getString("token", "");
		listView = (PullToRefreshListview) view.findViewById(R.id.listView);
		emptyView = view.findViewById(R.id.empty);
		footerView = inflater.inflate(R.layout.listview_footer, null);
		// The footer is added before setAdapter, which ListView on older Android versions
		// requires; it stays hidden until a reply shows that more orders remain.
		listView.addFooterView(footerView);
		footerView.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
		adapter = new OrderAdapter();
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new OrderListRefreshListener(this));
		listView.setOnItemClickListener(new OrderListItemClickListener(this));
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The next page loads when the list stops at its end while orders remain.
				if (scrollState == SCROLL_STATE_IDLE && !loading && orders.size() < totalCount
						&& view.getLastVisiblePosition() == view.getCount() - 1) {
					new LoadOrdersTask().execute();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The list itself also gets every scroll position, alongside the paging check
				// above.
				listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
		// The first page loads as soon as the view exists.
		new LoadOrdersTask().execute();
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 5003: the order was cancelled or received, so the list is loaded again.
		if (resultCode == 5003) {
			new OrderListRefreshListener(this).onRefresh();
		}
	}

	/**
	 * One order of the list reply: the same keys as the order detail reply.
	 */
	static Order parseOrder(JSONObject object) {
		Order order = new Order();
		// All order fields come from the DetailOrder object and land in the setters exactly as
		// listed, so OrderAdapter reads the status through getExtraInfo, the total through
		// getReceiverName and the creation time through getStatus.
		JSONObject detail = object.optJSONObject("DetailOrder");
		order.setShopName(detail.optString("address"));
		order.setShopAddress(detail.optString("addressDetail"));
		order.setCustomerName(detail.optString("company"));
		order.setPickupCode(detail.optString("id"));
		order.setPhone(detail.optString("mobile"));
		order.setSortKey(detail.optString("note"));
		order.setPayTime(detail.optString("payTime"));
		order.setShippingFee(detail.optString("receiver"));
		order.setInvoiceTitle(detail.optString("salesmanNo"));
		order.setNote(detail.optString("sendTime"));
		order.setExtraInfo(detail.optString("status"));
		order.setReceiverName(detail.optString("totalPrice"));
		order.setOrderId(detail.optString("userId"));
		order.setStatus(detail.optString("createTime"));
		order.setPayType(detail.optString("packagecompany"));
		order.setExpireTime(detail.optString("yundanhao"));
		order.setCouponCode(detail.optString("taxNo"));
		// discountPrice is read as a double and narrowed to float; a missing key gives NaN.
		order.setWeight((float) detail.optDouble("discountPrice"));
		order.setExtraType(detail.optString("extraType"));
		order.setRemark(detail.optString("extraData"));
		List<OrderItem> items = new ArrayList<OrderItem>();
		JSONArray wares = object.optJSONArray("DetailOrderWares");
		// A missing DetailOrderWares array leaves the order with an empty item list instead of
		// failing.
		for (int i = 0; wares != null && i < wares.length(); i++) {
			JSONObject ware = wares.optJSONObject(i);
			OrderItem item = new OrderItem();
			item.setSum(ware.optString("imgurl"));
			item.setQuantity(ware.optInt("itemCount"));
			item.setBase(ware.optString("itemId"));
			item.setCost(ware.optString("WaresName"));
			item.setPrice(ware.optString("itemPrice"));
			item.setMultiplier(ware.optString("discount"));
			item.setDiscount(ware.optString("cutPrice"));
			item.setSelectedIndex(ware.optInt("status"));
			item.setRate(ware.optString("storeId"));
			items.add(item);
		}
		order.setItems(items);
		return order;
	}

	/**
	 * Loads page pageIndex and reports the outcome in an ExtraBundle: flag true on success,
	 * otherwise name holds the message to show.
	 */
	class LoadOrdersTask extends AsyncTask<String, String, ExtraBundle> {
		/**
		 * Filled on the background thread and merged into orders only on the UI thread, so the
		 * adapter never sees a half-parsed page.
		 */
		private List<Order> page = new ArrayList<Order>();

		@Override
		protected void onPreExecute() {
			loading = true;
		}

		@Override
		protected ExtraBundle doInBackground(String... params) {
			ExtraBundle bundle = new ExtraBundle();
			if (NetworkUtils.isNetworkAvailable(context)) {
				try {
					// The page size is fixed at 20; both numbers go to the API as strings.
					JSONObject jsonObject = new JSONObject(ShopApi.listOrder(userId, token, pageIndex + "", "20"));
					// Code 2 is success; any other code shows the reply's desc text.
					if (jsonObject.optInt("code") == 2) {
						JSONObject result = jsonObject.optJSONObject("result");
						// totalCount is refreshed from every successful reply, so a count that
						// changed on the server moves the end of the list.
						totalCount = result.optInt("totalCount");
						JSONArray list = result.optJSONArray("list");
						for (int i = 0; i < list.length(); i++) {
							page.add(parseOrder(list.optJSONObject(i)));
						}
						bundle.setFlag(true);
					} else {
						bundle.setName(jsonObject.optString("desc"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					bundle.setName(getString(R.string.cannot_connection_server));
				}
			} else {
				bundle.setName(getString(R.string.no_connection));
			}
			return bundle;
		}

		@Override
		protected void onPostExecute(ExtraBundle result) {
			// loading is cleared before the isAdded check, so a detached fragment never keeps it
			// set.
			loading = false;
			if (!isAdded()) return;
			// Ends the pull animation for first loads and refreshes alike.
			listView.onRefreshComplete();
			if (result.isFlag()) {
				orders.addAll(page);
				pageIndex++;
			} else {
				Toast.makeText(context, result.getName(), Toast.LENGTH_SHORT).show();
			}
			adapter.notifyDataSetChanged();
			// With totalCount 45, after pages 1 and 2 the count of 40 is below 45 and keeps the
			// footer shown; page 3 brings 45 and hides it.
			footerView.setVisibility(orders.size() < totalCount ? View.VISIBLE : View.GONE);
			// The empty view shows only when a load, failed or not, leaves no orders.
			emptyView.setVisibility(orders.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	private class OrderAdapter extends BaseAdapter {
		public int getCount() {
			return orders.size();
		}

		public Object getItem(int position) {
			return orders.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_goods_order, null);
			}
			Order order = orders.get(position);
			// -1 covers a status that is missing or not a number, and it shows as blank text.
			int state = -1;
			try {
				state = Integer.parseInt(order.getExtraInfo());
			} catch (NumberFormatException e) {
			}
			((TextView) convertView.findViewById(R.id.order_no)).setText(order.getOrderNo());
			((TextView) convertView.findViewById(R.id.order_status)).setText(state >= 0 && state < STATES.length
					? getString(STATES[state]) : "");
			((TextView) convertView.findViewById(R.id.goods_money)).setText("¥" + order.getReceiverName());
			((TextView) convertView.findViewById(R.id.create_time)).setText(order.getStatus());
			return convertView;
		}
	}
}
