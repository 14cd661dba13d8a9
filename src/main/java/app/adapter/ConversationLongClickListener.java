/*
 * Forwards a long press on a conversation row, with its position from the tag_first tag, to the
 * owner's item long-click listener.
 */
package app.adapter;

import android.view.View;

import com.garrivik.yantuyun.R;

class ConversationLongClickListener implements View.OnLongClickListener {

	final ConversationAdapter owner;

	ConversationLongClickListener(ConversationAdapter adapter) {
		owner = adapter;
	}

	@Override
	public boolean onLongClick(View v) {

		int position = (Integer) v.getTag(R.id.tag_first);
		 if (owner.itemLongClickListener != null) {
			 owner.itemLongClickListener.onItemLongClick(null, v, position, 0);
		 }

		// Returning true consumes the press even without a listener, so no click follows it.
		return true;
	}
}
