/*
 * Keeps the shopping cart in the SQLite database cart.db, version 1, in one table keyed by the
 * goods' base value. addItem raises a row's quantity by one or creates the row at one.
 * getCartItems reads every row back into new OrderItem objects, and removeItem drops a row
 * whatever its quantity. SQLiteOpenHelper creates the table on first open.
 */
package app.core.module.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrivik.app.bean.OrderItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The shopping cart, kept on the phone: one row per goods (its id, name, picture, price, rate and
 * cut) with the quantity put in the cart.
 */
public class CartDatabase extends SQLiteOpenHelper {

	public CartDatabase(Context context) {
		super(context, "cart.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// base is the primary key, so each goods has at most one row; every column except quantity
		// is stored as text.
		db.execSQL("CREATE TABLE cart (base TEXT PRIMARY KEY, cost TEXT, sum TEXT, price TEXT, "
				+ "multiplier TEXT, discount TEXT, quantity INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public List<OrderItem> getCartItems() {
		List<OrderItem> items = new ArrayList<OrderItem>();
		Cursor c = getReadableDatabase().query("cart", null, null, null, null, null, null);
		while (c.moveToNext()) {
			OrderItem item = new OrderItem();
			item.setBase(c.getString(c.getColumnIndex("base")));
			item.setCost(c.getString(c.getColumnIndex("cost")));
			item.setSum(c.getString(c.getColumnIndex("sum")));
			item.setPrice(c.getString(c.getColumnIndex("price")));
			item.setMultiplier(c.getString(c.getColumnIndex("multiplier")));
			item.setDiscount(c.getString(c.getColumnIndex("discount")));
			item.setQuantity(c.getInt(c.getColumnIndex("quantity")));
			items.add(item);
		}
		c.close();
		return items;
	}

	/** Puts one more of the goods in the cart. */
	public void addItem(OrderItem item) {
		SQLiteDatabase db = getWritableDatabase();
		Cursor c = db.query("cart", new String[] { "quantity" }, "base=?", new String[] { item.getBase() },
				null, null, null);
		// Current quantity, 0 when no row exists: absent goods end at 1, and a row holding 2 ends
		// at 3.
		int quantity = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		ContentValues values = new ContentValues();
		values.put("base", item.getBase());
		values.put("cost", item.getCost());
		values.put("sum", item.getSum());
		values.put("price", item.getPrice());
		values.put("multiplier", item.getMultiplier());
		values.put("discount", item.getDiscount());
		values.put("quantity", quantity + 1);
		// replace deletes the old row with the same base and inserts this one, so the stored cost,
		// sum, price, multiplier and discount become the item's current values.
		db.replace("cart", null, values);
	}

	/** Takes the goods out of the cart. */
	public void removeItem(String base) {
		getWritableDatabase().delete("cart", "base=?", new String[] { base });
	}
}
