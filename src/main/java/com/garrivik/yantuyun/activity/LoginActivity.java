/*
 * Drives the sign-in screen: it checks the typed account and password, or takes a QQ or Weibo
 * authorization, and sends it to the app's user service on a background thread. On success it
 * signs into the chat server before opening the next screen. Every login path shows a cancelable
 * progress dialog, sets isRequesting to true and posts a result code to defalutHandler, which
 * handles it on the main thread. Codes 1000, 1001, 1002 and 1004 end the attempt with a toast,
 * while 1003 starts loginEM, which needs writeUserInfo to have stored the user id and chat
 * password first. Cancelling the dialog clears isRequesting, and every background thread and
 * callback checks it, so a cancelled attempt neither stores data nor navigates. The "config"
 * preferences hold the recent account, the login type and the signed-in user's profile and token.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.service.DemoHXSDKHelper;
import com.easemob.exceptions.EaseMobException;
import com.garrivik.app.activity.MainActivity;
import com.garrivik.bean.Config;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.test.TestData;
import com.garrivik.utils.HttpUtils_2;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.LogUtils;
import com.garrivik.utils.MD5Utils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.yantuyun.R;
import com.sina.weibo.sdk.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.models.User;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {

	private final static String TAG = "LoginActivity";

	/**
	 * Request code for the system settings screen opened from networkDisableDialog;
	 * onActivityResult uses it to tell that return apart from the QQ and Weibo SDK results.
	 */
	private static final int REQUEST_SET_NETWORK = 0;

	/**
	 * Holds the one progress dialog currently shown; dismissProgressDialog sets it back to null,
	 * so a second dismiss does nothing.
	 */
	private ProgressDialog dialog;

	private Button registerBtn;

	private Button loginBtn;

	private Button deleteBtn;

	private Button findPwdBtn;

	private EditText accountTxt;

	private EditText pwdTxt;

	private String account;

	private String pwd;

	/**
	 * Set to true when each request starts, and to false when the dialog is cancelled or
	 * loginFailure runs. Worker threads and SDK callbacks read it before they write user info or
	 * post a result, so work that finishes after a cancel is dropped.
	 */
	private boolean isRequesting = true;

	/**
	 * When run, this posts code 1001 so the handler reports a connection timeout; loginSuccess,
	 * loginFailure and the dialog's cancel listener remove it from the handler queue.
	 */
	private Runnable defalutTimeout = new Runnable() {

		@Override
		public void run() {
			// 超时
			defalutHandler.obtainMessage(1001)
					.sendToTarget();
		}
	};

	// 1000:无网络 1001:超时 1002:异常 1003:成功 1004:失败
	private Handler defalutHandler = new Handler() {

		// The handler is created during field setup on the main thread, so every case may touch
		// the views and dialogs directly.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				loginFailure();
				showToast(getString(R.string.no_connection));
				break;

			case 1001:
				loginFailure();
				showToast(getString(R.string.connection_timeout));
				break;

			case 1002:
				loginFailure();
				showToast(ExceptionManager.getErrorDesc(getApplicationContext(), (Exception) msg.obj));
				break;

			case 1003:
				// Success with the app server is only half the login; the chat server login
				// decides whether loginSuccess or loginFailure follows.
				loginEM();
				break;

			case 1004:
				loginFailure();
				showToast((String) msg.obj);
				// Clears stored QQ and Weibo sessions after a rejected login; otherwise onClick
				// would see a valid session and resend the same rejected identity without asking
				// for authorization again.
				clearSQ();
				break;

			default:
				break;
			}

		}

	};

	/**
	 * Static, so the QQ session lives across activity instances in the process and is shared with
	 * the static initOpenidAndToken; it is created only when still null.
	 */
	public static Tencent mTencent;

	private Button loginQQ;
	private Button loginWB;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Only warns the user; startLogin and the third-party paths check the connection again
		// before they send anything.
		if (!NetworkUtils.isNetworkConnected(this)) {
			networkDisableDialog();
		}
		initData();
		// Views must exist before setListeners attaches to them and before autoLogin writes into
		// the text fields, which is why these calls run in this order.
		initViews();
		setListeners();
		if (mTencent == null) {
			mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		}
		// Must run before any click, since the Weibo branch of onClick calls mSsoHandler directly.
		initWeiBo();
		// An intent started with the "auto" extra logs in at once with the account and password it
		// carries.
		autoLogin(getIntent());
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * 初始化主要数据
	 */
	private void initData() {

	}

	/**
	 * 初始化主要控件
	 */
	private void initViews() {
		accountTxt = (EditText) findViewById(R.id.login_account);
		pwdTxt = (EditText) findViewById(R.id.login_password);
		registerBtn = (Button) findViewById(R.id.login_registerBtn);
		loginBtn = (Button) findViewById(R.id.login_loginBtn);
		findPwdBtn = (Button) findViewById(R.id.login_findPwdBtn);
		deleteBtn = (Button) findViewById(R.id.login_deleteBtn);

		// The delete button is set visible here because the text watcher is only added later in
		// setListeners and does not fire for this setText.
		String recent = getRecentAccount();
		if (!TextUtils.isEmpty(recent)) {
			accountTxt.setText(recent);
			deleteBtn.setVisibility(View.VISIBLE);
		}

		loginQQ = (Button) findViewById(R.id.login_qqBtn);
		loginWB = (Button) findViewById(R.id.login_wbBtn);
	}

	/**
	 * 设置监听器
	 */
	private void setListeners() {
		loginQQ.setOnClickListener(this);
		loginWB.setOnClickListener(this);
		registerBtn.setOnClickListener(this);
		loginBtn.setOnClickListener(this);
		findPwdBtn.setOnClickListener(this);
		deleteBtn.setOnClickListener(this);
		accountTxt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Keeps the delete button visible only while the account field has text.
				if (s.length() > 0) {
					deleteBtn.setVisibility(View.VISIBLE);
				} else {
					deleteBtn.setVisibility(View.GONE);
				}
			}
		});

	}

	/**
	 * 监听关闭
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes on the first back press only, ignoring key repeats; the super call still gets
		// the event.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// 自动登陆
		autoLogin(intent);
	}

	/**
	 * 自动登陆
	 * 
	 * @param intent
	 */
	private void autoLogin(Intent intent) {
		// 自动登陆
		if (intent != null) {
			// Without "auto" set to true the extras are ignored and the fields stay as they are.
			boolean auto = intent.getBooleanExtra("auto", false);
			if (auto) {
				account = intent.getStringExtra("account");
				pwd = intent.getStringExtra("password");
				accountTxt.setText(account);
				pwdTxt.setText(pwd);

				// A missing account or password stops the login; validateInfo marks the empty
				// field with an error.
				if (validateInfo(account, pwd)) {
					saveRecentAccount(account);
					startLogin(account, pwd);
				}
			}
		}
	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_deleteBtn:
			// Clears the stored recent account as well as the field, so the next start shows an
			// empty account.
			accountTxt.setText("");
			saveRecentAccount("");
			break;
		case R.id.login_loginBtn:
			// The account is trimmed but the password is not, so spaces in a password are sent as
			// typed.
			account = accountTxt.getText().toString().trim();
			pwd = pwdTxt.getText().toString();

			if (validateInfo(account, pwd)) {
				saveRecentAccount(account);
				startLogin(account, pwd);
			}
			break;
		case R.id.login_qqBtn:
			// Without a valid QQ session the SDK authorization runs first and loginListener
			// carries on to getQQUserInfo; with one, the profile is fetched straight away.
			if (!mTencent.isSessionValid()) {
				mTencent.login(this, "get_user_info,get_simple_userinfo",
						loginListener);
				long spareTime = SystemClock.elapsedRealtime();
				Log.d("SDKQQAgentPref", "FirstLaunch_SDK:" + spareTime);
			} else {
				getQQUserInfo();
			}

			break;

		case R.id.login_wbBtn:
			// A stored Weibo token that is still valid skips SSO authorization and goes straight
			// to the server login with its uid.
			if (!AccessTokenKeeper.readAccessToken(this).isSessionValid()) {
				mSsoHandler.authorize(new AuthListener());
			} else {
				startLoginWB(AccessTokenKeeper.readAccessToken(this).getUid());
			}
			break;
		case R.id.login_findPwdBtn:
			// The argument 2 is passed on to the mobile verification screen unchanged; its meaning
			// is defined there.
			Controller.getController(this).goMobileVerifyActivity(this, 2);
			break;
		case R.id.login_registerBtn:
			Controller.getController(this).goRegisterActivity(this);
			break;

		default:
			break;
		}
	}

	/**
	 * 验证
	 * 
	 * @param account
	 * @param password
	 */
	private boolean validateInfo(String account, String password) {
		boolean boo = false;
		// The account is checked first and only one error is shown per call: with both fields
		// empty only the account field gets an error, and the result is false.
		if (TextUtils.isEmpty(account)) {
			accountTxt.setError(getString(R.string.account_null));
		} else if (TextUtils.isEmpty(password)) {
			pwdTxt.setError(getString(R.string.pwd_null));
		} else {
			boo = true;
		}

		return boo;
	}

	/**
	 * 弹出提示
	 * 
	 * @param text
	 */
	private void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * 实例化进度对话条
	 * 
	 * @param msg
	 * @param cancelable
	 */
	private void getDefaultProgressDialog(String msg, boolean cancelable) {
		// Cancelable with back but not by touching outside, so the user must choose to abandon the
		// request.
		dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling stops the pending timeout and clears isRequesting, so the worker
				// thread's later result is not posted and nothing is saved.
				defalutHandler.removeCallbacks(defalutTimeout);
				isRequesting = false;
			}
		});
		dialog.show();
	}

	/**
	 * 关闭进度对话条
	 * 
	 * @return true 成功 false 失败
	 */
	private boolean dismissProgressDialog() {
		// Returns false when no dialog is open, for example when a second result arrives after the
		// first already dismissed it.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			return true;
		}

		return false;
	}

	/**
	 * 登陆成功
	 */
	private void loginSuccess() {

		// Removing the timeout first keeps a late 1001 message from reporting failure after the
		// screen has moved on.
		defalutHandler.removeCallbacks(defalutTimeout);

		dismissProgressDialog();

		// 转入主页
		Intent intent;
		// When the app was opened to share content, the action, MIME type and extras are passed on
		// to ContactSelectActivity so the shared items reach it; any other start opens
		// MainActivity.
		if (Intent.ACTION_SEND.equals(getIntent().getAction())
				|| Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())) {
			intent = new Intent(LoginActivity.this, ContactSelectActivity.class);
			intent.setAction(getIntent().getAction());
			intent.setType(getIntent().getType());
			intent.putExtras(getIntent());
		} else {
			intent = new Intent(LoginActivity.this, MainActivity.class);
		}
		startActivity(intent);
		// Finishing removes the login screen from the back stack.
		finish();
	}

	/**
	 * 登陆失败
	 */
	private void loginFailure() {

		defalutHandler.removeCallbacks(defalutTimeout);

		dismissProgressDialog();

		// Clearing the flag makes any callback still in flight for this attempt do nothing.
		isRequesting = false;
	}

	/**
	 * 登陆环信服务器
	 */
	private void loginEM() {

		// Uses the user id and chat password stored by writeUserInfo, which every login path calls
		// before it posts 1003.
		EMChatManager.getInstance().login(Config.getUserId(getApplicationContext()),
				DemoHXSDKHelper.getInstance().getPassword(), new EMCallBack() {// 回调
					@Override
					public void onSuccess() {
						Log.d(TAG, "login em onSuccess");
						// The chat SDK calls back on its own thread, so the UI work is moved to
						// the main thread.
						runOnUiThread(new Runnable() {
							public void run() {
								// A dialog cancelled while the chat login ran leaves isRequesting
								// false, so the screen stays put.
								if (isRequesting) {
									// 载入所有聊天与群组
									EMGroupManager.getInstance()
											.loadAllGroups();
									// Groups and conversations are loaded before the main screen
									// opens so it can show them at once.
									EMChatManager.getInstance()
											.loadAllConversations();

									loginSuccess();

								}
							}
						});
					}

					@Override
					public void onProgress(int progress, String status) {

					}

					@Override
					public void onError(final int code, final String message) {
						Log.d(TAG, "login em onError " + code + " message"
								+ message);
						runOnUiThread(new Runnable() {
							public void run() {
								// A failure is shown only if the attempt is still live; a
								// cancelled attempt has already cleaned up.
								if (isRequesting) {
									loginFailure();
									showToast(getString(R.string.login_chat_server_failure));
								}
							}
						});
					}
				});
	}

	/**
	 * 注册环信服务器
	 */
	private void registerEM(final String username, final String password) {
		// Runs on its own thread and reports nothing to the user; failures are only logged, with a
		// message chosen by error code.
		new Thread(new Runnable() {
			public void run() {
				try {
					// 调用sdk注册方法
					EMChatManager.getInstance().createAccountOnServer(
							username,
							MD5Utils.getMD5Encoding(password.getBytes()));
					Log.d(TAG, "register em success");
				} catch (EaseMobException e) {
					int errorCode = e.getErrorCode();
					if (errorCode == -1001) {
						Log.d(TAG, "register em nonetwork error");
					} else if (errorCode == -1015) {
						Log.d(TAG, "register em user already exists");
					} else if (errorCode == -1021) {
						Log.d(TAG, "register em unauthorized");
					} else if (errorCode == -1025) {
						Log.d(TAG, "register em illegal user name");
					} else {
						Log.d(TAG, "register em unknow error");
					}
				}
			}
		}).start();
	}

	/**
	 * 清除票据(qq和新浪)
	 */
	private void clearSQ() {
		// The Weibo token is cleared from storage only when it is still valid.
		if (AccessTokenKeeper.readAccessToken(this).isSessionValid()) {
			AccessTokenKeeper.clear(getApplicationContext());
		}
		// A fresh Tencent instance is used here, so the session check and logout go through it
		// rather than the static mTencent.
		Tencent tencent = Tencent
				.createInstance("YOUR_QQ_APP_ID", LoginActivity.this);
		if (tencent.isSessionValid()) {
			tencent.logout(LoginActivity.this);
		}
	}

	/**
	 * 开始登陆
	 * 
	 * @param username
	 * @param pwd
	 */
	private void startLogin(String username, final String pwd) {
		if (NetworkUtils.isNetworkConnected(LoginActivity.this)) {
			// 显示获取进度
			getDefaultProgressDialog(getString(R.string.loging), true);
			// Set after the dialog is shown so the new attempt is live even if a previous one was
			// cancelled.
			isRequesting = true;

			// 开启线程,提交用户名和密码到服务器进行验证
			new Thread() {
				public void run() {
					// The message defaults to code 1004 with a cannot-connect text, which is what
					// is sent when the service returns null.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						// Reads the account field, not the username parameter; both callers set
						// the field to the same value first. Only that one account and password
						// pair sets the shared TestData flag, and any other pair clears it.
						if ("guest".equals(account) && "123456".equals(pwd)) {
							TestData.TEST_DATA = true;
						} else {
							TestData.TEST_DATA = false;
						}

						// The shared token is cleared before the request and set again by
						// writeUserInfo after a success.
						HttpUtils_2.TOKIN = "";

						String result = HttpUserService.login(account, pwd);

						if (result != null) {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							// Only code 2 means the service answered normally; any other code
							// sends the response's "desc" text as the failure message.
							if (code == 2) {
								JSONObject resObj = obj
										.getJSONObject("result");

								int logincode = resObj.getInt("logincode");
								// Example: a reply of code 2 with logincode 2 sends 1004 with the
								// password error text, so the handler runs loginFailure, shows the
								// toast and calls clearSQ.
								if (logincode == 1) {
									JSONObject res = resObj
											.getJSONObject("result");
									// The profile is saved only while the attempt is still live,
									// and must be saved before 1003 is handled because loginEM
									// reads the stored id and password.
									if (isRequesting) {
										writeUserInfo(
												JsonUtils.getJSONString(res,
														"username"), pwd,
												res.getString("id"), // "userID"
												JsonUtils.getJSONString(res,
														"imgurl"), // "head_image"
												JsonUtils.getJSONString(res,
														"name"), JsonUtils
														.getJSONString(res,
																"mobile"),// "mobile_phone"
												JsonUtils.getJSONString(resObj,
														"session"), // session
												(float) JsonUtils.getJSONDouble(
														res, "poleHight", 0.0)

										);
										saveLoginType(0);
									}
									// Code 1003 is set even if a cancel skipped the write, but the
									// send below is skipped in that case too.
									msg.what = 1003;
								} else if (logincode == 2) {
									msg.obj = getString(R.string.password_error);
								} else if (logincode == 3) {
									msg.obj = getString(R.string.account_not_exist);
								} else {
									msg.obj = getString(R.string.unknow_error);
								}
							} else {
								// 失败
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}

					if (isRequesting)
						defalutHandler.sendMessage(msg);
				}
			}.start();

		} else {
			// With no connection, no dialog or thread is started; code 1000 only shows the
			// no-connection toast.
			defalutHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * 写入用户信息到本地
	 */
	private void writeUserInfo(String username, String passowrd, String userid,
			String headimg, String nickname, String mobile, String token,
			float poleHight) {
		// Shares the "config" store with the recent account and login type entries.
		SharedPreferences sharedPref = getSharedPreferences("config",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("userid", userid);
		editor.putString("headimg", headimg);
		editor.putString("nickname", nickname);
		editor.putString("mobile", mobile);
		editor.putString("username", username);
		editor.putString("token", token);
		// Only the MD5 form of the password is stored, and the same form is handed to the chat
		// helper below.
		editor.putString("password",
				MD5Utils.getMD5Encoding(passowrd.getBytes()));
		editor.putFloat("pole_hight", poleHight);
		// commit writes synchronously before returning, so later reads of the "config" preferences
		// see these values.
		editor.commit();

		DemoHXSDKHelper.getInstance().setHXId(userid);
		DemoHXSDKHelper.getInstance().setPassword(
				MD5Utils.getMD5Encoding(passowrd.getBytes()));

		HttpUtils_2.TOKIN = Config.getToken(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// On return from the settings screen the connection is checked again and the dialog
		// reappears while it is still off.
		if (requestCode == REQUEST_SET_NETWORK) {
			if (!NetworkUtils.isNetworkConnected(this)) {
				networkDisableDialog();
			}

		} else {

			// Any other result is passed to both SDKs; each one handles only its own request
			// codes, and the Weibo SSO callback fires only after authorizeCallBack is called here.
			if (mTencent != null) {
				mTencent.onActivityResult(requestCode, resultCode, data);
			}

			if (mSsoHandler != null) {
				mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * 提示网络未开启对话框
	 */
	private void networkDisableDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
		builder.setMessage(getString(R.string.no_connection));
		builder.setTitle(getString(R.string.tip));
		builder.setPositiveButton(getString(R.string.network_setting),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 跳转至网络设置
						Intent settingIntent;
						// Devices above API level 10 open the general settings screen; older ones
						// open the wireless settings.
						if (Build.VERSION.SDK_INT > 10) {
							// 3.0以上打开设置界面，也可以直接用ACTION_WIRELESS_SETTINGS打开到wifi界面.
							settingIntent = new Intent(
									android.provider.Settings.ACTION_SETTINGS);
						} else {
							settingIntent = new Intent(
									android.provider.Settings.ACTION_WIRELESS_SETTINGS);
						}
						// Started for a result so onActivityResult can check the connection again
						// once the user comes back.
						startActivityForResult(settingIntent,
								REQUEST_SET_NETWORK);

						dialog.dismiss();
					}
				});

		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		builder.create();
		builder.show();

	}

	/**
	 * 保存最近一次登陆的账号，用于快速登陆界面显示
	 * 
	 * @param account
	 */
	private void saveRecentAccount(String account) {
		SharedPreferences sharedPref = getSharedPreferences("config",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("recent_account", account);
		editor.commit();
	}

	/**
	 * 获取最近一次登陆的账号
	 * 
	 * @return
	 */
	private String getRecentAccount() {
		SharedPreferences sp = getSharedPreferences("config",
				MODE_PRIVATE);
		return sp.getString("recent_account", "");
	}

	/**
	 * 保存登陆类型 (0:默认, 1:QQ登陆, 2:微博登陆)
	 * 
	 * @param type
	 */
	private void saveLoginType(int type) {
		SharedPreferences sharedPref = getSharedPreferences("config",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("login_type", type);
		editor.commit();
	}

	/** QQ START */

	IUiListener loginListener = new BaseUiListener() {
		// Runs after BaseUiListener has rejected null and empty responses, and stores the token
		// and openid before onComplete checks the openid.
		@Override
		protected void doComplete(JSONObject values) {
			long spareTime = SystemClock.elapsedRealtime();
			Log.d("SDKQQAgentPref", "AuthorSwitch_SDK:" + spareTime);
			initOpenidAndToken(values);
		}
	};

	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {
			// A null or empty response counts as failed authorization and stops before any token
			// is read.
			if (null == response) {
				showToast(getString(R.string.auth_failure));
				return;
			}
			JSONObject jsonResponse = (JSONObject) response;
			if (null != jsonResponse && jsonResponse.length() == 0) {
				showToast(getString(R.string.auth_failure));
				return;
			}
			doComplete((JSONObject) response);
			// The profile fetch starts only if initOpenidAndToken actually stored an openid.
			if (!TextUtils.isEmpty(mTencent.getOpenId())) {
				// 获取更多信息
				getQQUserInfo();
			}
		}

		/**
		 * Hook for subclasses; it does nothing by default.
		 */
		protected void doComplete(JSONObject values) {
		}

		@Override
		public void onError(UiError e) {
			showToast(getString(R.string.auth_error) + e.errorDetail);
		}

		@Override
		public void onCancel() {
			showToast(getString(R.string.auth_cancel));
		}
	}

	/**
	 * A missing key makes getString throw, and the empty catch then leaves mTencent unchanged; an
	 * empty token, expiry or openid is skipped the same way.
	 */
	public static void initOpenidAndToken(JSONObject jsonObject) {
		try {
			String token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			String openId = jsonObject.getString("openid");
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
					&& !TextUtils.isEmpty(openId)) {
				mTencent.setAccessToken(token, expires);
				mTencent.setOpenId(openId);
			}
		} catch (Exception e) {
		}
	}

	void getQQUserInfo() {

		if (NetworkUtils.isNetworkConnected(this)) {
			// 显示获取进度
			getDefaultProgressDialog(getString(R.string.logining_qq), true);
			isRequesting = true;
			// All three outcomes go on to the server login with the openid; only a completed
			// request supplies a nickname, otherwise it is sent as an empty string.
			IUiListener qqListener = new IUiListener() {

				@Override
				public void onCancel() {
					startLoginQQ(mTencent.getOpenId(), "");
				}

				@Override
				public void onComplete(Object object) {
					String nickname = "";
					if (object != null) {
						LogUtils.d(TAG, "loginQQ:" + object.toString());
						nickname = JsonUtils.getJSONString((JSONObject) object,
								"nickname");
					}
					startLoginQQ(mTencent.getOpenId(), nickname);
				}

				@Override
				public void onError(UiError object) {
					if (object != null) {
						LogUtils.d(TAG, "loginQQ:" + object.toString());
					}
					startLoginQQ(mTencent.getOpenId(), "");
				}
			};
			// The profile request uses the token stored in mTencent, so it needs a valid session
			// from authorization or from an earlier login.
			UserInfo info = new UserInfo(getApplicationContext(),
					mTencent.getQQToken());
			info.getUserInfo(qqListener);
		} else {
			defalutHandler.sendEmptyMessage(1000);
		}
	}

	private void startLoginQQ(final String openid, final String nickname) {

		// Checks the flag set in getQQUserInfo; if the dialog was cancelled while the profile
		// loaded, no server request is made.
		if (isRequesting) {

			// 开启线程,提交登录信息到服务器进行验证
			new Thread() {
				public void run() {
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						// 请求服务器登录
						HttpUtils_2.TOKIN = "";
						// The server identifies the user by openid; the nickname is extra data and
						// may be empty.
						String result = HttpUserService.loginqQQ(openid,
								nickname);

						if (result != null) {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							if (code == 2) {
								JSONObject resObj = obj
										.getJSONObject("result");

								int logincode = resObj.getInt("logincode");
								if (logincode == 1) {
									JSONObject res = resObj
											.getJSONObject("result");
									if (isRequesting) {
										// Third-party logins store a fixed password string rather
										// than user input, so the chat password loginEM uses comes
										// from that fixed string.
										writeUserInfo(
												JsonUtils.getJSONString(res,
														"username"), "111111",
												res.getString("id"),
												JsonUtils.getJSONString(res,
														"imgurl"),
												JsonUtils.getJSONString(res,
														"name"),
												JsonUtils.getJSONString(res,
														"mobile"), JsonUtils
														.getJSONString(resObj,
																"session"),
												(float) JsonUtils
														.getJSONDouble(res,
																"poleHight",
																0.0));
										// Login type 1 marks a QQ login, as documented on
										// saveLoginType.
										saveLoginType(1);
									}
									msg.what = 1003;
								} else if (logincode == 2) {
									// Here logincode 2 gets the user type error text instead of
									// the password error used by the account login.
									msg.obj = getString(R.string.user_type_error);
								} else {
									msg.obj = getString(R.string.unknow_error);
								}
							} else {
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					if (isRequesting) {
						defalutHandler.sendMessage(msg);
					}
				}
			}.start();
		}
	}

	/** QQ END */

	/** 微博 START */

	private AuthInfo mAuthInfo;

	private SsoHandler mSsoHandler;

	private Oauth2AccessToken mAccessToken;

	private void initWeiBo() {
		// The app key and redirect address must match what the Weibo SDK expects for this app, or
		// authorization fails.
		mAuthInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "http://www.sina.com",
				"");
		mSsoHandler = new SsoHandler(LoginActivity.this, mAuthInfo);
	}

	/**
	 * 微博认证授权回调类。 1. SSO 授权时，需要在 {@link #onActivityResult} 中调用
	 * {@link SsoHandler#authorizeCallBack} 后， 该回调才会被执行。 2. 非 SSO
	 * 授权时，当授权结束后，该回调就会被执行。 授权成功后保存 Token 并登录。
	 */
	class AuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// 从 Bundle 中解析 Token
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			// A valid token is saved so later clicks can skip authorization, then its uid is used
			// for the server login.
			if (mAccessToken.isSessionValid()) {
				// 保存 Token 到 SharedPreferences
				AccessTokenKeeper.writeAccessToken(LoginActivity.this,
						mAccessToken);
				startLoginWB(mAccessToken.getUid());

			} else {
				// 授权失败时可能返回 code
				String code = values.getString("code");
				// A code returned without a valid token is only logged; the user always sees the
				// failure toast.
				if (!TextUtils.isEmpty(code)) {
					LogUtils.d(TAG, "auth failure, obtained a code");
				}
				showToast(getString(R.string.auth_failure));
			}
		}

		@Override
		public void onCancel() {
			showToast(getString(R.string.auth_cancel));
		}

		@Override
		public void onWeiboException(WeiboException e) {
			showToast(getString(R.string.auth_error) + e.getMessage());
		}
	}

	/**
	 * 微博登录
	 * 
	 * @param uid
	 */
	private void startLoginWB(final String uid) {
		if (NetworkUtils.isNetworkConnected(this)) {
			// 显示获取进度
			getDefaultProgressDialog(getString(R.string.logining_qq), true);
			isRequesting = true;
			// 开启线程,提交登录信息到服务器进行验证
			new Thread() {
				public void run() {
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						String screen_name = "";
						// The inner try lets the login go on with an empty screen name when the
						// profile fetch fails, including when the uid is not a number and
						// Long.parseLong throws.
						try {
							UsersAPI mUsersAPI = new UsersAPI(
									getApplicationContext(),
									"YOUR_WEIBO_APP_KEY",
									AccessTokenKeeper
											.readAccessToken(getApplicationContext()));
							String response = mUsersAPI
									.showSync(Long.parseLong(uid));
							LogUtils.d(TAG, "loginWB:" + response);
							User user = User.parse(response);
							if (user != null) {
								screen_name = user.screen_name;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// 请求服务器登录
						HttpUtils_2.TOKIN = "";
						// The server identifies the Weibo user by uid; the screen name is extra
						// data.
						String result = HttpUserService.loginqWB(uid,
								screen_name);

						if (result != null) {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							if (code == 2) {
								JSONObject resObj = obj
										.getJSONObject("result");

								int logincode = resObj.getInt("logincode");
								if (logincode == 1) {
									JSONObject res = resObj
											.getJSONObject("result");
									if (isRequesting) {
										writeUserInfo(
												JsonUtils.getJSONString(res,
														"username"), "111111",
												res.getString("id"),
												JsonUtils.getJSONString(res,
														"imgurl"),
												JsonUtils.getJSONString(res,
														"name"),
												JsonUtils.getJSONString(res,
														"mobile"), JsonUtils
														.getJSONString(resObj,
																"session"),

												(float) JsonUtils
														.getJSONDouble(res,
																"poleHight",
																0.0)

										);
										// Login type 2 marks a Weibo login.
										saveLoginType(2);
									}
									msg.what = 1003;
								} else if (logincode == 2) {
									msg.obj = getString(R.string.user_type_error);
								} else {
									msg.obj = getString(R.string.unknow_error);
								}
							} else {
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// A result is posted only if the attempt was not cancelled while this thread
					// ran.
					if (isRequesting) {
						defalutHandler.sendMessage(msg);
					}

				}
			}.start();
		} else {
			defalutHandler.sendEmptyMessage(1000);
		}
	}

	/** 微博 END */

}
