/*
 * Runs off the main thread to send a text recommendation of activity.contact to each chosen
 * contact through EMChatManager, then reports to activity.sendHandler. The message what is 3 once
 * the loop finishes and 1002, with the exception as obj, if login or any step in the loop throws;
 * the report is posted only while activity.loading is true.
 */
package com.garrivik.app.activity;

import android.os.Message;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.garrivik.app.bean.AppPreferences;
import com.garrivik.bean.Contact;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;

/**
 * 向联系人发送推荐消息
 */
class RecommendSender extends Thread {
    final CompanyDetailActivity activity;
    final ArrayList contacts;

    RecommendSender(CompanyDetailActivity activity, ArrayList arrayList) {
        this.activity = activity;
        this.contacts = arrayList;

    }

    @Override
    public void run() {

        Message msg = new Message();
        msg.what = 1004;
        msg.obj = activity.getString(R.string.cannot_connection_server);

        try {
            AppPreferences.ensureLoggedIn(activity.getApplicationContext());
            String selfId = AppPreferences.getUserId(activity.getApplicationContext());
            for (Contact c : (ArrayList<Contact>) contacts) {
                // The logged-in user is skipped, so nobody is sent a recommendation by themselves.
                if (selfId.equals(c.getId())) {
                    continue;
                }
                EMConversation conversation = EMChatManager.getInstance().getConversation(c.getId());
                EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
                // Chat type follows the conversation's own type, so a group id gets a group
                // message; the type and extra attributes carry the recommended contact's id along
                // with the text.
                message.setChatType(conversation.getType() == EMConversation.EMConversationType.GroupChat ?
                        EMMessage.ChatType.GroupChat : EMMessage.ChatType.Chat);
                message.setReceipt(conversation.getUserName());
                TextMessageBody txtBody = new TextMessageBody(String.format(activity.getString(R.string.recommend_format),
                        activity.contact.getName()));
                message.addBody(txtBody);
                message.setAttribute("type", "recommend");
                message.setAttribute("extra", activity.contact.getId());
                conversation.addMessage(message);

                // A failed send is only printed and the loop moves on, so what 3 is reported even
                // when some sends failed.
                try {
                    EMChatManager.getInstance().sendMessage(message);

                } catch (EaseMobException e) {
                    e.printStackTrace();
                }

            }


            msg.what = 3;
        } catch (Exception ex) {
            ex.printStackTrace();
            msg.obj = ex;
            msg.what = 1002;
        }

        if (activity.loading) {
            activity.sendHandler.sendMessage(msg);
        }
    }
}
