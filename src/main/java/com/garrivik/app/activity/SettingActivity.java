/*
 * Settings screen whose rows open reminder settings, feedback, an update check, the about page and
 * an in-place settings fragment, plus a confirmed logout. The update check and logout each show a
 * progress dialog, set busy and post timeoutTask to messageHandler for 20 seconds. The work then
 * runs on a VersionCheckThread, a LogoutCallback or a LogoutThread, each given this activity.
 * Results travel as Message codes to messageHandler: code here sends 1000 when the update check
 * has no network, 1001 on timeout and 1004 with a text when logout has no network. Cancelling the
 * dialog removes the pending timeout and clears busy.
 */
package com.garrivik.app.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.easemob.applib.controller.HXSDKHelper;
import app.util.NetworkUtils;
import com.garrivik.app.base.BaseActivity;
import com.garrivik.app.base.BaseFragment;
import com.garrivik.app.bean.AppPreferences;
import com.garrivik.app.bean.Task;
import com.garrivik.app.download.UpdateActivity;
import com.garrivik.app.fragment.SettingsFragment;
import com.garrivik.app.service.ContactService;
import com.garrivik.widget.AlertDialogBuilder;
import com.garrivik.yantuyun.CommonApp;
import com.garrivik.yantuyun.R;
import com.sina.weibo.sdk.AccessTokenKeeper;
import com.tencent.tauth.Tencent;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Opens this screen from the given activity with an explicit intent and no extras.
	 */
	public static void start(Activity context) {
		context.startActivity(new Intent(context, SettingActivity.class));
	}
	
	private Button backButton;//返回
	private Button logoutButton;//注销
	
	private LinearLayout reminderLayout;//消息提醒
	private LinearLayout feedbackLayout;//意见反馈
	private LinearLayout updateLayout;//版本更新
	private LinearLayout aboutLayout;//关于我们
	private LinearLayout fragmentLayout;
	
	private ContactService dataManager;
	private ProgressDialog progressDialog;
	/**
	 * True between onResume and onPause; showToast checks it, so toasts are dropped while the
	 * screen is not in front.
	 */
	private boolean visible = false;
	private Handler mainHandler = new Handler();
	/**
	 * Set when an update check or logout starts and cleared here only when the progress dialog is
	 * cancelled; it is package-visible, so other classes can read it.
	 */
	boolean busy = false;
	
	final void showToast(final String msg) {
		if (visible) {
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * 显示对话框
	 */
	private void showProgress(String message,boolean cancelable) {
		// Each call replaces the stored dialog, so dismissProgress only reaches the most recent
		// one.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(cancelable);
		progressDialog.setCanceledOnTouchOutside(false);
		// Removing the timeout on cancel stops a 1001 message from arriving after the user has
		// given up waiting.
		progressDialog.setOnCancelListener(dialogInterface -> {
              messageHandler.removeCallbacks(timeoutTask);
              busy = false;
          });
		progressDialog.show();
	}
	
	final void showUpdateDialog(String details) {
		AlertDialogBuilder.Builder builder = new AlertDialogBuilder.Builder(this);
		builder.setTitle(R.string.version_update);
		// A null or empty details text falls back to the generic upgrade confirmation string.
		if (TextUtils.isEmpty(details)) {
			details = getString(R.string.upgrad_confirm);
		}
		builder.setMessage(details);
		builder.setNegativeButton(R.string.update_cancel,null);
		builder.setPositiveButton(R.string.update_ok,
				(dialogInterface, i) -> openUpdateScreen());
		builder.show();
	}
	
	/**
	 * 解散对话框
	 */
	final boolean dismissProgress() {
		// Returns true only when a dialog existed; nulling the field makes a second call return
		// false.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
			return true;
		}
		return false;
	}
	
	/**
	 * 检查版本更新
	 */
	private void checkUpdate() {
		if (NetworkUtils.isNetworkAvailable(this)) {
			showProgress(getString(R.string.checking_update),true);
			busy = true;
			// If nothing removes timeoutTask within 20000 ms, it sends message 1001 to
			// messageHandler.
			messageHandler.postDelayed(timeoutTask, 20000);
			(new VersionCheckThread(this)).start();
		}else{
			messageHandler.sendEmptyMessage(1000);
		}
	}
	
	/**
	 * Read without a null check in openUpdateScreen, so it has to be set before the update
	 * dialog's positive button is pressed.
	 */
	Task versionInfo = null;
	private void openUpdateScreen() {
		Intent intent = new Intent(this,UpdateActivity.class);
		// The Task fields are reused: completed becomes the force-update flag, endTime and title
		// are joined with no separator as the update address, and startTime is the version.
		intent.putExtra("extra.EXTRA_IS_FORCE_UPDATE", versionInfo.getCompleted());
		intent.putExtra("extra.EXTRA_UPDATE_URL", versionInfo.getEndTime() + versionInfo.getTitle());
		intent.putExtra("extra.EXTRA_UPDATE_VERSION", versionInfo.getStartTime());
		startActivity(intent);
	}

	/**
	 * 注销
	 * */
	private void performLogout() {
		if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			// 网络检查通过
			showProgress(getString(R.string.logouting), false);
			busy = true;
			messageHandler.postDelayed(timeoutTask, 20000);
			// When the chat SDK reports a login, its logout runs first with a LogoutCallback;
			// otherwise the server logout thread starts directly.
			if (HXSDKHelper.getInstance().isLogined()) {
				HXSDKHelper.getInstance().logout(true, new LogoutCallback(this));
			}else {
				// 执行注销用户操作
				startLogoutThread();
			}
		} else {
			// 提示当前的网络状态较差
			Message msg = new Message();
			// Message 1004 carries its display text in obj.
			msg.what = 1004;
			msg.obj = getString(R.string.network_poor);
			messageHandler.sendMessage(msg);
		}
	}

	private void initViews() {
		// 标题
		backButton = (Button) findViewById(R.id.back_button);
		logoutButton = (Button) findViewById(R.id.logout_button);
		reminderLayout = (LinearLayout) findViewById(R.id.layout01);
		feedbackLayout = (LinearLayout) findViewById(R.id.layout02);
		updateLayout = (LinearLayout) findViewById(R.id.layout03);
		aboutLayout = (LinearLayout) findViewById(R.id.layout04);
		fragmentLayout = (LinearLayout) findViewById(R.id.layout05);
	}
	
	/**
	 * Order matters: the stored session is cleared and the app's activities closed before
	 * LoginActivity starts, and only then are the Weibo token and Tencent session ended if still
	 * valid.
	 */
	final void clearSession() {
		// 清理缓存
		AppPreferences.clearUserSession(getApplicationContext());
		//清除程序栈
		CommonApp.getInstance().exitApp();
		// 进入登录界面
		startActivity(new Intent(getApplicationContext(),
				LoginActivity.class));
		//注销新浪微博
        if (AccessTokenKeeper.readAccessToken(this).isSessionValid()) {
            AccessTokenKeeper.clear(getApplicationContext());  
        }
		//注销Tencent
        Tencent mTencent = Tencent.createInstance("YOUR_TENCENT_APP_ID", this);
		  // The Tencent instance is created only to check and end its session.
		  if (mTencent.isSessionValid()) {
	            mTencent.logout(this);
	        }
	}
	/**
	 * 调用注销接口
	 */
	final void startLogoutThread() {
		new LogoutThread(this).start();
	}

	private void handleBack(){
		// With fragments on the back stack, a BaseFragment handles back itself through onBack and
		// any other fragment is popped; with none, the screen finishes.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
			if (fragment instanceof BaseFragment) {
				((BaseFragment)fragment).onBack();
			} else {
				getSupportFragmentManager().popBackStack();
			}
		} else {
			finish();
		}
	}
	
	/**
	 * 设置监听
	 */
	private void setListeners() {
		backButton.setOnClickListener(this);
		logoutButton.setOnClickListener(this);
		reminderLayout.setOnClickListener(this);
		feedbackLayout.setOnClickListener(this);
		updateLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
		fragmentLayout.setOnClickListener(this);
	}
	
	private void confirmLogout() {
		AlertDialogBuilder.Builder builder = new AlertDialogBuilder.Builder(this);
        builder.setTitle(R.string.tip);
        builder.setMessage(R.string.determine_logout);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok,
                (dialogInterface, i) -> mainHandler.post(
						() -> performLogout()));
        builder.show();
	}

	// 定义按钮响应事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:// 后退
			handleBack();
			break;
		case R.id.logout_button:// 退出登录
			confirmLogout();
			break;
		case R.id.layout01:
			SettingReminderActivity.start(this);
			break;
		case R.id.layout02:
			FeedbackActivity.start(this);
			break;
		case R.id.layout03:
			checkUpdate();
			break;
		case R.id.layout04:
			AboutActivity.start(this);
			break;
		case R.id.layout05:
			// Shows the settings fragment in the container view of this screen instead of starting
			// a new activity.
			replaceFragment(R.id.container, SettingsFragment.newInstance());
			break;
		default:
			break;
		}
	}
	
	//倒计时线程
  		final Runnable timeoutTask = () -> {
              // The lambda reads this.messageHandler when it runs, so it works even though that
              // field is declared below it.
              Message genmessage = new Message();
              genmessage.what = 1001;
              this.messageHandler.sendMessage(genmessage);
          };
	
	final Handler messageHandler = new SettingHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Locks the screen to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_setting);
		// 把当前注册的activity加入程序栈
		CommonApp.getInstance().addActivity(this);
		// 服务器
		dataManager = ContactService.getInstance(getApplicationContext());
		// 初始化试图
		initViews();
		// 设置监听
		setListeners();
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press, with repeat count 0, goes through handleBack and is consumed;
		// repeats fall through to the default handling.
		if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0){
			handleBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		visible = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		visible = true;
		super.onResume();
	}

	


}
