/*
 * Lets the user edit a project's name and description. request() serves both steps on a background
 * thread: with a null name it fetches the project, otherwise it saves both fields. Either way it
 * posts one Message to handler on the main thread. The handler fills the fields after a load.
 * After a save it returns RESULT_OK and closes. For anything else it shows the error text.
 */
package com.garrivik.yantuyun.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garrivik.app.bean.Project;
import com.garrivik.base.BaseActivity;
import com.garrivik.bean.Config;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.service.http.HttpProjectService;
import com.garrivik.yantuyun.R;

import org.json.JSONObject;

/**
 * Edits the name and description of the project "id": loads it, then saves both.
 */
public class ModifyProjectInfoActivity extends BaseActivity implements View.OnClickListener {

	private Button leftButton, saveButton;
	private TextView title;
	private EditText nameEdt, descEdt;
	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_project_info);
		id = getIntent().getStringExtra("id");
		leftButton = (Button) findViewById(R.id.leftButton);
		saveButton = (Button) findViewById(R.id.save_button);
		title = (TextView) findViewById(R.id.title);
		nameEdt = (EditText) findViewById(R.id.editText01);
		descEdt = (EditText) findViewById(R.id.editText02);
		title.setText(R.string.project_info);
		leftButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		// Initial load; the null name selects the fetch branch.
		request(null, null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			finish();
			break;
		case R.id.save_button:
			String name = nameEdt.getText().toString().trim();
			String description = descEdt.getText().toString().trim();
			// Both fields are required. The name is checked first, so only one hint shows at a
			// time.
			if (TextUtils.isEmpty(name)) {
				toast(R.string.project_name_hint);
			} else if (TextUtils.isEmpty(description)) {
				toast(R.string.project_summary_hint);
			} else {
				request(name, description);
			}
			break;
		}
	}

	/**
	 * With no name, loads the project; else saves name and description.
	 */
	private void request(final String name, final String description) {
		new Thread() {
			public void run() {
				// Defaults to failure (1004) with a connection message, which is kept when the
				// server gives no answer.
				Message msg = new Message();
				msg.what = 1004;
				msg.obj = getString(R.string.cannot_connection_server);
				try {
					String result;
					if (name == null) {
						result = HttpProjectService.get(Config.getUserId(context), Config.getToken(context), id);
					} else {
						result = HttpProjectService.save(Config.getUserId(context), Config.getToken(context), id, name, description);
					}
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2) {
							// 1003 carries the parsed Project and 1005 carries nothing. Any other
							// server code keeps 1004 with the server's "desc".
							msg.what = name == null ? 1003 : 1005;
							msg.obj = name == null ? Project.parseJSON(obj.getJSONObject("result")) : null;
						} else {
							msg.obj = obj.getString("desc");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj = ExceptionManager.getErrorDesc(context, e);
				}
				// The Handler was created on the main thread, so the view changes in handleMessage
				// run there.
				handler.sendMessage(msg);
			}
		}.start();
	}

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A reply that arrives after the screen started closing is dropped.
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
			case 1003:
				Project project = (Project) msg.obj;
				nameEdt.setText(project.getName());
				descEdt.setText(project.getDescription());
				break;
			case 1005:
				toast(R.string.save_success);
				setResult(RESULT_OK);
				finish();
				break;
			default:
				toast((String) msg.obj);
				break;
			}
		}
	};
}
