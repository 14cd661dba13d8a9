/*
 * Final step of password recovery. It takes the mobile number and verification code from the
 * launching intent, checks that the new password was typed the same twice, and submits it on
 * FindPwdThread. Submission shows a non-cancelable progress dialog and posts a 20-second
 * timeoutTask on handler before starting the thread. Without a network it only sends 1000 to
 * handler. The handler, timeout task, thread and cancel listener each receive this activity, and
 * its package-visible fields are reachable from them.
 */
package com.garrivik.app.activity;

import app.util.NetworkUtils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garrivik.yantuyun.R;

public class FindPwdActivity extends Activity implements View.OnClickListener {

    private Button backButton;
    private Button nextButton;
    private EditText pwdEdit;
    private EditText confirmEdit;
    /**
     * Set by validatePassword to the trimmed entry; like mobile and verifyCode it is
     * package-visible, so the helpers given this activity can read it.
     */
    String pwd;
    String mobile;
    String verifyCode;
    ProgressDialog progressDialog;
    /**
     * Starts true, and submit sets it true again just before starting the thread.
     */
    boolean submitting = true;
    
    public static void start(Activity context, String mobile, String verifyCode) {
        Intent it = new Intent(context, FindPwdActivity.class);
        Bundle data = new Bundle();
        data.putString("verifyCode", verifyCode);
        data.putString("mobile", mobile);
        it.putExtras(data);
        context.startActivity(it);
    }
    
    final void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Builds a new dialog on each call; touching outside never dismisses it, and a cancel goes to
     * FindPwdCancelListener.
     */
    private void showProgress(String message, boolean cancelable) {
        progressDialog = new ProgressDialog(FindPwdActivity.this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new FindPwdCancelListener(this));
        progressDialog.show();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_pwd);

        mobile = getIntent().getStringExtra("mobile");
        verifyCode = getIntent().getStringExtra("verifyCode");
        
        initViews();
        bindListeners();
    }

    private void initViews() {
        backButton = (Button) findViewById(R.id.back_button);
        nextButton = (Button) findViewById(R.id.next_button);
        pwdEdit = (EditText) findViewById(R.id.editText01);
        confirmEdit = (EditText) findViewById(R.id.editText02);
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    /**
     * Both fields are trimmed before comparing, so "abc " and "abc" match. An empty password flags
     * the first field and a mismatch flags the confirm field; only the first failing check is
     * reported.
     */
    private boolean validatePassword() {
        pwd = pwdEdit.getText().toString().trim();
        String confrim = confirmEdit.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            pwdEdit.setError(getResources().getString(R.string.pwd_null));
            return false;
        }
        if (!pwd.equals(confrim)) {
            confirmEdit.setError(getResources().getString(R.string.pwd_not_match));
            return false;
        }
        return true;
    }
    
    Handler handler = new FindPwdHandler(this);
    
    final Runnable timeoutTask = new FindPwdTimeoutTask(this);
    
    private void submit() {
        if (NetworkUtils.isNetworkAvailable(FindPwdActivity.this)) {
            // Passing false makes the dialog immune to the back key while the request runs.
            showProgress(getString(R.string.backing), false);
            handler.postDelayed(timeoutTask, 20000);
            submitting = true;
            new FindPwdThread(FindPwdActivity.this).start();
        } else {
            handler.sendEmptyMessage(1000);
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_button:
            finish();
            break;

        case R.id.next_button:
            if (validatePassword()) {
                submit();
            }
            break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // finish is called on the first back press, and the event still goes on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
