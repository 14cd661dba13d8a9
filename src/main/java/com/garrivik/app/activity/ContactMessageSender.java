/*
 * Background thread that sends one text to every selected contact through the chat SDK and reports
 * the outcome to ContactSelectActivity. A Contact with type 0 is addressed through a one-to-one
 * conversation, and any other type through a group conversation. Each message is added to the
 * local conversation and then sent. The result Message reaches the activity's sendHandler only
 * while the activity's sending flag is set.
 */
package com.garrivik.app.activity;

import android.os.Message;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMConversation.EMConversationType;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMMessage.ChatType;
import com.easemob.chat.EMMessage.Type;
import com.easemob.chat.TextMessageBody;
import com.garrivik.bean.Contact;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.Iterator;

class ContactMessageSender extends Thread {
	final ContactSelectActivity activity;
	final ArrayList contacts;
	final String text;

	ContactMessageSender(ContactSelectActivity activity, ArrayList contacts,
			String text) {
		this.activity = activity;
		this.contacts = contacts;
		this.text=text;
	}

	@Override
	public void run() {
		EMConversation conversation;
		// The message starts as what 1004 with the cannot-connect text. It becomes 1003 once every
		// contact has been sent to, or 1002 with the exception as obj if any step throws. A throw
		// stops the loop, so contacts earlier in the list keep the messages already sent to them.
		Message message = new Message();
		message.what = 1004;
		message.obj = activity.getString(R.string.cannot_connection_server);
		try {
			Iterator iterator = contacts.iterator();
			
			while (iterator.hasNext()) {
				Contact contact = (Contact) iterator.next();
				if (contact.getType() == 0) {
					conversation = EMChatManager.getInstance().getConversationByType(contact.getId(),
							EMConversationType.Chat);
				} else {
					conversation = EMChatManager.getInstance().getConversationByType(contact.getId(),
							EMConversationType.GroupChat);
				}
				EMMessage em = EMMessage
						.createSendMessage(Type.TXT);
				// The chat type follows the conversation's type, so group contacts get GroupChat
				// and type-0 contacts get Chat. The receipt is the conversation's user name.
				em.setChatType(conversation.getType() == EMConversationType.GroupChat ? ChatType.GroupChat
						: conversation.getType() == EMConversationType.ChatRoom ? ChatType.ChatRoom
								: ChatType.Chat);
				em.setReceipt(conversation.getUserName());
				TextMessageBody em_body = new TextMessageBody(text);
				em.addBody(em_body);
				conversation.addMessage(em);
				EMChatManager.getInstance().sendMessage(em);
			}
			message.what = 1003;
		} catch (Exception e) {
			e.printStackTrace();
			message.what = 1002;
			message.obj = e;
		}
		if (activity.sending) {
			activity.sendHandler.sendMessage(message);
		}

	}
}
