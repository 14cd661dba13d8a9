package com.garrivik.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garrivik.app.service.ContactService;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TextView for chat text with emoji codes such as "[smile]".
 */
public class MyTextView extends TextView {
	private static final Pattern EMOJI_PATTERN = Pattern.compile("\\[(\\S+?)\\]");

	public MyTextView(Context context) {
		super(context);
	}

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows text with every known emoji code drawn as its image; unknown codes stay as text. The
	 * images are still, so neither handler nor animated is needed for them.
	 */
	public void setEmojiText(Handler handler, String text, boolean animated) {
		Map<String, Integer> emojiMap = ContactService.getInstance(getContext())
				.getEmojiStore().getEmojiMap();
		SpannableString spannable = SpannableString.valueOf(text);
		Matcher matcher = EMOJI_PATTERN.matcher(spannable);
		while (matcher.find()) {
			Integer resId = emojiMap.get(matcher.group());
			if (resId != null) {
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
				if (bitmap != null) {
					spannable.setSpan(new ImageSpan(getContext(), bitmap, ImageSpan.ALIGN_BASELINE),
							matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		setText(spannable, BufferType.SPANNABLE);
	}
}
