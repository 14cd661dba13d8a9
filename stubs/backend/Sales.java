// Stand-in for the app's backend server (which can't be had): SaleService (WeChat prepay orders, store goods and orders).
package backend;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tables: order (WeChat prepay: orderId, userId, totalPrice, prepayId, noncestr, timestamp, paid:
 * false, nothing here can pay); ware (goods: id, name, detail, imgurl, price, time, userId, discount,
 * cutPrice, status, storeId); shopOrder (id, userId, status 0 unpaid / 1 cancelled / 2 paid, to
 * be sent / 3 sent / 4 received / 5 refunded, totalPrice, createTime, payTime, sendTime, address,
 * addressDetail, company, mobile, receiver, note, salesmanNo, packagecompany, yundanhao, taxNo,
 * discountPrice, extraType, extraData, wares [{itemId, itemCount, itemPrice, discount, cutPrice}]);
 * merchant (the shop's Alipay partner, seller and RSA key pair, made on first use). An order
 * becomes paid only by the payment service's notice, which never comes here.
 */
public class Sales extends Service {
	Sales(Store db) {
		super(db, "SaleService");
	}

	/** Makes the prepay order the WeChat SDK is called with. */
	public Object wxAddOrder(Req q) {
		if (q.s("orderId").length() == 0) throw fail("订单号为空");
		if (num(q.s("totalPrice")) <= 0) throw fail("订单金额错误");
		JSONObject shop = db.one("shopOrder", "id", q.s("orderId"));
		if (shop != null && !shop.optString("status").equals("0")) throw fail("订单不是待付款状态");
		JSONObject o = db.one("order", "orderId", q.s("orderId"));
		if (o == null) {
			String nonce = md5(q.s("orderId") + System.nanoTime());
			o = db.insert("order", obj("orderId", q.s("orderId"), "userId", q.user(), "totalPrice", q.s("totalPrice"),
					"prepayId", "wx" + nonce.substring(0, 20), "noncestr", nonce, "timestamp", String.valueOf(System.currentTimeMillis() / 1000), "paid", false));
		}
		String sign = md5("noncestr=" + o.optString("noncestr") + "&package=Sign=WXPay&prepayid=" + o.optString("prepayId")
				+ "&timestamp=" + o.optString("timestamp")).toUpperCase();
		return obj("noncestr", o.optString("noncestr"), "prepayId", o.optString("prepayId"), "sign", sign, "timestamp", o.optString("timestamp"));
	}

	// ---- store goods and orders (ShopApi)

	/** Goods on sale (status 0), newest first: {totalCount, list}. */
	public Object listWares(Req q) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject w : db.all("ware"))
			if (w.optString("status", "0").equals("0")) rows.add(w);
		Collections.sort(rows, (a, b) -> b.optString("time").compareTo(a.optString("time")));
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject w : page(rows, q)) {
			JSONObject o = pick(w, "id", "name", "detail", "price", "time", "userId", "discount", "cutPrice", "status", "storeId");
			put(o, "imgurl", path(w.optString("imgurl")));
			out.add(o);
		}
		return obj("totalCount", rows.size(), "list", arr(out));
	}

	/** The app subtree puts file paths right after the host name: they start with a slash. */
	private static String path(String url) {
		return url.length() == 0 ? "" : "/" + url.replaceAll("^/+", "");
	}

	private JSONObject shopOrder(Req q) {
		JSONObject o = db.one("shopOrder", "id", q.s("orderId"));
		if (o == null || !o.optString("userId").equals(q.user())) throw fail("订单不存在");
		return o;
	}

	/** An order as the order screens read it: {DetailOrder, DetailOrderWares}. */
	private JSONObject detail(JSONObject o) {
		JSONObject d = pick(o, "id", "userId", "status", "createTime", "payTime", "sendTime", "address", "addressDetail", "company",
				"mobile", "receiver", "note", "salesmanNo", "packagecompany", "yundanhao", "taxNo", "extraType", "extraData");
		put(d, "discountPrice", num(o.optString("discountPrice")));
		JSONArray wares = new JSONArray();
		double total = 0;
		for (JSONObject i : list(o.optJSONArray("wares"))) {
			JSONObject w = db.one("ware", "id", i.optString("itemId"));
			if (w == null) w = new JSONObject();
			String price = i.has("itemPrice") ? i.optString("itemPrice") : w.optString("price");
			String rate = i.has("discount") ? i.optString("discount") : w.optString("discount");
			String cut = i.has("cutPrice") ? i.optString("cutPrice") : w.optString("cutPrice");
			total += i.optInt("itemCount") * (num(price) * (rate.length() > 0 ? num(rate) : 1) - num(cut));
			wares.put(obj("itemId", i.optString("itemId"), "itemCount", i.optInt("itemCount"), "itemPrice", price, "discount", rate,
					"cutPrice", cut, "WaresName", w.optString("name"), "imgurl", path(w.optString("imgurl")), "status", w.optInt("status"),
					"storeId", w.optString("storeId")));
		}
		put(d, "totalPrice", o.has("totalPrice") ? o.optString("totalPrice") : String.format("%.2f", total - num(o.optString("discountPrice"))));
		return obj("DetailOrder", d, "DetailOrderWares", wares);
	}

	public Object detailOrder(Req q) {
		return detail(shopOrder(q));
	}

	/** The user's orders, newest first: {totalCount, list of details}. */
	public Object listOrder(Req q) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject o : db.all("shopOrder", "userId", q.user())) rows.add(o);
		Collections.sort(rows, (a, b) -> b.optString("createTime").compareTo(a.optString("createTime")));
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject o : page(rows, q)) out.add(detail(o));
		return obj("totalCount", rows.size(), "list", arr(out));
	}

	/** The buyer may only cancel an unpaid order (1) or take a sent one as received (4). */
	public Object updateOrder(Req q) {
		JSONObject o = shopOrder(q);
		String from = o.optString("status"), to = q.s("status");
		if (!(to.equals("1") && from.equals("0")) && !(to.equals("4") && from.equals("3"))) throw fail("订单状态不允许此操作");
		put(o, "status", to);
		return obj("updateOrder", 1);
	}

	/** The shop's Alipay parameters, for an unpaid order only. */
	public Object getPayParameter(Req q) {
		if (!shopOrder(q).optString("status").equals("0")) throw fail("订单不是待付款状态");
		JSONObject m = db.one("merchant");
		if (m == null) {
			try {
				KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
				g.initialize(1024);
				KeyPair k = g.generateKeyPair();
				String partner = "2088" + String.format("%012d", Math.abs(System.nanoTime() % 1000000000000L));
				m = db.insert("merchant", obj("partner", partner, "seller", partner,
						"rsaPrivate", Base64.getEncoder().encodeToString(k.getPrivate().getEncoded()),
						"rsaPublic", Base64.getEncoder().encodeToString(k.getPublic().getEncoded())));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return obj("PARTNER", m.optString("partner"), "RSA_PRIVATE", m.optString("rsaPrivate"), "RSA_PUBLIC",
				m.optString("rsaPublic"), "SELLER", m.optString("seller"));
	}

	/** The device's data card (table flowcard, seeded: imei, no, note, validDate). */
	public Object getFlowCard(Req q) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject c : db.all("flowcard", "imei", q.s("imei"))) rows.add(pick(c, "imei", "no", "note", "validDate"));
		return obj("count", rows.size(), "list", arr(rows));
	}
}
