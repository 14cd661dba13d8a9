/*
 * Screen for finding other users: a keyword search that fills a contact list, invites by SMS or
 * WeChat text, a contacts-book invite, and a QR code to show or scan. On create it registers with
 * CommonApp, reads the stored user id and draws it as a JSON QR code. A scanned code comes back
 * through onActivityResult and opens either that user's detail or a web page. Searching clears the
 * shared contacts list, shows the footer spinner, arms a 20-second timeout on searchHandler and
 * starts a background thread. The handlers, timeout tasks and listeners each receive this activity
 * so they can reach its package-visible fields.
 */
package com.garrivik.app.activity;

import app.adapter.ContactListAdapter;
import app.util.NetworkUtils;
import app.util.ShareUtil;
import app.util.SystemUtils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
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
import com.garrivik.app.base.BaseActivity;
import com.garrivik.bean.Contact;
import com.garrivik.app.service.ContactService;
import com.garrivik.yantuyun.CommonApp;
import com.garrivik.yantuyun.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*查找好友*/
public class FindFriendsActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout contactLayout;

    private LinearLayout wechatLayout;

    private LinearLayout qrCodeLayout;

    private TextView contactTextView;

    private TextView wechatTextView;

    private TextView qrTextView;

    private Button backButton;

    private ListView listView;

    View footerView;

    private TextView footerMoreText;

    private ProgressBar footerProgress;
    
    /**
     * Backing list handed to the adapter in initAdapter; search clears it in place, so the adapter
     * must be notified after every change.
     */
    List<Contact> contacts;
    
    ContactListAdapter adapter;
    
    private ContactService contactService;
    
    private String userId;
    
    LinearLayout inviteLayout;
    
    TextView inviteTextView;
    
    private Button inviteButton;
    
    RelativeLayout relativeLayout;
    
    ProgressDialog progressDialog;
    
    private TextView titleTextView;
    
    private ImageView qrImageView;
    
    LinearLayout linearLayout;
    
    /**
     * True only between onResume and onPause; showToast checks it, so toasts are dropped while the
     * screen is not in front.
     */
    private boolean resumed = false;
    
    private int offset = 0;
    private final int pageSize = 10;
    private int pageIndex = 0;
    /**
     * Derived once from the starting pageIndex: 0 - 1 + 10 gives 9, the last zero-based index of a
     * first page of ten.
     */
    private int maxIndex = pageIndex - 1 + pageSize;
    
    private EditText searchEdit;
    Button searchCancelButton;
    Button searchOkButton;
    
    /**
     * Last trimmed search text; the invite button also passes it to ShareUtil.sendSms.
     */
    String keyword;
    
    /**
     * Set when a search starts; while it is true, further OK presses are ignored.
     */
    boolean searching = false;
    
    public static void launch(Activity context) {
        Intent it = new Intent(context, FindFriendsActivity.class);
        context.startActivity(it);
        context.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
    
    /**
     * Builds the WeChat transaction id from the current time in milliseconds, prefixed with type
     * when one is given, so "text" gives "text" followed by those digits.
     */
    private String createTransactionId(String type) {
        if (type == null) {
            return String.valueOf(System.currentTimeMillis());
        } else {
            return type + System.currentTimeMillis();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_friends);

        CommonApp.getInstance().addActivity(FindFriendsActivity.this);
        
        contactService = ContactService.getInstance(getApplicationContext());
        // Falls back to an empty string when no id was ever stored, and that value is still
        // encoded into the QR code.
        userId = getSharedPreferences("config", Context.MODE_PRIVATE).getString("userid", "");

        initViews();
        bindListeners();
        initAdapter();
        
        // The QR payload is a JSON object with a single user_id key, the same shape
        // onActivityResult looks for in a scanned code.
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", userId);
            showQrCode(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        backButton = (Button) findViewById(R.id.back_button);
        listView = (ListView) findViewById(R.id.listView);
        
        // Inflated with no parent and disabled so taps on it do nothing; it stays hidden until
        // search makes it visible.
        footerView = getLayoutInflater().inflate(R.layout.listview_footer, null);
        footerView.setClickable(false);
        footerView.setEnabled(false);
        footerMoreText = (TextView) footerView.findViewById(R.id.listview_foot_more);
        footerProgress = (ProgressBar) footerView.findViewById(R.id.listview_foot_progress);
        listView.addFooterView(footerView);
        footerView.setVisibility(View.GONE);
        
        searchEdit = (EditText) findViewById(R.id.search_edit);
        searchCancelButton = (Button) findViewById(R.id.search_cancel_button);
        searchOkButton = (Button) findViewById(R.id.search_ok_button);
        searchOkButton.setVisibility(View.GONE);
        
        
        inviteLayout = (LinearLayout) findViewById(R.id.invateLayout);
        inviteTextView = (TextView) findViewById(R.id.invateTextView);
        inviteButton = (Button) findViewById(R.id.invateButton);
        
        linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
        
        wechatLayout = (LinearLayout) findViewById(R.id.wechatLayout);
        contactLayout = (LinearLayout) findViewById(R.id.contactLayout);
        qrCodeLayout = (LinearLayout) findViewById(R.id.qrLayout);
        
        contactTextView = (TextView) findViewById(R.id.contactTextView);
        wechatTextView = (TextView) findViewById(R.id.wechatTextView);
        qrTextView = (TextView) findViewById(R.id.qrTextView);
        
        titleTextView = (TextView) findViewById(android.support.v4.R.id.title);
        
        qrImageView = (ImageView) findViewById(R.id.imageView);
        relativeLayout = (RelativeLayout) findViewById(R.id.relative);
        
        searchEdit.setHint(R.string.find_user_hint);
    }
    
    /**
     * Needs a connection: without one it only sends 1000 to searchHandler and leaves the list as
     * it is. Otherwise the list is emptied before any new results arrive, and the 20-second
     * timeout is posted before the thread starts.
     */
    private void search(String keyword) {
        if (NetworkUtils.isNetworkAvailable(FindFriendsActivity.this)) {
            contacts.clear();
            adapter.notifyDataSetChanged();
            footerView.setVisibility(View.VISIBLE);
            searching = true;
            
            searchHandler.postDelayed(searchTimeoutTask, 20000);
            new FindFriendsSearchThread(FindFriendsActivity.this, keyword).start();
            
        } else {
            searchHandler.sendEmptyMessage(1000);
        }
    }
    
    
    /**
     * These helpers are built as fields, so they exist before onCreate runs and each holds this
     * activity.
     */
    final Handler contactsHandler = new FindFriendsHandler(this);

    final Runnable contactsTask = new FindFriendsTimeoutTask(this);
    
    final Handler searchHandler = new FindFriendsSearchHandler(this);
    
    final Runnable searchTimeoutTask = new FindFriendsSearchTimeoutTask(this);
    
    final void showToast(String message) {
        if (resumed)
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }
    
    private void initAdapter() {
        contacts = new ArrayList<Contact>();
        adapter = new ContactListAdapter(this, contacts);
        listView.setAdapter(adapter);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // finish is called on the first press, and the event still goes on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void bindListeners() {
        searchOkButton.setOnClickListener(this);
        searchCancelButton.setOnClickListener(this);
        searchEdit.addTextChangedListener(new FindFriendsTextWatcher(this));
        searchEdit.setOnFocusChangeListener(new FindFriendsFocusListener(this));
        backButton.setOnClickListener(this);
        listView.setOnItemLongClickListener(new FindFriendsItemLongClickListener(this));
        listView.setOnItemClickListener(new FindFriendsItemClickListener(this));
        inviteButton.setOnClickListener(this);
        
        contactLayout.setOnClickListener(this);
        wechatLayout.setOnClickListener(this);
        qrCodeLayout.setOnClickListener(this);
        
    }
    
    /**
     * Returns with a short toast when the WeChat app is missing. Otherwise it sends the text as
     * both the message body and its description, with scene 0 and a "text"-prefixed transaction
     * id.
     */
    private void shareToWechat(String text) {
        if (!CommonApp.wxApi.isWXAppInstalled()) {
            Toast.makeText(this, getString(R.string.not_installed_the_wechat), Toast.LENGTH_SHORT).show();
            return;
        }
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = text;
        
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = createTransactionId("text");
        req.message = msg;
        req.scene = 0;
        CommonApp.wxApi.sendReq(req);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_button:
            finish();
            break;
            
        case R.id.invateButton:
            ShareUtil.sendSms(FindFriendsActivity.this, keyword, getString(R.string.share_sms_info));
            // The invite row is hidden once ShareUtil.sendSms returns.
            inviteLayout.setVisibility(View.GONE);
            break;
            
        case R.id.search_ok_button:
            if (searching) {
                break;
            }
            // Whitespace-only input trims to empty, so the field is cleared instead of starting a
            // search.
            keyword = searchEdit.getText().toString().trim();
            if (TextUtils.isEmpty(keyword)) {
                searchEdit.setText("");
                break;
            }
            search(keyword);
            break;
        case R.id.search_cancel_button:
            searchEdit.setText("");
            searchOkButton.setVisibility(View.GONE);
            break;
        case R.id.wechatLayout:
            shareToWechat(getString(R.string.share_info));
            break;
            
        case R.id.contactLayout:
            // The contacts invite screen opens only when checkPermission returns true for
            // READ_CONTACTS.
            if(SystemUtils.checkPermission(context, android.Manifest.permission.READ_CONTACTS)){
                ContactInvateActivity.start(FindFriendsActivity.this, getString(R.string.address_book_add));
            }
            break;
            
        case R.id.qrLayout:
            if(SystemUtils.checkPermission(context, android.Manifest.permission.CAMERA)){
                // Request code 2001 ties the scan result back to onActivityResult.
                QRCaptureActivity.startForResult(FindFriendsActivity.this, 2001);
            }
            break;
        }
    }
    
    /**
     * Draws the QR code 200 dp square, converted to pixels with rounding: a density of 3 gives
     * 600.5, cut to 600. Each matrix cell becomes an opaque black or white pixel in a row-major
     * array, so cell x=5, y=2 at width 600 lands at index 1205. Empty data draws nothing, and an
     * encoding failure is only logged.
     */
    public void showQrCode(String data) {
        try {
            if (TextUtils.isEmpty(data))
                return;

            DisplayMetrics dm = getResources().getDisplayMetrics();
            int winWidth = (int) ((dm.density * 200) + 0.5f);
            int winHeight = (int) ((dm.density * 200) + 0.5f);

            Map<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix matrix = writer.encode(data, BarcodeFormat.QR_CODE,
                    winWidth, winHeight, hints);
            int[] pixels = new int[winWidth * winHeight];
            for (int y = 0; y < winHeight; y++) {
                for (int x = 0; x < winWidth; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * winWidth + x] = 0xff000000;
                    } else {
                        pixels[y * winWidth + x] = 0xffffffff;
                    }
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(winWidth, winHeight,
                    Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, winWidth, 0, 0, winWidth, winHeight);
            qrImageView.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 2001) {
            String result = data.getStringExtra("result");
            try {
                JSONObject json = new JSONObject(result);
                if (json.has("user_id")) {
                    String user_id = json.getString("user_id");
                    Contact contact = new Contact();
                    contact.setId(user_id);
                    UserDetailActivity.start(FindFriendsActivity.this, contact);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (!TextUtils.isEmpty(result)
                        && (result.contains("http://") || result.contains("https://"))) {
                    WebviewActivity.start(FindFriendsActivity.this, result, result);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        resumed = true;
        super.onResume();
    }

}
