/*
 * Dialog button handler for BluetoothControlActivity: whichever button is pressed, it clears the
 * activity's currentDialog reference.
 */
package com.garrivik.app.activity;

import android.content.DialogInterface;

class ActivityClickListener implements DialogInterface.OnClickListener {
    final BluetoothControlActivity activity;

    ActivityClickListener(BluetoothControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.currentDialog = null;
    }
}
