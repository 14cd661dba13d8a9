/*
 * Handles broadcasts for an activity that controls a device: connection-state changes refresh the
 * activity's status, and data broadcasts carry a response frame that is decoded into view updates
 * or toasts. The receiver keeps only a reference to the activity and reads and writes its fields
 * directly: views, option arrays, mode values, the UI handler and its progress timeout task. A
 * data frame arrives as hex text in the "data" extra. It is converted to bytes, both forms go to
 * the activity's handleResponse, and the code then dispatches on the command byte. Most branches
 * cancel the pending timeout, fill a view or show a toast, and dismiss the progress indicator. Any
 * exception while decoding becomes an error toast and also dismisses progress.
 */
package com.garrivik.app.activity;

import app.util.HexCodec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.garrivik.app.service.BluetoothConnection;
import com.garrivik.app.service.ContactService;
import com.garrivik.yantuyun.R;

class BluetoothControlReceiver extends BroadcastReceiver {
    /**
     * Shared with the activity. currentAction, workModel and differenceModel are read here, and
     * differenceModel is also written, so the activity's own mode logic sees the values this
     * receiver sets.
     */
    final BluetoothControlActivity activity;
    BluetoothControlReceiver(BluetoothControlActivity activity){
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action matches none of the constant.equals(action) checks below, so such a
        // broadcast does nothing.
        String action = intent.getAction();
        if(ContactService.ACTION_STATE_CHANGED.equals(action)) {
            // These are separate if statements rather than if/else. An action that is a state
            // change is still checked against the data actions below.
            activity.refreshConnectionState();
        }
        // Data is accepted from two sources: ContactService's data action, or the notify action
        // whose "what" extra equals 1005. If "what" is missing it reads as 0, so that broadcast is
        // ignored.
        if(ContactService.ACTION_DATA_RECEIVED.equals(action) ||
                ("com.garrivik.yantuyun.WorkStationService.notify".equals(action) && intent.getIntExtra("what",0) ==
                        1005)){
            // Declared outside the try so it stays in scope. The "data" extra always overwrites it
            // before it is used.
            String dataHex = "";
            try {
                // When currentAction is 3 and the connection is still CONNECTING, the arrival of
                // any frame is taken as proof of a link. The state is promoted to CONNECTED and
                // the status view refreshed before the frame itself is decoded.
                if(activity.currentAction == 3 &&
                        activity.bluetoothService.getConnection().getState() == BluetoothConnection.ConnectionState.CONNECTING){
                    activity.bluetoothService.getConnection().setState(BluetoothConnection.ConnectionState.CONNECTED);
                    activity.refreshConnectionState();
                }
                dataHex = intent.getStringExtra("data");
                // The code treats byte n of data as characters 2n and 2n+1 of dataHex. For that
                // reason the payload after byte 12 is cut from the text starting at index 26. A
                // frame shorter than 12 bytes makes data[11] throw, and the catch below reports
                // it.
                byte[] data = HexCodec.hexToBytes(dataHex);
                // Every frame goes to the activity first, whatever its command. The switch then
                // handles only the commands it lists. For an unlisted command, the timeout stays
                // pending and the progress indicator stays up.
                activity.handleResponse(dataHex, data);
                // byte 11 holds the command id of the response
                switch(data[11]){
                    // Reply to a mode change. Byte 13 gives the status: "0" is success and "1" is
                    // failure. Any other value shows no toast, but progress is still dismissed.
                    case 0x28:
                        // Each branch cancels the timeout first, so the task cannot fire after the
                        // response has already been handled.
                        activity.uiHandler.removeCallbacks(activity.progressTimeoutTask);
                        String controlResult = HexCodec.byteToString(HexCodec.decodeByte(data[13]));
                        activity.dismissProgress();
                        if(controlResult.equals("0")){
                            activity.showToast(activity.getString(R.string.set_success));
                            // On success a new progress message appears with a fresh 30000 ms
                            // timeout. Removing the task before posting keeps only one pending
                            // copy.
                            activity.showProgress(activity.getString(R.string.mode_handover_success), false);
                            activity.uiHandler.removeCallbacks(activity.progressTimeoutTask);
                            activity.uiHandler.postDelayed(activity.progressTimeoutTask, 30000L);
                            // The new mode comes from the tag of workModelInput, with 1 and 3
                            // swapped. For example, tag "1" gives differenceModel 3 and tag "3"
                            // gives 1. Any other value is kept unchanged. A non-numeric tag throws
                            // NumberFormatException into the catch.
                            activity.differenceModel = Integer.parseInt(activity.workModelInput.getTag().toString());
                            if(activity.differenceModel == 1){
                                activity.differenceModel = 3;
                            }else if ( activity.differenceModel == 3){
                                activity.differenceModel = 1;
                            }
                            activity.updateModeViews();
                            activity.modeSwitched = true;
                        }else if(controlResult.equals("1")){
                            activity.showToast(activity.getString(R.string.set_failuer));
                        }
                        break;
                    // The payload length is byte 12, and each byte is two hex characters. If byte
                    // 12 reads as 1, the text is dataHex.substring(26, 28), which is exactly byte
                    // 13.
                    case 0x29:
                        activity.uiHandler.removeCallbacks(activity.progressTimeoutTask);
                        String result2 = HexCodec.hexToString(dataHex.substring( 26,
                                26 + Integer.valueOf(HexCodec.byteToString(data[12])) * 2));
                        if (result2.equals("1")) {
                            activity.differenceModel = 3;
                        } else if (result2.equals("2")) {
                            activity.differenceModel = 1;
                        }
                        // The value is one-based. "1" selects workModelOptions[0] and sets
                        // differenceModel to 3. "2" selects workModelOptions[1] and sets
                        // differenceModel to 1. Any other number still indexes the array, with no
                        // change to differenceModel.
                        activity.workModelInput.setText(activity.workModelOptions[Integer.valueOf(
                                result2) - 1]);
                        activity.workModelInput.setTag(result2);
                        activity.dismissProgress();
                        activity.updateModeViews();
                        break;
                    case 0x2d:
                        activity.uiHandler.removeCallbacks(activity.progressTimeoutTask);
                        activity.dismissProgress();
                        // Here the length is the raw numeric value of byte 12. Only the text
                        // before the first comma is kept. The tag stores the value minus one, so
                        // "5" is tagged "4".
                        String networkNo = HexCodec.hexToString(dataHex.substring(26, 26 + Integer.valueOf(
                                data[12]) * 2)).split(",")[0];
                        activity.channel2Input.setText(networkNo);
                        activity.channel2Input.setTag(String.valueOf(Integer.parseInt(networkNo) - 1));
                        break;
                    case 0x4e:
                        activity.uiHandler.removeCallbacks(activity.progressTimeoutTask);
                        String[] modeValues = activity.getResources().getStringArray(R.array.diff_forward_mode);
                        // Byte 13 indexes the diff_forward_mode array directly, from zero. The tag
                        // holds the int index, not a string.
                        int mode1 = Integer.valueOf(HexCodec.byteToString(data[13]));
                        activity.diffForwardModeInput.setText(modeValues[mode1]);
                        activity.diffForwardModeInput.setTag(mode1);
                        activity.dismissProgress();
                        break;
                    case 0x51:
                        activity.uiHandler.removeCallbacks(activity.progressTimeoutTask);
                        String[] switchOptions = {activity.getString(R.string.open),
                                activity.getString(R.string.close)};
                        // The index defaults to 1 (the close label). It is 0 (the open label) only
                        // when byte 13 reads as 48. The tag keeps the same int index.
                        int switchIndex = 1;
                        if (Integer.valueOf(HexCodec.byteToString(data[13])) == 48) {
                            switchIndex = 0;
                        }
                        activity.temperatureEnableInput.setText(switchOptions[switchIndex]);
                        activity.temperatureEnableInput.setTag(switchIndex);
                        activity.dismissProgress();
                        break;
                    // All of these commands are acknowledgements of a write and share one handler.
                    // Byte 13 is "0" for success and "1" for failure. Any other value only
                    // dismisses progress.
                    case 0x02:
                    case 0x07:
                    case 0x09:
                    case 0x1b:
                    case 0x1d:
                    case 0x1f:
                    case 0x2e:
                    case 0x32:
                    case 0x34:
                    case 0x39:
                    case 0x41:
                    case 0x49:
                    case 0x4b:
                    case 0x4f:
                    case 0x52:
                    case 0x56:
                    case 0x59:
                    case 0x5c:
                    case 0x5e:
                    case 0x61:
                    case 0x63:
                        activity.uiHandler.removeCallbacks(activity.progressTimeoutTask);
                        String mode2 = HexCodec.byteToString(HexCodec.decodeByte(data[13]));
                        if(mode2.equals("0")){
                            activity.showToast(activity.getString(R.string.set_success));
                        }else if(mode2.equals("1")){
                            activity.showToast(activity.getString(R.string.set_failuer));
                        }
                        activity.dismissProgress();
                        break;
                    // Same layout as 0x2d, but the value goes to the first channel: the first
                    // comma-separated field, tagged as its value minus one.
                    case 0x1c:
                        activity.uiHandler.removeCallbacks(activity.progressTimeoutTask);
                        activity.dismissProgress();
                        String networkNo1 = HexCodec.hexToString(dataHex.substring(26, 26 + Integer
                                .valueOf(data[12]) * 2)).split(",")[0];
                        activity.channel1Input.setText(networkNo1);
                        activity.channel1Input.setTag(String.valueOf(Integer.parseInt(networkNo1) - 1));
                        break;
                    case 0x1e:
                        activity.uiHandler.removeCallbacks(activity.progressTimeoutTask);
                        String result3 = HexCodec.hexToString(dataHex.substring( 26,
                                26 + Integer.valueOf(HexCodec.byteToString(data[12])) * 2));
                        // Which view gets the value depends on both modes. workModel 3, or
                        // workModel 2 with differenceModel 3, fills difference2. workModel 1, or
                        // workModel 2 with differenceModel 1, fills difference1. Any other
                        // combination fills neither. In every case the one-based value selects
                        // options[value-1].
                        if ((3 == activity.workModel) || (2 == activity.workModel
                                                                 && 3 == activity.differenceModel)) {
                            activity.difference2Input.setText(
                                    activity.difference2Options[Integer.valueOf(result3) - 1]);
                            activity.difference2Input.setTag(result3);
                        } else if (1 == activity.workModel || (2 ==
                                                                        activity.workModel &&
                                1 == activity.differenceModel)) {
                            activity.difference1Input.setText(
                                    activity.difference1Options[Integer.valueOf(result3) - 1]);
                            activity.difference1Input.setTag(result3);
                        }
                        activity.dismissProgress();
                        break;
                    case 0x22:
                        activity.uiHandler.removeCallbacks(activity.progressTimeoutTask);
                        // The reply to initialisation uses the same status byte as the write
                        // acknowledgements, "0" or "1", but shows its own toast messages.
                        String initResult = HexCodec.byteToString(HexCodec.decodeByte(data[13]));
                        if(initResult.equals("0")){
                            activity.showToast(activity.getString(R.string.initiall_success));
                        }else if(initResult.equals("1")){
                            activity.showToast(activity.getString(R.string.initiall_fail));
                        }
                        activity.dismissProgress();
                        break;
                    case 0x55:
                        activity.uiHandler.removeCallbacks(activity.progressTimeoutTask);
                        // Byte 13 is offset by 0x30 and then used one-based. A byte of 0x31 gives
                        // emergencyIndex 1, which shows arr[0] and tags the view with 1.
                        int emergencyIndex = data[13] - 0x30;
                        String[] arr = activity.getResources().getStringArray(R.array.emergency_status);
                        activity.emergencyInput.setText(arr[emergencyIndex - 1]);
                        activity.emergencyInput.setTag(emergencyIndex);
                        activity.dismissProgress();
                       break;
                    case 0x58:
                        activity.uiHandler.removeCallbacks(activity.progressTimeoutTask);
                        Log.d(BluetoothControlActivity.TAG,dataHex);
                        activity.showToast(dataHex);
                        String mode4 = HexCodec.hexToString(dataHex.substring( 26,
                                26 + Integer.valueOf(HexCodec.byteToString(data[12])) * 2));
                        // Unlike 0x29, networkOptions is indexed by the value itself, so "0"
                        // selects the first entry. The tag keeps the string form.
                        activity.networkModelInput.setText(activity.networkOptions[Integer.valueOf(
                                mode4)]);
                        activity.networkModelInput.setTag(mode4);
                        activity.dismissProgress();
                       break;
                    case 0x5a:
                        activity.uiHandler.removeCallbacks(activity.progressTimeoutTask);
                        // The four bytes from 21 to 24 are combined into a sub-command with
                        // multipliers 255, 0xffff and 0xffffff. The usual reply has data[21] = 1
                        // or 2 and the rest zero, so cmdId equals data[21].
                        int cmdId = data[21] + data[22] * 255
                                + data[23] * 0xffff
                                + data[24] * 0xffffff;
                        if (1 == cmdId) {
                            if (data[25] == 0x02) {
                                activity.showToast(activity.getString(R.string.set_success));
                            } else {
                                activity.showToast(activity.getString(R.string.set_failuer));
                            }
                        } else if (2 == cmdId) {
                            activity.uiHandler.removeCallbacks(activity.progressTimeoutTask);
                            // The count is little-endian over bytes 35 and 36, masked to unsigned.
                            // For example, 0x10 and 0x02 give 16 + 512 = 528.
                            int nodeCount = (data[35] & 0xFF) + ((data[36] & 0xFF) * 0x100);
                            activity.nodeCountInput.setText(String.valueOf(nodeCount));
                        } else if (3 == cmdId) {
                            if (data[25] == 0x30) {
                                activity.showToast(activity.getString(R.string.set_success));
                            }else{
                                activity.showToast(activity.getString(R.string.set_failuer));
                            }
                        } else if (4 == cmdId) {
                            // For sub-command 4, byte 41 picks the reply kind: 0x0d is a status at
                            // byte 42, 0x0c is a network number, and 0x0b is a debug-mode reply.
                            if (data[41] == 0x0d) {
                                if(data[42] ==0x01){
                                    activity.showToast(activity.getString(R.string.set_failuer));
                                }else if(data[42] ==0x00){
                                    activity.showToast(activity.getString(R.string.set_success));
                                }
                            }else if (data[41] == 0x0c) {
                                // The same little-endian form over bytes 42 and 43. For example,
                                // 0x34 and 0x12 give 52 + 4608 = 4660.
                                int netNo = (data[42] & 0xFF) + ((data[43] & 0xFF) * 0x100);
                                activity.networkNoInput.setText(String.valueOf(netNo));
                            }else if(data[41] == 0x0b){
                                byte cidl = data[42];
                                byte dvcl = data[43];
                                if(cidl == 0x01){
                                    if(dvcl == 0x02){//进入调试模式-成功
                                        activity.showMessage(R.string.in_debug_mode_success);
                                        // Returning here skips dismissProgress below. After a
                                        // successful entry into debug mode, the progress indicator
                                        // stays up while the message is shown.
                                        return;
                                    }else if(dvcl == 0x03){//进入调试模式-失败
                                        activity.showMessage(R.string.in_debug_mode_failure);
                                    }
                                }
                            }
                        }
                        // Reached by every sub-command except the early return above. Sub-commands
                        // that match nothing still dismiss progress.
                        activity.dismissProgress();
                        break;
                    case 0x5d:
                        activity.uiHandler.removeCallbacks(activity.progressTimeoutTask);
                        Log.d(BluetoothControlActivity.TAG,dataHex);
                        String mode3 = HexCodec.hexToString(dataHex.substring( 26,
                                26 + Integer.valueOf(HexCodec.byteToString(data[12])) * 2));
                        String[] workTypeOptions = activity.getResources().getStringArray(R.array.work_type_array);
                        // The value indexes work_type_array from zero. The tag is set to the whole
                        // options array, not to the chosen index.
                        activity.workTypeInput.setText(workTypeOptions[Integer.valueOf(mode3)]);
                        activity.workTypeInput.setTag(workTypeOptions);
                        activity.dismissProgress();
                        break;
                    case 0x60:
                        activity.uiHandler.removeCallbacks(activity.progressTimeoutTask);
                        Log.d(BluetoothControlActivity.TAG,dataHex);
                        String phoneno = HexCodec.hexToString(dataHex.substring( 26,
                                26 + Integer.valueOf(HexCodec.byteToString(data[12])) * 2));
                        // The payload text is used as is for both the displayed number and the
                        // tag.
                        activity.phoneNumberInput.setText(phoneno);
                        activity.phoneNumberInput.setTag(phoneno);
                        activity.dismissProgress();
                        break;
                    case 0x62:
                        activity.uiHandler.removeCallbacks(activity.progressTimeoutTask);
                        Log.d(BluetoothControlActivity.TAG,dataHex);
                        String idString = HexCodec.hexToString(dataHex.substring( 26,
                                26 + Integer.valueOf(HexCodec.byteToString(data[12])) * 2));
                        activity.receiveSmsInput.setText(idString);
                        activity.receiveSmsInput.setTag(idString);
                        activity.dismissProgress();
                        break;
                    case 0x06:
                        activity.uiHandler.removeCallbacks(activity.progressTimeoutTask);
                        Log.e("Read radio base result", dataHex);
                        // The length comes from the raw numeric value of byte 12, as in 0x2d and
                        // 0x1c, rather than from byteToString.
                        String radioBase = HexCodec.hexToString(dataHex.substring(26, 26 + Integer.valueOf(
                                data[12]) * 2));
                        activity.radioBaseInput.setText(radioBase);
                        activity.dismissProgress();
                        break;
                    case 0x08:
                        activity.uiHandler.removeCallbacks(activity.progressTimeoutTask);
                        String queryResult = HexCodec.hexToString(dataHex.substring(26, 26 + Integer.valueOf(
                                data[12]) * 2));
                        activity.queryResultInput.setText(queryResult);
                        activity.queryResultInput.setTag(queryResult);
                        activity.dismissProgress();
                        break;
                    case 0x31:
                        activity.uiHandler.removeCallbacks(activity.progressTimeoutTask);
                        // This is the direct form of the node count. It is little-endian over
                        // bytes 23 and 24 instead of 35 and 36.
                        int nodeCount1 = (data[23] & 0xFF) + ((data[24] & 0xFF) * 0x100);
                        activity.nodeCountInput.setText(String.valueOf(nodeCount1));
                        activity.dismissProgress();
                        break;
                    case 0x33:
                        activity.uiHandler.removeCallbacks(activity.progressTimeoutTask);
                        // Byte 13 indexes optionLabels from zero. The tag keeps the int index.
                        int optionIndex = Integer.valueOf(HexCodec.byteToString(data[13]));
                        activity.optionInput.setText(activity.optionLabels[optionIndex]);
                        activity.optionInput.setTag(optionIndex);
                        activity.dismissProgress();
                        break;
                    case 0x36:
                        // Byte 12 serves as a length. Frames with a value below 0x12 skip all
                        // parsing, and only the timeout and progress are cleared below.
                        int encryptionMethod = data[12];
                        if (encryptionMethod >= 0x12) {

                            // Fixed layout in hex text. Characters 26–42 are bytes 13–20,
                            // characters 42–58 are bytes 21–28, and characters 58–60 are byte 29,
                            // which gives the reply kind.
                            String deviceNo = dataHex.substring(26, 42);
                            String lockState = dataHex.substring(42, 58);
                            String resultType = dataHex.substring(58, 60);
                            // The result spans from character 60 to length*2+24, and a trailing
                            // byte follows up to length*2+26. With length 0x12 (18) the result is
                            // empty, from 60 to 60, and the trailing byte is characters 60–62.
                            // With length 19 the result is one byte, characters 60–62.
                            int dataLen = encryptionMethod * 2 + 24;
                            String encrypRResult = dataHex.substring(60, dataLen);
                            if (TextUtils.isEmpty(encrypRResult)) {
                                encrypRResult = "";
                            }
                            int localTime = encryptionMethod * 0x02 + 26;
                            String subTime = dataHex.substring(dataLen, localTime);
                            String calResutl = HexCodec.hexToString(encrypRResult);
                            // These string comparisons check raw hex digits, not decoded text.
                            // Kinds "0D", "0C" and "0B" are matched ignoring case, so both upper-
                            // and lower-case hex match.
                            if (resultType.equals("02")) {
                                if (encrypRResult.equals("01")) {
                                    activity.showToast(activity.getString(R.string.start_succeed));
                                } else if (encrypRResult.equals("02")) {
                                    activity.showToast(activity.getString(R.string.start_failed));
                                } else if (encrypRResult.equals("00")) {
                                    activity.showToast(activity.getString(R.string.dormant_is_inoperable));
                                }
                            } else if (resultType.equals("03")) {
                                if (encrypRResult.equals("03")) {
                                    activity.showToast(activity.getString(R.string.start_succeed));
                                } else if (encrypRResult.equals("04")) {
                                    activity.showToast(activity.getString(R.string.start_failed));
                                } else if (encrypRResult.equals("00")) {
                                    activity.showToast(activity.getString(R.string.dormant_is_inoperable));
                                }

                            } else if (resultType.equals("05")) {
                                activity.obliqueAngleInput.setText(calResutl);
                            } else if (resultType.equals("06")) {

                                if (encrypRResult.equals("04")) {
                                    activity.showToast(activity.getString(R.string.set_failuer));
                                } else if (encrypRResult.equals("03")) {

                                    activity.showToast(activity.getString(R.string.set_success));
                                }

                            } else if (resultType.equalsIgnoreCase("0D")) {
                                if (encrypRResult.equals("01")) {
                                    activity.showToast(activity.getString(R.string.set_failuer));
                                } else if (encrypRResult.equals("00")) {
                                    activity.showToast(activity.getString(R.string.set_success));
                                }
                            } else if (resultType.equalsIgnoreCase("0C")) {
                                // At least two bytes are needed, read low byte first. "3412" gives
                                // 0x34 + 0x12 × 256 = 4660. A shorter result shows a length error
                                // instead.
                                if (encrypRResult.length() >= 4) {
                                    int val1 = Integer.parseInt(encrypRResult.substring(0, 2), 16);
                                    int val2 = Integer.parseInt(
                                            encrypRResult.substring(2, 4), 16);
                                    int netNo2 = val1 + (val2 * 0x100);
                                    activity.networkNoInput.setText(String.valueOf(netNo2));
                                } else {
                                    activity.showToast(activity.getString(R.string.read_data_len_error));
                                }
                            } else if (resultType.equalsIgnoreCase("0B") && !encrypRResult.equals("00")) {
                                if (encrypRResult.equals("01")) {
                                    activity.showToast(activity
                                            .getString(R.string.failure_to_exit_debug_mode));
                                } else if (encrypRResult.equals("02")) {
                                    return;
                                } else if (encrypRResult.equals("03")) {
                                    activity.showToast(activity.getString(R.string.failure_to_enter_debug_mode));
                                }
                            }
                        }
                        // Runs for every 0x36 frame, parsed or not, except the early return above.
                        activity.uiHandler.removeCallbacks(activity.progressTimeoutTask);
                        activity.dismissProgress();
                       break;
                    case 0x37:
                        // This command is handed to the activity along with the payload offset of
                        // 13. This branch does not cancel the timeout or dismiss progress itself.
                        activity.toggleBaseLocation(data, dataHex,13);
                        break;
                    case 0x38:
                        activity.uiHandler.removeCallbacks(activity.progressTimeoutTask);
                        String info = HexCodec.hexToString(dataHex.substring(26, 26 + Integer.valueOf(
                                data[12]) * 2));
                        activity.infoInput.setText(info);
                        activity.dismissProgress();
                        break;
                    case 0x40:
                        activity.uiHandler.removeCallbacks(activity.progressTimeoutTask);
                        String vs = HexCodec.hexToString(dataHex.substring(26, 26 + Integer.valueOf(
                                data[12]) * 2));
                        activity.systemImeiInput.setText(vs);
                        activity.dismissProgress();
                        break;
                    case 0x42:
                        activity.uiHandler.removeCallbacks(activity.progressTimeoutTask);
                        dataHex.substring( 26,
                                26 + Integer.valueOf(HexCodec.byteToString(data[12])) * 2);
                        // Byte 13 holds the SSID length, and the SSID starts at byte 14 (character
                        // 28). The key length byte follows it. For example, an SSID length of 4
                        // puts the SSID at characters 28–36 and keyLenIndex at 18, so the key
                        // starts at character 38.
                        int ssidLen = Integer.valueOf(HexCodec.byteToString(data[13]));
                        String ssidHex = dataHex.substring(28, 28 + ssidLen * 2);
                        int keyLenIndex = ssidLen + 13 + 1;
                        int keyLen = Integer.valueOf(HexCodec.byteToString(data[keyLenIndex]));
                        int keyStart = (keyLenIndex + 1) * 2;
                        String keyHex = dataHex.substring(keyStart, keyStart + keyLen * 2);
                        String ssidString = HexCodec.hexToString(ssidHex);
                        String keyString = HexCodec.hexToString(keyHex);
                        Log.d("wifi message","wifi ssid  =  " + ssidString);
                        activity.wifiNameInput.setText(ssidString);
                        activity.wifiPasswordInput.setText(keyString);
                        activity.dismissProgress();
                        break;
                    case 0x43:
                        activity.uiHandler.removeCallbacks(activity.progressTimeoutTask);
                        String result8 = dataHex.substring( 26,
                                26 + Integer.valueOf(HexCodec.byteToString(data[12])) * 2);
                        // The payload text is parsed as a decimal number. Exactly 0 means success
                        // and any other number means failure. Non-numeric text goes to the catch.
                        int r2 = Integer.parseInt(HexCodec.hexToString(result8));
                        if(0 == r2){
                            activity.showToast(activity.getString(R.string.set_success));
                        }else{
                            activity.showToast(activity.getString(R.string.set_failuer));
                        }
                        activity.dismissProgress();
                        break;
                    case 0x48 :
                        activity.uiHandler.removeCallbacks(activity.progressTimeoutTask);
                        // Here the payload bytes themselves form the number through bytesToInt,
                        // instead of being read as text and parsed.
                        int shortMessage = HexCodec.bytesToInt(HexCodec.hexToBytes(dataHex.substring(26,
                                26 + Integer.valueOf(data[12]) * 2)));
                        activity.shortMessageInput.setText(String.valueOf(shortMessage));
                        activity.dismissProgress();
                        break;
                    case 0x4a:
                        activity.uiHandler.removeCallbacks(activity.progressTimeoutTask);
                        // Byte 13 is a signed byte used directly as an index into
                        // quick_offset_mode, and the tag holds that index.
                        int workModel8 = data[13];
                        String[] modeValues1 = activity.getResources().getStringArray(R.array.quick_offset_mode);
                        activity.quickOffsetInput.setText(modeValues1[workModel8]);
                        activity.quickOffsetInput.setTag(workModel8);
                        activity.dismissProgress();
                        break;
                }
            }catch(Exception e){
                // This catches every failure in decoding: too-short frames, bad numbers, and
                // out-of-range indexes or substrings. The exception message is shown, and progress
                // is dismissed so the screen is not left waiting. The timeout is not cancelled
                // here.
                activity.showToast("Error:"+e.getMessage());
                activity.dismissProgress();
            }
        }
    }
}
