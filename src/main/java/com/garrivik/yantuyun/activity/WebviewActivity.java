/*
 * Shows a web page in a WebView with a title bar, a tap-to-reload loading footer and a share
 * button that sends the page link as a chat text message to picked contacts. onCreate reads the
 * title and URL extras that jump puts in the intent, then starts the first load. The isRequesting
 * flag is set before each load and cleared by MyWebViewClient when the page finishes or fails, so
 * the footer cannot start a second load while one is running. Sharing goes out through the contact
 * picker and comes back through onActivityResult into doShare.
 */
package com.garrivik.yantuyun.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.garrivik.base.BaseActivity;
import com.garrivik.bean.Config;
import com.garrivik.bean.Contact;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;

public class WebviewActivity extends BaseActivity implements View.OnClickListener {
	private WebView myWebView = null;
	private View loadingLayout;
	private TextView loadingTextView;
	private ProgressBar loadingProgressBar;
	private String url;
	private String title;
	private TextView titleTextView;
	private Button back_button;
	private TextView show_state;
	private Button more_button;
	/**
	 * Set before every loadUrl call here and cleared in onPageFinished or onReceivedError, so it
	 * blocks the footer retry while a page is loading.
	 */
	private boolean isRequesting = false;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		title = getIntent().getStringExtra("title");
		url = getIntent().getStringExtra("url");
		
		loadingLayout = findViewById(R.id.loading_layout);
		loadingLayout.setVisibility(View.VISIBLE);
		loadingTextView = (TextView) loadingLayout
				.findViewById(R.id.listview_foot_more);
		loadingProgressBar = (ProgressBar) loadingLayout
				.findViewById(R.id.listview_foot_progress);
		loadingTextView.setOnClickListener(this);
		myWebView = (WebView) findViewById(R.id.webView);
		titleTextView = (TextView) findViewById(R.id.title);
		back_button = (Button) findViewById(R.id.back_button);
		back_button.setOnClickListener(this);
		more_button = (Button) findViewById(R.id.more_button);
		more_button.setOnClickListener(this);
		// With no title extra, the title view keeps the text from the layout.
		if (!TextUtils.isEmpty(title)) {
			titleTextView.setText(title);
		}
		
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.setWebViewClient(new MyWebViewClient());

		isRequesting = true;
		// Passing true also clears the disk cache, so the first load is not served from files
		// stored by an earlier visit.
		myWebView.clearCache(true);
		myWebView.loadUrl(url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Back first steps through the WebView history and closes the activity only when there is
		// nothing to go back to; both back branches return true, so the event is consumed.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView.canGoBack()) {
			myWebView.goBack();
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} else
			flag = super.onKeyDown(keyCode, event);
		return flag;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.more_button:
			// The picker is started with an empty list, so no contacts are preselected.
			ArrayList<Contact> selects = new ArrayList<Contact>();
			ContactSelectActivity.jump(this, selects,
					getString(R.string.share), 2);
			break;
		case R.id.listview_foot_more:
			// The footer stays visible after an error with a reload prompt; a tap reloads the same
			// URL only when no load is already running.
			if (!isRequesting) {
				loadingTextView.setText(R.string.loading);
				loadingProgressBar.setVisibility(View.VISIBLE);
				isRequesting = true;
				myWebView.loadUrl(url);
			}
			break;
		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// contacts picked for sharing
		case 6:
			// A cancelled pick does nothing; the selected contacts are read only on RESULT_OK.
			if (resultCode == RESULT_OK) {
				ArrayList<Contact> tempList = (ArrayList<Contact>) data
						.getSerializableExtra("selects");
				doShare(tempList);
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Clearing the flag lets the footer tap retry; the footer stays on screen and the
			// error text is shown as a toast.
			isRequesting = false;
			loadingTextView.setText(R.string.click_reload);
			loadingProgressBar.setVisibility(View.GONE);
			Toast.makeText(getApplicationContext(), description,
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			isRequesting = false;
			// Hides the footer and reveals the page once loading ends.
			loadingLayout.setVisibility(View.GONE);
			myWebView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Callers open a page with a title and URL; a null title leaves the layout's default title.
	 */
	public static void jump(Activity activity, String title, String url) {
		Intent intent = new Intent(activity, WebviewActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("url", url);
		activity.startActivity(intent);
	}

	private void doShare(ArrayList<Contact> tempList) {

		// Name falls back from the page title to the intent title to the share_link string; for
		// example, a page with no title opened as "News" sends "News  " followed by the URL.
		String name = myWebView.getTitle();
		if (TextUtils.isEmpty(name))
			name = title;

		if (TextUtils.isEmpty(name)) {
			name = getString(R.string.share_link);
		}

		if (NetworkUtils.isNetworkConnected(this)) {
			Config.getNickname(getApplicationContext());
			String fromId = Config.getUserId(getApplicationContext());
			for (Contact temp : tempList) {
				// Contacts whose id matches the current user's id are skipped.
				if (!fromId.equals(temp.getId())) {
					String toId = temp.getId();
					EMConversation conversation = EMChatManager.getInstance()
							.getConversation(toId);
					final EMMessage newMessage = EMMessage
							.createSendMessage(EMMessage.Type.TXT);
					// The message's chat type copies the conversation's type, so group
					// conversations get group messages.
					if (conversation
							.getType() == EMConversation.EMConversationType.GroupChat) {
						newMessage.setChatType(EMMessage.ChatType.GroupChat);
					} else {
						newMessage.setChatType(EMMessage.ChatType.Chat);
					}
					newMessage.setReceipt(conversation
							.getUserName());
					TextMessageBody txtBody = new TextMessageBody(name + "  "
							+ url);
					newMessage.addBody(txtBody);
					conversation.addMessage(newMessage);
					try {
						// A failed send is only printed; the loop goes on to the next contact and
						// the success toast still shows.
						EMChatManager.getInstance().sendMessage(newMessage);
					} catch (EaseMobException e) {
						e.printStackTrace();
					}
				}
			}
			toast(getString(R.string.share_success));
		} else {
			// Without a network connection nothing is sent and only this toast appears.
			toast(getString(R.string.no_connection));
		}
	}
}
