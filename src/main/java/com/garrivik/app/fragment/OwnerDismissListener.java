/*
 * Keeps a reference to LocationFragment, but dismissing the popup runs no code.
 */
package com.garrivik.app.fragment;

import com.garrivik.widget.popup.PopupMenu;

class OwnerDismissListener implements PopupMenu.OnDismissListener{

	final LocationFragment owner;
	
	OwnerDismissListener(LocationFragment fragment) {
		this.owner = fragment;
	}

	@Override
	public void onDismiss() {
		
	}

}
