/*
 * Hides the detailController of the EMChatDetailActivity it was built with each time the view it
 * is attached to is clicked.
 */
package com.garrivik.app.activity;

import android.view.View;

class ChatDetailClickListener implements View.OnClickListener {

    final EMChatDetailActivity chatDetailActivity;
    ChatDetailClickListener(EMChatDetailActivity chatDetailActivity1) {
        chatDetailActivity = chatDetailActivity1;
    }
    @Override
    public void onClick(View v) {
        chatDetailActivity.detailController.setVisible(false);
    }
}
