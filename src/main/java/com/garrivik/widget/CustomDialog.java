/*
 * Only holds its nested Builder, which is the platform AlertDialog.Builder unchanged; callers use
 * its title, message and button setters directly.
 */
package com.garrivik.widget;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Confirmation dialog: a title, a message and up to two buttons. Either button closes the dialog
 * and then calls its listener, if any.
 */
public class CustomDialog {

	public static class Builder extends AlertDialog.Builder {
		public Builder(Context context) {
			super(context);
		}
	}
}
