/*
 * Shows the name, size and icon of one file and lets the user open it, downloading it first when
 * no local copy exists. The file is either a chat file message looked up by msgId (type 0) or an
 * Attachment passed as a serializable extra. The type field set in onCreate decides which of these
 * every later method reads. Downloads run on a DownloadThread that reports to onDownloadProgress
 * and onDownloadFinish, while a DownloadDialog shows progress and can cancel the thread.
 */
package com.garrivik.yantuyun.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.NormalFileMessageBody;
import com.garrivik.base.BaseActivity;
import com.garrivik.bean.Attachment;
import com.garrivik.service.Controller;
import com.garrivik.thread.DownloadThread;
import com.garrivik.utils.CommonUtils;
import com.garrivik.utils.DocmentUtils;
import com.garrivik.utils.FileUtils;
import com.garrivik.utils.LogUtils;
import com.garrivik.widget.DownloadDialog;
import com.garrivik.yantuyun.CommonApp;
import com.garrivik.yantuyun.Globals;
import com.garrivik.yantuyun.R;

import java.io.File;

public class FileDetailActivity extends BaseActivity implements View.OnClickListener,
		DownloadThread.OnDownloadListener {

	private static String TAG = "FileDetailActivity";
	private ImageView file_icon;
	private TextView file_name;
	private TextView file_size;
	private Button button01;
	private Button button02;
	private Button backBtn;
	private Controller controller;
	private DownloadThread downloadThread;
	private int type;// 0 － 文件消息，其他 － 附件
	private Attachment attachment = null;
	private DownloadDialog downloadDialog;
	NormalFileMessageBody fileMessageBody ;
	private EMMessage message ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_detail);
		CommonApp.getInstance().addActivity(this);
		// A missing extra defaults to 0, so the intent must then carry a msgId for a file message.
		type = getIntent().getIntExtra("type", 0);
		if(type == 0){
			String msgId = getIntent().getStringExtra("msgId") ;
			message = EMChatManager.getInstance().getMessage(msgId) ;
			// The cast assumes the message exists and has a normal file body; the fileMessageBody
			// field set here is read by initViews, onDownloadFinish and onDownloadProgress.
			fileMessageBody = (NormalFileMessageBody) message.getBody() ;
		}else{
			attachment = (Attachment) getIntent().getSerializableExtra("data");
		}
		// initViews must run after the type branch because it reads fileMessageBody or attachment,
		// and setListener after initViews because the buttons are looked up there.
		initViews();
		setListener();
		controller = Controller.getController(getApplicationContext());

	}

	private void initViews() {
		backBtn = (Button) findViewById(R.id.back_button);
		file_icon = (ImageView) findViewById(R.id.file_icon);
		file_name = (TextView) findViewById(R.id.file_name);
		file_size = (TextView) findViewById(R.id.file_size);
		button01 = (Button) findViewById(R.id.button01);
		button02 = (Button) findViewById(R.id.button02);
		if(type == 0){
			//附件和文件类型消息
			file_name.setText(fileMessageBody.getFileName());
			file_size.setText(FileUtils.getFileSizeString(fileMessageBody.getFileSize()));
			file_icon.setImageResource(CommonUtils.getFileIconId(fileMessageBody.getFileName()));
			if(!TextUtils.isEmpty(fileMessageBody.getLocalUrl())){
				File file = new File(fileMessageBody.getLocalUrl()) ;
				if(file.exists()){
					// Otherwise button01 keeps its layout label; onClick checks the file again, so
					// the label only affects display.
					button01.setText(getString(R.string.open));
				}
			}
		}else{
			//123 附件
			file_name.setText(attachment.getName());
			file_size.setText(FileUtils.getFileSizeString(attachment.getSize()));
			file_icon.setImageResource(CommonUtils.getFileIconId(attachment.getName()));
			// Only the last path element of the name is kept, e.g. "docs/a.pdf" becomes
			// FILE_SAVEPATH + "a.pdf". The path is stored on the attachment so that onClick and
			// onDownloadFinish open the same file the download is given.
			String filePath = Globals.FILE_SAVEPATH + getLocalFileName(attachment.getName());
			attachment.setPath(filePath);
			File file = new File(filePath);
			if(file.exists()){
				button01.setText(getString(R.string.open));
			}
		}
	}

	private void setListener() {
		button01.setOnClickListener(this);
		button02.setOnClickListener(this);
		backBtn.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back without key repeat behaves like back_button, returning RESULT_OK; the event is
		// still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			setResult(RESULT_OK);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.button01://打开
			if(type == 0){//附件和文件消息
				// The local path is read from the message body at click time rather than from the
				// cached label state.
				NormalFileMessageBody fileMessageBody = (NormalFileMessageBody)message.getBody() ;
				if(!TextUtils.isEmpty(fileMessageBody.getLocalUrl()) && new File(fileMessageBody.getLocalUrl()).exists()){
					try {
						Intent it = DocmentUtils.getOpenFileIntent(fileMessageBody.getLocalUrl());
						startActivity(it);
					} catch (Exception e) {
						showToast(getString(R.string.please_install_open_app));
						e.printStackTrace();
					}
				}else{
					//开始下载
					getDownloadProgressDialog();
					downloadThread = new DownloadThread(this, fileMessageBody.getRemoteUrl(), Globals.FILE_SAVEPATH, getLocalFileName(fileMessageBody.getFileName()), false,this);
					downloadThread.start();
				}
			}else{//123 附件
				File file = new File(attachment.getPath()) ;
				if(file.exists()){
					try {
						Intent it = DocmentUtils.getOpenFileIntent(attachment.getPath());
						startActivity(it);
					} catch (Exception e) {
						showToast(getString(R.string.please_install_open_app));
						e.printStackTrace();
					}
				}else{
					//开始下载
					getDownloadProgressDialog();
					// The attachment URL is relative, so the base host is prefixed here.
					downloadThread = new DownloadThread(this, "http://files.example/" + attachment.getUrl(), Globals.FILE_SAVEPATH, getLocalFileName(attachment.getName()), false,this);
					downloadThread.start();
				}
			}
			break;
		// button02 has a listener but no case, so its clicks end here with no effect.
		default:
			break;
		}
	}
	

	@Override
	public void onDownloadFinish(File file) {
		LogUtils.d(TAG, "onDownloadFinish");
		// Clearing the field makes any later progress callback skip the dialog.
		if (downloadDialog != null) {
			downloadDialog.dismiss();
			downloadDialog = null;
		}
		if(type == 0){//附件和文件消息
			if (file != null && file.exists()) {
				button01.setText(getString(R.string.open));
				// Saving the local path into the stored message makes this screen show open, and
				// skip the download, next time for the same msgId.
				fileMessageBody.setLocalUrl(file.getAbsolutePath()) ;
				EMChatManager.getInstance().saveMessage(message) ;
				try {
					Intent it = DocmentUtils.getOpenFileIntent(file.getAbsolutePath());
					startActivity(it);
				} catch (Exception e) {
					showToast(getString(R.string.please_install_open_app));
					e.printStackTrace();
				}
			}else{
				showToast(getString(R.string.download_error));
			}
		}else{//123 附件
			if (file != null && file.exists()) {
				button01.setText(getString(R.string.open));
				try {
					// attachment.getPath() was built in initViews from the same directory and name
					// passed to the download.
					Intent it = DocmentUtils.getOpenFileIntent(attachment.getPath());
					startActivity(it);
				} catch (Exception e) {
					showToast(getString(R.string.please_install_open_app));
					e.printStackTrace();
				}
			}else{
				showToast(getString(R.string.download_error));
			}
		}
	}

	@Override
	public void onDownloadProgress(int totalSize, int dowloadSize) {
		if (downloadDialog != null) {
			if(type == 0){
				// The total comes from the size stored on the message or attachment, not from the
				// totalSize argument.
				downloadDialog.setProgress((int)fileMessageBody.getFileSize(), dowloadSize);
			}else{
				downloadDialog.setProgress((int)attachment.getSize(), dowloadSize);
			}
		}
	}

	/**
	 * Touching outside cannot close the dialog, so cancelling it (for example with back) is the
	 * way to stop a download; the listener cancels the thread and clears both fields.
	 */
	private void getDownloadProgressDialog() {
		downloadDialog = new DownloadDialog(this);
		downloadDialog.setCanceledOnTouchOutside(false);
		downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (downloadThread != null) {
					downloadThread.cancel();
					downloadThread = null;
				}
				downloadDialog = null;
			}
		});
		downloadDialog.show();
	}
	private void showToast(String text){
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show() ;
	}

	/**
	 * Returns null for null input, otherwise the last element of the path, e.g. "/a/b/c.txt" gives
	 * "c.txt".
	 */
	private static String getLocalFileName(String name) {
		if (name == null) {
			return null;
		}
		return new File(name).getName();
	}
	
}
