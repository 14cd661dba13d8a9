/*
 * Lists the chat conversations held by EMChatManager that contain at least one message, newest
 * activity first, and opens a conversation when its row is tapped. refreshConversations rebuilds
 * the shared conversations list in place and notifies the adapter, which was handed that same
 * list. It runs when the view is created, on every resume and whenever the tab becomes visible.
 * Clicks reach onItemClick through the adapter's own listener.
 */
package com.garrivik.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.garrivik.adapter.EMSessionAdapter;
import com.garrivik.app.base.BaseFragment;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.activity.EMChatActivity;
import com.garrivik.yantuyun.activity.SystemMessageActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The message tab: the chat conversations that have messages, the most recent first. A row opens
 * the chat, or the system messages for the "service_noti" conversation.
 */
public class MessageFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * The adapter holds this same list, so it is cleared and refilled in place and never replaced.
     */
    private final List<EMConversation> conversations = new ArrayList<EMConversation>();
    private EMSessionAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        ListView listView = (ListView) view.findViewById(R.id.listView);
        adapter = new EMSessionAdapter(getActivity(), conversations);
        adapter.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        refreshConversations();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshConversations();
    }

    /**
     * The pager keeps this tab alive beside the current one; it shows the latest list when it
     * becomes the current tab.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            refreshConversations();
        }
    }

    public void refreshConversations() {
        // setUserVisibleHint can arrive before onCreateView; without an adapter there is nothing
        // to refresh yet.
        if (adapter == null) {
            return;
        }
        conversations.clear();
        for (EMConversation conversation : EMChatManager.getInstance().getAllConversations().values()) {
            // Conversations with no messages are left out of the list.
            if (conversation.getAllMsgCount() != 0) {
                conversations.add(conversation);
            }
        }
        Collections.sort(conversations, new Comparator<EMConversation>() {
            @Override
            public int compare(EMConversation a, EMConversation b) {
                // Newest first: a last message at time 200 sorts before one at 100, because b is
                // compared with a.
                return Long.compare(b.getLastMessage().getMsgTime(), a.getLastMessage().getMsgTime());
            }
        });
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes conversations directly, in the order the adapter shows them.
        EMConversation conversation = conversations.get(position);
        if ("service_noti".equals(conversation.getUserName())) {
            SystemMessageActivity.jump(getActivity());
        } else {
            EMChatActivity.jump(getActivity(), conversation.getUserName(), conversation.getType());
        }
    }
}
