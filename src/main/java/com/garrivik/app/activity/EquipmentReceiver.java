/*
 * Drives a packet-by-packet transfer to a Bluetooth device for EquipmentVersionActivity by
 * reacting to ContactService broadcasts. A connected broadcast is handed to the activity; each
 * data broadcast carries a hex frame whose byte 11 selects the reply type. A '#' reply answers the
 * start and, on status 00, sends packet 0; each '$' reply acknowledges one packet and sends the
 * next or, after the last, the finish packet; a '%' reply reports the final outcome. All progress
 * lives in the activity's fields, read and changed here directly, with its handler timers
 * cancelled and rearmed on each reply.
 */
package com.garrivik.app.activity;

import app.util.HexCodec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.garrivik.app.service.BluetoothConnectService;
import com.garrivik.app.service.ContactService;
import com.garrivik.app.service.blue.BlueCommand;
import com.garrivik.yantuyun.R;

class EquipmentReceiver extends BroadcastReceiver {
    final EquipmentVersionActivity activity;

    EquipmentReceiver(EquipmentVersionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (ContactService.ACTION_CONNECTED.equals(action)) {
            activity.onConnected();

        }


        if (ContactService.ACTION_DATA.equals(action)) {


            // The frame arrives as hex text; a broadcast without the extra is ignored.
            String dataHex = intent.getStringExtra("data");
            Log.e("----data ", "---" + dataHex);
            if (dataHex == null) {
                return;
            }
            byte[] data = HexCodec.hexToBytes(dataHex);
            // Byte 12 is read as the length of a serial field starting at byte 13, so a frame
            // needs at least 14 bytes and must hold that whole field; with byte 12 equal to 4 the
            // array needs at least 17 bytes.
            if (data == null || data.length < 14 || data[12] < 0 || 13 + data[12] > data.length) {
                return;
            }
            @SuppressWarnings("unused")
            String sn = new String(data, 13, data[12]);


            Log.e("----command ", "---" + HexCodec.commandName(data[11]));
            // Reply types other than '$', '#' and '%' are ignored.
            switch (data[11]) {
                case '$':

                    activity.resetState();
                    // End index into the hex string: 26 hex characters skip bytes 0 to 12, and the
                    // length byte's hex text is parsed as a decimal number and doubled. If that
                    // text is 03, end is 32 and c holds hex characters 26 to 31; an end below 28
                    // means an empty field and stops handling.
                    int end = 26 + Integer.valueOf(HexCodec.byteToHex(data[12])) * 2;
                    if (end < 28 || end > dataHex.length()) {
                        return;
                    }
                    String c = dataHex.substring(26, end);
                    // The field's last byte is the status and the bytes before it the packet
                    // number, both decoded to text; the number must equal currentIndex, or an
                    // error message is shown and no packet is sent.
                    String bag = HexCodec.hexToText(c.substring(0, c.length() - 2));
                    String staus = HexCodec.hexToText(c.substring(c.length() - 2, c.length()));
                    if (activity.currentIndex != Integer.valueOf(bag)) {

                        activity.showMessage(activity.getString(R.string.package_erro));
                        return;
                    }

                    if (staus.equals("0")) {
                        // Progress is currentIndex over the bar's maximum; with currentIndex 5 and
                        // a maximum of 20 the label reads 25%.
                        activity.progressBar.setProgress(activity.currentIndex);
                        int progress =(int)(((float)activity.currentIndex /activity.progressBar.getMax())*100);
                     activity.percentText.setText(progress+"%");


                        // Before each next packet the resend timer is cancelled, retryCount
                        // cleared and the timer rearmed for 4 seconds, so resendRunnable runs only
                        // if no later reply cancels it in time.
                        if (activity.currentIndex < activity.packets.size() - 1) {
                            activity.currentIndex = activity.currentIndex + 1;
                            activity.handler.removeCallbacks(activity.resendRunnable);
                            activity.retryCount = 0;
                            activity.handler.postDelayed(activity.resendRunnable, 4000);
                            BluetoothConnectService.send(activity, BlueCommand.buildPacket(activity.deviceAddress, activity.currentIndex, activity.packets.get(activity.currentIndex)));

                        } else {
                            // After the last packet the resend timer stops and completeRunnable is
                            // armed for 3 seconds; a '%' reply cancels it.
                            activity.showMessage(activity.getString(R.string.sent_out_all_the_bags));
                            activity.handler.removeCallbacks(activity.resendRunnable);
                            activity.handler.postDelayed(activity.completeRunnable, 3000);
                            BluetoothConnectService.send(activity, BlueCommand.buildFinishPacket(activity.deviceAddress));
                        }

                    } else if (staus.equals("1") || staus.equals("2") || staus.equals("8") || staus.equals("9") || staus.equals("10") || staus.equals("11")) {
                        // Statuses 1, 2 and 8 to 11 end the transfer: their statusNames entry is
                        // shown, resending stops and the progress view is hidden.
                        activity.showMessage(activity.getString(R.string.serious_mistake) + activity.statusNames[Integer.valueOf(staus)]);
                        activity.handler.removeCallbacks(activity.resendRunnable);

                        activity.progressView.setVisibility(View.GONE);

                    } else if (staus.equals("3") || staus.equals("4") || staus.equals("5") || staus.equals("6") || staus.equals("7")) {
                        // Statuses 3 to 7 only show a message; the resend timer stays armed.
                        activity.showMessage(activity.getString(R.string.abnormal_condition));

                    }

                    break;

                case '#':
                    String packetInfo = HexCodec.byteToHex(data[13]);
                    // Any '#' reply cancels timeoutRunnable. Status 00 restarts the transfer at
                    // packet 0 with a 4-second resend timer; any other status hides the progress
                    // view, and codes 01 to 0B also show their statusNames entry.
                    activity.handler.removeCallbacks(activity.timeoutRunnable);
                    if (packetInfo.equals("00")) {

                        activity.showMessage(activity.statusNames[0]);
                        activity.currentIndex = 0;


                        activity.handler.postDelayed(activity.resendRunnable, 4000);
                        BluetoothConnectService.send(activity, BlueCommand.buildPacket(activity.deviceAddress, activity.currentIndex, activity.packets.get(activity.currentIndex)));

                    } else {

                        activity.progressView.setVisibility(View.GONE);
                    }

                    if (packetInfo.equals("01")) {

                        activity.showMessage(activity.statusNames[1]);

                    }
                    if (packetInfo.equals("02")) {

                        activity.showMessage(activity.statusNames[2]);

                    }
                    if (packetInfo.equals("03")) {

                        activity.showMessage(activity.statusNames[3]);

                    }
                    if (packetInfo.equals("04")) {

                        activity.showMessage(activity.statusNames[4]);

                    }
                    if (packetInfo.equals("05")) {

                        activity.showMessage(activity.statusNames[5]);

                    }
                    if (packetInfo.equals("06")) {

                        activity.showMessage(activity.statusNames[6]);

                    }
                    if (packetInfo.equals("07")) {

                        activity.showMessage(activity.statusNames[7]);

                    }
                    if (packetInfo.equals("08")) {

                        activity.showMessage(activity.statusNames[8]);

                    }
                    if (packetInfo.equals("09")) {

                        activity.showMessage(activity.statusNames[9]);

                    }

                    if (packetInfo.equals("0A")) {

                        activity.showMessage(activity.statusNames[10]);

                    }
                    if (packetInfo.equals("0B")) {

                        activity.showMessage(activity.statusNames[11]);

                    }


                    break;
                case '%':
                    activity.progressView.setVisibility(View.GONE);
                    // A '%' reply closes the transfer: progress hides, completeRunnable is
                    // cancelled and every branch ends in resetState; codes 00 to 0B show their
                    // statusNames entry, and 00 also shows a long toast when showResult is set.
                    activity.handler.removeCallbacks(activity.completeRunnable);
                    String packetNameInfo = HexCodec.byteToHex(data[13]);

                    if (packetNameInfo.equals("00")) {
                        if (activity.showResult) {
                            activity.showToast(activity.getString(R.string.upok_delect), Toast.LENGTH_LONG);
                        }

                        activity.showMessage(activity.statusNames[0]);
                        activity.resetState();

                    } else if (packetNameInfo.equals("01")) {
                        activity.showMessage(activity.statusNames[1]);
                        activity.resetState();
                    } else if (packetNameInfo.equals("02")) {


                        activity.showMessage(activity.statusNames[2]);
                        activity.resetState();
                    } else if (packetNameInfo.equals("03")) {

                        activity.showMessage(activity.statusNames[3]);
                        activity.resetState();
                    } else if (packetNameInfo.equals("04")) {

                        activity.showMessage(activity.statusNames[4]);
                        activity.resetState();
                    } else if (packetNameInfo.equals("05")) {


                        activity.showMessage(activity.statusNames[5]);
                        activity.resetState();
                    } else if (packetNameInfo.equals("06")) {

                        activity.showMessage(activity.statusNames[6]);
                        activity.resetState();
                    } else if (packetNameInfo.equals("07")) {


                        activity.showMessage(activity.statusNames[7]);
                        activity.resetState();
                    } else if (packetNameInfo.equals("08")) {


                        activity.showMessage(activity.statusNames[8]);
                        activity.resetState();
                    } else if (packetNameInfo.equals("09")) {


                        activity.showMessage(activity.statusNames[9]);
                        activity.resetState();
                    } else if (packetNameInfo.equals("0A")) {


                        activity.showMessage(activity.statusNames[10]);
                        activity.resetState();
                    } else if (packetNameInfo.equals("0B")) {


                        activity.showMessage(activity.statusNames[11]);
                        activity.resetState();
                    } else {

                        activity.resetState();
                    }
                    break;

            }

        }
    }
}
