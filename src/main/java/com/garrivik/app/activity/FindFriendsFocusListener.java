/*
 * Focus listener tied to a FindFriendsActivity; it keeps the activity reference, and onFocusChange
 * takes no action for any focus change.
 */
package com.garrivik.app.activity;

import android.view.View;

class FindFriendsFocusListener implements View.OnFocusChangeListener {

    final FindFriendsActivity findFriendsActivity;

    FindFriendsFocusListener(FindFriendsActivity activity) {
        findFriendsActivity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }
}
