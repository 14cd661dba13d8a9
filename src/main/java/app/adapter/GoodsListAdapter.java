/*
 * Shows goods as grid cells from a list of OrderItem and puts them in the on-phone cart when the
 * button is pressed. getView fills each cell's picture, name and price, then sets a click listener
 * that calls CartDatabase.addItem for that item and afterwards tells the optional
 * OnAdapterClickListener the position. The shared image loader singleton uses the same options,
 * built once in the constructor, for every cell.
 */
package app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.module.db.CartDatabase;

import com.garrivik.app.bean.OrderItem;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Store goods cells: picture, name, the price paid and a button that puts the goods in the cart.
 */
public class GoodsListAdapter extends BaseAdapter {
	/** Told after goods went into the cart. */
	public interface OnAdapterClickListener {
		void onAdapterClick(int position);
	}

	private Activity activity;
	private List<OrderItem> goods;
	private CartDatabase cart;
	private OnAdapterClickListener listener;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	public GoodsListAdapter(Activity activity, List<OrderItem> goods, CartDatabase cart) {
		this.activity = activity;
		this.goods = goods;
		this.cart = cart;
		// The default picture shows while loading, for an empty address and after a failed load;
		// loaded pictures are cached in memory and on disc.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.ic_default)
				.showImageForEmptyUri(R.drawable.ic_default)
				.showImageOnFail(R.drawable.ic_default).cacheInMemory().cacheOnDisc().build();
	}

	public void setAdapterClickListener(OnAdapterClickListener listener) {
		this.listener = listener;
	}

	public int getCount() {
		return goods.size();
	}

	public Object getItem(int position) {
		return goods.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.item_goods_grid, null);
		}
		final OrderItem item = goods.get(position);
		// The picture address is a fixed prefix plus the item's sum value; the name view shows the
		// cost value and the price view the profit value with two decimals, e.g. 12.5 gives
		// ¥12.50.
		imageLoader.displayImage("http://files.example" + item.getSum(),
				(ImageView) convertView.findViewById(R.id.img), options);
		((TextView) convertView.findViewById(R.id.name)).setText(item.getCost());
		((TextView) convertView.findViewById(R.id.price)).setText(String.format("¥%.2f", item.getProfit()));
		((Button) convertView.findViewById(R.id.add_cart)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is replaced on every getView, so a recycled cell's button always
				// adds the item it now shows.
				cart.addItem(item);
				if (listener != null) listener.onAdapterClick(position);
			}
		});
		return convertView;
	}
}
