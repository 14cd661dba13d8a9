/*
 * Extends the platform AlertDialog.Builder with setConfirmButton, which fills the positive slot
 * and returns this subclass type for chaining. Builder is a nested subclass that adds no
 * behaviour.
 */
package com.garrivik.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds a plain alert dialog. Every button closes the dialog and then calls its listener, if any.
 * Builder is the same builder under the name some callers use.
 */
public class AlertDialogBuilder extends AlertDialog.Builder {

	public AlertDialogBuilder(Context context) {
		super(context);
	}

	/**
	 * The single button of a notice; it takes the positive place.
	 */
	public AlertDialogBuilder setConfirmButton(CharSequence text, DialogInterface.OnClickListener listener) {
		// The platform setter's return value is ignored, so the chain keeps this class's type.
		setPositiveButton(text, listener);
		return this;
	}

	public static class Builder extends AlertDialogBuilder {
		public Builder(Context context) {
			super(context);
		}
	}
}
