/*
 * A profile screen that shows the stored nickname and avatar, sends each row tap to another
 * screen, and runs the logout and update-check flows. Logout works as a chain: a confirm dialog
 * posts doLogout, which shows a progress dialog, arms a 20 second timeout and asks a worker thread
 * for a result. The worker reports back through myHandler, which dismisses the dialog and acts on
 * the message code; code 2 leads to logout(). The fields ver, dialog and isRequesting are shared
 * between the worker threads and the main-thread handler, and isRequesting decides whether a late
 * result is still delivered.
 */
package com.garrivik.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.base.BaseFragment;
import com.garrivik.bean.BaiduAccount;
import com.garrivik.bean.Config;
import com.garrivik.bean.Version;
import com.garrivik.download.UpdateActivity;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.CheckUpdateUtils;
import com.garrivik.utils.CommonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.CustomDialog;
import com.garrivik.yantuyun.CommonApp;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.activity.HelpActivity;
import com.garrivik.yantuyun.activity.LoginActivity;
import com.garrivik.yantuyun.activity.NewsActivity;
import com.garrivik.yantuyun.activity.SettingActivity;
import com.garrivik.yantuyun.activity.WebviewActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.sina.weibo.sdk.AccessTokenKeeper;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;

public class MyFragment extends BaseFragment implements View.OnClickListener{
	
	private Context mContext;
	private Controller controller;
	private Button logout_button;
	private LinearLayout layout01,layout02,layout03,layout04,layout05,layout06,layout07,layoutNews;
	private TextView name;
	private ImageView img;
	/**
	 * Set true in onResume and false in onPause, so showToast only shows toasts while the fragment
	 * is in the foreground.
	 */
	private boolean isResume = false;
	private Handler handler = new Handler();
	/**
	 * True from the start of a request until its result or timeout message is handled, or until
	 * the progress dialog is cancelled; worker threads check it before sending, so a result that
	 * arrives after a timeout or cancel is dropped.
	 */
	private boolean isRequesting = false;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	
	private static String TAG = "MoreActivity";
	
    public static final int MESSAGE_DO_UPDATE = 0;
    public static final int MESSAGE_NOT_UPDATE = 1;
    public static final int MESSAGE_LOGOUT = 2;
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mContext must be set here, before onCreateView, because dataToView reads preferences
		// through it.
		mContext = getActivity();
		controller = Controller.getController(mContext);
		initImageLoader();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view  = inflater.inflate(R.layout.fragment_more, container,false);
		logout_button = (Button) view.findViewById(R.id.logout_button);
		layout01 = (LinearLayout) view.findViewById(R.id.layout01);
		layout02 = (LinearLayout) view.findViewById(R.id.layout02);
	
		layout03 = (LinearLayout) view.findViewById(R.id.layout03);
		layout04 = (LinearLayout) view.findViewById(R.id.layout04);
		layout05 = (LinearLayout) view.findViewById(R.id.layout05);
		layout06 = (LinearLayout) view.findViewById(R.id.layout06);
		layout07 = (LinearLayout) view.findViewById(R.id.layout07);
		layoutNews = (LinearLayout)view.findViewById(R.id.layout_news);
		name = (TextView) view.findViewById(R.id.name);
		img = (ImageView) view.findViewById(R.id.img);
		// Runs after name and img are looked up; it runs again in onResume and after request code
		// 14 returns OK, so the header reflects edits made elsewhere.
		dataToView();
		setListener();
		return view;
	}

	
	private void setListener() {
		logout_button.setOnClickListener(this);
		layout01.setOnClickListener(this);
		layout02.setOnClickListener(this);
		layout03.setOnClickListener(this);
		layout04.setOnClickListener(this);
		layout05.setOnClickListener(this);
		layout06.setOnClickListener(this);
		layout07.setOnClickListener(this);
		layoutNews.setOnClickListener(this);
	}
	
	/**
	 * An empty head image path skips loading, so the view keeps its own image; otherwise the path
	 * is appended to the file host base and the loader uses the rounded options built in
	 * initImageLoader.
	 */
	private void dataToView(){
		SharedPreferences sharedPref = mContext.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		String headimg = sharedPref.getString("headimg", "");
		name.setText(sharedPref.getString("nickname", ""));
		if (!TextUtils.isEmpty(headimg)) {
			imageLoader.displayImage("http://files.example/"+headimg, img,
					options);
		}
	}

	@Override
	public void onClick(View v) {
		// Ids not listed fall through and do nothing; layout02 and layout06 swap a fragment into
		// R.id.container, while the other rows start activities.
		switch(v.getId()){
		case R.id.layout01:
			controller.goUserInfoActivity(getActivity());
			break;
		case R.id.layout02:
			jump(R.id.container, EquipmentListFragment.newInstance(0));
			break;
		case R.id.layout05:
			SettingActivity.jump(getActivity());
			break;
		case R.id.layout03:
			controller.goContactActivity(getActivity());
			break;
		case R.id.layout04:
			WebviewActivity.jump(getActivity(), getString(R.string.health_store),
					"http://store.example/s/000000000?wfr=c");
			break;
		case R.id.layout06:
			jump(R.id.container, CollectionFragment.newInstance());
			break;
		case R.id.logout_button:
			showLogoutDialog();
			break;
		case R.id.layout07:
			HelpActivity.jump(getActivity());
			break;
		case R.id.layout_news:
			NewsActivity.jum(getActivity());
			break;
		}
		
	}

	private String readAgreement() {
		StringBuilder builer = new StringBuilder();
		return builer.toString();
	}
	
	private void showLogoutDialog(){
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setTitle(R.string.tip);
        builder.setMessage(R.string.determine_logout);
        // A null listener means Cancel only closes the dialog.
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// Posting defers doLogout until the click callback has returned, still on the main
            	// thread.
            	handler.post(new Runnable() {
					@Override
					public void run() {
						doLogout();
					}
				});
            }
        });
        builder.show();
	}
	
	/**
	 * Runs on the main thread when myHandler receives code 2; the app's activities are finished
	 * and LoginActivity is started before the stored account keys are removed.
	 */
	private void logout(){
		BaiduAccount.logout(getActivity());
		controller.stopReceiveService();
		CommonApp.getInstance().finishAllActivity();
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		startActivity(intent);
		//清除配置信息
		SharedPreferences sharedPref = mContext.getSharedPreferences(
				"config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		// Only these six keys are removed; nickname and headimg stay in the "config" preferences.
		editor.remove("account");
		editor.remove("password");
		editor.remove("userid");
		editor.remove("binded");
		editor.remove("mobile");
		editor.remove("username");
		// commit writes synchronously, so the keys are gone before the social sessions below are
		// cleared.
		editor.commit();
		// 退出新浪微博账号
		if (AccessTokenKeeper.readAccessToken(getActivity()).isSessionValid()) {
			AccessTokenKeeper.clear(getActivity());
		}
		// 退出qq账号
		Tencent tencent = Tencent
				.createInstance("YOUR_QQ_APP_ID", getActivity());
		if (tencent.isSessionValid()) {
			tencent.logout(getActivity());
		}
	}

	private void showToast(String text) {
		if(isResume){
			Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		isResume = true;
		dataToView();
	}

	@Override
	public void onPause() {
		super.onPause();
		isResume = false;
	}
	
    private void showUpdateDialog(String info) {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setTitle(R.string.version_update);
        // A null or empty description falls back to the generic confirm text.
        if(TextUtils.isEmpty(info)){
        	builder.setMessage(getString(R.string.upgrad_confirm));
        }else {
        	builder.setMessage(info);
		}
        builder.setNegativeButton(R.string.update_cancel, null);
        builder.setPositiveButton(R.string.update_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	doDownload();
            }
        });
        builder.show();
	}
    
    private void doDownload(){
        Intent intent = new Intent(getActivity(), UpdateActivity.class);
        // Reads ver as set by doCheckUpdate's worker; the update URL is the download server and
        // the apk file name joined with nothing between them.
        intent.putExtra("extra.EXTRA_IS_FORCE_UPDATE", ver.getForce_update());
        intent.putExtra("extra.EXTRA_UPDATE_URL", ver.getDownloadServer()+ver.getApkFile());
        intent.putExtra("extra.EXTRA_UPDATE_VERSION", ver.getVersionName());
        startActivity(intent);
    }

    private Version ver = null;
	private ProgressDialog dialog;
	private final Handler myHandler = new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// Every dispatched message cancels the pending timeout and closes the progress dialog,
			// so whichever of result or timeout arrives first ends the wait.
			myHandler.removeCallbacks(timeout);
			dismissProgressDialog();
			switch(msg.what){
			case 0:
				if(ver != null){
					showUpdateDialog(ver.getVersiondescribed());
				}
				break;
			case 1:
				showToast(getString(R.string.not_update));
				break;
			case 2:
				logout();
				break;
			case 1000:
				showToast(getString(R.string.no_connection));
				break;
			case 1001:
				if(isRequesting){
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case 1002:
				showToast(getString(R.string.contection_excption)+((Exception)msg.obj).getMessage());
				break;
			case 1004:
				if(msg.obj != null){
					showToast((String)msg.obj);
				}
				break;
			}
			// A message whose callback is set comes from the posted timeout Runnable, which leaves
			// isRequesting true so the 1001 message it sends still shows the timeout toast; that
			// 1001 message has no callback and resets the flag.
			if (msg.getCallback() == null)
				isRequesting = false;
		}
	};
	
    /**
     * Posted 20000 ms after a request starts; when it runs, it sends code 1001 through myHandler.
     */
    private final Runnable timeout = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};
    
	private void getDefaultProgressDialog(String msg,boolean cancelable){
		dialog  = new ProgressDialog(getActivity());
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		// Cancelling with back clears the timeout and isRequesting, so the worker's later result
		// is never sent.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				myHandler.removeCallbacks(timeout);
				isRequesting = false;
			}
		});
		dialog.show();
	}
	
	/**
	 * Returns true only if a dialog was open; the field is nulled so a second call does nothing.
	 */
	private boolean dismissProgressDialog(){
		boolean in = false;
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
			in = true;
		}
		return in;
	}
	
	private void doCheckUpdate(){
		// Without a network connection no dialog or thread is started and code 1000 is sent at
		// once.
		if(NetworkUtils.isNetworkConnected(getActivity())){
			this.getDefaultProgressDialog(getString(R.string.checking_update),true);
			isRequesting = true;
			myHandler.postDelayed(timeout,20000);
				new Thread() {
					public void run() {
						super.run();
						// Defaults to code 1004 with the cannot-connect text, which is what is
						// sent if no version is returned.
						Message msg = new Message();
						msg.what = 1004;
						msg.obj = getString(R.string.cannot_connection_server);
						try {
							ver = CheckUpdateUtils.getNewVersion(mContext,"http://files.example/beidouyun_version.json");
							if(ver != null){
								int curVersionCode = CheckUpdateUtils.getVersionCode(mContext,"com.garrivik.yantuyun");
								// Example: installed version code 5 against server code 6 gives
								// code 0 and the update dialog; an installed code of 6 or more
								// gives code 1 and the not-update toast.
								if (curVersionCode < ver.getVersionCode()) {
									msg.what = 0;
								} else {
									msg.what = 1;
								}
							}
						}catch (Exception e) {
							e.printStackTrace();
							msg.obj = e;
							msg.what = 1002;
						}
						if (isRequesting) {
							myHandler.sendMessage(msg);
						}
					}
				}.start();
		}else{
			myHandler.sendEmptyMessage(1000);
		}
	}
	
	private void doLogout(){
		// Not cancelable, so the wait ends only on a result or on the 20 s timeout.
		this.getDefaultProgressDialog(getString(R.string.logouting),false);
		isRequesting = true;
		myHandler.postDelayed(timeout,20000);
		new Thread() {
			public void run() {
				super.run();
				Message msg = new Message();
				msg.what = 1004;
				// If there is no connection, code 1004 is sent with the poor-network text and no
				// request is made.
				if(NetworkUtils.isNetworkConnected(getActivity())){
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						SharedPreferences sharedPref = mContext.getSharedPreferences("config",
								Context.MODE_PRIVATE);
						String userId = sharedPref.getString("userid", "");
						// the server logout is only needed for a bound, non-conflicting account
						if(BaiduAccount.isBindUser(getActivity(), userId)
								&& !BaiduAccount.isConflict(getActivity())){
							String result = HttpUserService.logout(Config.getUserId(context), Config.getToken(context));
							// A null result leaves code 1004 with the cannot-connect text; a reply
							// with code 2 and exitLogin 1 gives code 2, exitLogin of any other
							// value shows the logout failure text, and any other code shows the
							// server's desc.
							if(result != null){
								JSONObject jo = new JSONObject(result);
								if(jo.getInt("code") == 2){
									JSONObject datajo = jo.getJSONObject("result");
									if(datajo.getInt("exitLogin") == 1){
										msg.what = 2;
									}else {
										msg.obj = getString(R.string.logout_failure);
									}
								}else {
									msg.obj = jo.getString("desc");
								}
							}
						}else {
							// Unbound or conflicting accounts skip the server call and go straight
							// to local logout.
							msg.what = 2;
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Any exception, including a JSON parse error, becomes code 1002, and the
						// toast appends the exception message.
						msg.obj = e;
						msg.what = 1002;
					}
				}else {
					msg.obj = getString(R.string.network_poor);
				}
				if (isRequesting) {
					myHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 14:
			// Only request code 14 with RESULT_OK refreshes the header; the call is still passed
			// on to the base class.
			if (resultCode == Activity.RESULT_OK) {
				dataToView();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void initImageLoader() {
		// The corner radius is 48 dp converted to pixels; ic_personal is shown while loading, for
		// an empty URI and on failure, and images are cached in memory and on disc.
		options = new DisplayImageOptions.Builder()
				.displayer(
						new RoundedBitmapDisplayer((int) CommonUtils.dp2px(
								getActivity(), 48)))
				.showStubImage(R.drawable.ic_personal)
				.showImageForEmptyUri(R.drawable.ic_personal)
				.showImageOnFail(R.drawable.ic_personal).cacheInMemory()
				.cacheOnDisc().build();
	}
}
