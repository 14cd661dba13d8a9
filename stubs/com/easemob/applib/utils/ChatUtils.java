// Stand-in for the chat SDK demo class com.easemob.applib.utils.ChatUtils (can't be had).
package com.easemob.applib.utils;

import android.content.Context;

import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

public class ChatUtils {

	/**
	 * The text of a text message; for other messages the app's digest string for the type
	 * (digest_picture, digest_voice, digest_video, digest_file, digest_location).
	 */
	public static String getMessageDigest(Context context, EMMessage message) {
		String name;
		switch (message.getType()) {
		case TXT:
			return ((TextMessageBody) message.getBody()).getMessage();
		case IMAGE:
			name = "digest_picture";
			break;
		case VOICE:
			name = "digest_voice";
			break;
		case VIDEO:
			name = "digest_video";
			break;
		case FILE:
			name = "digest_file";
			break;
		default:
			name = "digest_location";
			break;
		}
		return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
	}
}
