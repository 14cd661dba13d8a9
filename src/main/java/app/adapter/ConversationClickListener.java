/*
 * Handles taps inside conversation rows, reading the row position from the view's tag_first tag
 * and the conversation from the owner's shared list. A tap on the avatar of a one-to-one chat
 * anywhere but position 0 opens that user's details. A tap on the session layout goes to the
 * owner's item click listener.
 */
package app.adapter;

import android.view.View;

import com.easemob.chat.EMConversation;
import com.garrivik.app.activity.UserDetailActivity;
import com.garrivik.bean.Contact;
import com.garrivik.yantuyun.R;

class ConversationClickListener implements View.OnClickListener {

	final ConversationAdapter owner;

	ConversationClickListener(ConversationAdapter adapter) {
		owner = adapter;
	}

	@Override
	public void onClick(View v) {

		int position = (Integer) v.getTag(R.id.tag_first);
		EMConversation conversation = (EMConversation) owner.conversations.get(position);

		switch (v.getId()) {
		case R.id.img:
			// 查看头像是去看个人信息
			if (position != 0) {
				if (conversation.getType() == EMConversation.EMConversationType.Chat) {

					// 获取个人信息进行跳转
					Contact contact = new Contact();
					// The contact is built with only its id, taken from the conversation's user
					// name.
					contact.setId(conversation.getUserName());
					UserDetailActivity.start(owner.context, contact);

				}
			}

			break;
		case R.id.session_layout:
			if (owner.itemClickListener != null) {
				owner.itemClickListener.onItemClick(null, v, position, 0);
			}
			break;

		default:
			break;
		}
	}
}
