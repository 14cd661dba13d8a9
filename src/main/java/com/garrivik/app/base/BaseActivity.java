/*
 * Gives the screens one shared place for toasts and a single progress dialog: showProgress always
 * dismisses the previous dialog first, and every other toast or progress method only forwards to
 * these.
 */
package com.garrivik.app.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

/**
 * Base of the newer screens: the activity as {@link #context}, toasts, one progress dialog and
 * fragment replacement with back stack. The texts are CharSequence, so a screen may still declare
 * its own showToast(String) or showProgress(String, boolean).
 */
public class BaseActivity extends FragmentActivity {

	/**
	 * Set in onCreate, so it is null until super.onCreate has run.
	 */
	public Activity context;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
	}

	public void showToast(CharSequence text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Each int overload and alias resolves the string resource and goes through
	 * showToast(CharSequence), so the toast style is changed in one place.
	 */
	public void showToast(int resId) {
		showToast(getString(resId));
	}

	public void showToastRes(int resId) {
		showToast(resId);
	}

	public void showMessage(CharSequence text) {
		showToast(text);
	}

	public void showMessage(int resId) {
		showToast(resId);
	}

	public void showMessageRes(int resId) {
		showToast(resId);
	}

	public void showTip(CharSequence text) {
		showToast(text);
	}

	public void showProgress(CharSequence message, boolean cancelable) {
		// Only one dialog exists at a time; a second call replaces the first.
		dismissProgressDialog();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(cancelable);
		// Touching outside never cancels the dialog; when it is cancelable, only back does.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	public void showProgressDialog(CharSequence message, boolean cancelable) {
		showProgress(message, cancelable);
	}

	public void hideProgress() {
		dismissProgressDialog();
	}

	/**
	 * False when no progress dialog was showing.
	 */
	public boolean dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
			return true;
		}
		return false;
	}

	/**
	 * Back pops the replacement again.
	 */
	public void replaceFragment(int containerId, Fragment fragment) {
		// Like any commit, this throws IllegalStateException once the activity's state has been
		// saved, so it must be called before onSaveInstanceState.
		getSupportFragmentManager().beginTransaction().replace(containerId, fragment)
				.addToBackStack(null).commit();
	}
}
