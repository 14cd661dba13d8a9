/*
 * Lets the user type or scan a device barcode, add a name, and save both in the background. A
 * click on add checks both fields, then save shows a progress dialog, sets saving, arms a
 * 20-second timeout and starts SaveThread; the handler, timeout runnable and cancel listener are
 * all built around this activity and share its fields. Toasts appear only while visible, which
 * onResume and onPause keep in step. A scan goes through QRCaptureActivity under REQUEST_CODE, and
 * its result fills the barcode field.
 */
package com.garrivik.app.activity;

import app.util.NetworkUtils;
import app.util.SystemUtils;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.garrivik.app.base.BaseActivity;
import com.garrivik.app.service.ContactService;
import com.garrivik.yantuyun.R;

/**
 * 我的设备-添加设备
 */
public class AddEquipmentActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Opens this screen for a result under request code 26, so the caller's onActivityResult must
     * match that code.
     */
    public static void start2(FragmentActivity activity) {
        Intent intent = new Intent(activity, AddEquipmentActivity.class);
        activity.startActivityForResult(intent, 26);
    }

    private Button backButton, addButton;
    private ImageView barcodeButton;
    private EditText barcodeInput, nameInput;
    private ContactService service;
    private ProgressDialog progressDialog;
    private String userId;


    private void save(String barcode, String name) {
        // With no network, no dialog or thread is started and message 1000 goes straight to the
        // handler. Otherwise the timeout is posted before the thread starts, so it is armed
        // whatever the thread does.
        if (NetworkUtils.isNetworkAvailable(this)) {
            showProgress(getString(R.string.saving), false);
            saving = true;
            handler.postDelayed(timeoutRunnable, 20 * 1000);
            new SaveThread(this, name, barcode).start();
        } else {
            handler.sendEmptyMessage(1000);
        }
    }

    /**
     * Toasts are dropped whenever the activity is not between onResume and onPause.
     */
    final void showToast(String str) {
        if (visible) {
            Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
        }
    }

    private void showProgress(String message, boolean cancelable) {
        // Each call makes a new dialog and overwrites the field without dismissing an earlier one;
        // a cancel, possible only when cancelable, goes to ProgressCancelListener.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);// 设置是否可以通过点击Back键取消
        progressDialog.setCanceledOnTouchOutside(false);// 设置在点击Dialog外是否取消Dialog进度条
        progressDialog.setOnCancelListener(new ProgressCancelListener(this));
        progressDialog.show();
    }

    /**
     * Returns true only if a dialog was open, and clears the field so a second call does nothing
     * and returns false.
     */
    final boolean dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
            return true;
        } else {
            return false;
        }

    }

    private void initViews() {
        backButton = (Button) findViewById(R.id.back_button);
        barcodeButton = (ImageView) findViewById(R.id.btn_barcode);
        addButton = (Button) findViewById(R.id.btn_add);
        barcodeInput = (EditText) findViewById(R.id.barcode);
        nameInput = (EditText) findViewById(R.id.name);
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        barcodeButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply to REQUEST_CODE is handled; the scanner's result extra replaces
        // the barcode text, and a cancelled scan leaves it as it was.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case REQUEST_CODE:
                        Bundle bundle = data.getExtras();
                        String scanResult = bundle.getString("result");
                        barcodeInput.setText(scanResult);
                        break;
                }
                break;
        }

    }

    private final int REQUEST_CODE = 1;//启动二维码扫描页面的请求码，接收扫描返回的字符串
    private boolean visible = false;
    boolean saving = false;
    final Handler handler = new SaveHandler(this);
    final Runnable timeoutRunnable = new SaveTimeoutRunnable(this);

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.btn_barcode:
                if(SystemUtils.checkPermission(context,"android.permission.CAMERA")){
                    QRCaptureActivity.start(this, REQUEST_CODE);//启动二维码扫描页面
                }
                break;
            case R.id.btn_add:
                String barcode = barcodeInput.getText().toString().trim();
                String name = nameInput.getText().toString().trim();
                // Inputs are trimmed, so whitespace alone counts as empty; the barcode is checked
                // first, so with both fields empty only the barcode shows an error.
                if (barcode.equals("")) {
                    barcodeInput.setError(getString(R.string.equ_no_null));

                } else {
                    if (name.equals("")) {
                        nameInput.setError(getString(R.string.equ_name_null));

                    } else {

                        save(barcode, name);
                    }

                }

                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences settings = getSharedPreferences(
                "config", 0);
        userId = settings.getString("userid", "");
        service = ContactService.getInstance(getApplicationContext());
        setContentView(R.layout.activity_add_equipment);
        initViews();
        bindListeners();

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

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback and message, including the armed timeout, so
        // nothing posted by save runs after destruction.
        handler.removeCallbacksAndMessages(null);
        dismissProgress();
        super.onDestroy();
    }
}
