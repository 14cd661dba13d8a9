/*
 * Lets the user edit the name and description of one Equipment passed in through the fragment
 * arguments and save them to the server. save runs the update on a worker thread behind a progress
 * dialog with a 20-second timeout, and defaultHandler turns the outcome into a toast. On success
 * the same Equipment object is updated and handed to the activity if it implements
 * OnEquipmentChangeListener. The fragment then pops itself off the back stack.
 */
package com.garrivik.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garrivik.base.BaseFragment;
import com.garrivik.bean.Config;
import com.garrivik.bean.Equipment;
import com.garrivik.listener.OnEquipmentChangeListener;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpMachineService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.yantuyun.R;

import org.json.JSONObject;

public class EquipmentSettingFragment extends BaseFragment implements View.OnClickListener {
	private Context context;
	private Equipment data;
	private Button leftButton,saveButton;
	private EditText editText01,editText02;
	private TextView title;
	private Controller controller;
	private String userId;
	ProgressDialog dialog;
	/**
	 * onCreate reads the argument back and onCreateView dereferences it, so a null Equipment would
	 * fail in onCreateView.
	 */
	public static EquipmentSettingFragment newInstance(Equipment data) {
		EquipmentSettingFragment fragment = new EquipmentSettingFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("data", data);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		controller = Controller.getController(context);
		data = (Equipment) getArguments().getSerializable("data");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_equipment_setting, container, false);
		leftButton = (Button) view.findViewById(R.id.leftButton);
		saveButton = (Button) view.findViewById(R.id.saveButton);
		editText01 = (EditText) view.findViewById(R.id.editText01);
		editText02 = (EditText) view.findViewById(R.id.editText02);
		title = (TextView) view.findViewById(R.id.title);
		title.setText(getString(R.string.equ_setting));

		editText01.setText(data.getName());
		editText02.setText(data.getDesc());
		setListener();
		
		return view;
	}

	private void setListener() {
		leftButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.saveButton:
			String name = editText01.getText().toString();
			// Only the name is required: a blank or whitespace-only name stops the save, while an
			// empty description is sent as it is.
			if(TextUtils.isEmpty(name.trim())){
				toast(context.getString(R.string.equ_name_null));
				return;
			}
			String summary = editText02.getText().toString();
			save(name,summary);
			break;
		}
	}
	
	/**
	 * True from the start of save until the handler processes a result message; the worker sends
	 * its reply only while it is still set.
	 */
	private boolean isRequesting = false;

	private void save(final String name,final String description) {
		if(NetworkUtils.isNetworkConnected(getActivity())){
			isRequesting = true;
			// The timeout is scheduled before the dialog and worker start, so a stalled update
			// still closes the dialog.
			defaultHandler.postDelayed(timeout, 20000L);
			getDefaultProgressDialog(context.getString(R.string.saving),false);
			new Thread() {
				public void run() {
					super.run();
					Message msg = new Message();
					// This default 1004 message with a generic error is what gets sent when the
					// response is null.
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						sleep(1000L);
						String result = HttpMachineService.update(Config.getUserId(context),Config.getToken(context),data.getId(), name,description);
						if(result != null){
							JSONObject obj = new JSONObject(result);
							// Code 2 is success, and only then is the local object updated, so a
							// failed save leaves data unchanged. Any other code replaces the
							// default text with the server's desc.
							if(obj.getInt("code") == 2){
								data.setName(name);
								data.setDesc(description);
								msg.obj = obj.getString("result");
								msg.what = 1003;
							}else{
								msg.obj = obj.getString("desc");
							}
						}
						
						
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// After a timeout has been handled, the flag is false and this late reply is
					// dropped.
					if(isRequesting)
						defaultHandler.sendMessage(msg);
				}
			}.start();
		}else{
			defaultHandler.sendEmptyMessage(1000);
		}
	}

	private final Handler defaultHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// Every dispatched message, including the timeout Runnable itself, cancels the timeout
			// and closes the dialog. Both happen before the isAdded check, so the dialog closes
			// even after detach.
			removeCallbacks(timeout);
			dismissProgressDialog();
			if(!isAdded())return;
			switch (msg.what) {
			case 1000:
				toast(context.getString(R.string.no_connection));
				break;
			case 1001:
				if(isRequesting)
					toast(context.getString(R.string.connection_timeout));
				break;
			case 1002:
				toast(context.getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1004:
				if (msg.obj != null)
					toast((String) msg.obj);
				break;
			case 1003:
				toast(context.getString(R.string.save_success));
				
				if (getActivity() instanceof OnEquipmentChangeListener)
					((OnEquipmentChangeListener) getActivity()).onChange(data);
				getActivity().getSupportFragmentManager().popBackStack();
				break;
			}
			// When timeout runs, its posted message has a callback and what 0, which matches no
			// case. isRequesting therefore stays true, so the 1001 message it sends still shows
			// the timeout toast and then clears the flag.
			if (msg.getCallback() == null)
				isRequesting = false;

		}
	};

	private final Runnable timeout = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			defaultHandler.sendMessage(msg);
		}

	};

	/**
	 * Sends the same 1001 message as timeout; the dialog's cancel listener removes it from
	 * defaultHandler.
	 */
	private final Runnable defaultTimeout = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			defaultHandler.sendMessage(msg);
		}

	};

	/**
	 * The dialog is stored in a field so dismissProgressDialog can close it; save passes false, so
	 * Back cannot dismiss it while saving.
	 */
	private void getDefaultProgressDialog(String msg,
			boolean isCancelable) {
		dialog = new ProgressDialog(context);
		dialog.setMessage(msg);
		dialog.setCancelable(isCancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialogInterface) {
				defaultHandler.removeCallbacks(defaultTimeout);
			}
		});
		dialog.show();
	}

	/**
	 * Nulls the field after dismissing, so later calls (one per handled message) do nothing;
	 * returns whether a dialog was closed.
	 */
	private boolean dismissProgressDialog() {
		boolean dismiss = false;
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			dismiss = true;
		}
		return dismiss;
	}
}
