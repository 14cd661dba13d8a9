/*
 * Prefills the account, and the password when remember was set, from PBIMConfig, checks that
 * neither field is empty, and runs PBIMHttpService.login on a new thread. The thread posts one
 * Message to the main-thread handler: what 1003 carries the token, 1004 an error text, and the
 * data bundle carries the account and password used. On success the handler stores the account,
 * the password only when remember is checked, the remember flag and the token. It then replaces
 * the container with BIMProjectListFragment for projectId and the token.
 */
package com.garrivik.pbim;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garrivik.base.BaseFragment;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.yantuyun.R;

import org.json.JSONObject;

/**
 * Logs in to the P-BIM server (account kept in PBIMConfig), then opens its project list for the
 * project the positions are imported into.
 */
public class PBIMLoginFragment extends BaseFragment implements View.OnClickListener {

	private EditText accountEdt, passwordEdt;
	private CheckBox rememberBox;
	private Button leftButton, loginButton;
	private TextView title;
	private ProgressDialog dialog;
	/**
	 * Taken from the arguments and only handed on to the project list.
	 */
	private String projectId;

	public static PBIMLoginFragment newInstance(String projectId) {
		PBIMLoginFragment fragment = new PBIMLoginFragment();
		Bundle bundle = new Bundle();
		bundle.putString("projectId", projectId);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are present when the fragment comes from newInstance.
		projectId = getArguments().getString("projectId");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pbim_login, container, false);
		leftButton = (Button) view.findViewById(R.id.leftButton);
		title = (TextView) view.findViewById(R.id.title);
		title.setText(R.string.pbim_login);
		accountEdt = (EditText) view.findViewById(R.id.account);
		passwordEdt = (EditText) view.findViewById(R.id.password);
		rememberBox = (CheckBox) view.findViewById(R.id.remember);
		loginButton = (Button) view.findViewById(R.id.login_button);
		accountEdt.setText(PBIMConfig.getAccount(context));
		rememberBox.setChecked(PBIMConfig.isRememberPwd(context));
		if (PBIMConfig.isRememberPwd(context)) {
			passwordEdt.setText(PBIMConfig.getPassword(context));
		}
		leftButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		view.setOnTouchListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			onBackPressed();
			break;
		case R.id.login_button:
			// The account is trimmed, but the password is used as typed, so its spaces count.
			String account = accountEdt.getText().toString().trim();
			String password = passwordEdt.getText().toString();
			if (TextUtils.isEmpty(account)) {
				toast(R.string.account_null);
			} else if (TextUtils.isEmpty(password)) {
				toast(R.string.pwd_null);
			} else {
				login(account, password);
			}
			break;
		}
	}

	private void login(final String account, final String password) {
		if (!NetworkUtils.isNetworkConnected(context)) {
			toast(R.string.no_connection);
			return;
		}
		// The dialog cannot be cancelled; only the handler dismisses it, once the thread reports.
		dialog = new ProgressDialog(context);
		dialog.setMessage(getString(R.string.loging));
		dialog.setCancelable(false);
		dialog.show();
		new Thread() {
			public void run() {
				Message msg = new Message();
				// Starts as a failure with the "cannot connect" text. A null reply keeps that
				// text, a code other than 1000 swaps in the server's msg, and an exception swaps
				// in ExceptionManager's description.
				msg.what = 1004;
				msg.obj = getString(R.string.cannot_connection_server);
				try {
					String result = PBIMHttpService.login(account, password);
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 1000) {
							msg.obj = obj.getJSONObject("data").getString("token");
							msg.what = 1003;
						} else {
							// optString gives an empty string when msg is absent, and the handler
							// then shows no toast.
							msg.obj = obj.optString("msg");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj = ExceptionManager.getErrorDesc(context, e);
				}
				// The credentials travel with the message, so the values stored are the ones used
				// for this login, not what the fields hold later.
				msg.setData(new Bundle());
				msg.getData().putString("account", account);
				msg.getData().putString("password", password);
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Made with no Looper argument, so it runs on the thread that built the fragment, where the
	 * views and the dialog live.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The dialog is dismissed before the isAdded check, so it never stays up after the
			// fragment has left.
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			// Once the fragment is detached, the result is dropped, since rememberBox and context
			// may no longer be usable.
			if (!isAdded()) {
				return;
			}
			if (msg.what == 1003) {
				String token = (String) msg.obj;
				boolean remember = rememberBox.isChecked();
				PBIMConfig.setAccount(context, msg.getData().getString("account"));
				// With remember unchecked, a previously saved password is overwritten by an empty
				// string.
				PBIMConfig.setPassword(context, remember ? msg.getData().getString("password") : "");
				PBIMConfig.setRememberPwd(context, remember);
				PBIMConfig.setToken(context, token);
				jump(R.id.container, BIMProjectListFragment.newInstance(projectId, token));
			} else if (!TextUtils.isEmpty((String) msg.obj)) {
				toast((String) msg.obj);
			}
		}
	};
}
