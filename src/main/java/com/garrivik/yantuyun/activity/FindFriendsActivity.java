/*
 * Screen for finding other users: a search box asks the server for matching users, and beside it
 * sit a contacts entry, a WeChat text share, a QR scanner and a QR image of the current user's id.
 * A search runs getData on a worker thread, guarded by isRequesting and a 20 s timeout posted on
 * myHandler. The worker reports through numbered Message codes that myHandler applies on the main
 * thread. When a search finds nothing and the text is a phone number, an invite row appears whose
 * button sends an SMS to that number. The QR image encodes {"user_id": id}, and onActivityResult
 * reads the same key from scanned codes to open that user's detail screen. send, invateHandler and
 * invateTimeout follow the same request, timeout and drop pattern for an invite call, adding a
 * progress dialog.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.garrivik.adapter.FriendsAdapter;
import com.garrivik.app.activity.QRCaptureActivity;
import com.garrivik.base.BaseActivity;
import com.garrivik.bean.Config;
import com.garrivik.bean.Contact;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.SmsUtils;
import com.garrivik.utils.ValidateUtils;
import com.garrivik.yantuyun.CommonApp;
import com.garrivik.yantuyun.R;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindFriendsActivity extends BaseActivity implements
        View.OnClickListener {

    private static String TAG = FindFriendsActivity.class.getSimpleName();

    /**
     * Codes 1 and 2 are handled only by invateHandler. Both handlers share the literal codes 1000
     * (no network), 1001 (timeout), 1002 (exception) and 1004 (server unavailable), and myHandler
     * also takes 1003 (search results).
     */
    private static final int SEND_INVITATION_SUCCESS = 1;

    private static final int SEND_INVITATION_FAILE = 2;

    private Controller controller;

    private Button back_button;

    /**
     * Set in onResume and cleared in onPause; showToast drops any message that arrives while the
     * screen is paused.
     */
    private boolean isResume = false;

    private Bundle bundle;

    private int totalCount = 0;

    private EditText searchEdt;

    private ListView listView;

    private LinearLayout invateLayout;

    private TextView invateTextView;

    private Button invateButton;

    private LinearLayout linearLayout;

    private LinearLayout wechatLayout;

    private LinearLayout contactLayout;

    private LinearLayout qrLayout;

    private TextView contactTextView;

    private TextView wechatTextView;

    private TextView qrTextView;

    private Button cancelBtn;

    private Button searchBtn;

    private RelativeLayout relative;

    private FriendsAdapter adapter;

    /**
     * Rows shown by adapter. After setAdapter the code only changes this list in place (clear,
     * addAll) and then calls notifyDataSetChanged.
     */
    private List<Contact> list;

    private ImageView imageView;

    private String userId;

    private TextView title;

    /**
     * Request code for the QR scanner; onActivityResult acts only on results that carry it.
     */
    private static final int REQUEST_QR_CAPTURE = 2001;

    private ProgressBar foot_progress;

    private View loadMoreView;

    private TextView foot_more;

    private final int ROW_COUNT = 10;
    private int start = 0;
    private int end = ROW_COUNT - 1;
    /**
     * Set before a worker starts and cleared by either handler or by cancelling the dialog.
     * Workers check it before posting, so a result that arrives after a timeout or cancel is
     * dropped, and a new search is refused while it is true.
     */
    private boolean isRequesting = false;

    private ProgressDialog dialog;
    /**
     * Last trimmed search text. The invite button sends the SMS to it, and the 1003 branch checks
     * it as a phone number.
     */
    private String key;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_friends);
        CommonApp.getInstance().addActivity(this);
        controller = Controller.getController(getApplicationContext());

        SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
        userId = sp.getString("userid", "");
        // Order matters: setListener needs the views from initViews, the text watcher uses list
        // and adapter from setAdapter, and createQRImage draws into imageView.
        initViews();
        setListener();
        setAdapter();
        /**
         * 生成二维码
         */
        try {
            // This JSON shape is what onActivityResult expects back from a scanned code, so the
            // two must stay in step.
            JSONObject jo = new JSONObject();
            jo.put("user_id", userId);
            createQRImage(jo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 初始化视图
    private void initViews() {
        back_button = (Button) findViewById(R.id.back_button);
        listView = (ListView) findViewById(R.id.listView);
        // The footer is added before setAdapter runs and stays hidden until a search is in flight.
        loadMoreView = this.getLayoutInflater().inflate(R.layout.listview_footer, null);
        loadMoreView.setClickable(false);
        loadMoreView.setEnabled(false);
        foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
        foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
        // With no header views, the footer sits at position list.size(), which onItemClick uses to
        // ignore taps on it.
        listView.addFooterView(loadMoreView);
        loadMoreView.setVisibility(View.GONE);

        searchEdt = (EditText) findViewById(R.id.search_edit);
        cancelBtn = (Button) findViewById(R.id.search_cancel_button);
        searchBtn = (Button) findViewById(R.id.search_ok_button);
        searchBtn.setVisibility(View.VISIBLE);
        invateLayout = (LinearLayout) findViewById(R.id.invateLayout);
        invateTextView = (TextView) findViewById(R.id.invateTextView);
        invateButton = (Button) findViewById(R.id.invateButton);
        linearLayout = (LinearLayout) findViewById(R.id.linearLayout);

        wechatLayout = (LinearLayout) findViewById(R.id.wechatLayout);
        contactLayout = (LinearLayout) findViewById(R.id.contactLayout);
        qrLayout = (LinearLayout) findViewById(R.id.qrLayout);


        contactTextView = (TextView) findViewById(R.id.contactTextView);
        wechatTextView = (TextView) findViewById(R.id.wechatTextView);
        qrTextView = (TextView) findViewById(R.id.qrTextView);

        title = (TextView) findViewById(R.id.title);

        imageView = (ImageView) findViewById(R.id.imageView);
        relative = (RelativeLayout) findViewById(R.id.relative);

        searchEdt.setHint(R.string.find_user_hint);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press finishes the screen; the event is still passed to the
        // superclass afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:// 回退
                finish();
                break;
            case R.id.search_ok_button:// 搜索

                // A search tap while a request is in flight is ignored.
                if (!isRequesting) {
                    key = searchEdt.getText().toString().trim();
                    // Whitespace-only input is reset to "", which fires the text watcher and
                    // brings back the start layout.
                    if (TextUtils.isEmpty(key)) {
                        searchEdt.setText("");
                    } else {
                        getData(key);
                    }
                }

                break;
            case R.id.search_cancel_button:// 清空搜索框
                searchEdt.setText("");
                break;
            case R.id.contactLayout:
                controller.goContactInvActivity(FindFriendsActivity.this, getString(R.string.address_book_add));

                /**
                 * 手机通讯录
                 */
                break;
            case R.id.wechatLayout:
                String info = getString(R.string.share_info);
                shareToWX(info);
                /**
                 * 微信
                 */
                break;
            // The scan result returns in onActivityResult under REQUEST_QR_CAPTURE.
            case R.id.qrLayout:
                // 启动扫描(得到userId[二维码中是userId])进入添加用户界面
                QRCaptureActivity.jump(FindFriendsActivity.this, REQUEST_QR_CAPTURE);
                /**
                 * 二维码
                 */
                break;
            case R.id.invateButton:
                String content = getString(R.string.share_sms_info);
                // key holds the last searched text, the number the 1003 branch showed in
                // invateTextView when it passed the phone check.
                SmsUtils.sendSms(FindFriendsActivity.this, key, content);
                invateLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Same settle-on-first-message scheme as myHandler, for the invite request, but it also closes
     * the progress dialog.
     */
    private final Handler invateHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);

            // When the timeout Runnable itself is dispatched, this removes nothing more. When a
            // worker result arrives first, it removes the pending timeout.
            removeCallbacks(invateTimeout);

            // The dialog is dismissed for every message, including the posted timeout Runnable, so
            // it closes as soon as the 20 s elapse.
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

            switch (msg.what) {
                case SEND_INVITATION_SUCCESS:
                    showToast(getString(R.string.invitation_success));
                    invateLayout.setVisibility(View.GONE);
                    break;

                case SEND_INVITATION_FAILE:
                    showToast(getString(R.string.invitation_faile));
                    break;
                case 1000:// 无网络
                    showToast(getString(R.string.no_connection));
                    break;
                case 1001:// 超时
                    // Shown only if the request was not already settled or cancelled.
                    if (isRequesting) {
                        showToast(getString(R.string.connection_timeout));
                    }
                    break;
                case 1002:// 异常
                    Exception e = (Exception) msg.obj;
                    showToast(getString(R.string.contection_excption) + e.getMessage());
                    break;
                case 1004:// 服务器不可用
                    if (msg.obj != null) {
                        showToast(((String) msg.obj));
                    }
                    break;
                default:
                    break;
            }
            // A posted Runnable has a callback and leaves isRequesting set, so the 1001 message it
            // sends still sees true and shows the toast.
            if (msg.getCallback() == null)
                isRequesting = false;
        }

    };

    /**
     * Posted 20 s after send starts. If the request is still open, it queues 1001, which settles
     * it.
     */
    private final Runnable invateTimeout = new Runnable() {

        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1001;
            if (isRequesting) {
                invateHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Cancelling clears isRequesting, so the worker's later result is dropped. The pending timeout
     * still runs but sends nothing, because it checks the flag.
     */
    private void getProgressDialog(String message) {
        dialog = new ProgressDialog(this);
        dialog.setMessage(message);

        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                isRequesting = false;
            }
        });

        dialog.show();
    }

    private void send(final String mobile) {
        if (NetworkUtils.isNetworkConnected(this)) {
            isRequesting = true;
            // The delay starts counting before the worker's 1 s sleep and the network call.
            invateHandler.postDelayed(invateTimeout, 20000);
            getProgressDialog(getResources().getString(
                    R.string.invitation_loading));

            new Thread() {
                public void run() {
                    super.run();

                    // The message starts as 1004 with the server text, so a null reply or a code
                    // other than 2 ends as that toast.
                    Message msg = new Message();
                    msg.what = 1004;
                    msg.obj = getString(R.string.cannot_connection_server);
                    try {
                        Thread.sleep(1000);

                        String result = HttpUserService.invite(Config.getUserId(context), Config.getToken(context), mobile);
                        if (result != null) {
                            JSONObject obj = new JSONObject(result);
                            // Only code 2 with result.invite equal to "1" counts as success; any
                            // other invite value under code 2 becomes SEND_INVITATION_FAILE.
                            if (obj.getInt("code") == 2) {
                                String invateResult = obj.getJSONObject("result").getString("invite");
                                if (invateResult.toString().equals("1")) {
                                    msg.what = SEND_INVITATION_SUCCESS;
                                } else {
                                    msg.what = SEND_INVITATION_FAILE;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg.obj = e;
                        msg.what = 1002;
                    }

                    // Skipped if the timeout or a cancel already settled the request.
                    if (isRequesting) {
                        invateHandler.sendMessage(msg);
                    }
                }
            }.start();

        } else {
            // The no-network path never sets isRequesting or arms the timeout; the handler only
            // shows the toast.
            invateHandler.sendEmptyMessage(1000);
        }
    }

    // //////////////////分享到微信///////////////////////
    private void shareToWX(String str) {
        // Without the WeChat client the method stops after a short toast and sends nothing.
        if (!CommonApp.api.isWXAppInstalled()) {
            Toast.makeText(FindFriendsActivity.this, "您还未安装微信客户端",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // 初始化一个WXTextObject对象
        WXTextObject textObj = new WXTextObject();
        textObj.text = str;

        // 用WXTextObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = str;

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // For example, type "text" with a clock reading of 1234 gives "text1234"; a null type
        // gives just "1234".
        req.transaction = buildTransaction("text"); // transaction字段用于唯一标识一个请求
        req.message = msg;
        // WXSceneSession sends the text to a single chat rather than to the timeline or
        // favourites.
        req.scene = SendMessageToWX.Req.WXSceneSession;

        // 调用api接口发送数据到微信
        CommonApp.api.sendReq(req);

    }

    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }

    private String getTransaction() {
        final GetMessageFromWX.Req wxReq = new GetMessageFromWX.Req(bundle);
        return wxReq.transaction;
    }

    private void showToast(String str) {
        // Toasts raised while paused, such as a timeout that fires in the background, are
        // discarded rather than queued.
        if (isResume) {
            Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG)
                    .show();
        }

    }

    @Override
    protected void onResume() {
        isResume = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        isResume = false;
        super.onPause();
    }

    // 设置监听
    private void setListener() {
        searchBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);

        // The watcher switches between the start layout (entry rows and QR area) and the results
        // layout, based only on whether the field is empty.
        searchEdt.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The value is only tested for emptiness, so upper-casing does not change which
                // branch runs.
                String condition = s.toString().toUpperCase();
                if (TextUtils.isEmpty(condition)) {
                    cancelBtn.setVisibility(View.GONE);
                    // Clearing the field empties the results and hides any invite row left from a
                    // previous search.
                    list.clear();
                    adapter.notifyDataSetChanged();
                    linearLayout.setVisibility(View.VISIBLE);
                    invateLayout.setVisibility(View.GONE);
                    relative.setVisibility(View.VISIBLE);
                } else {
                    cancelBtn.setVisibility(View.VISIBLE);
                    linearLayout.setVisibility(View.GONE);
                    relative.setVisibility(View.GONE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            public void afterTextChanged(Editable s) {
            }
        });

        searchEdt
                .setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {

                    }
                });
        back_button.setOnClickListener(this);


        // Returning false leaves the long press unconsumed, so it has no effect of its own.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                return false;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Tapping the footer row at position list.size() is ignored.
                if (arg2 >= list.size()) {
                    return;
                }
                Contact contact = list.get(arg2);
                controller.goUserDetailActivity(FindFriendsActivity.this, contact);
            }
        });

        invateButton.setOnClickListener(this);

        contactLayout.setOnClickListener(this);
        wechatLayout.setOnClickListener(this);
        qrLayout.setOnClickListener(this);
    }

    /**
     * 设置适配器
     */
    private void setAdapter() {
        // The list is created empty here and filled only by the 1003 branch of myHandler.
        list = new ArrayList<Contact>();
        adapter = new FriendsAdapter(this, list);
        listView.setAdapter(adapter);
    }

    /**
     * The old results are cleared and the footer spinner is shown before the worker starts. A 20 s
     * timeout is armed on myHandler. The worker waits 1 s and then queries. Its message starts as
     * 1004 with the server-unavailable text, so a null response or a code other than 2 ends as
     * that toast. Only code 2 sends 1003 with the new results, which fill list on the main thread.
     */
    private void getData(String key) {
        if (NetworkUtils.isNetworkConnected(this)) {
            list.clear();
            adapter.notifyDataSetChanged();
            loadMoreView.setVisibility(View.VISIBLE);
            isRequesting = true;
            myHandler.postDelayed(timeout, 20000);

            new Thread() {
                public void run() {
                    super.run();

                    Message msg = new Message();
                    msg.what = 1004;
                    msg.obj = getString(R.string.cannot_connection_server);
                    try {
                        Thread.sleep(1000);

                        String result = HttpUserService.findLinkMan(Config.getUserId(context), Config.getToken(context), key);
                        if (result != null) {
                            JSONObject obj = new JSONObject(result);

                            if (obj.getInt("code") == 2) {
                                JSONArray resArray = obj.getJSONObject("result").getJSONArray("list");

                                // The results are collected here on the worker thread. list is
                                // only replaced when 1003 is handled on the main thread.
                                List<Contact> newList = new ArrayList<Contact>();
                                for (int i = 0; i < resArray.length(); i++) {
                                    JSONObject resObj = resArray.getJSONObject(i);

                                    Contact data = new Contact();
                                    // getString throws if any entry lacks user_id, name or imgurl,
                                    // so one bad entry turns the whole search into a 1002
                                    // exception toast.
                                    data.setId(resObj.getString("user_id"));
                                    data.setName(resObj.getString("name"));
                                    data.setImg(resObj.getString("imgurl"));

                                    newList.add(data);
                                }

                                msg.obj = newList;
                                msg.what = 1003;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg.obj = e;
                        msg.what = 1002;
                    }

                    // A result that arrives after the 20 s timeout finds isRequesting false and is
                    // discarded.
                    if (isRequesting) {
                        myHandler.sendMessage(msg);
                    }
                }
            }.start();

        } else {
            // As with send, the no-network path shows only a toast and leaves the list and footer
            // as they are.
            myHandler.sendEmptyMessage(1000);
        }
    }


    /**
     * 二维码扫描返回
     *
     */
    @Override
    protected void onActivityResult(int arg0, int arg1, Intent arg2) {
        super.onActivityResult(arg0, arg1, arg2);
        // Cancelled scans and any other request codes are ignored.
        if (arg1 == RESULT_OK) {
            switch (arg0) {
                // 二维码扫描之后返回
                case REQUEST_QR_CAPTURE:
                    try {
                        // Text that is not JSON throws JSONException and is only logged. Valid
                        // JSON without user_id does nothing.
                        JSONObject jo = new JSONObject(arg2.getStringExtra("result"));
                        if (jo.has("user_id")) {
                            String user_id = jo.getString("user_id");
                            Contact contact = new Contact();
                            contact.setId(user_id);
                            // The Contact carries only the id; the detail screen gets no name or
                            // image from here.
                            Controller.getController(getApplicationContext()).goUserDetailActivity(this, contact);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 生成二维码
     *
     */
    public void createQRImage(String url) {
        try {
            if (!TextUtils.isEmpty(url)) {
                // 动态获取手机分辨率
                DisplayMetrics metric = getResources().getDisplayMetrics();
                // 200 dp converted to pixels with rounding: density 2.0 gives 400 px, and density
                // 1.5 gives (int)300.5 = 300 px.
                int QR_WIDTH = (int) (200 * metric.density + 0.5f);
                int QR_HEIGHT = (int) (200 * metric.density + 0.5f);
                Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
                // UTF-8 is set so non-ASCII text in the payload encodes correctly.
                hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
                // 图像数据转换，使用了矩阵转换
                BitMatrix bitMatrix = new QRCodeWriter().encode(url,
                        BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);
                // Pixels are stored row by row, at index y * QR_WIDTH + x. With a width of 400, x
                // = 3 and y = 2 go to 803. Set modules are opaque black and the rest opaque white.
                int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
                // 下面这里按照二维码的算法，逐个生成二维码的图片，
                // 两个for循环是图片横列扫描的结果
                for (int y = 0; y < QR_HEIGHT; y++) {
                    for (int x = 0; x < QR_WIDTH; x++) {
                        if (bitMatrix.get(x, y)) {
                            pixels[y * QR_WIDTH + x] = 0xff000000;
                        } else {
                            pixels[y * QR_WIDTH + x] = 0xffffffff;
                        }

                    }
                }
                // 生成二维码图片的格式，使用ARGB_8888

                Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT,
                        Bitmap.Config.ARGB_8888);
                // The stride equals the width because the array holds one row of QR_WIDTH pixels
                // after another.
                bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);

                imageView.setImageBitmap(bitmap);

            }

        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static helper that opens this screen from any Activity with a fade in and fade out.
     */
    public static void jump(Activity activity) {
        Intent intent = new Intent(activity, FindFriendsActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * 请求超时控制
     */
    private final Handler myHandler = new Handler() {

        // dispatchMessage is overridden rather than handleMessage, so this block runs for every
        // message, timeout ones included. The first message to arrive cancels the pending timeout,
        // and every message but a posted runnable ends by clearing isRequesting. That settles the
        // request.
        public void dispatchMessage(Message msg) {
            // For the posted timeout Runnable, this call runs timeout.run, which queues 1001. The
            // Runnable's own message has what 0 and falls to default.
            super.dispatchMessage(msg);

            removeCallbacks(timeout);

            switch (msg.what) {
                case 1003:// 查询成功
                    // The worker's list replaces the contents here on the main thread.
                    list.clear();
                    list.addAll((List<Contact>) msg.obj);
                    adapter.notifyDataSetChanged();
                    loadMoreView.setVisibility(View.GONE);

                    //如果没有查找到数据,但输入的是手机格式
                    if (list.size() == 0 && ValidateUtils.validatePhoneNumber(key)) {
                        invateTextView.setText(key);
                        invateLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                case 1004:// 服务器不可用
                    loadMoreView.setVisibility(View.GONE);

                    if (msg.obj != null) {
                        showToast(((String) msg.obj));
                    }
                    break;
                case 1000:// 无网络
                    loadMoreView.setVisibility(View.GONE);

                    showToast(getString(R.string.no_connection));
                    break;
                // Trace: 20 s pass, the Runnable queues 1001, and the Runnable's own dispatch
                // keeps isRequesting true. 1001 then hides the footer, shows the timeout toast and
                // clears the flag, so the late worker result is dropped.
                case 1001:// 超时
                    loadMoreView.setVisibility(View.GONE);

                    if (isRequesting) {
                        showToast(getString(R.string.connection_timeout));
                    }
                    break;
                case 1002:// 异常
                    loadMoreView.setVisibility(View.GONE);

                    Exception e = (Exception) msg.obj;
                    showToast(getString(R.string.contection_excption) + e.getMessage());

                    break;

                default:
                    break;
            }

            if (msg.getCallback() == null)
                isRequesting = false;
        }

    };

    /**
     * Unlike invateTimeout, it sends 1001 without checking isRequesting; the 1001 branch then
     * shows the toast only if the request is still open.
     */
    private final Runnable timeout = new Runnable() {

        @Override
        public void run() {

            Message msg = new Message();
            msg.what = 1001;
            myHandler.sendMessage(msg);
        }
    };

}
