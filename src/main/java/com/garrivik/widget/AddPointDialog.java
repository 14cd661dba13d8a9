/*
 * Builds a dialog for a point's number and x, y, z entirely in code. The Builder collects a title,
 * starting values and button texts with their listeners, and create() lays out four EditTexts and
 * a button row. It stores the fields on the dialog so its getters can read them. Listeners receive
 * the dialog itself, so they can call the getters and dismiss it. The getters work only on a
 * dialog made by create(); a dialog built with the constructor alone has null fields.
 */
package com.garrivik.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garrivik.yantuyun.R;

/**
 * Dialog with four fields: the point number and its x, y and z. The values are read back through
 * the getInput_ getters, trimmed.
 */
public class AddPointDialog extends Dialog {
	/**
	 * Set only by Builder.create(); the getters below dereference them.
	 */
	EditText noEdit;
	EditText xEdit;
	EditText yEdit;
	EditText zEdit;

	public AddPointDialog(Context context) {
		super(context);
	}

	public String getInput_pile_no() {
		// Trimming makes a field of only spaces read as an empty string, e.g. " 12.5 " gives
		// "12.5".
		return noEdit.getText().toString().trim();
	}

	public String getInput_x() {
		return xEdit.getText().toString().trim();
	}

	public String getInput_y() {
		return yEdit.getText().toString().trim();
	}

	public String getInput_z() {
		return zEdit.getText().toString().trim();
	}

	public static class Builder {
		/**
		 * Package-visible so that AddPileDialog.Builder's newDialog can pass it to its
		 * constructor.
		 */
		Context context;
		private String title;
		/**
		 * Starting texts for the four fields, copied into them by create().
		 */
		private String no;
		private String x;
		private String y;
		private String z;
		/**
		 * A null text leaves that button out of the row entirely.
		 */
		private String positiveText;
		private String negativeText;
		private OnClickListener positiveListener;
		private OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * The three coordinates the fields start with.
		 */
		public Builder(Context context, String x, String y, String z) {
			this.context = context;
			this.x = x;
			this.y = y;
			this.z = z;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setNo(String no) {
			this.no = no;
		}

		public void setX(String x) {
			this.x = x;
		}

		public void setY(String y) {
			this.y = y;
		}

		public void setZ(String z) {
			this.z = z;
		}

		/**
		 * The dialog stays open after this button; the listener closes it when the input is good.
		 */
		public void setPositiveButton(int textId, OnClickListener listener) {
			// The resource id is resolved to text at once; calling this again replaces both the
			// text and the listener.
			this.positiveText = context.getString(textId);
			this.positiveListener = listener;
		}

		/**
		 * This button closes the dialog, then calls the listener if there is one.
		 */
		public void setNegativeButton(int textId, OnClickListener listener) {
			this.negativeText = context.getString(textId);
			this.negativeListener = listener;
		}

		/**
		 * Hook that create() calls, so a subclass builder gets its own dialog type with the same
		 * layout.
		 */
		AddPointDialog newDialog() {
			return new AddPointDialog(context);
		}

		public AddPointDialog create() {
			final AddPointDialog dialog = newDialog();
			// 16 dp of padding converted to pixels, e.g. density 2.0 gives 32 px.
			float density = context.getResources().getDisplayMetrics().density;
			int pad = (int) (16 * density);
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(pad, pad, pad, pad);

			// The coordinate fields accept digits, a decimal point and a sign, so values like
			// -3.25 can be typed.
			int decimal = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
					| InputType.TYPE_NUMBER_FLAG_SIGNED;
			// The number field takes plain text, so it is not limited to digits.
			dialog.noEdit = addField(layout, context.getString(R.string.point_no_hint), no,
					InputType.TYPE_CLASS_TEXT);
			dialog.xEdit = addField(layout, "X", x, decimal);
			dialog.yEdit = addField(layout, "Y", y, decimal);
			dialog.zEdit = addField(layout, "Z", z, decimal);

			LinearLayout buttons = new LinearLayout(context);
			buttons.setOrientation(LinearLayout.HORIZONTAL);
			// The negative button is added first, so it sits left of the positive one. Each button
			// takes weight 1 of a zero-width slot, so two buttons split the row equally.
			if (negativeText != null) {
				Button negative = new Button(context);
				negative.setText(negativeText);
				negative.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Dismissing first means the listener runs with the dialog already closed.
						dialog.dismiss();
						if (negativeListener != null) {
							negativeListener.onClick(dialog, BUTTON_NEGATIVE);
						}
					}
				});
				buttons.addView(negative, new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			}
			if (positiveText != null) {
				Button positive = new Button(context);
				positive.setText(positiveText);
				positive.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Without a listener this button does nothing when tapped.
						if (positiveListener != null) {
							positiveListener.onClick(dialog, BUTTON_POSITIVE);
						}
					}
				});
				buttons.addView(positive, new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			}
			layout.addView(buttons);
			dialog.setTitle(title);
			dialog.setContentView(layout);
			return dialog;
		}

		private EditText addField(LinearLayout layout, String hint, String text, int inputType) {
			EditText edit = new EditText(context);
			edit.setHint(hint);
			edit.setSingleLine(true);
			edit.setInputType(inputType);
			// A null starting text skips setText, so the hint stays visible.
			if (text != null) {
				edit.setText(text);
			}
			layout.addView(edit, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			return edit;
		}

		public void show() {
			// Each call builds a new dialog; the builder keeps its values, so show() can be called
			// again.
			create().show();
		}
	}
}
