/*
 * Shows one text message in full, with short bracketed tags drawn as emoji images and the first
 * http link made clickable. onCreate reads the text from the "data" extra that start puts in.
 * bindMessage passes the text through buildEmojiText and then adds LinkSpan ranges on top. A long
 * press offers to copy the plain text to the clipboard.
 */
package com.garrivik.app.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrivik.app.base.BaseActivity;
import com.garrivik.app.service.ContactService;
import com.garrivik.widget.ListDialog;
import com.garrivik.yantuyun.CommonApp;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.activity.WebviewActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageDetailActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {
	private Button backButton;
	private TextView messageView;
	private String messageText;
	/**
	 * Matches a bracketed tag of non-space characters; the lazy quantifier stops at the first
	 * closing bracket, so "[a][b]" gives two matches.
	 */
	public static final Pattern emojiPattern = Pattern.compile("\\[(\\S+?)\\]");
	private String urlPattern = "(?i)http://[^\u4e00-\u9fa5\\s]+";
	private String foundLink = "";
	private ContactService service;
	
	public static void start(Activity activity, String data) {
		Intent intent = new Intent(activity, MessageDetailActivity.class);
		intent.putExtra("data", data);
		activity.startActivity(intent);
	}
	
	/**
	 * Returns "" for null input, so bindMessage never gets a null CharSequence.
	 */
	private CharSequence buildEmojiText(String source) {
		if(source==null) {
			return "";
		}
		// A trailing space is added only when the whole text both starts with "[" and ends with
		// "]".
		if(source.startsWith("[") && source.endsWith("]")) {
			source = source + " ";
		}
		SpannableString spannableString = SpannableString.valueOf(source);
		
		Matcher matcher = emojiPattern.matcher(spannableString);
		while(matcher.find()) {
			String s = matcher.group(0);
			int start = matcher.start();
			int end = matcher.end();
			// Only matches under 8 characters, brackets included, are looked up. For example,
			// "[smile]" has 7 characters and is checked, while "[laughing]" has 10 and stays as
			// text.
			if(end-start <8) {
				if(service.getCache().getEmojiMap().containsKey(s)) {
					int id = service.getCache().getEmojiMap().get(s);
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(), id);
					// A resource id that cannot be decoded leaves the tag as plain text and does
					// not fail.
					if(bitmap!=null) {
						ImageSpan span = new ImageSpan(this, bitmap, ImageSpan.ALIGN_BASELINE);
						spannableString.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					
				}
			}
		}
		
		return spannableString;
	}
	private void showCopyDialog(final String source) {
		ListDialog.ListDialogBuilder aBuilder = new ListDialog.ListDialogBuilder(this);
		  
		// The dialog has one entry, so index 0 is the copy action.
		aBuilder.setTitle(R.string.options);
		aBuilder.addItem(getString(R.string.copy));
		
		aBuilder.setItemClickListener(new DialogInterface.OnClickListener() {
		  
		@Override
		public void onClick(DialogInterface aDialog, int aSelectedItemNumber) {
			aDialog.dismiss();
			if(aSelectedItemNumber==0) {
				ClipboardManager cmb = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); 
				ClipData clip = ClipData.newPlainText("text", source);
				cmb.setPrimaryClip(clip);
				showTip(getString(R.string.copy_tip));
			}
		  }
		});
		 
		aBuilder.show();
	}
	
	private void bindMessage() {
		backButton = (Button)findViewById(R.id.back_button);
		messageView = (TextView)findViewById(R.id.textView01);
		
		CharSequence temp = buildEmojiText(messageText);
	
		SpannableStringBuilder spBuilder = new SpannableStringBuilder(temp);
		// Only the first URL match is used. Every later occurrence of the same text also gets a
		// span, and every span opens that same foundLink.
		Pattern pattern=Pattern.compile(urlPattern);
		Matcher matcher=pattern.matcher(temp);  
		
		if (matcher.find()) {
			foundLink = matcher.group();
			// Removes full-width commas from the stored link. The highlighting below still uses
			// the raw matched text.
			foundLink = foundLink.replace("，", "");
			// the link is matched literally, not as a regular expression
			Pattern pattern2 =Pattern.compile(Pattern.quote(matcher.group()));
			Matcher matcher2= pattern2.matcher(spBuilder);
			while (matcher2.find()) {
			    int start = matcher2.start();
			    int end = matcher2.end();
			    LinkSpan link = new LinkSpan();
			    spBuilder.setSpan(link, start, end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		
		// Without LinkMovementMethod the TextView would not send taps to the ClickableSpans.
		messageView.setMovementMethod(LinkMovementMethod.getInstance());
	    
	    messageView.setText(spBuilder);
	}
	
	private void setListeners() {
		messageView.setOnLongClickListener(this);
		backButton.setOnClickListener(this);
	}
	
	private class LinkSpan extends ClickableSpan {
		  @Override
		  public void onClick(View widget) {
			  if(!TextUtils.isEmpty(foundLink)) {
					String url = foundLink;
					if(url!=null && !"".equals(url)){
						WebviewActivity.jump(MessageDetailActivity.this, "", url);
					}
				}
		  }

		  @Override
		  public void updateDrawState(TextPaint ds) {
		    ds.setColor(Color.BLUE);
		  }

		}
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.back_button) {
			finish();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_detail);
		
		// Registers the activity with the application's activity list.
		CommonApp.getInstance().addActivity(this);
		
		// service must be set before bindMessage, because buildEmojiText reads the emoji map
		// through it.
		service = ContactService.getInstance(this);
		
		messageText = getIntent().getStringExtra("data");
		
		bindMessage();
		
		setListeners();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onLongClick(View v) {
		if(v.getId()==R.id.textView01) {
			// toString drops the image and link spans, so the copied text keeps the raw "[tag]"
			// forms.
			showCopyDialog(messageView.getText().toString());
		}
		// Returning false leaves the long-click event unconsumed.
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
