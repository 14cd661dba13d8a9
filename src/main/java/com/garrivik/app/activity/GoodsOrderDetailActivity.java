/*
 * Shows one goods order and lets the user pay, cancel, confirm receipt or view logistics for it.
 * The order arrives either serialized in the launching intent or is fetched by OrderDetailTask
 * using the orderId extra plus the userId and token stored in the "config" preferences. Either
 * way, showGoods, showOrder and initPayState render it, in that order. The status string read back
 * through order.getExtraInfo() ("0" to "5") decides which buttons, the pay panel and the express
 * section are shown. Payment goes through startPay to Alipay, WeChat or bank transfer, and its
 * outcome comes back as a local "payResult" broadcast that can trigger a reload. All async tasks
 * share one progressDialog through showProgress and dismissProgress.
 */
package com.garrivik.app.activity;

import app.util.NetworkUtils;
import app.util.ResUtils;
import app.pay.AliPay;
import app.pay.WxPay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrivik.app.base.BaseActivity;
import com.garrivik.app.bean.AppPreferences;
import com.garrivik.app.bean.ExtraBundle;
import com.garrivik.app.bean.Order;
import com.garrivik.app.bean.OrderItem;
import com.garrivik.app.service.api.SaleApi;
import com.garrivik.app.service.api.ShopApi;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnClickListener so that every registered view (back, sure, cancel, logistics and the
 * three pay rows) is dispatched by view id in onClick.
 */
public class GoodsOrderDetailActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Looked up only by initPayViews, and only when the order is unpaid, so it stays null for
     * every other status.
     */
    private LinearLayout payLayout;
    // 支付平台选中按钮
    private RelativeLayout alipayLayout, wechatLayout, linePayLayout;
    /**
     * The order being shown. OrderDetailTask replaces it with a new Order built on its background
     * thread. The getters used later hold JSON fields under different setter names, so check
     * OrderDetailTask's mapping before changing what a view displays.
     */
    Order order;
    private LinearLayout extraLayout;
    private TextView extraValueText,  extraTypeText;
    // 支付平台选中图标
    private ImageView alipayCheck, wechatCheck, linePayCheck;
    private LinearLayout taxLayout;
    private TextView taxText;
    // 商品图片下载选项
    private DisplayImageOptions displayOptions;
    private ImageLoader imageLoader;
    /**
     * Created once in onResume and unregistered in onDestroy. Because registration happens only
     * while this is null, broadcasts keep arriving between pause and resume.
     */
    private BroadcastReceiver payResultReceiver;
    /**
     * Written by WechatPrepayTask on its background thread and read in its onPostExecute together
     * with nonceStr, timestamp and sign to build WxPay.
     */
    private String prepayId;
    // 随机字符串
    private String nonceStr;
    // 时间戳
    private String timestamp;
    private String sign;
    /**
     * Read from the "config" preferences in onCreate, with "" when absent, and sent with the
     * ShopApi and SaleApi calls of OrderDetailTask, CancelOrderTask and WechatPrepayTask.
     */
    private String userId, token;


    /**
     * At most one dialog is referenced at a time, because showProgress dismisses any existing one
     * before creating the next.
     */
    ProgressDialog progressDialog;
    /**
     * showOrder adds quantity times unit price for each item to this on every call, starting from
     * whatever it already holds.
     */
    float totalPrice = 0;
    private Button backButton, sureButton, cancelButton,  logisticsButton;
    private TextView receiverNameText, phoneText, unitText, addressText,  orderStatusText, orderNoText, createTimeText, payTimeText,
            sendTimeText, expressCompanyText, waybillNoText, goodsCountText, goodsMoneyText;
    private LinearLayout buttonBar, goodsLayout,  expressLayout;
    /**
     * Starts empty and is replaced by order.getItems() in onCreate or after a successful load.
     * showOrder totals whatever list is held here when it runs.
     */
    private List<OrderItem> goodsList = new ArrayList<>();
    /**
     * Must be set before a CancelOrderTask is executed. Its onPreExecute compares it with
     * cancel_success to pick the progress text, and its onPostExecute shows it on success.
     */
    private String successMessage;
    private AliPay alipayHelper;
    /**
     * Comma-joined item names rebuilt by showOrder and handed to AliPay.pay as the goods name.
     */
    private String goodsNames = "";
    /**
     * showOrder appends one line per item to this, and it is passed to AliPay.pay as the
     * description.
     */
    private String goodsDescription = "";
    private WxPay wxPay;
    /**
     * Defaults to false. When true, a successful OrderDetailTask forwards to GoodsPayActivity and
     * finishes this activity instead of rendering.
     */
    boolean payAfterLoad = false;
    String payFrom = "";
    String orderId = "";
    /**
     * Read from the "payMethod" extra with 0 as default. A non-zero value on an unpaid order makes
     * initPayState start payment right away.
     */
    private int payMethod; // 支付平台：0为未选中，1为支付宝，2为微信，3为线下转帐

    /**
     * activity跳转
     */
    public static void start(final Activity activity, final String orderId) {
        // Passes only the order id, so onCreate finds no serialized order and fills the screen
        // through OrderDetailTask.
        Intent intent = new Intent(activity, GoodsOrderDetailActivity.class);
        intent.putExtra("orderId", orderId); // 订单id
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }
    /**
     * Request code for startForResult. This activity answers with setResult 5002 from the back
     * button and 5003 after a successful status update.
     */
    private static final int REQUEST_PAYMENT_CODE = 1001;

    /**
     * Passes a serialized order and a pay method but no "orderId". onCreate therefore renders the
     * order at once, skips the network load, and onBackPressed takes the plain back path.
     */
    public static void startForResult(final Activity activity, final Order order, int payMethod) {
        Intent intent = new Intent(activity, GoodsOrderDetailActivity.class);
        intent.putExtra("order", order); // 带入订单相关信息
        intent.putExtra("payMethod", payMethod);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivityForResult(intent, REQUEST_PAYMENT_CODE);
    }

    /**
     * Must run before showGoods, which uses imageLoader and displayOptions.
     */
    private void initImageOptions(Context context) {
        imageLoader = ImageLoader.getInstance();
        // The shared ImageLoader shows ic_default while loading, for an empty URI and on failure,
        // and caches images in memory and on disc. The corner radius is dp2px of 0.
        displayOptions = new DisplayImageOptions.Builder().displayer(
                new RoundedBitmapDisplayer(ResUtils.dp2px(context, 0))).
                showStubImage(R.drawable.ic_default).showImageForEmptyUri(R.drawable.ic_default)
                .showImageOnFail(R.drawable.ic_default).cacheInMemory().cacheOnDisc().build();
    }

    /**
     * 商品展示
     */
    private void showGoods(final List<OrderItem> goodsList) {
        // Clears earlier rows so that rendering again, for example after a reload, does not stack
        // duplicates.
        goodsLayout.removeAllViews();
        for (int i = 0; i < goodsList.size(); i++) {
            View view = new View(this);
            // Inflates with a null parent, so each row is attached only by the addView below.
            view = getLayoutInflater().inflate(R.layout.item_order_goods, null);
            ImageView goodsImage = (ImageView) view.findViewById(R.id.img);
            TextView goodsName = (TextView) view.findViewById(R.id.name);
            TextView goodsNewPrice = (TextView) view.findViewById(R.id.price);
            TextView goodsOldPrice = (TextView) view.findViewById(R.id.price1);
            TextView goodsExtraPrice = (TextView) view.findViewById(R.id.price2);
            TextView goodsCount = (TextView) view.findViewById(R.id.count);
            final OrderItem orderItem = goodsList.get(i);
            goodsLayout.addView(view);
            // The image path comes from getSum, which OrderDetailTask fills from "imgurl",
            // appended to a fixed prefix.
            imageLoader.displayImage("http://files.example" + orderItem.getSum(), goodsImage, displayOptions);
            // getCost holds the item name, filled from "WaresName".
            goodsName.setText(orderItem.getCost()); // 商品名
            // 商品实际价格
            String coop = "";
            // Rounds the profit up to two decimals: 12.341 becomes 1234.1, ceil gives 1235.0, and
            // the result is 12.35. String.valueOf of a double never yields an empty string, so
            // coop stays empty only when this block throws.
            try {
                coop = String.valueOf(Math
                        .ceil(orderItem.getProfit() * 100.0F) / 100.0);
            } catch (Exception e) {
            }
            // Fallback shows the listed price with two decimals, for example "8" becomes "8.00". A
            // non-numeric price makes Float.valueOf throw here.
            if (TextUtils.isEmpty(coop)) {
                coop = String.format("%.02f", Float.valueOf(orderItem.getPrice()));
            }
            goodsNewPrice.setText("¥" + coop);
            goodsCount.setText("x" + orderItem.getQuantity());

            // Strike-through and anti-alias are set on every row, even when the old price ends up
            // hidden.
            goodsOldPrice.getPaint().setFlags(
                    Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);// 设置中划线并加清晰
            // 有折扣或减价时显示原价
            if ((!TextUtils.isEmpty(orderItem.getMultiplier()) && Float
                    .valueOf(orderItem.getMultiplier()) != 1)
                    || (!TextUtils.isEmpty(orderItem.getDiscount()) && Float
                    .valueOf(orderItem.getDiscount()) != 0)) {
                goodsOldPrice.setVisibility(View.VISIBLE);
                goodsOldPrice.setText("¥" + orderItem.getPrice());
            } else {
                goodsOldPrice.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(orderItem.getDiscount())) {
                Float.valueOf(orderItem.getDiscount());
            }
        }
    }

    /**
     * 展示提示对话框
     */
    private void showProgress(String defaultMsg, boolean isCancel) {
        // Closes any previous dialog first, so only one progress dialog is referenced.
        dismissProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(defaultMsg);
        // Only the confirm-receipt dialog opened from onClick passes true. Every task passes
        // false.
        progressDialog.setCancelable(isCancel);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                progressDialog.dismiss();
            }
        });
        progressDialog.show();
    }

    /**
     * 关闭提示对话框
     */
    private boolean dismissProgress() {
        // Nulls the field after dismissing so repeated calls do nothing. The return value tells
        // whether a dialog was open.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
            return true;
        }
        return false;
    }

    /**
     * 订单详情获取
     */
    class OrderDetailTask extends AsyncTask<String, String, ExtraBundle> {

        /**
         * Runs on a worker thread. It fetches the order by orderId and, on code 2, builds a new
         * Order and its items; any other outcome leaves only a message in extra.
         */
        @Override
        protected ExtraBundle doInBackground(String... params) {
            ExtraBundle extra = new ExtraBundle();
            // When offline, no request is made and the message becomes no_connection.
            if (NetworkUtils.isNetworkAvailable(GoodsOrderDetailActivity.this)) { // 判断有网络
                try {
                    // The reply is JSON whose "code" equals 2 on success. Any other code yields
                    // cannot_connection_server.
                    String order = ShopApi.detailOrder(userId, token, orderId);
                    JSONObject jsonObject = new JSONObject(order);
                    int code = jsonObject.optInt("code");
                    if (code == 2) {
                        // The activity's order is replaced here before parsing finishes. The UI
                        // thread sees the new object only once onPostExecute renders it.
                        GoodsOrderDetailActivity.this.order = new Order();
                        JSONObject object = jsonObject.optJSONObject("result");
                        // optJSONObject returns null when "result" or "DetailOrder" is missing,
                        // and the next call then throws. That is caught below and reported as
                        // cannot_connection_server.
                        JSONObject jsonObject1 = object.optJSONObject("DetailOrder");
                        GoodsOrderDetailActivity.this.order.setShopName(jsonObject1.optString("address"));
                        GoodsOrderDetailActivity.this.order.setShopAddress(jsonObject1.optString("addressDetail"));
                        GoodsOrderDetailActivity.this.order.setCustomerName(jsonObject1.optString("company"));
                        GoodsOrderDetailActivity.this.order.setPickupCode(jsonObject1.optString("id"));
                        GoodsOrderDetailActivity.this.order.setPhone(jsonObject1.optString("mobile"));
                        GoodsOrderDetailActivity.this.order.setSortKey(jsonObject1.optString("note"));
                        GoodsOrderDetailActivity.this.order.setPayTime(jsonObject1.optString("payTime"));
                        GoodsOrderDetailActivity.this.order.setShippingFee(jsonObject1.optString("receiver"));
                        GoodsOrderDetailActivity.this.order.setInvoiceTitle(jsonObject1.optString("salesmanNo"));
                        GoodsOrderDetailActivity.this.order.setNote(jsonObject1.optString("sendTime"));
                        // The order status read by showOrder, initPayState and onClick through
                        // getExtraInfo comes from "status".
                        GoodsOrderDetailActivity.this.order.setExtraInfo(jsonObject1.optString("status"));
                        // The order's total price, stored via setReceiverName, is shown as the
                        // paid amount and sent as the pay amount to Alipay and WeChat.
                        GoodsOrderDetailActivity.this.order.setReceiverName(jsonObject1.optString("totalPrice"));
                        GoodsOrderDetailActivity.this.order.setOrderId(jsonObject1.optString("userId"));
                        GoodsOrderDetailActivity.this.order.setStatus(jsonObject1.optString("createTime"));
                        // 物流
                        GoodsOrderDetailActivity.this.order.setPayType(jsonObject1.optString("packagecompany"));
                        GoodsOrderDetailActivity.this.order.setExpireTime(jsonObject1.optString("yundanhao"));
                        GoodsOrderDetailActivity.this.order.setCouponCode(jsonObject1.optString("taxNo"));
                        // optDouble yields NaN when "discountPrice" is absent, and the cast keeps
                        // it NaN.
                        GoodsOrderDetailActivity.this.order.setWeight((float) jsonObject1.optDouble("discountPrice"));
                        GoodsOrderDetailActivity.this.order.setExtraType(jsonObject1.optString("extraType"));
                        GoodsOrderDetailActivity.this.order.setRemark(jsonObject1.optString("extraData"));
                        // A missing "DetailOrderWares" array gives null, and jsonArray.length()
                        // then throws into the catch below.
                        JSONArray jsonArray = object.optJSONArray("DetailOrderWares");
                        List<OrderItem> orderItems = new ArrayList<>();
                        // Each ware becomes an OrderItem. optInt gives 0 for a missing count or
                        // status, and optString gives "" for missing text.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject2 = jsonArray.optJSONObject(i);
                            OrderItem orderItem = new OrderItem();
                            orderItem.setSum(jsonObject2.optString("imgurl"));
                            orderItem.setQuantity(jsonObject2.optInt("itemCount"));
                            orderItem.setBase(jsonObject2.optString("itemId"));
                            orderItem.setBase(jsonObject2.optString("itemId"));
                            orderItem.setCost(jsonObject2.optString("WaresName"));
                            orderItem.setPrice(jsonObject2.optString("itemPrice"));
                            orderItem.setMultiplier(jsonObject2.optString("discount"));
                            orderItem.setDiscount(jsonObject2.optString("cutPrice"));
                            orderItem.setSelectedIndex(jsonObject2.optInt("status"));
                            orderItem.setRate(jsonObject2.optString("storeId"));
                            orderItems.add(orderItem);
                        }
                        GoodsOrderDetailActivity.this.order.setItems(orderItems);
                        // The flag is set only after every field and item has been parsed, so a
                        // partial parse still counts as failure.
                        extra.setFlag(true);
                    } else {
                        extra.setName(getString(R.string.cannot_connection_server));
                    }
                } catch (Exception e) {
                    // Any exception, whether bad JSON, a null object or a network error, produces
                    // the same message.
                    extra.setName(getString(R.string.cannot_connection_server));
                    e.printStackTrace();
                }
            } else {
                extra.setName(getString(R.string.no_connection));// 无网络连接
            }
            return extra;
        }

        @Override
        protected void onPostExecute(ExtraBundle extra) {
            // Runs on the UI thread, so it may touch views and replace goodsList.
            super.onPostExecute(extra);
            dismissProgress();// 关闭提示
            if (extra.isFlag()) {

                // Hands the status, order number and amount to GoodsPayActivity, then closes this
                // screen.
                if (payAfterLoad) {
                    // 支付并关闭当前页面
                    GoodsPayActivity.start(
                            order,
                            GoodsOrderDetailActivity.this, payMethod,
                            payFrom,
                            order.getExtraInfo(), order.getOrderNo(),
                            order.getReceiverName(), null);
                    finish();
                } else {
                    // 商品展示
                    goodsList = order.getItems();
                    // goodsList is assigned before showOrder because showOrder computes count and
                    // names from it.
                    showGoods(goodsList);
                    showOrder();
                    initPayState();
                }
            } else {
                // On failure the message is shown and StoreActivity1 is opened in a new task. This
                // activity is not finished here.
                showMessage(extra.getName());
                //跳回首页
                Intent intent = new Intent(GoodsOrderDetailActivity.this, StoreActivity1.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user waits until onPostExecute dismisses it.
            showProgress(getString(R.string.loading), false);// 显示提示
        }

    }



    /**
     * Fills the header, status area and totals from order. It relies on findViews having run and
     * on goodsList already holding this order's items.
     */
    @SuppressLint("NewApi")
    private void showOrder() {
        // The receiver name shown comes from getShippingFee, which OrderDetailTask fills from
        // "receiver". The unit comes from getCustomerName ("company").
        receiverNameText.setText(order.getShippingFee());
        phoneText.setText(order.getSerialNo());
        unitText.setText(order.getCustomerName());
        // 不存在备注信息则隐藏
        if (TextUtils.isEmpty(order.getRemark())) {
            extraLayout.setVisibility(View.GONE);
        } else {
            extraLayout.setVisibility(View.VISIBLE);
            extraTypeText.setText(R.string.extra_type_1);
            extraValueText.setText(order.getRemark());
        }
        // 根据是否有税号显示不同方式
        if( !TextUtils.isEmpty(order.getCancelReason()) ) {
            taxLayout.setVisibility(View.VISIBLE);
            taxText.setText(order.getCancelReason());
        } else {
            taxLayout.setVisibility(View.GONE);
        }
        // Both parts are joined with two spaces. A null part is printed as the text null by string
        // concatenation.
        final String address = order.getAddress() + "  "
                + order.getShopAddress();
        addressText.setText(address);
        //状态：0为未付款，1为已取消，2为待配货，3为已配货待自提，4为配货完成 5 退款成功
        if ("0".equals(order.getExtraInfo())) {
            logisticsButton.setVisibility(View.GONE);
            sureButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
            sureButton.setText(getString(R.string.pay_now));
            orderStatusText.setText(getString(R.string.wait_pay));
            buttonBar.setVisibility(View.VISIBLE);
            expressLayout.setVisibility(View.GONE);
        } else if ("1".equals(order.getExtraInfo())) {
            sureButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            logisticsButton.setVisibility(View.GONE);
            orderStatusText.setText(getString(R.string.cancel_ordered));
            buttonBar.setVisibility(View.GONE);
            expressLayout.setVisibility(View.GONE);
        } else if ("2".equals(order.getExtraInfo())) {
            sureButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            logisticsButton.setVisibility(View.GONE);
            orderStatusText.setText(getString(R.string.wait_send));
            sureButton.setText(getString(R.string.wait_send));
            sureButton.setText(getString(R.string.sure_receive));
            buttonBar.setVisibility(View.GONE);
            expressLayout.setVisibility(View.GONE);
        } else if ("3".equals(order.getExtraInfo())) {// 物流信息查看
            cancelButton.setVisibility(View.GONE);
            sureButton.setOnClickListener(this);
            logisticsButton.setOnClickListener(this);
            orderStatusText.setText(getString(R.string.sure_receive));
            sureButton.setText(getString(R.string.sure_receive));
            buttonBar.setVisibility(View.VISIBLE);
            expressLayout.setVisibility(View.VISIBLE);
        } else if ("4".equals(order.getExtraInfo())) {
            sureButton.setVisibility(View.GONE);
            logisticsButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            orderStatusText.setText(getString(R.string.received));
            sureButton.setText(getString(R.string.received));
            // The received state swaps the sure button's background even though the button is
            // hidden.
            sureButton.setBackgroundResource(R.drawable.add_click); // 设置背景
            buttonBar.setVisibility(View.GONE);
            expressLayout.setVisibility(View.VISIBLE);
        } else if ("5".equals(order.getExtraInfo())) {
            sureButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            logisticsButton.setVisibility(View.GONE);
            orderStatusText.setText(getString(R.string.returned_and_refunded));
            buttonBar.setVisibility(View.GONE);
            expressLayout.setVisibility(View.GONE);
        }
        orderNoText.setText(order.getOrderNo());// 序号代表的是订单实际编号
        // The creation time shown comes from getStatus, which OrderDetailTask fills from
        // "createTime".
        createTimeText.setText(order.getStatus());
        // getNote holds "sendTime" from the detail reply. TextUtils.isEmpty is true for both null
        // and "".
        if (TextUtils.isEmpty(order.getNote())) { // 防止出现null
            payTimeText.setText("");
        } else {
            payTimeText.setText(order.getNote());
        }
        if (TextUtils.isEmpty(order.getSendTime())) { // 防止出现null
            sendTimeText.setText("");
        } else {
            sendTimeText.setText(order.getSendTime());
        }
        // 物流信息查看
        if (TextUtils.isEmpty(order.getExpressCompany())) {
            expressCompanyText.setText("");
        } else {
            expressCompanyText.setText(order.getExpressCompany());
        }
        if (TextUtils.isEmpty(order.getWaybillNo())) {
            waybillNoText.setText("");
        } else {
            waybillNoText.setText(order.getWaybillNo());
        }
        // 商品数计算总价
        if (goodsList != null) {
            goodsNames = "";
            int count = 0;
            for (int i = 0; i < goodsList.size(); i++) {
                count += goodsList.get(i).getQuantity();
                // Float.valueOf throws on a null or non-numeric item price, which aborts the rest
                // of showOrder.
                totalPrice += goodsList.get(i).getQuantity()
                        * Float.valueOf(goodsList.get(i).getPrice());
                if (i == 0) {
                    goodsNames = goodsList.get(i).getCost();
                } else {
                    goodsNames += "," + goodsList.get(i).getCost();
                }
                // Appends the running names and count for each item rather than just the current
                // item.
                goodsDescription += goodsNames + "x" + count + "\n";
            }
            // The goods_count resource is used as a format string with the total quantity.
            goodsCountText.setText(String.format(
                    getString(R.string.goods_count), count));
            // The paid amount is getReceiverName (the "totalPrice" field) with two decimals, for
            // example "99.5" becomes "¥99.50". A non-numeric value throws.
            goodsMoneyText.setText("¥"
                    + String.format("%.2f", Float.valueOf(order.getReceiverName())));// 已付款金额
        }
    }

    /**
     * 选择支付平台
     */
    private void selectPayMethod(int selectId) {
        // Requires initPayViews to have run, because the check icons are null otherwise. Values 1
        // and 2 fall through to clear the bank-transfer icon, 3 returns after setting its own
        // icon, and any other value is only stored.
        payMethod = selectId;
        if (payMethod == 1) {
            alipayCheck.setImageResource(R.drawable.check_ok);
            wechatCheck.setImageResource(R.drawable.check_no);
        } else if (payMethod == 2) {
            alipayCheck.setImageResource(R.drawable.check_no);
            wechatCheck.setImageResource(R.drawable.check_ok);
        } else {
            if (payMethod == 3) {
                alipayCheck.setImageResource(R.drawable.check_no);
                wechatCheck.setImageResource(R.drawable.check_no);
                linePayCheck.setImageResource(R.drawable.check_ok);
            }
            return;
        }
        linePayCheck.setImageResource(R.drawable.check_no);
    }

    /**
     * Binds the always-present views. The pay panel views are bound later by initPayViews, and
     * only the back button gets a listener here; the others depend on the order status.
     */
    private void findViews() {
        backButton = (Button) findViewById(R.id.back_button);
        // 支付/取消订单
        sureButton = (Button) findViewById(R.id.sure);
        cancelButton = (Button) findViewById(R.id.cancel_order);
        logisticsButton = (Button) findViewById(R.id.see_logistics); // 查看物流信息
        receiverNameText = (TextView) findViewById(R.id.receiver_name);
        phoneText = (TextView) findViewById(R.id.phone);
        unitText = (TextView) findViewById(R.id.unit);
        addressText = (TextView) findViewById(R.id.address);
        waybillNoText = (TextView) findViewById(R.id.waybill_no);
        expressCompanyText = (TextView) findViewById(R.id.express_company);
        buttonBar = (LinearLayout) findViewById(R.id.buttonLayout);
        goodsLayout = (LinearLayout) findViewById(R.id.goodslayout);
        expressLayout = (LinearLayout) findViewById(R.id.expresslayout);
        goodsCountText = (TextView) findViewById(R.id.goodscount);
        goodsMoneyText = (TextView) findViewById(R.id.goods_money);
        orderStatusText = (TextView) findViewById(R.id.order_status);
        orderNoText = (TextView) findViewById(R.id.order_no);
        createTimeText = (TextView) findViewById(R.id.create_time);
        payTimeText = (TextView) findViewById(R.id.pay_time);
        sendTimeText = (TextView) findViewById(R.id.send_time);
        taxLayout = (LinearLayout) findViewById(R.id.tax_no_ll);
        taxText = (TextView) findViewById(R.id.tax_no);
        extraLayout = (LinearLayout) findViewById(R.id.extra_ll);
        extraValueText = (TextView) findViewById(R.id.extra_tv);
        extraTypeText = (TextView) findViewById(R.id.extra_t);
        backButton.setOnClickListener(this);
    }

    /**
     * 满足支付条件则创建支付界面
     */
    private void initPayViews() {
        // Binds and shows the pay panel and its three rows only for an unpaid order ("0"). For
        // other statuses those fields stay null.
        if ("0".equals(order.getExtraInfo())) {// 未付款
            payLayout = (LinearLayout) findViewById(R.id.paylayout);
            payLayout.setVisibility(View.VISIBLE);
            alipayLayout = (RelativeLayout) findViewById(R.id.pay_alipay);
            wechatLayout = (RelativeLayout) findViewById(R.id.pay_wechat);
            linePayLayout = (RelativeLayout) findViewById(R.id.pay_line);
            alipayCheck = (ImageView) findViewById(R.id.select_alipay);
            wechatCheck = (ImageView) findViewById(R.id.select_wechat);
            linePayCheck = (ImageView) findViewById(R.id.select_line);
            alipayLayout.setOnClickListener(this);
            wechatLayout.setOnClickListener(this);
            linePayLayout.setOnClickListener(this);
        }
    }

    /**
     * With no pay method chosen, an unpaid order shows the panel preselected to Alipay (1) without
     * paying. With a method passed in, it selects that method and calls startPay immediately.
     */
    private void initPayState() {
        if (payMethod == 0) {
            if ("0".equals(order.getExtraInfo())) {// 未付款
                initPayViews(); // 界面创建
                selectPayMethod(1);
            }
        } else if ("0".equals(order.getExtraInfo())) {// 支付界面直接打开支付平台
            initPayViews(); // 界面创建
            selectPayMethod(payMethod);
            startPay();
        }
    }

    /**
     * Branches on payMethod. Values other than 1, 2 and 3 do nothing.
     */
    private void startPay() {
        if (payMethod == 1) {// 支付宝
            alipayHelper = new AliPay(this);
            // If any of these four order fields is empty, the parameters are fetched first and
            // AlipayInfoTask pays when it finishes. Otherwise payment starts directly with the
            // same arguments.
            if (TextUtils.isEmpty(order.getShopName())
                    || TextUtils.isEmpty(order.getPayType())
                    || TextUtils.isEmpty(order.getExpireTime())
                    || TextUtils.isEmpty(order.getPhone())) {
                new AlipayInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // 开始支付任务
            } else {
                alipayHelper.pay(order, goodsNames, goodsDescription,
                        order.getReceiverName(), order.getOrderNo());
            }
        } else if (payMethod == 2) {// 微信
            // WeChat first needs a prepay order from the server. The payment itself starts in
            // WechatPrepayTask.onPostExecute.
            new WechatPrepayTask().execute();
        } else if (payMethod == 3) {// 线下转帐
            // Bank transfer hands the whole order to another screen, and no server call is made
            // here.
            GoodsBankTransferActivity.start(this, order);
        }
    }


    /**
     * orderId is null only when the intent had no "orderId" extra, as with startForResult. Orders
     * opened by id go back to StoreActivity1 in a new task and this screen finishes.
     */
    @Override
    public void onBackPressed() {
        if(orderId != null){
            Intent intent = new Intent(this,StoreActivity1.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }else{
            super.onBackPressed();
            }

    }

    /**
     * Each case matches a view whose listener was set in findViews, showOrder or initPayViews.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                // Unlike the system back key, this returns result 5002 to a caller that used
                // startForResult and does not open StoreActivity1.
                setResult(5002);
                finish();
                break;
            case R.id.pay_alipay:
                selectPayMethod(1);
                break;
            case R.id.pay_wechat:
                selectPayMethod(2);
                break;
            case R.id.pay_line:
                selectPayMethod(3);
                break;
            case R.id.see_logistics:
                // Both company and waybill number must be non-null and non-empty. "".equals(null)
                // is false, so a null still fails at the null test, and each missing value shows
                // its own message.
                if (!"".equals(order.getExpressCompany())
                        && order.getExpressCompany() != null) {  // 快递信息输入不为空
                    if (!"".equals(order.getWaybillNo())
                            && order.getWaybillNo() != null) { // 快递单号
                        GoodsLogisticsActivity.start(this, order.getExpressCompany(), order.getWaybillNo());
                    } else {// 没有快递单号
                        showMessageRes(R.string.not_support_waybill_no);
                    }
                } else {
                    showMessageRes(R.string.not_support_company);
                }
                break;
            case R.id.cancel_order:
                // 取消订单,状态设为1
                successMessage = getString(R.string.cancel_success);
                new CancelOrderTask().execute("1");
                break;
            case R.id.sure:
                if ("3".equals(order.getExtraInfo())) {// 已配货待自提状态：改为配货完成
                    successMessage = getString(R.string.receive_ok);
                    new CancelOrderTask().execute("4");
                }
                // An unpaid order pays with the currently selected method, which initPayState
                // defaults to Alipay.
                if ("0".equals(order.getExtraInfo())) {// 未支付
                    startPay();// 未付款跳转支付
                } else if ("3".equals(order.getExtraInfo())) {// 已配货待自提状态：确认收货中
                    showProgress(getString(R.string.receipt_sure), true);// 显示过渡对话框
                }
                break;
            default:
                break;
        }
    }

    /**
     * 取消订单或确认收货
     */
    class CancelOrderTask extends AsyncTask<String, String, ExtraBundle> {

        /**
         * Sends params[0] as the new status for this order's number. Code 2 counts as success, and
         * both cancel ("1") and receipt ("4") go through here.
         */
        @Override
        protected ExtraBundle doInBackground(String... params) {
            ExtraBundle extra = new ExtraBundle();
            if (NetworkUtils.isNetworkAvailable(GoodsOrderDetailActivity.this)) {
                try {
                    String order = ShopApi
                            .updateOrder(userId, token, GoodsOrderDetailActivity.this.order.getOrderNo(),
                                    params[0]); // 网络请求获取数据
                    JSONObject jsonObject = new JSONObject(order);
                    int code = jsonObject.optInt("code");
                    if (code == 2) {
                        jsonObject.optJSONObject("result");
                        extra.setFlag(true);
                    } else {
                        extra.setName(getString(R.string.cannot_connection_server));
                    }
                } catch (Exception e) {
                    extra.setName(getString(R.string.cannot_connection_server));
                    e.printStackTrace();
                }
            } else {
                extra.setName(getString(R.string.no_connection)); // 无网络连接
            }
            return extra;
        }

        @Override
        protected void onPostExecute(ExtraBundle extra) {
            super.onPostExecute(extra);
            // On success the caller gets 5003 and the screen finishes before the message shows.
            // Any failure shows cancel_failure, for receipt confirmation too.
            if (extra.isFlag()) {

                cancelButton.setVisibility(View.GONE);
                setResult(5003); // 状态返回结果 表示更新了
                finish();
                showMessage(successMessage);
            } else {
                showMessage(getString(R.string.cancel_failure));
            }
            dismissProgress();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            int messageRes = 0;
            // Throws if successMessage is still null, so onClick must set it before execute.
            if (successMessage.equals(getString(R.string.cancel_success))) {
                messageRes = R.string.order_cancle;
            } else {
                messageRes = R.string.order_surering;
            }
            showProgress(getString(messageRes), false);// 显示提示
        }

    }

    /**
     * 获取支付宝支付参数
     */
    private class AlipayInfoTask
            extends AsyncTask<String, String, ExtraBundle> {

        /**
         * Fetches the Alipay parameters for this order number, with no network check. On code 2 it
         * stores the four returned fields on order; otherwise it keeps the server's "desc" or the
         * exception message.
         */
        @Override
        protected ExtraBundle doInBackground(String... params) {
            ExtraBundle extra = new ExtraBundle();
            extra.setFlag(false);
            try {
                String order = ShopApi.getPayParameter(AppPreferences.getUserId(context), AppPreferences.getToken(context), GoodsOrderDetailActivity.this.order.getOrderNo());
                JSONObject jsonObject = new JSONObject(order);
                JSONObject jsonObject1 = jsonObject.optJSONObject("result");
                int code = jsonObject.optInt("code");
                // When code is 2 but "result" is missing, jsonObject1 is null and the setters
                // below throw into the catch, which leaves the flag false.
                if (code == 2) {
                    extra.setFlag(true);
                    GoodsOrderDetailActivity.this.order.setDeliveryTime(jsonObject1.optString("PARTNER"));
                    GoodsOrderDetailActivity.this.order.setRsaPrivateKey(jsonObject1.optString("RSA_PRIVATE"));
                    GoodsOrderDetailActivity.this.order.setTotalAmount(jsonObject1.optString("RSA_PUBLIC"));
                    GoodsOrderDetailActivity.this.order.setDiscountText(jsonObject1.optString("SELLER"));
                } else {
                    extra.setName(jsonObject.optString("desc"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                extra.setName(e.getMessage());
            }
            return extra;
        }

        @Override
        protected void onPostExecute(ExtraBundle extra) {
            super.onPostExecute(extra);
            dismissProgress();// 关闭提示
            if (extra.isFlag()) { // 成功
                // Pays with the same arguments as the direct path in startPay, now that order
                // holds the fetched fields.
                alipayHelper.pay(order, goodsNames, goodsDescription,
                        order.getReceiverName(), order.getOrderNo());
            } else {
                showMessage(extra.getName());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(getString(R.string.loading), false);// 显示提示
        }

    }

    /**
     * 微信支付生成订单
     */
    class WechatPrepayTask extends AsyncTask<String, String, ExtraBundle> {

        /**
         * Asks the server to create a WeChat order for this order number and amount. On code 2 the
         * four signing fields are stored in the activity's fields for onPostExecute.
         */
        @Override
        protected ExtraBundle doInBackground(String... param) {
            ExtraBundle extra = new ExtraBundle();
            if (NetworkUtils.isNetworkAvailable(GoodsOrderDetailActivity.this)) {// 有网络
                try {
                    String result = SaleApi.addWxOrder(userId, token, order.getOrderNo(), order.getReceiverName());
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.optInt("code");
                    if (code == 2) {
                        JSONObject object = jsonObject.optJSONObject("result");
                        nonceStr = object.optString("noncestr");
                        prepayId = object.optString("prepayId");
                        sign = object.optString("sign");
                        timestamp = object.optString("timestamp");
                        extra.setFlag(true);
                    } else {
                        extra.setName(getString(R.string.cannot_connection_server));
                    }
                } catch (Exception e) {
                    extra.setName(getString(R.string.cannot_connection_server));
                    e.printStackTrace();
                }
            } else {
                extra.setName(getString(R.string.no_connection));
            }
            return extra;
        }

        @Override
        protected void onPostExecute(ExtraBundle extra) {
            super.onPostExecute(extra);
            if (extra.isFlag()) {// 成功
                // WxPay gets the prepay fields and the order. Its outcome comes back through the
                // "payResult" broadcast handled in onResume.
                wxPay = new WxPay(GoodsOrderDetailActivity.this, prepayId,
                        nonceStr, sign, timestamp, order);
                wxPay.pay();
            } else {
                showMessage(getString(R.string.wechat_payment_failure));
            }
            dismissProgress();// 关闭提示对话框
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(getString(R.string.Processing_orders_processed),
                    false);// 显示提示对话框
        }

    }

    /**
     * Reads credentials and the two possible launch inputs, binds views, then renders a passed
     * order before any network load starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_order_detail);
        // The "userid" and "token" keys fall back to "", and the requests are still sent with
        // those values.
        SharedPreferences sharedPreferences = getSharedPreferences("config", MODE_PRIVATE);
        userId = sharedPreferences.getString("userid", "");
        token = sharedPreferences.getString("token", "");
        // getStringExtra returns null when the extra is absent, overwriting the field's ""
        // default. onBackPressed relies on this.
        orderId = getIntent().getStringExtra("orderId");// 从订单列表带入
        order = (Order) getIntent().getSerializableExtra("order"); // 从订单处理销售带入
        payMethod = getIntent().getIntExtra("payMethod", 0);
        // goodsList must be set before showGoods and showOrder, which both read it.
        if (order != null) {
            goodsList = order.getItems();
        }
        // Image options and view binding must come before any render, because showGoods and
        // showOrder use them.
        initImageOptions(this);
        findViews();
        if (order != null) {
            // 显示基本信息
            showGoods(goodsList);
            showOrder();
            initPayState();
        }
        if (!TextUtils.isEmpty(orderId)) {
            // 加载网络数据（其线程会替换 order，故在显示带入的订单之后）
            new OrderDetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver created in onResume so the LocalBroadcastManager no longer
        // holds this activity.
        super.onDestroy();
        if (payResultReceiver != null) {
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(payResultReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("test_tr", "onResume: ");
        // The null guard registers the receiver only on the first resume, so it is never
        // registered twice.
        if (payResultReceiver == null) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager
                    .getInstance(this);
            payResultReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, final Intent intent) {
                    // "data" is 0 for success, -1 for failure and -2 for cancel, and a missing
                    // extra also reads as -1. Any other value is ignored.
                    int payResult = intent.getIntExtra("data", -1);
                    Log.d("test_tr", "payResult = " + payResult);
                    // Success reloads the detail only when the screen was opened by id. An order
                    // passed in through startForResult just shows the message.
                    if (payResult == 0) { // 支付成功
                        showMessageRes(R.string.pay_money_success);
                        if (!TextUtils.isEmpty(orderId)) {
                            // 加载网络数据
                            new OrderDetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } else if (payResult == -1) {
                        showMessageRes(R.string.pay_money_fail);
                    } else if (payResult == -2) {
                        showMessageRes(R.string.pay_money_cancel);
                    }
                }
            };  // 注册广播监听支付结果
            // LocalBroadcastManager delivers only broadcasts sent inside this app's process with
            // the "payResult" action.
            broadcastManager.registerReceiver(payResultReceiver, new IntentFilter("payResult"));
        }
    }
}
