/*
 * Lists the goods stored in CartDatabase, shows the sum of price times quantity, and lets a long
 * press remove an entry after a confirm dialog. refresh reloads items from the database,
 * recomputes the total and updates the adapter and the empty label. It runs once at creation and
 * again after each removal. The adapter reads the shared items list directly, so the list is only
 * changed inside refresh, just before notifyDataSetChanged.
 */
package com.garrivik.app.activity;

import app.core.module.db.CartDatabase;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.app.base.BaseActivity;
import com.garrivik.app.bean.OrderItem;
import com.garrivik.widget.CustomDialog;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 购物车: the goods put in the cart with their quantities and the total; a long press takes goods
 * out.
 */
public class GoodsCarActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Created in onCreate and holds the cart's contents; items is only a copy reloaded from it.
	 */
	private CartDatabase cart;
	/**
	 * The adapter's backing list; refresh clears and refills this same object rather than
	 * replacing it, so the adapter keeps seeing it.
	 */
	private List<OrderItem> items = new ArrayList<OrderItem>();
	private BaseAdapter adapter;
	private TextView totalText, emptyText;

	/**
	 * Started for a result with request code 0, so the caller's onActivityResult runs when this
	 * screen finishes.
	 */
	public static void start(Activity activity) {
		activity.startActivityForResult(new Intent(activity, GoodsCarActivity.class), 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_car);
		cart = new CartDatabase(this);
		((Button) findViewById(R.id.back_button)).setOnClickListener(this);
		totalText = (TextView) findViewById(R.id.total);
		emptyText = (TextView) findViewById(R.id.empty);
		ListView listView = (ListView) findViewById(R.id.listView);
		adapter = new BaseAdapter() {
			public int getCount() {
				return items.size();
			}

			public Object getItem(int position) {
				return items.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			// Inflates item_order_goods only when no recycled row is given; otherwise the old
			// row's views are overwritten.
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.item_order_goods, null);
				}
				OrderItem item = items.get(position);
				((TextView) convertView.findViewById(R.id.name)).setText(item.getCost());
				((TextView) convertView.findViewById(R.id.price)).setText(String.format("¥%.2f", item.getProfit()));
				((TextView) convertView.findViewById(R.id.count)).setText("x" + item.getQuantity());
				return convertView;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				CustomDialog.Builder builder = new CustomDialog.Builder(GoodsCarActivity.this);
				builder.setTitle(R.string.tip);
				builder.setMessage(R.string.cart_remove_confirm);
				builder.setNegativeButton(R.string.cancel, null);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Uses the position captured at the long press; refresh runs straight
						// after, so items matches the database again before any later press.
						cart.removeItem(items.get(position).getBase());
						refresh();
					}
				});
				builder.show();
				// Returning true consumes the long press, so no ordinary item click follows it.
				return true;
			}
		});
		refresh();
	}

	/**
	 * Reloads the list and totals it: for example 12.50 × 2 plus 3.00 × 1 gives 28.00, passed as a
	 * float to the cart_total format string.
	 */
	private void refresh() {
		items.clear();
		items.addAll(cart.getCartItems());
		float total = 0;
		for (OrderItem item : items) {
			total += item.getProfit() * item.getQuantity();
		}
		adapter.notifyDataSetChanged();
		totalText.setText(String.format(getString(R.string.cart_total), total));
		// The empty label shows only when the reload returned no entries.
		emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_button) {
			finish();
		}
	}
}
