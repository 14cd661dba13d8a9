/*
 * Builds a themed text-entry dialog from a layout that has a title, one edit field, a unit label
 * and up to two buttons. The builder's setters only store values in fields. create() inflates the
 * layout and applies each stored value, skipping any left null or unset. show2() and show() build
 * a fresh dialog on every call. Button presses go to the caller's DialogInterface listeners, which
 * receive the dialog and can read the field through getInput().
 */
package com.garrivik.widget;

import app.util.CalculatorKeyboard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garrivik.yantuyun.R;

/**
 * Dialog with a single text field whose value is read back through getInput(). It is built
 * only through InputDialogBuilder (also named Builder).
 */
public class InputDialog extends Dialog {

	public InputDialog(Context context, int theme) {
		super(context, theme);
	}
	
	/**
	 * Looks the field up in the dialog's own view tree, so it only works after create() has set
	 * the content. Surrounding spaces are dropped: "  12.5 " gives "12.5", and a blank field gives
	 * "".
	 */
	public String getInput(){
		String text = ((EditText)this.findViewById(R.id.content_editText)).getText().toString().trim();
		return text;
	}
	
	public static class InputDialogBuilder {
		private Context context;		
		private Activity activity;
		private String dialogTag = "CustomDialog";
		
		private String title = null;
		private String defaultText = null;
		private String keyChars = null;
		private String hint = null;
		private String unitText = null;
		private String positiveText = null;
		private String negativeText= null;
		/**
		 * TYPE_NULL marks the value as not set, and while it stays unchanged create() keeps the
		 * input type from the layout.
		 */
		private int inputType = InputType.TYPE_NULL;
		private boolean keyboardEnabled = false;

		OnClickListener positiveListener;
		OnClickListener negativeListener;
		
		public InputDialogBuilder(Context context){
			this.context = context;
		}
		
		/**
		 * getText returns a CharSequence, so the resource must be a plain string; a styled one is
		 * not a String and the cast throws.
		 */
		public InputDialogBuilder setTitle(int titleId){
			this.title = (String) context.getText(titleId);
			return this;
		}
		
		public InputDialogBuilder setTitle(String title){
			this.title = title;
			return this;
		}
		
		/**
		 * setHint, setHitMessage and setHint3 all write this same field, so whichever is called
		 * last wins.
		 */
		public InputDialogBuilder setHint2(int hintId){
			this.hint = (String) context.getText(hintId);
			return this;
		}
		public InputDialogBuilder setHint3(String hint){
			this.hint = hint;
			return this;
		}
		
		public InputDialogBuilder setText2(String text){
			this.defaultText = text;
			return this;
		}
		
		/**
		 * Unlike the other setters it returns nothing, so it cannot sit inside a call chain.
		 */
		public void setInputType(int inputType){
			this.inputType = inputType;
		}
		
		/**
		 * The text the field starts with.
		 */
		public InputDialogBuilder setMessage(String text){
			this.defaultText = text;
			return this;
		}
		
		public InputDialogBuilder setHitMessage(int hintId){
			return setHint2(hintId);
		}
		
		public InputDialogBuilder setHint(int hintId){
			return setHint2(hintId);
		}
		
		/**
		 * Only these characters can be typed, e.g. "0123456789.-".
		 */
		public InputDialogBuilder setDigits(String keyChars){
			this.keyChars = keyChars;
			return this;
		}
		
		public InputDialogBuilder setUnit(String unit){
			this.unitText = unit;
			return this;
		}
		
		/**
		 * Until this is called positiveText stays null and create() hides the positive button.
		 */
		public InputDialogBuilder setPositiveButton(int textId, OnClickListener listener){
			this.positiveText = (String) context.getText(textId);
			this.positiveListener = listener;
			return this;
		}
		
		public InputDialogBuilder setNegativeButton(int textId, OnClickListener listener){
			this.negativeText = (String) context.getText(textId);
			this.negativeListener = listener;
			return this;
		}
		
		/**
		 * Every call inflates a new layout and makes a new dialog, so values set on the builder
		 * afterwards do not reach dialogs already made.
		 */
		public InputDialog create(){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final InputDialog dialog = new InputDialog(context, R.style.CustomDialog);
			View layout = inflater.inflate(R.layout.dialog_input, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			((TextView) layout.findViewById(R.id.title_textView)).setText(title);
			
			EditText edit = (EditText) layout.findViewById(R.id.content_editText);
			if(this.keyboardEnabled){
				// attach the custom keyboard to the input field
				CalculatorKeyboard.bind(activity, layout, this.activity, edit, dialog);
			}
			
			// A button with text but no listener is shown and does nothing when pressed. Neither
			// button dismisses the dialog itself, so the listener has to close it.
			if(positiveText != null){				
				((Button)layout.findViewById(R.id.positive_button)).setText(positiveText);
				((Button)layout.findViewById(R.id.positive_button)).setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								if (positiveListener != null) {
									// -1 is DialogInterface.BUTTON_POSITIVE. The negative button
									// passes the same value, so a listener shared by both buttons
									// cannot tell them apart by which.
									positiveListener.onClick(dialog, -1);
								}
							}
					    }
				);
				
			}else{
				layout.findViewById(R.id.positive_button).setVisibility(View.GONE);
			}
			
			if(negativeText != null){
				((Button)layout.findViewById(R.id.negative_button)).setText(negativeText);
				((Button)layout.findViewById(R.id.negative_button)).setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								if (negativeListener != null) {
									negativeListener.onClick(dialog, -1);
								}
							}
					    }
				);	
			}else{
				layout.findViewById(R.id.negative_button).setVisibility(View.GONE);
			}
			
			// This runs before setKeyListener below, which also resets the field's input type from
			// the listener, so a character set from setDigits takes precedence over inputType.
			if(inputType != InputType.TYPE_NULL){
				((EditText) layout.findViewById(R.id.content_editText)).setInputType(inputType);
			}
			
			// The cursor goes after the last character, so "abc" puts it at 3 and typing appends
			// to the starting text.
			if(defaultText != null){
				((EditText) layout.findViewById(R.id.content_editText)).setText(defaultText);
                ((EditText) layout.findViewById(R.id.content_editText)).setSelection(defaultText.length());                
			}
			
			if(hint != null){
				((EditText) layout.findViewById(R.id.content_editText)).setHint(hint);
			}

			if(this.keyChars != null){
				((EditText) layout.findViewById(R.id.content_editText)).setKeyListener(DigitsKeyListener.getInstance(this.keyChars));				
			}
			
			if(this.unitText != null){
				((TextView) layout.findViewById(R.id.unit_textView)).setText(unitText);
			}
			
			dialog.setContentView(layout);
			
			return dialog;
		}
		
		/**
		 * The dialog is not returned. A listener reaches getInput() through the dialog it
		 * receives.
		 */
		public void show2(){			
			InputDialog dialog = this.create();
			dialog.show();
		}
		
		public void show(){
			// Same as show2(): it builds and shows a new dialog each time and returns nothing.
			show2();
		}

	}

	/**
	 * The name the callers build with; the same builder as InputDialogBuilder.
	 */
	public static class Builder extends InputDialogBuilder {
		public Builder(Context context){
			super(context);
		}
	}
}
