/*
 * Shows one contact's profile and lets the user add them to the address book, delete them,
 * recommend them to chosen contacts, or message, call or email them. Each network action checks
 * connectivity, shows a non-cancelable progress dialog, sets requesting, posts timeoutTask on
 * handler and starts a worker thread; without network it sends 1000 to handler instead. Profile
 * loading follows the same pattern but uses userInfoHandler and refreshRunnable and shows no
 * dialog. The contact from the intent is shared with the worker threads and handlers, which change
 * its fields. bindData copies it into the views and the stored chat profile.
 */
package com.garrivik.app.activity;

import app.util.NetworkUtils;
import app.util.ResUtils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMConversation;
import com.easemob.chat.bean.Profile;
import com.easemob.chat.service.ProfileManager;
import com.garrivik.app.base.BaseActivity;
import com.garrivik.app.bean.AppPreferences;
import com.garrivik.bean.Contact;
import com.garrivik.app.service.ContactService;
import com.garrivik.widget.popup.MenuItem;
import com.garrivik.widget.popup.PopupMenu;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class UserDetailActivity extends BaseActivity implements View.OnClickListener {
    private ContactService contactService;
    private DisplayImageOptions displayOptions;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Read from the "config" preferences in onCreate, defaulting to an empty string.
     */
    private String userId;

    private ImageView headImage;
    private TextView nameText;
    private TextView ageText;
    private TextView addressText;
    private TextView mobileText;
    private TextView emailText;
    private ImageView genderImage;
    private TextView introduceText;

    private Button moreButton;
    private Button backButton;
    private Button joinButton;
    private Button msgButton;

    private LinearLayout layout01;
    private LinearLayout layout02;
    private LinearLayout layout03;
    private LinearLayout layout04;
    private LinearLayout layout05;

    /**
     * Package-private so the handlers and worker threads in this package can reach these fields
     * directly.
     */
    View scrollView;
    View loadingLayout;
    TextView footerMoreText;
    ProgressBar footerProgress;
    /**
     * Deserialized from the "contact" intent extra in onCreate. UserInfoThread overwrites its
     * fields, and UserDetailHandler flips its friend flag.
     */
    Contact contact;
    /**
     * Holds the dialog created by showProgress; it is null when no dialog is open.
     */
    private ProgressDialog progressDialog;
    /**
     * True while a request started here is pending. UserDetailHandler clears it after any
     * non-Runnable message, and UserInfoThread posts its result only while it is still true.
     */
    boolean requesting = false;

    /**
     * The contact goes under the "contact" extra, which onCreate reads back with
     * getSerializableExtra.
     */
    public static void start(Activity activity, Contact contact) {
        Intent intent = new Intent(activity, UserDetailActivity.class);
        intent.putExtra("contact", contact);
        activity.startActivity(intent);
    }

    /**
     * Passes the chosen contacts to RecommendContactThread. It allows 30 * 1000 = 30000 ms before
     * timeoutTask runs, ten seconds longer than the add and delete requests.
     */
    private void sendSelected(final ArrayList<Contact> contacts) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            showProgress(getString(R.string.sending), false);
            // The dialog, requesting and the timeout are all set before the thread starts, so even
            // a fast reply finds a dialog to dismiss and requesting already set.
            requesting = true;
            handler.postDelayed(timeoutTask, 30 * 1000);
            new RecommendContactThread(this, contacts).start();
        } else {
            // With no network, 1000 goes straight to handler, which dismisses any dialog and shows
            // the no-connection toast; requesting stays false.
            handler.sendEmptyMessage(1000);
        }
    }

    final void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Each call creates a fresh dialog and overwrites progressDialog, so only the newest can be
     * dismissed. Every caller in this class passes false, so Back cannot cancel it, and outside
     * touches never do.
     */
    private void showProgress(String message, final boolean cancle) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancle);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new UserDetailProgressCancelListener(this));
        progressDialog.show();
    }

    /**
     * Must run after initViews because it writes into the views found there. It also saves the
     * contact as a single-chat Profile (type is the Chat ordinal) through ProfileManager each time
     * it runs.
     */
    final void bindData() {
        Profile profile = new Profile();
        ProfileManager manager = ProfileManager.getInstance(getApplicationContext());
        profile.setType(EMConversation.EMConversationType.Chat.ordinal());
        profile.setId(contact.getId());
        profile.setName(contact.getName());
        profile.setHeadimg(contact.getImg());
        manager.saveProfile(profile);

        nameText.setText(contact.getName());
        // A gender equal to the localized male string shows the male icon. An empty gender only
        // clears the background and leaves the image as it was. Any other value shows the female
        // icon.
        if (getString(R.string.male).equals(contact.getGender()))
            genderImage.setImageResource(R.drawable.male);
        else if (TextUtils.isEmpty(contact.getGender())) {
            genderImage.setBackgroundResource(0);
        } else
            genderImage.setImageResource(R.drawable.female);
        // The image path is appended to a fixed host prefix. An empty path skips loading and
        // leaves whatever headImage already shows.
        if (!TextUtils.isEmpty(contact.getImg()))
            imageLoader.displayImage("http://files.example" + contact.getImg(), headImage, displayOptions);
        ageText.setText(contact.getAge());
        addressText.setText(contact.getAddress());
        mobileText.setText(contact.getMobile());
        emailText.setText(contact.getEmail());
        introduceText.setText(getString(R.string.detail_head_blank2) + contact.getIntroduce());
        // Friends (getFriend() == 1) get the message button; anyone else gets the add button.
        if (contact.getFriend() == 1) {
            joinButton.setVisibility(View.GONE);
            msgButton.setVisibility(View.VISIBLE);

        } else {
            joinButton.setVisibility(View.VISIBLE);
            msgButton.setVisibility(View.GONE);
        }
        // Viewing one's own profile hides both buttons. This check runs last so it overrides the
        // friend branch above.
        if (AppPreferences.getUserId(context).equals(contact.getId())) {
            joinButton.setVisibility(View.GONE);
            msgButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only if a dialog was open. Nulling the field makes a second call do nothing and
     * return false.
     */
    final boolean dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
            return true;
        }
        return false;
    }

    /**
     * addToAddressBook
     */
    private void addToAddressBook() {
        // Starts AddContactThread with a 20 * 1000 = 20000 ms timeout posted on handler.
        if (NetworkUtils.isNetworkAvailable(this)) {
            showProgress(getString(R.string.adding_address_book), false);
            requesting = true;
            handler.postDelayed(timeoutTask, 20 * 1000);
            new AddContactThread(this).start();
        } else {
            handler.sendEmptyMessage(1000);
        }
    }

    /**
     * deleteContact
     */
    final void deleteContact() {
        // Same pattern as addToAddressBook with the same 20 s timeout, but runs
        // DeleteContactThread and is package-private.
        if (NetworkUtils.isNetworkAvailable(this)) {
            showProgress(getString(R.string.deleting), false);
            requesting = true;
            handler.postDelayed(timeoutTask, 20 * 1000);
            new DeleteContactThread(this).start();
        } else {
            handler.sendEmptyMessage(1000);
        }
    }

    /**
     * 加载联系人详细信息
     */
    private void loadUserInfo() {
        // Shows no dialog and uses userInfoHandler with refreshRunnable as its 20 s timeout.
        // Because that handler is separate, handler's removeCallbacks(timeoutTask) never cancels
        // this timeout.
        if (NetworkUtils.isNetworkAvailable(this)) {
            requesting = true;
            userInfoHandler.postDelayed(refreshRunnable, 20 * 1000);
            new UserInfoThread(this).start();
        } else {
            userInfoHandler.sendEmptyMessage(1000);
        }
    }

    /**
     * Field initializers run at construction, so both objects exist before onCreate calls
     * loadUserInfo.
     */
    final Handler userInfoHandler = new UserInfoHandler(this);
    final Runnable refreshRunnable = new UserDetailRefreshRunnable(this);

    /**
     * The ic_personal drawable serves as stub, empty-URI and failure image. The 80 dp corner
     * radius is converted to pixels for the device's density.
     */
    private void initImageOptions() {
        displayOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.ic_personal)
                .displayer(new RoundedBitmapDisplayer(ResUtils.dp2px(this, 80.0F))) // 设置成圆角图片
                .showImageForEmptyUri(R.drawable.ic_personal)
                .showImageOnFail(R.drawable.ic_personal).cacheInMemory().cacheOnDisc().build();
    }

    /**
     * Footer views are looked up inside loadingLayout rather than the whole window. The screen
     * starts with the content hidden and the loading layout visible.
     */
    private void initViews() {
        scrollView = findViewById(R.id.scrollView);
        loadingLayout = findViewById(R.id.loading_layout);
        footerMoreText = (TextView) loadingLayout.findViewById(R.id.listview_foot_more);
        footerProgress = (ProgressBar) loadingLayout.findViewById(R.id.listview_foot_progress);
        scrollView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        moreButton = (Button) findViewById(R.id.more_button);
        joinButton = (Button) findViewById(R.id.join_button);
        msgButton = (Button) findViewById(R.id.msg_button);
        backButton = (Button) findViewById(R.id.back_button);
        nameText = (TextView) findViewById(R.id.name);
        headImage = (ImageView) findViewById(R.id.img);
        genderImage = (ImageView) findViewById(R.id.gender);
        ageText = (TextView) findViewById(R.id.textView01);
        addressText = (TextView) findViewById(R.id.textView02);
        mobileText = (TextView) findViewById(R.id.textView03);
        emailText = (TextView) findViewById(R.id.textView04);
        introduceText = (TextView) findViewById(R.id.textView05);
        layout01 = (LinearLayout) findViewById(R.id.layout01);
        layout02 = (LinearLayout) findViewById(R.id.layout02);
        layout03 = (LinearLayout) findViewById(R.id.layout03);
        layout04 = (LinearLayout) findViewById(R.id.layout04);
        layout05 = (LinearLayout) findViewById(R.id.layout05);
    }

    /**
     * Must run after initViews, because every target view is found there.
     */
    private void bindListeners() {
        footerMoreText.setOnClickListener(this);

        msgButton.setOnClickListener(this);
        joinButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        layout05.setOnClickListener(this);
        layout03.setOnClickListener(this);
        layout04.setOnClickListener(this);
    }

    /**
     * Item id 0, share, is always added. Item id 1, delete, is added only when getFriend() is 1.
     * Clicks and dismissal go to MoreMenuItemClickListener and MoreMenuDismissListener.
     */
    private void showMoreMenu() {
        MenuItem recomendItem = new MenuItem(0, getString(R.string.share_friend),
                ContextCompat.getDrawable(context, R.drawable.ic_share2));
        PopupMenu menu = new PopupMenu(this, 1);
        menu.addItem(recomendItem);
        if (contact.getFriend() == 1) {
            MenuItem deleteItem = new MenuItem(1, getString(R.string.from_contact_removew),
                    ContextCompat.getDrawable(context, R.drawable.ic_delete));

            menu.addItem(deleteItem);
        }
        menu.setOnItemClickListener(new MoreMenuItemClickListener(this));
        menu.setOnDismissListener(new MoreMenuDismissListener(this));
        menu.show(moreButton);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 6 with RESULT_OK carries the chosen contacts as a serializable list under
        // "selects". Every result is still passed on to the superclass.
        if (requestCode == 6 && resultCode == RESULT_OK) {
            sendSelected((ArrayList<Contact>) data.getSerializableExtra("selects"));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    final Handler handler = new UserDetailHandler(this);
    final Runnable timeoutTask = new UserDetailTimeoutRunnable(this);

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.join_button:
                addToAddressBook();
                break;
            case R.id.msg_button:
                EMChatActivity.startChat(UserDetailActivity.this, contact.getId(), EMConversation.EMConversationType.Chat, 0);
                break;
            case R.id.back_button:
                // The caller receives RESULT_OK before this screen closes.
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.more_button:
                showMoreMenu();
                break;
            case R.id.layout03:
                // An empty mobile does nothing. Otherwise ACTION_DIAL opens the dialer with the
                // number filled in, without placing the call.
                if (!TextUtils.isEmpty(contact.getMobile())) {
                    Intent phoneIntent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + contact
                            .getMobile()));
                    startActivity(phoneIntent);
                }
                break;
            case R.id.layout04:
                // An empty email does nothing. ACTION_SENDTO with a mailto: URI is matched by apps
                // that handle that scheme.
                if (!TextUtils.isEmpty(contact.getEmail())) {
                    Uri uri = Uri.parse("mailto:" + contact.getEmail());
                    Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, uri);
                    startActivity(intent);
                }
                break;
            case R.id.listview_foot_more:
                // Ignored while any request is pending, so tapping the footer cannot start a
                // second load alongside another request.
                if (!requesting) {
                    footerMoreText.setText(R.string.loading);
                    footerProgress.setVisibility(View.VISIBLE);
                    loadUserInfo();
                }
                break;

        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_detail);
        contactService = ContactService.getInstance((Context) this);
        userId = getSharedPreferences("config", Context.MODE_PRIVATE).getString("userid", "");
        // contact must be set before loadUserInfo, because UserInfoThread reads contact.getId().
        // initViews must come before bindListeners.
        contact = (Contact) getIntent().getSerializableExtra("contact");
        initImageOptions();
        initViews();
        bindListeners();
        loadUserInfo();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back finishes only on the first key-down (repeat count 0), so holding the key does not
        // call finish repeatedly. In every case the event still goes to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getRepeatCount() == 0) {
                    finish();
                }
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

}
