/*
 * Shows the app's version line and, on tap, the user agreement from a raw resource in a dialog;
 * the back button and the back key both close the screen. onCreate must set the layout before
 * initViews looks up views, and bindListeners must run after initViews because it uses the views
 * found there. The resumed flag is true only between onResume and onPause.
 */
package com.garrivik.app.activity;

import app.util.UpdateUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrivik.app.base.BaseActivity;
import com.garrivik.app.service.ContactService;
import com.garrivik.yantuyun.CommonApp;
import com.garrivik.yantuyun.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * "关于"、"用户协议"
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Launches this screen from any activity with a plain explicit intent and no extras.
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, AboutActivity.class));
    }

    ContactService service;
    private Button backButton;
    private TextView versionText, agreementText;
    boolean resumed = false;

    private void initViews() {
        backButton = (Button) findViewById(R.id.back_button);
        versionText = (TextView) findViewById(R.id.textView01);
        agreementText = (TextView) findViewById(R.id.agreement);
        // The version name is looked up for the fixed package name given here, not taken from this
        // context, and is shown as V, the name, then a fixed number in parentheses.
        String versionName = UpdateUtils.getVersionName(this, "com.garrivik.yantuyun");
        versionText.setText("V" + versionName + "(" + 350 + ")");
    }

    //读取用户协议文本内容
    private String readAgreement() {
        // readLine drops line terminators, so the lines are joined with no separator; breaks come
        // back only from literal backslash-n sequences, which onClick turns into newlines. If the
        // resource is missing or a read fails, the trace is printed and whatever was read so far
        // is returned, possibly an empty string.
        BufferedReader in = null;
        StringBuilder buffer = new StringBuilder();
        try {
            InputStream is = getResources().openRawResource(R.raw.agreement);
            in = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = in.readLine()) != null) {
                buffer.append(line);
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer.toString();

    }

    private void bindListeners() {
        agreementText.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.back_button:
                finish();
                break;

            case R.id.agreement:
                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_launcher) // 设置对话框的图标
                        .setTitle(R.string.agreement_no_underline) // 设置对话框的标题
                        .setMessage(readAgreement().replace("\\n", "\n"))
                        .setPositiveButton(getString(R.string.close), null) // 设置关闭按钮
                        .show();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        CommonApp.getInstance().addActivity(this);
        service = ContactService.getInstance(getApplicationContext());
        initViews();
        bindListeners();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of the back key closes the screen; repeats from a held key do not,
        // and every key is still passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();

        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        resumed = true;
        super.onResume();
    }


}
