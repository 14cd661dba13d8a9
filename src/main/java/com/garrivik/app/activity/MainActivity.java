/*
 * Hosts the main screen: four tabs whose indicators drive a ViewPager of fragments, a right-hand
 * sliding menu that swaps content fragments into R.id.container, and the chat SDK hookup for
 * login, sync on reconnect, unread badges and the conflict or account-removed dialogs. Lifecycle
 * callbacks register the chat event listener while the activity is in front, record and re-check
 * the update-check time, and remove listeners and Bluetooth on destroy. For Bluetooth it runs a
 * BLE scan for a device whose name matches a requested IMEI, times the scan out after 12 seconds,
 * and publishes each state through the Controller's client context plus a broadcast. Results from
 * pushed fragments reach the fragment returned to through whenBack, which waits for the next
 * back-stack change.
 */
package com.garrivik.app.activity;

import app.common.core.helper.ActivityHelper;
import app.common.core.listener.ActionListener;
import app.common.core.listener.MenuActionListener;
import app.common.core.task.StartupThread;
import app.util.Logger;
import app.util.SystemUtils;
import app.util.TimeFormatter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMGroupChangeListener;
import com.easemob.EMNotifierEvent;
import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.service.DemoHXSDKHelper;
import com.garrivik.app.base.BaseFragment;
import com.garrivik.app.bean.AppPreferences;
import com.garrivik.app.fragment.AppListFragment;
import com.garrivik.app.fragment.CategoryListFragment;
import com.garrivik.app.fragment.MessageFragment;
import com.garrivik.app.fragment.RefreshableFragment;
import com.garrivik.app.fragment.RightMenuFragment;
import com.garrivik.app.service.ContactService;
import com.garrivik.app.service.blue.DeviceNameMatcher;
import com.garrivik.bean.Equipment;
import com.garrivik.fragment.AddPileDriverFragment;
import com.garrivik.fragment.AddProjectFragment;
import com.garrivik.fragment.AutomaticMeasureFragment;
import com.garrivik.fragment.ContactFragment;
import com.garrivik.fragment.EquipmentListFragment;
import com.garrivik.fragment.MeasurePointXYZFragment;
import com.garrivik.fragment.MyFragment;
import com.garrivik.fragment.PileMachineAdjustFragment;
import com.garrivik.fragment.PileMachineCheckFragment;
import com.garrivik.fragment.ProjectPileDriverListFragment;
import com.garrivik.listener.OnBluetoothListener;
import com.garrivik.listener.OnEquipmentChangeListener;
import com.garrivik.service.AppContext.Status;
import com.garrivik.service.BluetoothConnectService;
import com.garrivik.service.Controller;
import com.garrivik.widget.AlertDialogBuilder;
import com.garrivik.widget.slidingmenu.BaseSlidingFragmentActivity;
import com.garrivik.widget.slidingmenu.SlidingMenu;
import com.garrivik.yantuyun.CommonApp;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.activity.FindFriendsActivity;
import com.garrivik.yantuyun.activity.LoginActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseSlidingFragmentActivity implements MenuActionListener,CategoryListFragment.Callback
        ,RefreshableFragment.Callback,EMEventListener,ActionListener,OnBluetoothListener,
        MeasurePointXYZFragment.OnMeasurePointListener,PileMachineAdjustFragment.OnCoordinateAdjustListener,
        AddPileDriverFragment.OnAddPileDriverListener,AddProjectFragment.OnAddProjectListener,OnEquipmentChangeListener {

    /**
     * Log tag used by the Log and Logger calls in this activity and its inner listeners.
     */
    static String TAG="MainActivity";
    private ContactService serviceManager;
    private String userId;
    FragmentTabHost tabHost;
    /**
     * Pages of the ViewPager, filled in onCreate in the same order as tab tags 0 to 3, so a tag
     * parsed to an int is also the page index and index 1 is the MessageFragment that
     * refreshContent casts.
     */
    private List<Fragment> fragments;
    private ViewPager viewPager;
    private MainPagerAdapter pagerAdapter;
    /**
     * Last update-check time as text, read from AppPreferences in onStart and parsed by
     * TimeFormatter to measure how long ago it was.
     */
    private String lastSyncTime;
    // 蓝牙连接
    private String bluetoothTarget;
    /**
     * False from onStart, true from onStop.
     */
    private boolean isStopped = false;
    /**
     * Index of the selected tab, set by the tab change listener; refreshContent reloads
     * conversations only while it is 1.
     */
    private int currentTab = 0;
    /**
     * True between onResume and onPause; onNewIntent uses it to decide whether a conflict or
     * removal dialog can be shown at once or must wait for onResume.
     */
    private boolean isResumed = false;
    /**
     * Set by onNewIntent from the isConflict extra; onResume then shows the conflict dialog
     * instead of refreshing, and onSaveInstanceState stores it so a recreated activity goes
     * straight to login.
     */
    public boolean isConflict = false;

    /**
     * Same role as isConflict for the isAccountRemoved extra, checked after isConflict everywhere
     * it is read.
     */
    private boolean isAccountRemoved = false;
    /**
     * Kept so onDestroy can remove the same instances initListeners registered; they stay null
     * when onCreate returns early, which onDestroy checks.
     */
    private MainConnectionListener connectionListener = null;
    private MainGroupChangeListener groupChangeListener = null;
    /**
     * Created while the activity is constructed on the main thread, so everything posted to it
     * (permission checks, scan timeout, fragment refreshes) runs on the UI thread.
     */
    Handler handler=new Handler();

    /**
     * Order matters below: initTabs must precede refreshUnreadBadge, which reads the tab widget,
     * and the ViewPager must be set before initListeners wires the tab listener to it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 程序中断后系统自动注销
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        // A saved bundle with isAccountRemoved set means the activity was recreated after the
        // account was removed: it logs out of the chat SDK, finishes and opens login, and the
        // return skips building the UI.
        if (savedInstanceState != null
                && savedInstanceState.getBoolean("isAccountRemoved", false)) {
            HXSDKHelper.getInstance().logout(true, null);
            finish();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        } else if (savedInstanceState != null
                && savedInstanceState.getBoolean("isConflict", false)) {
            // Same for a saved conflict, but without a logout call here.
            finish();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        initSlidingMenu();
        setContentView(R.layout.activity_main);
        CommonApp.getInstance().addActivity(this);
        serviceManager = ContactService.getInstance(getApplicationContext());
        // userId is empty when the config preferences hold no userid entry.
        userId = getSharedPreferences("config", MODE_PRIVATE)
                .getString("userid", "");
        initTabs();
        new StartupThread(getApplicationContext()).start();
        // Needs tabHost from initTabs, since the badge sits in tab 1's indicator.
        refreshUnreadBadge();
        if (getSlidingMenu() != null) {
            // Replaces the touch mode 0 that initSlidingMenu set.
            getSlidingMenu().setTouchModeAbove(2);
        }
        // Leaves bluetoothAdapter null on API 18 and below.
        initBluetooth();
        fragments=new ArrayList<>();
        fragments.add(new AppListFragment());
        fragments.add(new MessageFragment());
        fragments.add(new ContactFragment());
        fragments.add(new MyFragment());
        pagerAdapter=new MainPagerAdapter(getSupportFragmentManager());
        viewPager=(ViewPager)findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        pagerAdapter.notifyDataSetChanged();
        initListeners();
        ActivityHelper.init(this);
        // Posted to the main looper, so the permission checks run after onCreate returns rather
        // than during it; their outcomes arrive in onRequestPermissionsResult.
        handler.post(new Runnable(){
            @Override
            public void run() {
                SystemUtils.checkPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE);
                SystemUtils.checkPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
                SystemUtils.checkPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
                SystemUtils.checkPermission(MainActivity.this, Manifest.permission.CAMERA);
                SystemUtils.checkPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO);
                SystemUtils.checkAppListPermission(context);

            }
        });
        // 登录环信
        if (!AppPreferences.isEmChat(context)) {
            // Without a chat login recorded in AppPreferences it logs in, and ImLoginCallback
            // handles the result; otherwise it loads what the SDK holds locally.
            loginIm();
        } else {
            loadGroupsAndConversations();
        }
        // Stores now as the last check time and starts a check, so the onStart that follows
        // onCreate finds almost no time elapsed and does not start a second one.
        AppPreferences.setCheckTokenTime(this, TimeFormatter.format(System.currentTimeMillis()));
        startUpdateCheck();

    }

    /**
     * Pages are the instances held in fragments, so count and order follow that list.
     */
    class MainPagerAdapter extends FragmentStatePagerAdapter {
        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

    }

    /**
     * Each fetch asks the chat SDK helper to pull one list from the server asynchronously, with
     * the result going to the given callback.
     */
    static void fetchGroups(){
        HXSDKHelper.getInstance().asyncFetchGroupsFromServer(new GroupsSyncCallback());
    }
    static void fetchContacts(){
        HXSDKHelper.getInstance().asyncFetchContactsFromServer(new ContactsSyncCallback());
    }
    static void fetchBlackList(){
        HXSDKHelper.getInstance().asyncFetchBlackListFromServer(new BlackListSyncCallback());
    }

    private void prepareExit(){
    }
    /**
     *
     * 连接监听listener
     *
     */
    public class MainConnectionListener implements EMConnectionListener {
        /**
         * On each connect: if groups and contacts are both synced, SyncCompleteThread runs;
         * otherwise only the unsynced lists are fetched, and the blacklist is checked only on this
         * branch, so a synced pair never triggers a blacklist fetch.
         */
        @Override
        public void onConnected() {
            Logger.logDebug(TAG, "onConnected");
            boolean groupSynced = HXSDKHelper.getInstance()
                    .isGroupsSyncedWithServer();
            boolean contactSynced = HXSDKHelper.getInstance()
                    .isContactsSyncedWithServer();
            if (groupSynced && contactSynced) {
                new SyncCompleteThread(this).start();
            } else {
                if (!groupSynced) {
                    fetchGroups();
                }
                if (!contactSynced) {
                    fetchContacts();
                }
                if (!HXSDKHelper.getInstance().isBlackListSyncedWithServer()) {
                    fetchBlackList();
                }
            }
        }

        @Override
        public void onDisconnected(final int error) {
            Logger.logDebug(TAG, "onDisconnected error = " + error);
        }
    }

    /**
     * The dialog cannot be cancelled or dismissed by an outside touch, so OK is the only way out;
     * it logs out with false, clears the stored session and replaces this activity with login.
     */
    private void showConflictDialog() {
        AlertDialogBuilder.Builder builder = new AlertDialogBuilder.Builder(this);
        builder.setTitle(R.string.tip);
        builder.setMessage(R.string.bind_conflict_relong);
        builder.setPositiveButton(R.string.ok,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        HXSDKHelper.getInstance().logout(false,null);
                        AppPreferences.clearUserSession(getApplicationContext());
                        Intent intent = new Intent(MainActivity.this,
                                LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

    }

    /**
     * Only removal from a group and group dissolution refresh the badge and list; the other group
     * events are ignored.
     */
    public class MainGroupChangeListener implements EMGroupChangeListener {

        @Override
        public void onInvitationReceived(String groupId, String groupName,
                                         String inviter, String reason) {

        }

        @Override
        public void onInvitationAccpted(String groupId, String inviter,
                                        String reason) {

        }

        @Override
        public void onInvitationDeclined(String groupId, String invitee,
                                         String reason) {

        }

        @Override
        public void onUserRemoved(String groupId, String groupName) {
            refreshContent();
        }

        @Override
        public void onGroupDestroy(String groupId, String groupName) {
            // 群被解散
            refreshContent();
        }

        @Override
        public void onApplicationReceived(String groupId, String groupName,
                                          String applyer, String reason) {

        }

        @Override
        public void onApplicationAccept(String groupId, String groupName,
                                        String accepter) {

        }

        @Override
        public void onApplicationDeclined(String groupId, String groupName,
                                          String decliner, String reason) {

        }

    }



    private void startUpdateCheck(){
        new UpdateCheckThread(this).start();
    }

    /**
     * The badge refresh and activityResumed run only when no conflict or removal is pending, with
     * conflict taking precedence. The event listener is registered here and removed in onStop, so
     * onEvent receives chat events only between those two calls.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;

        if(!isConflict && !isAccountRemoved){
            refreshUnreadBadge();
            EMChatManager.getInstance().activityResumed();
        }
        else if(isConflict){
            // 显示帐号在其他设备登陆dialog
            showConflictDialog();
        }else if(isAccountRemoved){
            showAccountRemovedDialog();
        }

        ((DemoHXSDKHelper) HXSDKHelper.getInstance()).pushActivity(this);
        // register the event listener when enter the foreground
        EMChatManager.getInstance().registerEventListener(
                this,
                new EMNotifierEvent.Event[] {
                        EMNotifierEvent.Event.EventNewMessage,
                        EMNotifierEvent.Event.EventOfflineMessage,
                        EMNotifierEvent.Event.EventConversationListChanged});
    }

    @SuppressLint("NewApi")
    private void initBluetooth() {
        // The BluetoothManager path runs only above JELLY_BEAN_MR2 (API 18); on older versions the
        // adapter stays null and onConnect reports Bluetooth 4 as unsupported.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
    }

    /**
     * Stops any scan, writes UNCONNECT to the client context and stops BluetoothConnectService.
     * Only the scan stop broadcasts, and only if a scan was running; the direct status write sends
     * no broadcast of its own.
     */
    public void disconnectBluetooth(){
        // Bluetooth
        if (bluetoothAdapter != null) {
            setScanning(false);
        }
        Controller.getController(this).getClientContext().setConnectStatus(Status.UNCONNECT);

        BluetoothConnectService.stopService(context);
    }
    @Override
    protected void onStop() {
        // The activity is popped from the SDK helper's stack here, matching the push in onResume.
        isStopped = true;
        EMChatManager.getInstance().unregisterEventListener(this);
        ((DemoHXSDKHelper) HXSDKHelper.getInstance()).popActivity(this);

        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        isStopped = false;
        lastSyncTime = AppPreferences.getCheckTokenTime(this);
        // A check starts when no time is stored or more than 600000 ms (ten minutes) have passed:
        // stored time T and now T + 601000 ms gives 601000 > 600000, so it starts; at T + 599000
        // it does not.
        if (TextUtils.isEmpty(lastSyncTime)
                || (System.currentTimeMillis()
                - TimeFormatter.parse(lastSyncTime) > 600000)) {
            // 每隔10分钟检查一次
            startUpdateCheck();
        }
    }
    /**
     * Request code for login results; an OK result clears the whole back stack in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_LOGIN = 30;

    /**
     * Cannot be cancelled; confirming clears the session, opens login and finishes this activity.
     */
    final void showLoginFailureDialog() {
        AlertDialogBuilder.Builder builder = new AlertDialogBuilder.Builder(this);
        builder.setTitle(getString(R.string.hint));
        builder.setMessage(getString(R.string.login_failure_please_login_again));
        builder.setCancelable(false);
        builder.setConfirmButton(getString(R.string.sure1), new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AppPreferences.clearUserSession(MainActivity.this);
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Loads local groups and conversations only when the SDK reports a logged-in user; otherwise
     * it does nothing.
     */
    final void loadGroupsAndConversations() {
        if (EMChat.getInstance().isLoggedIn()) {
            // 加载所有本地群和会话
            EMGroupManager.getInstance().loadAllGroups();
            EMChatManager.getInstance().loadAllConversations();
        }
    }

    /**
     * Builds one tab indicator from tab_indicator2 with its unread badge (textView2) hidden;
     * setTabUnreadCount later finds that badge by the same id.
     */
    private View createTabIndicator(String name,int iconRes){
        View view= getLayoutInflater().inflate(R.layout.tab_indicator2, null);
        TextView textView=(TextView)view.findViewById(R.id.textView);
        TextView unReadTextView=(TextView)view.findViewById(R.id.textView2);
        ImageView imageView=(ImageView)view.findViewById(R.id.imageView);
        unReadTextView.setVisibility(View.GONE);
        textView.setText(name);
        imageView.setImageResource(iconRes);
        return view;
    }
    /**
     * The tabs carry BaseFragment placeholders in realtabcontent while the visible pages live in
     * the ViewPager. Tags are the strings 0 to 3 because onTabChanged parses them with
     * Integer.parseInt into a page index.
     */
    private void initTabs() {
        tabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        tabHost.addTab(tabHost.newTabSpec("0").setIndicator(createTabIndicator(getString(R.string.platform),R.drawable.ic_desktop_selector)),
                BaseFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("1").setIndicator(createTabIndicator(getString(R.string.message),R.drawable.ic_message_selector)),
                BaseFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("2").setIndicator(createTabIndicator(getString(R.string.contact),R.drawable.ic_contact_selector)),
                BaseFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("3").setIndicator(createTabIndicator(getString(R.string.me),R.drawable.ic_me_selector)),
                BaseFragment.class, null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            tabHost.getTabWidget().setDividerDrawable(R.color.white);
        }
        tabHost.setCurrentTab(0);

    }


    @Override
    public void onEvent(EMNotifierEvent event) {
        switch (event.getEvent()) {
            case EventNewMessage: { // 普通消息
                EMMessage message = (EMMessage) event.getData();
                // 提示新消息
                HXSDKHelper.getInstance().getNotifier().onNewMsg(message);
            }
            // EventNewMessage has no break, so after notifying it falls through into these cases
            // and refreshes as well.
            case EventOfflineMessage:
            case EventConversationListChanged:
                refreshContent();
                break;

            default:
                break;
        }
    }

    /**
     * The badge and conversation list are updated via runOnUiThread, which runs at once on the
     * main thread and posts from any other. The MessageFragment reloads only while tab 1 is
     * selected.
     */
    private void refreshContent() {
        runOnUiThread(new Runnable() {
            public void run() {
                // 刷新bottom bar消息未读数
                refreshUnreadBadge();
                if (currentTab == 1) {
                    final Fragment f = fragments.get(1);
                    if (f != null) {
                        ((MessageFragment) f).refreshConversations();
                    }

                }
            }
        });
    }
    /**
     * Must run after viewPager is assigned, since the tab listener moves it. The connection and
     * group listeners are kept in fields so onDestroy can remove them.
     */
    private void initListeners() {
        bindMenuButton(R.id.add_button);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                Log.d(TAG, "onTabChanged " + tabId);
                // Tag 2 gives page 2; a tag that is not a number would throw
                // NumberFormatException.
                int nexTab = Integer.parseInt(tabId);
                currentTab = nexTab;
                viewPager.setCurrentItem(nexTab);
            }

        });

        viewPager.addOnPageChangeListener(new MainPageChangeListener(this));

        // 注册环信连接监听
        connectionListener = new MainConnectionListener();
        EMChatManager.getInstance().addConnectionListener(connectionListener);
        groupChangeListener = new MainGroupChangeListener();
        EMGroupManager.getInstance().addGroupChangeListener(groupChangeListener);
    }

    /**
     * With FLAG_ACTIVITY_CLEAR_TOP, if a MainActivity is already in the task, the activities above
     * it are closed.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Null below API 19 or when the device has no adapter; the scan code is reached only through
     * onConnect or request code 39, both after onConnect's null check.
     */
    private BluetoothAdapter bluetoothAdapter=null;
    /**
     * Non-null only while a scan runs; setScanning(false) reads null as no active scan and skips
     * the stop and broadcast.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = null;
    /**
     * Stores the state and tells the content fragments (Controller.ACTION_BLUETOOTH_STATUS_CHANGLE).
     */
    private void updateConnectionState(
            final Status state) {
        // The status is stored before the broadcast so receivers that read the client context see
        // the new value.
        Controller.getController(this).getClientContext().setConnectStatus(state);
        Controller.getController(this).sendBroadcast(Controller.ACTION_BLUETOOTH_STATUS_CHANGLE);
    }

    // 连接超时，停止搜索
    @SuppressLint("NewApi")
    private Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Runs 12 seconds after a scan starts unless setScanning(false) removed it: it stops
            // the scan, clears the callback, shows the failure toast and broadcasts UNCONNECT.
            bluetoothAdapter.stopLeScan(scanCallback);
            scanCallback = null;
            showToast(R.string.bluetooth_search_failure);
            updateConnectionState(Status.UNCONNECT);
        }
    };

    // 连接设备
    @SuppressLint("NewApi")
    private void setScanning(boolean enabled) {
        if (enabled) {
            // Each scan result is handled on the UI thread; the first device whose name
            // DeviceNameMatcher accepts for bluetoothTarget ends the scan and hands the target and
            // device address to BluetoothConnectService.
            scanCallback = (device, rssi, scanRecord) -> MainActivity.this.runOnUiThread(() -> {
                Log.e(TAG, "onLeScan() " + device.getAddress() + " name="
                        + device.getName() + " state="
                        + device.getBondState() + " type="
                        + device.getType() + " desc="
                        + device.describeContents());
                String sName = device.getName();
                boolean b1 = DeviceNameMatcher.matches(sName, bluetoothTarget);
                if (b1) {
                    // Stopping first cancels the timeout and broadcasts UNCONNECT, so for a match
                    // listeners see UNCONNECT and then CONNECTING.
                    setScanning(false);
                    updateConnectionState(Status.CONNECTING);
                    BluetoothConnectService.startService(context,
                            bluetoothTarget, device.getAddress());
                }
            });

            bluetoothAdapter.startLeScan(scanCallback);

            // 大约连接12秒超时停止搜索
            handler.postDelayed(scanTimeoutTask, 12 * 1000);

            bluetoothAdapter.startLeScan(scanCallback);
            // SEARCHING is published last, after the scan and its timeout are set up.
            updateConnectionState(Status.SEARCHING);
        } else {
            // The timeout is removed even when no scan runs; with scanCallback null the method
            // then returns without a stop or a broadcast.
            handler.removeCallbacks(scanTimeoutTask);
            if (scanCallback == null) return;
            bluetoothAdapter.stopLeScan(scanCallback);
            scanCallback = null;
            updateConnectionState(Status.UNCONNECT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 39 is the code onConnect passes with ACTION_REQUEST_ENABLE: if Bluetooth was enabled
            // the scan starts, otherwise UNCONNECT is broadcast.
            case 39:
                if (resultCode == RESULT_OK) {
                    setScanning(true);
                } else {
                    updateConnectionState(Status.UNCONNECT);
                }
                break;
            case REQUEST_CODE_LOGIN:
                if (resultCode == RESULT_OK) {
                    // count is read once and one popBackStack is queued per entry, emptying the
                    // stack; the pops are asynchronous and run after this returns.
                    int count = getSupportFragmentManager().getBackStackEntryCount();
                    for (int i = 0; i < count; i++) {
                        getSupportFragmentManager().popBackStack();
                    }
                }
                break;
            case 26:
            case 27:
                // For request codes 26 and 27 only an OK result refreshes the content fragment.
                if (resultCode != RESULT_OK) {
                    return;
                }
                refreshFragment();
                break;

            default:
                break;
        }
    }

    /**
     * Posted, so it runs after the current callback returns; only a RefreshableFragment in
     * R.id.container is refreshed, and any other fragment, or none, is left alone.
     */
    public void refreshFragment(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                Fragment fragment =
                        (Fragment)
                                getSupportFragmentManager()
                                        .findFragmentById(R.id.container);
                if(fragment instanceof RefreshableFragment){
                    RefreshableFragment currentFragment = (RefreshableFragment) fragment;
                    currentFragment.refresh();
                }
            }
        });
    }

    /**
     * The content fragments' Bluetooth mode: the device advertising as the IMEI is searched and
     * linked by the old BluetoothConnectService, whose state they listen to.
     */
    @Override
    public void onConnect(String imei) {
        // The target is stored first because the scan callback compares device names against it,
        // also after the enable round trip through request code 39. A scan starts only from
        // UNCONNECT, so a call while searching or connecting changes nothing but the target.
        bluetoothTarget = imei;
        if (bluetoothAdapter == null) {
            showToast(R.string.bluetooth4_not_support);
        } else if (!bluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 39);
        } else if (Controller.getController(this).getClientContext().getConnectStatus() == Status.UNCONNECT) {
            setScanning(true);
        }
    }

    @Override
    public void onStopConnect() {
        disconnectBluetooth();
    }

    /**
     * A content fragment hands its result to the one it returns to, which is back in
     * R.id.container once its pop has run; posted, so what its new view posted runs first.
     */
    private void whenBack(final Runnable forward) {
        final FragmentManager manager = getSupportFragmentManager();
        // The listener removes itself on the first back-stack change of any kind, so forward runs
        // once and only after that change; if the stack never changes, forward never runs.
        manager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                manager.removeOnBackStackChangedListener(this);
                handler.post(forward);
            }
        });
    }

    /**
     * Returns null when nothing is in R.id.container.
     */
    private Fragment content() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Override
    public void onMeasureEnd(double x, double y, double z, double angle, double pitch, double roll, double heading) {
        // The cast assumes the fragment returned to is an AutomaticMeasureFragment; any other type
        // there throws ClassCastException in the posted task, and the same holds for each typed
        // handler below.
        whenBack(() -> ((AutomaticMeasureFragment) content()).measureEnd(x, y, z, angle, pitch, roll, heading));
    }

    @Override
    public void onAdjus(double x1, double y1, double z1, double x2, double y2, double z2, double x3, double y3, double z3) {
        whenBack(() -> ((PileMachineCheckFragment) content()).onAdjusFinish(x1, y1, z1, x2, y2, z2, x3, y3, z3));
    }

    @Override
    public void onAddPileDriverSuccess() {
        whenBack(() -> ((ProjectPileDriverListFragment) content()).onRefresh());
    }

    @Override
    public void onAddProjectSuccess() {
        // refreshFragment posts again, so the refresh runs two handler turns after the back-stack
        // change.
        whenBack(this::refreshFragment);
    }

    @Override
    public void onChange(Equipment equipment) {
        whenBack(() -> ((EquipmentListFragment) content()).refresh());
    }

    @Override
    public void onMenuAction(int menuId) {
        // Ids 0 and 1 close the menu and open another screen; 2 to 5 close the menu and show a
        // CategoryListFragment built with 1, 0, 2 and 3 respectively, with this activity as its
        // callback. Any other id does nothing.
        switch (menuId){
            case 0:
                slidingMenu.showContent();
                FindFriendsActivity.jump(this);
                break;
            case 1:
                slidingMenu.showContent();
                Controller.getController(this).goAddEquipmentActivity(this);
                break;
            case 2: {
                slidingMenu.showContent();
                CategoryListFragment fragment=CategoryListFragment.newInstance(1);
                fragment.setCallback(this);
                showFragment(R.id.container,fragment);
                break;
            }
            case 3: {
                slidingMenu.showContent();
                CategoryListFragment fragment=CategoryListFragment.newInstance(0);
                fragment.setCallback(this);
                showFragment(R.id.container,fragment);
                break;
            }
            case 4: {
                slidingMenu.showContent();
                CategoryListFragment fragment=CategoryListFragment.newInstance(2);
                fragment.setCallback(this);
                showFragment(R.id.container,fragment);
                break;
            }
            case 5: {
                slidingMenu.showContent();
                CategoryListFragment fragment=CategoryListFragment.newInstance(3);
                fragment.setCallback(this);
                showFragment(R.id.container,fragment);
                break;
            }
        }
    }
    @Override
    public void onComplete() {

    }

    public int getUnreadMessageCount() {
        // Returns 0 without a chat login per AppPreferences. Otherwise it is the SDK total minus
        // chat-room unread counts minus unread counts of single and group chats listed as
        // disabled: total 12, chat rooms 3, one disabled chat with 2 gives 7.
        if (!AppPreferences.isEmChat(this.context)) {
            return 0;
        }
        int unreadMsgCountTotal = 0;
        DemoHXSDKHelper hxSDKHelper = (DemoHXSDKHelper) HXSDKHelper.getInstance();
        int chatroomUnreadMsgCount = 0;
        unreadMsgCountTotal = EMChatManager.getInstance().getUnreadMsgsCount();
        for (EMConversation conversation : EMChatManager.getInstance().getAllConversations().values()) {
            if (conversation.getType() == EMConversation.EMConversationType.ChatRoom) {
                chatroomUnreadMsgCount = chatroomUnreadMsgCount + conversation.getUnreadMsgCount();
            }
        }
        int disabledUnreadMsgCount = 0;
        for (EMConversation conversation : EMChatManager.getInstance().getAllConversations().values()) {
            if (conversation.getType() == EMConversation.EMConversationType.Chat) {
                if (hxSDKHelper.getModel().getDisabledIds().contains(conversation.getUserName())) {
                    disabledUnreadMsgCount = disabledUnreadMsgCount + conversation.getUnreadMsgCount();
                }
            }
            if (conversation.getType() == EMConversation.EMConversationType.GroupChat) {
                if (hxSDKHelper.getModel().getDisabledGroups().contains(conversation.getUserName())) {
                    disabledUnreadMsgCount = disabledUnreadMsgCount + conversation.getUnreadMsgCount();
                }
            }
        }
        return unreadMsgCountTotal - chatroomUnreadMsgCount - disabledUnreadMsgCount;
    }
    public void refreshUnreadBadge() {
        //环信未读消息
        int count=getUnreadMessageCount();
        setTabUnreadCount(1,count);
    }
    /**
     * index is the tab widget child position, 1 for messages. Zero hides the badge; any other
     * value, negative included, is shown as text. The tab view is returned.
     */
    public View setTabUnreadCount(int index,int count) {
        View view = tabHost.getTabWidget().getChildAt(index);
        TextView  textView = (TextView) view.findViewById(R.id.textView2);
        if (count == 0) textView.setVisibility(View.GONE);
        else {
            textView.setText("" + count);
            textView.setVisibility(View.VISIBLE);
        }
        tabHost.postInvalidate();
        return view;

    }
    /**
     * slidingMenu, assigned here, is read by onMenuAction and bindMenuButton; the menu fragment is
     * committed with commitAllowingStateLoss, so a commit after state was saved does not throw.
     */
    public void initSlidingMenu() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;

        setBehindContentView(R.layout.layout_right_menu);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        RightMenuFragment menuFragment=RightMenuFragment.newInstance();
        fragmentTransaction.replace(R.id.layout_right_menu, menuFragment);
        fragmentTransaction.commitAllowingStateLoss();

        slidingMenu = getSlidingMenu();
        slidingMenu.setMode(1);
        slidingMenu.setShadowWidth(screenWidth / 40);
        // The open menu is 271 dp wide: on a 1080 px screen at density 3, 271 × 3 + 0.5 = 813.5
        // truncates to 813, giving a behind offset of 267 px, and the shadow is 1080 / 40 = 27 px.
        slidingMenu.setBehindOffset(screenWidth - (int) (271 * metrics.density + 0.5));
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.setTouchModeAbove(0);
        slidingMenu.setShadowDrawable(R.drawable.slidingmenu_right_shadow);
        slidingMenu.setFadeEnabled(true);
        slidingMenu.setBehindScrollScale(0.333f);

    }
    /**
     * 为主界面的加号button绑定menu事件
     */
    public void bindMenuButton(int buttonKey) {
        // buttonKey must be in the content layout, or setOnClickListener is called on null and
        // throws NullPointerException.
        View view = findViewById(buttonKey);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != slidingMenu) {
                    slidingMenu.showMenu(true);
                }
            }
        });
    }
    /**
     * Same flow as the conflict dialog, but the logout passes true.
     */
    private void showAccountRemovedDialog() {
        AlertDialogBuilder.Builder builder = new AlertDialogBuilder.Builder(this);
        builder.setTitle(R.string.tip);
        builder.setMessage(R.string.is_account_removed);
        builder.setPositiveButton(R.string.ok,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        HXSDKHelper.getInstance().logout(true,null);
                        AppPreferences.clearUserSession(getApplicationContext());
                        Intent intent = new Intent(MainActivity.this,
                                LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    private  void loginIm(){
        // Logs in with the stored user id and the helper's password; ImLoginCallback receives the
        // result.
        EMChatManager.getInstance().login(AppPreferences.getUserId(getApplicationContext()),HXSDKHelper.getInstance().getPassword(), new ImLoginCallback(this));
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only Back with repeat count 0 is consumed: with a back stack a BaseFragment handles it
        // itself and any other fragment is popped; with an empty stack the task moves to the
        // background without finishing. Repeats and other keys go to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if(contentFragment instanceof BaseFragment){
                    ((BaseFragment)contentFragment).onBackPressed();
                }else{
                    getSupportFragmentManager().popBackStack();
                }
            }else{
                prepareExit();
                moveTaskToBack(false);
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }



    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These are the flags onCreate checks when the activity is recreated.
        outState.putBoolean("isConflict", isConflict);
        outState.putBoolean("isAccountRemoved", isAccountRemoved);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {


        // The listener fields are null if onCreate returned early; Bluetooth is disconnected
        // before super.onDestroy.
        if(connectionListener != null){
            EMChatManager.getInstance().removeConnectionListener(connectionListener);
        }
        if(groupChangeListener != null){
            EMGroupManager.getInstance().removeGroupChangeListener(groupChangeListener);
        }
        disconnectBluetooth();
        super.onDestroy();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent");
        // isConflict is checked first, so an intent with both extras only sets isConflict. When
        // not resumed, onResume later shows the dialog from the stored flag.
        if (intent.getBooleanExtra("isConflict", false)) {
            isConflict = true;
            if (isResumed) {
                showConflictDialog();
            }
        } else if (intent.getBooleanExtra("isAccountRemoved", false)) {
            isAccountRemoved = true;
            if (isResumed) {
                showAccountRemovedDialog();
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Stops at the first denied permission. When no rationale is to be shown, the denial is
        // logged and showStoragePermissionTip runs, which shows a tip only for
        // READ_EXTERNAL_STORAGE.
        for (int i = 0; i < grantResults.length; i++) {
            boolean showRequestRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
            boolean isGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            if (!isGranted) {
                if (showRequestRationale) {
                    Log.d(TAG, "shouldShowRequestPermissionRationale " + permissions[i]);
                } else {
                    Log.d(TAG, "permission denied " + permissions[i]);
                    showStoragePermissionTip(permissions[i]);
                }
                return;
            }
        }
    }

    private void showStoragePermissionTip(String s) {
        if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(s)) {
            SystemUtils.showTipDialog(context, getString(R.string.permission_storage_tip));
        }
    }
}
