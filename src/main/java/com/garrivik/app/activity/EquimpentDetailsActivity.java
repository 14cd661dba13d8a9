/*
 * Shows one piece of equipment and lets the user rename it, edit its description, share it with a
 * contact, cancel a share or delete it. onCreate reads the "id" extra into the shared equipment
 * object, binds views and starts a background load. Each network request shows progress, sets
 * loading, posts timeoutTask 30 seconds ahead on handler and starts a worker thread. With no
 * network it sends message 1000 to handler instead. updateViews turns the equipment object into
 * visible state, and SaveTask writes the name and description back to the server before calling it
 * again.
 */
package com.garrivik.app.activity;

import app.core.error.ErrorFormatter;
import app.core.callback.Callback;
import app.util.ImageOptions;
import app.util.NetworkUtils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.app.base.BaseActivity;
import com.garrivik.app.bean.AppPreferences;
import com.garrivik.bean.Contact;
import com.garrivik.app.bean.DeviceInfo;
import com.garrivik.app.bean.ExtraBundle;
import com.garrivik.app.bean.UserAccount;
import com.garrivik.app.fragment.EditStationFragment;
import com.garrivik.app.service.ContactService;
import com.garrivik.app.service.api.EquipmentApi;
import com.garrivik.widget.AlertDialogBuilder;
import com.garrivik.widget.InputDialog;
import com.garrivik.widget.ListDialog;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.activity.ContactSelectActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Every bound view sends its clicks to onClick here, which dispatches on the view id.
 */
public class EquimpentDetailsActivity extends BaseActivity implements View.OnClickListener, Callback {
	private ContactService service;
	private TextView nameText;
	private Button backButton;
	private Button deleteButton;
	private Button rightButton;
	/**
	 * Set to true before each load, share, cancel or delete request this class starts.
	 */
	boolean loading = false;
	private View contentView;
	private View listviewFooter;
	private TextView listviewFootMore;
	private ProgressBar listviewFootProgress;
	private LinearLayout statusLayout, versionLayout, nameLayout, descLayout,shareLayout, flowcardLayout;
	private TextView shareTextView, imeiText;
	private Button shareButton, cancelShareButton;
	private ImageView shareImageView;
	private TextView headText,belongTextView;
	private ImageView belongImageView;
	private UserAccount bean = new UserAccount();
	/**
	 * Single shared model: readIdExtra sets its id, SaveTask updates its name and ip, and
	 * updateViews and onClick read it.
	 */
	DeviceInfo equipment = new DeviceInfo();
	String userId, userKey;
	ProgressDialog progressDialog;
	
	/**
	 * Starts this screen for a result with request code 27 and passes id, imei and type extras. Of
	 * these, readIdExtra reads only "id" back.
	 */
	public static void launch(Activity activity, String id, String imei, int type) {
		Intent intent = new Intent(activity, EquimpentDetailsActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("imei", imei);
		intent.putExtra("type", type);
		activity.startActivityForResult(intent, 27);
	}

	/**
	 * Both objects are given this activity. Every request posts timeoutTask 30000 ms ahead on this
	 * handler, and message 1000 goes here when no network is available.
	 */
	final Handler handler = new UiHandler(EquimpentDetailsActivity.this);
	final Runnable timeoutTask = new TimeoutTask(EquimpentDetailsActivity.this);

	/**
	 * friendId comes from the first contact returned in onActivityResult. The progress dialog here
	 * is not cancelable, so it stays up until dismissProgress runs.
	 */
	private void shareWithContact(String friendId) {
		if (NetworkUtils.isNetworkAvailable(this)) {
			showProgress(getString(R.string.sending), false);
			loading = true;
			handler.postDelayed(timeoutTask, 30000L);
			new ShareThread(EquimpentDetailsActivity.this, friendId).start();
		} else {
			handler.sendEmptyMessage(1000);
		}
	}

	/**
	 * Each call replaces the progressDialog field with a new dialog, so a dialog still open from
	 * an earlier call can no longer be closed by dismissProgress. Touching outside never cancels
	 * it, and with cancelable false the back key cannot either.
	 */
	private void showProgress(String message, boolean cancelable) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(cancelable);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new ProgressCancelListener3(this));
		progressDialog.show();
	}

	/**
	 * The OK listener is given the previous text as well as this activity.
	 */
	private void showDescDialog(String desc) {
		InputDialog.Builder builder = new InputDialog.Builder(this);
		builder.setTitle(R.string.equ_desc);
		builder.setText2(desc);
		builder.setHint2(R.string.equ_desc_hit);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new EditDescListener(this, desc));
		builder.show2();
	}

	private void cancelShare() {
		if (NetworkUtils.isNetworkAvailable(this)) {
			showProgress(getString(R.string.cancel_sending), false);
			loading = true;
			handler.postDelayed(timeoutTask, 30000L);
			new CancelShareThread(EquimpentDetailsActivity.this).start();
		} else {
			handler.sendEmptyMessage(1000);
		}
	}

	private void showNameDialog(String name) {
		InputDialog.Builder builder = new InputDialog.Builder(this);
		builder.setTitle(R.string.equ_name);
		builder.setText2(name);
		builder.setHint2(R.string.equ_name_hit);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new RenameListener(this, name));
		builder.show2();
	}

	/**
	 * Same request pattern as shareWithContact, with a deleting message.
	 */
	final void deleteEquipment() {
		if (NetworkUtils.isNetworkAvailable(this)) {
			showProgress(getString(R.string.deleting), false);
			loading = true;
			handler.postDelayed(timeoutTask, 30000L);
			new DeleteThread(EquimpentDetailsActivity.this).start();
		} else {
			handler.sendEmptyMessage(1000);
		}
	}

	/**
	 * Returns whether a dialog was open. Clearing the field makes a second call a no-op that
	 * returns false.
	 */
	private boolean dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
			return true;
		}
		return false;
	}

	/**
	 * Relies on the intent carrying extras, which launch always supplies.
	 */
	private void readIdExtra() {
		Intent intent = getIntent();
		equipment.setId(intent.getExtras().getString("id"));
	}

	/**
	 * Unlike the other requests, no progress dialog is shown here. Loading progress appears in the
	 * list footer through showLoading instead.
	 */
	private void loadDetail() {
		if (NetworkUtils.isNetworkAvailable(this)) {
			loading = true;
			handler.postDelayed(timeoutTask, 30000L);
			new LoadThread(EquimpentDetailsActivity.this).start();
		} else {
			handler.sendEmptyMessage(1000);
		}
	}

	/**
	 * The content stays hidden until updateViews runs. Until then only the footer shows, and since
	 * the footer's own click is disabled, its "more" text is the tap target for retrying.
	 */
	private void bindViews() {
		flowcardLayout=(LinearLayout) findViewById(R.id.flowcardLayout);
		statusLayout = (LinearLayout) findViewById(R.id.statusLayout);
		backButton = (Button) findViewById(R.id.backButton);
		rightButton = (Button) findViewById(R.id.rightButton);
		shareButton = (Button) findViewById(R.id.shareButton);
		cancelShareButton = (Button) findViewById(R.id.cancelShareButton);
		deleteButton = (Button) findViewById(R.id.deleteButton);
		nameText = (TextView) findViewById(R.id.textView01);
		headText = (TextView) findViewById(R.id.textView02);
		shareTextView = (TextView) findViewById(R.id.shareTextView);
		belongTextView = (TextView) findViewById(R.id.belongTextView);
		imeiText = (TextView) findViewById(R.id.imeiTextView);
		shareImageView = (ImageView) findViewById(R.id.shareImageView);
		belongImageView = (ImageView) findViewById(R.id.belongImageView);
		shareLayout = (LinearLayout) findViewById(R.id.shareLayout);
		versionLayout = (LinearLayout) findViewById(R.id.versionLayout);
		nameLayout = (LinearLayout) findViewById(R.id.layout01);
		descLayout = (LinearLayout) findViewById(R.id.layout02);
		contentView = findViewById(R.id.contentView);
		listviewFooter = findViewById(R.id.listview_footer);
		listviewFooter.setClickable(false);
		listviewFooter.setEnabled(false);
		listviewFootMore = (TextView) listviewFooter
				.findViewById(R.id.listview_foot_more);
		listviewFootProgress = (ProgressBar) listviewFooter
				.findViewById(R.id.listview_foot_progress);
		contentView.setVisibility(View.GONE);
	}

	private void bindListeners() {
		backButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		cancelShareButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		listviewFootMore.setOnClickListener(this);
		statusLayout.setOnClickListener(this);
		versionLayout.setOnClickListener(this);
		nameLayout.setOnClickListener(this);
		descLayout.setOnClickListener(this);
		flowcardLayout.setOnClickListener(this);
	}

	private void showDeleteConfirm() {
		AlertDialogBuilder.Builder builder = new AlertDialogBuilder.Builder(this);
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.del_equ_tip);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new DeleteConfirmListener(this));
		builder.show();
	}

	/**
	 * Turns the footer into a retry prompt. Tapping the text calls showLoading and then loadDetail
	 * again.
	 */
	final void showReloadHint() {
		listviewFootProgress.setVisibility(View.GONE);
		listviewFootMore.setText(R.string.click_reload);
	}

	private void showLoading() {
		listviewFootProgress.setVisibility(View.VISIBLE);
		listviewFootMore.setText(R.string.loading);
	}

	private void showSettingsMenu() {
		ListDialog.Builder builder = new ListDialog.Builder(this);
		builder.setTitle(R.string.equ_setting);
		builder.addItem(getString(R.string.bluetooth_control));
		builder.addItem(getString(R.string.network_control));
		builder.addItem(getString(R.string.wifi_control));
		builder.addItem(getString(R.string.wifi_hot));
		builder.setItemClickListener(new SettingsMenuListener(this));
		builder.show();
	}

	final void updateViews() {
		contentView.setVisibility(View.VISIBLE);
		listviewFooter.setVisibility(View.GONE);
		nameText.setText(equipment.getDeviceName());
		headText.setText(getString(R.string.detail_head_blank)+equipment.getIp());
		imeiText.setText(equipment.getSerial());
		flowcardLayout.setVisibility(equipment.isSupportedModel() ? View.VISIBLE : View.GONE);
		// The delete button appears only when the firmware field equals the stored user id.
		if (equipment.getFirmware().equals(AppPreferences.getUserId(context))) {
			deleteButton.setVisibility(View.VISIBLE);
		} else {
			deleteButton.setVisibility(View.GONE);
		}
		// An image URL of "0" or empty counts as not shared and shows only the share button. Any
		// other value shows the share block, the description and version texts and the cancel
		// button.
		if ("0".equals(equipment.getImageUrl()) || TextUtils.isEmpty(equipment.getImageUrl())) {
			shareLayout.setVisibility(View.GONE);
			shareButton.setVisibility(View.VISIBLE);
			cancelShareButton.setVisibility(View.GONE);
		} else {
			shareLayout.setVisibility(View.VISIBLE);
			shareButton.setVisibility(View.GONE);
			cancelShareButton.setVisibility(View.VISIBLE);
			shareTextView.setText(equipment.getDescription());
			belongTextView.setText(equipment.getVersion());
			if (!TextUtils.isEmpty(equipment.getModel()))
			{
				// Model and group name are used as paths appended to a fixed host prefix and
				// loaded with image options sized 32. When a value is empty, the image view is
				// left as it was.
				ImageLoader.getInstance().displayImage("http://files.example/" +equipment.getModel(), belongImageView,
						ImageOptions.getOptions(context, 32));
			}
			if (!TextUtils.isEmpty(equipment.getGroupName())) {
				ImageLoader.getInstance().displayImage("http://files.example/" +equipment.getGroupName(), shareImageView,
						ImageOptions.getOptions(context, 32));
			}
		}
		// These three views are hidden on every render.
		versionLayout.setVisibility(View.GONE);
		statusLayout.setVisibility(View.GONE);
		rightButton.setVisibility(View.GONE);
	}
	/**
	 * commitAllowingStateLoss lets the replace run even after state was saved, though the
	 * transaction may then be lost if the activity is recreated. addToBackStack lets Back pop the
	 * fragment.
	 */
	public void showFragment(int container, Fragment fragment){
		getSupportFragmentManager().beginTransaction().replace(container, fragment).addToBackStack(null).commitAllowingStateLoss();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 6:
			if (resultCode == Activity.RESULT_OK) {
				// Only the first selected contact is shared, and an empty list does nothing.
				List<Contact> localList = (List<Contact>) data.getSerializableExtra("selects");
				Contact localContact = null;
				if (localList.size() > 0) {
					localContact = (Contact) localList.get(0);
					shareWithContact(localContact.getId());
				}
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.backButton:
			finish();
			break;
		case R.id.rightButton:
			showSettingsMenu();
			break;
		case R.id.shareButton:
			ArrayList<Contact> localList = new ArrayList<Contact>();
			// Opens contact selection with an empty preselection list.
			ContactSelectActivity.jump(EquimpentDetailsActivity.this, localList,getString(R.string.equ_share),1);
			break;
		case R.id.cancelShareButton:
			cancelShare();
			break;
		case R.id.deleteButton:
			showDeleteConfirm();
			break;
		// Retry after a failed load: the footer switches back to its progress state before the
		// request restarts.
		case R.id.listview_foot_more:
			showLoading();
			loadDetail();
			break;
		case R.id.statusLayout:
			if(equipment.getType() == 1){
				DeviceInfo info = new DeviceInfo();
				info.setId(equipment.getId());
			}else if(equipment.getType() == 3){
				showFragment(R.id.container, EditStationFragment.newInstance(equipment, true));
			}
			break;
		case R.id.versionLayout:
			// Without a serial number, a toast is shown and the version screen is not opened.
			if (equipment == null || TextUtils.isEmpty(equipment.getSerial())) {
				this.showToast(getString(R.string.equipment_not_exist));
			} else {
				EquipmentVersionActivity.launch(this, userId,userKey,equipment.getSerial());
			}
			break;
		case R.id.layout01:
			showNameDialog(equipment.getDeviceName());
			break;
		case R.id.layout02:
			// The description dialog is prefilled from the ip field. SaveTask writes its second
			// parameter into that same field, and the header also shows it.
			showDescDialog(equipment.getIp());
			break;
		case R.id.flowcardLayout:
			FlowCardActivity.startWithImei(this, equipment.getSerial());
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		service = ContactService.getInstance(context);
		userId = AppPreferences.getUserId(context);
		userKey = AppPreferences.getToken(context);
		setContentView(R.layout.activity_equimpent_details);
		// Order matters here. The id must be set before loadDetail, and the views must be bound
		// before listeners or the footer are used.
		readIdExtra();
		bindViews();
		bindListeners();
		loadDetail();
	}

	/**
	 * Expects params[0] as the new name and params[1] as the new description. On success it writes
	 * both into equipment, so updateViews in onPostExecute shows them without a reload. The
	 * result's flag marks success, and its name carries the error text.
	 */
	class SaveTask extends AsyncTask<String, Integer, ExtraBundle> {
		@Override
		protected ExtraBundle doInBackground(String... params) {
			ExtraBundle bundle = new ExtraBundle();
			bundle.setFlag(false);
			if (NetworkUtils.isNetworkAvailable(context)) {
				try {
					String resultStr = EquipmentApi.updateInfo(
							AppPreferences.getUserId(context),
							AppPreferences.getToken(context), equipment.getId(),
							params[0], params[1]);
					if (resultStr != null) {
						JSONObject jsonObject = new JSONObject(resultStr);
						int code = jsonObject.getInt("code");
						// A server code of 2 counts as success. Any other code returns the
						// server's "desc" text as the error message.
						if (2 == code) {
							equipment.setDeviceName(params[0]);
							equipment.setIp(params[1]);
							bundle.setFlag(true);
						} else {
							bundle.setName(jsonObject.getString("desc"));
						}
					} else {
						bundle.setName(context
								.getString(R.string.cannot_connection_server));
					}
				} catch (Exception e) {
					// Any failure, including JSON parsing, is turned into a readable message by
					// ErrorFormatter.
					e.printStackTrace();
					bundle.setName(ErrorFormatter.format(context, e));
				}
			}else{
				// With no network the request is skipped and the flag stays false, so
				// onPostExecute shows this text as a toast.
				bundle.setName(context.getString(R.string.network_poor));
			}
			return bundle;
		}

		@Override
		protected void onPostExecute(ExtraBundle result) {
			super.onPostExecute(result);
			dismissProgress();
			if (result.isFlag()) {
				showMessage(R.string.save_success);
				// RESULT_OK tells the launcher, which started this screen with request code 27,
				// that the equipment changed.
				setResult(RESULT_OK);
				updateViews();
			} else {
				showToast(result.getName());
			}
		}

		@Override
		protected void onPreExecute() {
			showProgress(getString(R.string.saving), false);
			super.onPreExecute();
		}
	}
    
    
}
