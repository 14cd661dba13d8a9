/*
 * On a positive click, marks the audit as confirmed and no longer needing confirmation, then calls
 * submit, so submit already sees both flags set.
 */
package com.garrivik.app.activity;

import android.content.DialogInterface;

class ConfirmClickListener implements android.content.DialogInterface.OnClickListener {
	final PilePositionAuditActivity activity;
	ConfirmClickListener(PilePositionAuditActivity activity){
		this.activity=activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.needConfirm=false;
		activity.confirmed=true;
		activity.submit();
	}

}
