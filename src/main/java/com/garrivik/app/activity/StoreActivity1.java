/*
 * Shows a grid of shop goods loaded from ShopApi next to a badge that counts what is already in
 * the local cart. The goodsItems list is shared with the grid adapter and is changed in place.
 * LoadGoodsTask fetches a page on a background thread, parses it into a list of its own, then
 * appends that list to goodsItems on the main thread. A pull-down refresh and a tap on the
 * empty-hint layout both start the load again. The cart badge is recounted from CartDatabase at
 * creation and whenever a result returns to this screen.
 */
package com.garrivik.app.activity;

import app.core.module.db.CartDatabase;
import app.util.ResUtils;
import app.util.NetworkUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrivik.app.base.BaseActivity;
import com.garrivik.app.bean.OrderItem;
import com.garrivik.app.bean.ExtraBundle;
import com.garrivik.app.service.api.ShopApi;
import com.garrivik.widget.PullToRefreshView;
import com.garrivik.widget.popup.PopupMenu;
import com.garrivik.widget.popup.MenuItem;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import app.adapter.GoodsListAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreActivity1 extends BaseActivity implements View.OnClickListener,PullToRefreshView.OnHeaderRefreshListener{
	private GridView gridView;
	private DisplayImageOptions displayOptions;
	private ImageLoader imageLoader;
	private Button backButton;
	private Button goodsCarButton;
	private Button menuButton;
	private LinearLayout hintLayout;
	private LinearLayout progressLayout;
	private TextView carsNumberText;
	private PullToRefreshView refreshView;
	private CartDatabase goodsDataSource;
	/**
	 * Read from the "config" preferences in onCreate; an empty string if absent. Sent with every
	 * goods request.
	 */
	String userId;
	String token;
	private List<OrderItem> goodsList;
	private int carCount=0;
	private GoodsListAdapter adapter;
	/**
	 * Written by the background task from the response and compared with the shown count in
	 * onPostExecute.
	 */
	private int totalCount = 0;
	/**
	 * Sent as a string. Both reloads reset it to 1, and the shown code never increases it, so
	 * every request asks for page 1 with up to 100 entries.
	 */
	private int pageIndex = 1;
	private String pageSize = "100";
	private String sortOrder="time";
	private String filterFlag="false";
	/**
	 * Gains the base value of each cart item on every recount; being a set, repeated values are
	 * kept once.
	 */
	private Set<String> storeIds = new HashSet<String>();
	/**
	 * The same instance is handed to GoodsListAdapter, so it must be cleared and filled in place
	 * rather than replaced.
	 */
	private List<OrderItem> goodsItems = new ArrayList<OrderItem>();
		private int pendingCount = 0;
		private int loadedCount = 0;
	public static void start(Activity activity){
		activity.startActivity(new Intent(activity, StoreActivity1.class));
	}
	/**
	 * 初始化
	 */
	private void initImageOptions(Context context){
		imageLoader = ImageLoader.getInstance();
		// A corner radius of dp2px(0) gives square corners. The default drawable covers loading,
		// empty-URI and failed images, and results are cached in memory and on disk.
		displayOptions = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(ResUtils.dp2px(context, 0.0F)))
				.showStubImage(R.drawable.ic_default)
				.showImageForEmptyUri(R.drawable.ic_default)
				.showImageOnFail(R.drawable.ic_default)
				.cacheInMemory().cacheOnDisc()
				.build();
	}
	
	final void refreshCartCount(){
		// The badge shows the total quantity, not the number of rows. For example, rows with
		// quantities 2 and 3 show "5". An empty cart hides the badge.
		goodsList = goodsDataSource.getCartItems();
		carCount = 0;
		if(goodsList.size() == 0 || goodsList == null){
			carsNumberText.setVisibility(View.GONE);
		}
		else{
			for (int i = 0; i < goodsList.size(); i++) {
				storeIds.add(goodsList.get(i).getBase());
				carCount = carCount+goodsList.get(i).getQuantity();
			}
			carsNumberText.setText(carCount+"");
			carsNumberText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 初始化控件
	 */
	private void initViews( ) {
		progressLayout = (LinearLayout) findViewById(R.id.progressLayout);
		progressLayout.setVisibility(View.GONE);
		hintLayout = (LinearLayout) findViewById(R.id.hintlayout);
		hintLayout.setVisibility(View.GONE);
		gridView = (GridView) findViewById(R.id.gridview);
		refreshView = (PullToRefreshView) findViewById(R.id.refrashview);
		carsNumberText = (TextView) findViewById(R.id.carsNumber);
		backButton = (Button) findViewById(R.id.back_button);
		goodsCarButton = (Button) findViewById(R.id.goods_car);
		menuButton = (Button) findViewById(R.id.menu_button);
		// 注册监听器
		refreshView.setOnHeaderRefreshListener(this);
		hintLayout.setOnClickListener(this);
		backButton.setOnClickListener(this);
		goodsCarButton.setOnClickListener(this);
		menuButton.setOnClickListener(this);
		// Needs the adapter built in onCreate, which is why onCreate creates it before calling
		// this method.
		adapter.setAdapterClickListener(new AdapterClickListener(this));
	}
	
	/** 显示菜单*/
	private void showMenu(){
		String[] strMenus = getResources().getStringArray(R.array.goods_menu);
		PopupMenu popupMenu = new PopupMenu(this, 1);
		for (int i = 0; i < strMenus.length; i++) {
			MenuItem menuItem = new MenuItem(i, strMenus[i]);
			popupMenu.addItem(menuItem);
		}
		popupMenu.setMenuItemClickListener(new MenuItemClickListener(this));
		popupMenu.show(menuButton);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Emptied first because the task appends to this list; without this, a refresh would show
		// the page twice.
		goodsItems.clear();
		adapter.notifyDataSetChanged();
		pageIndex = 1;
		new LoadGoodsTask().execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Recounts the badge whenever any started activity returns, so cart changes made elsewhere
		// are shown.
		refreshCartCount();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.goods_car:
			GoodsCarActivity.start(this);
			break;
		case R.id.menu_button:
			showMenu();
			break;
		case R.id.hintlayout:
			progressLayout.setVisibility(View.VISIBLE);
			hintLayout.setVisibility(View.GONE);
			// Reached only through the hint, which is shown when the list is empty, so no clearing
			// is done here.
			pageIndex = 1;
			new LoadGoodsTask().execute();
			break;
		default:
			break;
		}
	}

	/**
	 * 异步任务加载商品
	 */
	class LoadGoodsTask extends AsyncTask<String, String, ExtraBundle>{
		/**
		 * Each task has its own buffer, so the background thread never touches the adapter's list.
		 */
		private List<OrderItem> loadedItems = new ArrayList<OrderItem>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected ExtraBundle doInBackground(String... params) {
			ExtraBundle bundle = new ExtraBundle();
			if(NetworkUtils.isNetworkAvailable(StoreActivity1.this)){
				try {
					// The extra "0" and 0 arguments are passed unchanged; ShopApi defines their
					// meaning.
					String result = ShopApi.listWares(userId, token, pageIndex+"", pageSize , sortOrder, filterFlag, "0", 0);
					JSONObject jsonObject = new JSONObject(result);
					int index = jsonObject.optInt("code");
					// Only code 2 counts as success. Any other code, as well as a parse or network
					// exception, leaves the flag false and sets the "cannot connect" message.
					if(index == 2){
						JSONObject contentObject = jsonObject.optJSONObject("result");
						totalCount = contentObject.optInt("totalCount");
						JSONArray jsonArray = contentObject.optJSONArray("list");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject2 = jsonArray.optJSONObject(i);
							OrderItem item = new OrderItem();
							item.setUnit(jsonObject2.optString("detail"));
							item.setBase(jsonObject2.optString("id"));
							item.setSum(jsonObject2.optString("imgurl"));
							item.setCost(jsonObject2.optString("name"));
							item.setPrice(jsonObject2.optString("price"));
							item.setExtra(jsonObject2.optString("time"));
							item.setCode(jsonObject2.optString("userId"));
							item.setMultiplier(jsonObject2.optString("discount"));
							item.setDiscount(jsonObject2.optString("cutPrice"));
							// Status is read as an int, unlike the other fields, which are kept as
							// strings. Missing keys become "" or 0 through opt*.
							item.setSelectedIndex(jsonObject2.optInt("status"));
							item.setRate(jsonObject2.optString("storeId"));
							// Items are appended to the list the adapter holds on the main thread,
							// so callers clear it first when loading from page 1.
							loadedItems.add(item);
						}
						bundle.setFlag(true);
					}else{
						bundle.setName(getString(R.string.cannot_connection_server));
					}
				} catch (Exception e) {
					bundle.setName(getString(R.string.cannot_connection_server));
					e.printStackTrace();
				}
			}else{
				bundle.setName(getString(R.string.no_connection));
			}
			return bundle;
		}

		@Override
		protected void onPostExecute(ExtraBundle result) {
			super.onPostExecute(result);
			// The spinner and the header refresh end whether or not the load succeeded.
			if(progressLayout != null) progressLayout.setVisibility(View.GONE);
			refreshView.onHeaderRefreshComplete();
			if(result.isFlag()){
				goodsItems.addAll(loadedItems);
				// Setting the adapter again makes the grid rebuild from the grown list.
				gridView.setAdapter(adapter); 
				// The footer refresh is ended once the server total has been reached. For example,
				// a totalCount of 40 with 40 items shown stops it.
				if (totalCount <= goodsItems.size() ) {
					refreshView.onFooterRefreshComplete();
				}
			}
			// Also true after a failed first load, which shows the tap-to-retry hint.
			if(goodsItems.size()==0){
				hintLayout.setVisibility(View.VISIBLE);
			}
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store2);
		initImageOptions(this);
		goodsDataSource = new CartDatabase(this);
		userId = getSharedPreferences("config", MODE_PRIVATE).getString("userid", "");
		token = getSharedPreferences("config", MODE_PRIVATE).getString("token", "");
		adapter = new GoodsListAdapter(this, goodsItems ,goodsDataSource);
		// AsyncTask posts onPostExecute to the main thread, where it can only run after onCreate
		// returns. By then initViews has set every view the task uses.
		new LoadGoodsTask().execute();
		initViews();
		refreshCartCount();
	}

}
