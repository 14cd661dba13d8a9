/*
 * Runnable that, when run, sends a new Message with what set to 1001 to the handler of the
 * NewReferenceStationActivity it was built with.
 */
package com.garrivik.app.activity;

import android.os.Message;

class ReferenceStationRunnable implements Runnable {

    final NewReferenceStationActivity stationActivity;
    ReferenceStationRunnable(NewReferenceStationActivity activity) {
        stationActivity = activity;
    }
    @Override
    public void run() {
        Message m = new Message();
        m.what=1001;
        stationActivity.handler.sendMessage(m);
    }
}
