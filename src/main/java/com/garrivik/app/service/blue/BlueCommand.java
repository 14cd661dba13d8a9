/*
 * Builds and parses hex frames for the device's serial protocol. Every byte[] command goes through
 * buildRawCommand, and openOutput repeats its layout: "FAAF", a two-character type chosen from the
 * device id, the id as 16 digits, a command byte, a one-byte data length, the data, a check code
 * over all of those, and 0D0A. splitFrame cuts a received frame into the same fields. The methods
 * ending in Payload build node sub-payloads as hex text (padded address, prefix, code, content,
 * XOR checksum) that callers pass on as data. The chosen type is kept in the static deviceCode, so
 * all calls share it.
 */
package com.garrivik.app.service.blue;

import app.util.NumberHelper;
import app.util.HexCodec;

import android.text.TextUtils;
import android.util.Log;

import java.util.Date;

public class BlueCommand {

    //生成指令
    public static String LOG_TAG = "c";
    public static String PREFIX_D1 = "GZ", PREFIX_D2 = "CK", PREFIX_D5 = "YT", PREFIX_D3 = "CX", PREFIX_D6 = "LY", HG_CODE = "HG";
    /**
     * Last type chosen by buildRawCommand, written into each frame and reused by openOutput.
     */
    public static String deviceCode = "D1";

    /**
     * 解析帧
     * @param frame 帧
     * @return 解析后数组
     */
    public static String[] splitFrame(String frame){
        // Slots: 0 head, 1 type, 2 the 16-digit id, 3 command, 4 length, 5 data, 6 check code, 7
        // trailer. A frame not starting with FAAF gives eight nulls. A frame shorter than four
        // characters, or shorter than its own fields, throws StringIndexOutOfBoundsException.
        String[] arr = new String[8];
        byte[] bytes;
        String head = frame.substring(0,4);
        if(("FAAF").equals(head)){
            arr[0] = head;
            arr[1] = frame.substring(4,6);
            // The offsets match buildRawCommand: four head characters, two for the type, sixteen
            // for the id.
            arr[2] = frame.substring(6,22);
            arr[3] = frame.substring(22,24);
            arr[4] = frame.substring(24,26);
            int len = 0;
            if(arr[4] != "00") {
                // The length is in bytes, so it is doubled to count hex characters: "05" gives 10.
                len = Integer.parseInt(arr[4], 16);
                len *= 2;
            }
            // With length "01" the data is characters 26 and 27 and end is 28, so the check code
            // runs from 28 up to the last four characters.
            int end = 26 + len;
            // The check code is whatever lies between the data and the last four characters.
            arr[6] = frame.substring(end,frame.length() - 4);

            // The check is recomputed over head through data, so a received frame is tested the
            // same way frames are built here.
            bytes = HexCodec.hexToBytes(frame.substring(0,end));
            bytes = HexCodec.checkCode(bytes);
            String verifyCode = HexCodec.bytesToHex(bytes);
            // [5] is filled only when the received check code matches the recomputed one. On a
            // mismatch it stays null.
            if (arr[6].equals(verifyCode)) {
                if (arr[4] != "00") {
                    arr[5] = frame.substring(26, end);
                }
            }
            // [7] is the last four characters, 0D0A for frames built here, and it is filled even
            // when the check fails.
            arr[7] = frame.substring(frame.length() - 4,frame.length());
        }
        return arr;
    }

    /**
     * An empty array yields 0.
     */
    public static byte xorChecksum(byte[] bArr) {
        byte b = 0;
        for (byte b2 : bArr) {
            // For example {01, 02, 04} gives 07, and a byte that appears twice cancels itself, so
            // {05, 05} gives 00.
            b = (byte) (b ^ b2);
        }
        return b;
    }

    /**
     * Output is the two bytes of i, then the XOR of all data bytes, then the data. For example, i
     * = 0x1234 and data {01, 02} give 12 34 03 01 02.
     */
    public static String buildIdFrame(int i, byte[] bArr) {
        byte[] bArr2 = new byte[(bArr.length + 3)];
        // When i exceeds 0xFFFF the format yields more than four digits, and only the two highest
        // bytes are kept.
        bArr2[0] = HexCodec.hexToBytes(String.format("%04X", new Object[]{Integer.valueOf(i)}))[0];
        bArr2[1] = HexCodec.hexToBytes(String.format("%04X", new Object[]{Integer.valueOf(i)}))[1];
        bArr2[2] = 0;
        for (int i2 = 0; i2 < bArr.length; i2++) {
            // Byte 2 holds the running XOR while the data is copied behind the header. Empty data
            // leaves it 00 and a result of just the two id bytes and 00.
            bArr2[2] = (byte) (bArr2[2] ^ bArr[i2]);
            bArr2[i2 + 3] = bArr[i2];
        }
        return HexCodec.bytesToHex(bArr2);
    }

    /**
     * The checksum covers only the code byte and content, never the address or prefix. Code 0x0B
     * with empty content gives checksum 0B.
     */
    public static String nodePayload(String address, String prefix, int code, String content) {
        // Addresses under 16 characters get leading zeros, so "1A" becomes fourteen zeros then 1A;
        // longer ones are used unchanged. The other Payload methods pad the same way.
        if (address.length() < 16) {
            for (int i = address.length(); i < 16; i++) {
                address = "0" + address;
            }
        }
        // The cast keeps only the low eight bits of code, so 0x10B is sent as 0B.
        String temp = HexCodec.byteToHex((byte) code);
        if (!TextUtils.isEmpty(content)) {
            temp += content;
        }
        // content is appended as it is, so it must already be hex; its bytes enter the checksum
        // along with the code.
        return address + prefix + temp + HexCodec.byteToHex(BlueCommand.xorChecksum(HexCodec.hexToBytes(temp)));
    }

    /**
     * Gives FAAF, D1, sixteen zeros, command 04, length 00, the check code and 0D0A. As a side
     * effect it sets deviceCode back to D1 for the next openOutput.
     */
    public static byte[] buildDefaultFrame() {
        // A null id selects type D1 and an all-zero id.
        return buildRawCommand(null, HexCodec.byteToHex((byte) 4), null);
    }

    /**
     * Command 03 with data byte 30; openOutput sends 03 with 31, so the two differ only in that
     * byte. Unlike openOutput, this one updates deviceCode from the id.
     */
    public static byte[] closeOutput(String deviceId) {
        return buildRawCommand(deviceId, "03", "30");
    }

    public static byte[] setChannel1(String deviceId, int code) {
        // code is zero-based here, so 0 becomes "1,19200,...".
        String str = "" + (code + 1) + ",19200" + ",65535,65535,65535,2,3";
        // NumberHelper.encode turns the text into the data; only its leading number depends on
        // code.
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 0x1D), NumberHelper.encode(str));
    }

    /**
     * The cast keeps the low eight bits of code as the command byte, and data is framed unchanged.
     */
    public static byte[] buildCommand(String deviceId, int code, String data) {
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) code), data);
    }

    public static byte[] buildPacket(String deviceId, int code, byte[] data) {
        // The command byte is fixed at 0x24. code travels inside the id frame instead.
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 0x24), buildIdFrame(code, data));
    }

    public static byte[] buildValueFrame(String deviceId, String data) {
        // The data is the given hex followed by the intToBytes hex of 1, built by
        // collectorPayload, under command 5A.
        String build = "" + collectorPayload(data, 1, null);
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 0x5A), build);
    }

    /**
     * 生成指令
     *
     * @param deviceId 设备id
     * @param prefix 前缀
     * @param suffix 后缀
     * @return 生成的指令
     */
    public static byte[] buildRawCommand(String deviceId, String prefix, String suffix) {
        // deviceCode is shared static state. An id with none of the listed prefixes keeps whatever
        // type the previous call set, and openOutput reuses it too.
        if (deviceId == null) {
            deviceCode = "D1";
            deviceId = "0000000000000000";
        } else if (deviceId.startsWith("201")) {
            deviceCode = "D1";
        } else if (deviceId.startsWith("501")) {
            deviceCode = "D2";
        } else if (deviceId.startsWith("601")) {
            deviceCode = "D5";
        } else if (deviceId.startsWith("801")) {
            deviceCode = "D3";
        }
        // The id is parsed as a decimal long and printed right-aligned in 16 columns, and the
        // spaces become zeros, so "201123" yields "0000000000201123". An id that isn't a decimal
        // number throws NumberFormatException.
        String str = ("FAAF" + deviceCode + String.format("%16d", new Object[]{Long.valueOf(Long.parseLong(deviceId))})).replace(" ", "0") + prefix;
        if (TextUtils.isEmpty(suffix)) {
            // No data gives length 00 with nothing after it, as for every read command here.
            str += "00";
        } else {
            // The length field is one byte counting bytes, not hex characters: suffix "30" gives
            // "01". The suffix must have an even number of hex characters and at most 255 bytes to
            // fit.
            str += HexCodec.byteToHex((byte) (suffix.length() / 2)) + suffix;
        }
        byte[] bytes = HexCodec.hexToBytes(str);
        // The check code covers everything from "FAAF" through the data. splitFrame recomputes it
        // over the same span, so both must keep the same layout.
        byte[] bytes2 = HexCodec.checkCode(bytes);
        String verifyCode = HexCodec.bytesToHex(bytes2);
        str += verifyCode;
        // Every frame ends with CR LF.
        str += "0D0A";
        Log.d(LOG_TAG, "GenerateCmd " + str);
        // For buildStatusQueryFrame("201123") the text is FAAF D1 0000000000201123 01 00, then the
        // check code, then 0D0A, and it is turned back into bytes for sending.
        byte[] bytes3 = HexCodec.hexToBytes(str);
        return bytes3;
    }

    public static byte[] buildBinaryFrame(String deviceId, byte[] data) {
        // Arbitrary bytes become hex data under command 3E, so any byte values can be sent.
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 0x3E), HexCodec.bytesToHex(data));
    }

    public static String collectorPayload(String i, int i2, String str) {
        // The hex of i2 is appended after i, and str is added only when non-empty.
        String str2 = i + HexCodec.bytesToHex(HexCodec.intToBytes(i2));
        return !TextUtils.isEmpty(str) ? str2 + str : str2;
    }

    public static String stopNodeTestPayload(String address, String prefix) {
        if (address.length() < 16) {
            for (int i = address.length(); i < 16; i++) {
                address = "0" + address;
            }
        }
        // Same layout as nodePayload with code 0B and content 00, so the checksum is 0B;
        // startNodeTestPayload sends 0B 01 plus a time.
        String temp = HexCodec.byteToHex((byte) 11) + "00";
        return address + prefix + temp + HexCodec.byteToHex(xorChecksum(HexCodec.hexToBytes(temp)));
    }

    /**
     * Text that is not decimal throws NumberFormatException from Integer.parseInt before any
     * padding.
     */
    public static String setNetworkNoPayload(String address, String prefix, String data) {
        // The value is sent low byte first: "300" = 0x012C gives 0D 2C 01 with checksum 0D^2C^01 =
        // 20. Bits above 16 are dropped.
        String temp = HexCodec.byteToHex((byte) 13) + HexCodec.formatByte((byte) (Integer.parseInt(data) & 255)) + HexCodec.formatByte((byte) ((Integer.parseInt(data) / 256) & 255));
        if (address.length() < 16) {
            for (int i = address.length(); i < 16; i++) {
                address = "0" + address;
            }
        }
        return address + prefix + temp + HexCodec.byteToHex(BlueCommand.xorChecksum(HexCodec.hexToBytes(temp)));
    }

    public static byte[] openOutput(String deviceId) {
        // The data is fixed: length 01 and byte 31. The type comes from the last buildRawCommand
        // call.
        String str = ("FAAF" + deviceCode + String.format("%16d", new Object[]{Long.valueOf(Long.parseLong(deviceId))})).replace(" ", "0") + "03";
        str += "01";
        str += "31";
        byte[] bytes = HexCodec.hexToBytes(str);
        // The check code spans FAAF through 31, the same span buildRawCommand covers.
        byte[] bytes2 = HexCodec.checkCode(bytes);
        String verifyCode = HexCodec.bytesToHex(bytes2);
        str += verifyCode;
        str += "0D0A";
        Log.d(LOG_TAG, "GenerateCmd " + str);
        byte[] bytes3 = HexCodec.hexToBytes(str);
        return bytes3;
    }

    public static byte[] setChannel2(String deviceId, int code) {
        // Same text as setChannel1; only the command byte differs.
        String str = "" + (code + 1) + ",19200" + ",65535,65535,65535,2,3";
        // Channel 2 is read with 0x2D and set with 0x2E; channel 1 uses 0x1C and 0x1D.
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 0x2E), NumberHelper.encode(str));
    }

    public static String startNodeTestPayload(String address, String prefix) {
        if (address.length() < 16) {
            for (int i = address.length(); i < 16; i++) {
                address = "0" + address;
            }
        }
        String temp = HexCodec.byteToHex((byte) 11) + "01";
        // Date counts years from 1900 and months from 0, so this is 1 January 2000 at midnight in
        // the phone's default time zone.
        Date date = new Date(100, 0, 1, 0, 0, 0);
        // Whole seconds from then to now, cut to int; those bytes enter the checksum with code 0B
        // and flag 01.
        temp += HexCodec.bytesToHex(HexCodec.intToBytes((int) ((System.currentTimeMillis() - date.getTime()) / 1000)));
        return address + prefix + temp + HexCodec.byteToHex(xorChecksum(HexCodec.hexToBytes(temp)));
    }

    public static String setObliqueAnglePayload(String address, String prefix, String floatValue) {
        // The text is parsed as a float and printed with three decimals, so "1.5" becomes "1.500";
        // non-numeric text throws NumberFormatException.
        String str = String.format("%.3f", new Object[]{Float.valueOf(Float.parseFloat(floatValue))});
        String lenOneHex = HexCodec.byteToHex((byte) 6);
        String dataHex = HexCodec.stringToHex(str);
        if (address.length() < 16) {
            for (int i = address.length(); i < 16; i++) {
                address = "0" + address;
            }
        }
        // The checksum covers the fixed length byte 06 followed by the text of the value, rounded
        // to three decimals.
        String temp = "06" + dataHex;
        return address + prefix + lenOneHex + dataHex + HexCodec.byteToHex(xorChecksum(HexCodec.hexToBytes(temp)));
    }

    public static byte[] buildFinishPacket(String deviceId) {
        // 37 is 0x25, sent with no data; buildStartPacket uses 0x23 and buildPacket 0x24.
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 37), null);
    }

    public static byte[] setDiffForward(String deviceId, int i) {
        // A single data byte only for 0-255. Larger or negative values print more digits and
        // lengthen the data.
        String dataHex = String.format("%02X", i);
        // 79 is 0x4F; readDiffForward sends 0x4E with no data.
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 79), dataHex);
    }

    public static byte[] buildStatusQueryFrame(String deviceId) {
        return buildRawCommand(deviceId, "01", null);
    }

    public static byte[] setEmergency(String deviceId, int i) {
        // Adding 48 turns 0-9 into the ASCII digits '0'-'9': 5 is sent as 0x35.
        String join = "" + HexCodec.formatByte((byte) (i + 48));
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 0x56), join);
    }

    public static byte[] restart(String deviceId, String text) {
        String join = "" + HexCodec.stringToHex(text);
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 2), null);
    }

    public static byte[] setWifi(String deviceId, String ssid, String pwd) {
        // Each field is preceded by its byte count as a single hex byte, taken from getBytes in
        // the platform default charset.
        byte[] ssidB = ssid.getBytes();
        byte[] pwdB = pwd.getBytes();
        // Data is the SSID byte count, the SSID, the password byte count and the password, under
        // command 67 (0x43); readWifi sends 0x42.
        String join = "" + String.format("%02X", new Object[]{ssidB.length});
        Log.d("wifi", "wifi ==" + join);
        join += HexCodec.stringToHex(ssid).toUpperCase();
        join += String.format("%02X", new Object[]{pwdB.length});
        Log.d("wifi", "wifi2 ==" + join);
        join += HexCodec.stringToHex(pwd).toUpperCase();
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 67), join);
    }

    /**
     * Builds an all-zero address, then the count low byte first, then fixed fields: "300" puts 2C
     * 01 in the count position.
     */
    public static String nodeCountPayload(String data) {
        String temp = "0000000000000000" + "0100";
        // Counts of 65536 and more lose their upper bits, and text that isn't a decimal integer
        // throws. Unlike the other payloads, this one has no XOR checksum.
        temp += HexCodec.byteToHex((byte) Integer.parseInt(data));
        temp += HexCodec.byteToHex((byte) (Integer.parseInt(data) / 256));
        temp += "0100";
        return temp + "3C000000";
    }

    public static String readNetworkNoPayload(String address, String prefix) {
        if (address.length() < 16) {
            for (int i = address.length(); i < 16; i++) {
                address = "0" + address;
            }
        }
        // Code 0C alone, so the checksum is also 0C; setNetworkNoPayload uses 0D with a value.
        String temp = HexCodec.byteToHex((byte) 12);
        return address + prefix + temp + HexCodec.byteToHex(BlueCommand.xorChecksum(HexCodec.hexToBytes(temp)));
    }

    public static byte[] setNetwork(String deviceId, int count) {
        // The same ASCII-digit encoding as setEmergency. Counts above 9 give non-digit
        // characters.
        String join = String.format("%02X", (count + 48));
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 0x59), join);
    }

    public static byte[] buildOptionalKeyFrame(String deviceId, String key, String prefix) {
        String temp = "";
        // A missing key, or one that isn't exactly 16 characters, is replaced by 16 zeros.
        if (TextUtils.isEmpty(key) || key.length() != 16) {
            temp = prefix + "0000000000000000";
        } else {
            temp = prefix + key;
        }
        // Data is prefix then sixteen key characters under 5C. Prefix 01 without a key gives 01
        // and sixteen zeros, nine bytes, so the length byte is 09.
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 0x5C), temp);
    }

    public static String readObliqueAnglePayload(String address, String prefix) {
        if (address.length() < 16) {
            for (int i = address.length(); i < 16; i++) {
                address = "0" + address;
            }
        }
        String data = "05";
        // The checksum of the single byte 05 is 05 itself.
        return address + prefix + HexCodec.byteToHex((byte) 5) + HexCodec.byteToHex(xorChecksum(HexCodec.hexToBytes(data)));
    }

    /**
     * Clears the repeater's encoder: 0x5C with prefix 00 and the repeater IMEI.
     */
    public static byte[] clearEncoder(String deviceId, String key) {
        return buildOptionalKeyFrame(deviceId, key, "00");
    }

    /**
     * Switches the tilt alarm: 0x5C with prefix 01 (on) or 02 (off) and no repeater IMEI.
     */
    public static byte[] setTiltAlarm(String deviceId, boolean enable) {
        return buildOptionalKeyFrame(deviceId, null, enable ? "01" : "02");
    }

    public static byte[] buildResetFrame(String deviceId) {
        // 34 is 0x22, sent with no data.
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 34), null);
    }

    public static byte[] setQuickOffset(String deviceId, int value) {
        // A single data byte only for 0-255. Larger or negative values print more digits and
        // lengthen the data.
        String join = "" + String.format("%02X", value);
        // 75 is 0x4B; readQuickOffset sends 0x4A.
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 75), join);
    }

    public static String startCalibrationPayload(String address, String prefix) {
        if (address.length() < 16) {
            for (int i = address.length(); i < 16; i++) {
                address = "0" + address;
            }
        }
        String data = "02";
        // Code 02 alone, checksum 02; saveCalibrationPayload sends 03 the same way.
        return address + prefix + HexCodec.byteToHex((byte) 2) + HexCodec.byteToHex(xorChecksum(HexCodec.hexToBytes(data)));
    }

    public static byte[] readImei(String deviceId) {
        // Command 08 with no data; setImei sends 09 with the text as hex.
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 8), null);
    }

    public static byte[] setRoute(String deviceId, int status) {
        String join = "";
        // 0 is sent as ASCII '0' (0x30). Any other status is sent as '1' (0x31).
        if (status == 0) {
            join = "30";
        } else {
            join = "31";
        }
        // 82 is 0x52; readRoute sends 81, 0x51.
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 82), join);
    }

    public static byte[] readChannel1(String deviceId) {
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 0x1C), null);
    }

    public static byte[] buildStartPacket(String deviceId, int value) {
        // Always eight hex digits, big-endian. Negative values appear in two's complement: -1
        // gives FFFFFFFF.
        String join = "" + String.format("%08X", value);
        // Always four data bytes, so the length byte is 04.
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 0x23), join);
    }

    public static byte[] setBoxDirection(String deviceId, String value) {
        String join = "" + HexCodec.stringToHex(value);
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 0x1B), join);
    }

    public static byte[] readChannel2(String deviceId) {
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 45), null);
    }

    public static byte[] setImei(String deviceId, String text) {
        String join = "" + HexCodec.stringToHex(text);
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 0x09), join);
    }

    public static byte[] readDiffForward(String deviceId) {
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 0x4E), null);
    }

    public static byte[] setDifference(String deviceId, String name) {
        String join = "" + HexCodec.stringToHex(name);
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 0x1F), join);
    }

    public static byte[] readDifference(String deviceId) {
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 0x1E), null);
    }

    public static byte[] setTransceiverImei(String deviceId, String value) {
        String join = "" + HexCodec.stringToHex(value);
        // 57 is 0x39; readTransceiverImei sends 56, 0x38.
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 57), join);
    }

    public static byte[] readTransceiverImei(String deviceId) {
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 56), null);
    }

    public static byte[] setDragAngle(String deviceId, String value) {
        String join = "" + HexCodec.stringToHex(value);
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 0x07), join);
    }

    public static byte[] readEmergency(String deviceId) {
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 85), null);
    }

    public static byte[] repeaterCommand(String deviceId, String data) {
        // 54 is 0x36; data is framed unchanged and must already be hex.
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 54), data);
    }

    public static String saveCalibrationPayload(String address, String prefix) {
        if (address.length() < 16) {
            for (int i = address.length(); i < 16; i++) {
                address = "0" + address;
            }
        }
        String data = "03";
        return address + prefix + HexCodec.byteToHex((byte) 3) + HexCodec.byteToHex(xorChecksum(HexCodec.hexToBytes(data)));
    }

    public static byte[] readDragAngle(String deviceId) {
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 6), null);
    }

    public static byte[] readNetwork(String deviceId) {
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 88), null);
    }

    public static byte[] setPhoneNumber(String deviceId, String data) {
        // data is framed unchanged under 0x61, so it must already be hex; readPhoneNumber sends
        // 0x60.
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 0x61), data);
    }

    public static byte[] readPhoneNumber(String deviceId) {
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 0x60), null);
    }

    public static byte[] setReceiveSms(String deviceId, String data) {
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 0x63), data);
    }

    public static byte[] readQuickOffset(String deviceId) {
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 0x4A), null);
    }

    public static byte[] setShortMessage(String deviceId, String seconds) {
        // The text is parsed as decimal and converted with intToBytes; non-numeric text throws
        // NumberFormatException.
        String join = "" + HexCodec.bytesToHex(HexCodec.intToBytes(Integer.parseInt(seconds)));
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 0x49), join);
    }

    public static byte[] readReceiveSms(String deviceId) {
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 0x62), null);
    }

    public static byte[] setStar(String deviceId, String clear_e0) {
        // The decimal string becomes one hex byte: "16" is sent as "10".
        String join = "" + String.format("%02X", Integer.valueOf(clear_e0));
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 0x34), join);
    }

    public static byte[] readRoute(String deviceId) {
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 81), null);
    }

    public static byte[] setSystemImei(String deviceId, String content) {
        String join = "" + HexCodec.stringToHex(content);
        // 65 is 0x41; readSystemImei sends 64, 0x40.
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 65), join);
    }

    public static byte[] readShortMessage(String deviceId) {
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 0x48), null);
    }

    public static byte[] setWorkMode(String deviceId, String content) {
        String join = "" + HexCodec.stringToHex(content);
        // 40 is 0x28 and readWorkMode sends 41, 0x29, so here the read code is one above the set
        // code. In the other read and set pairs in this class it is one below.
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 40), join);
    }

    public static byte[] readStar(String deviceId) {
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 0x33), null);
    }

    public static byte[] setNodeCount(String deviceId, String count) {
        String data = nodeCountPayload(count);
        // The payload is 36 hex characters, eighteen bytes, so the length byte is 12; the command
        // is 0x32, and readNodeCount sends 49, 0x31.
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 0x32), data);
    }

    public static byte[] readSystemImei(String deviceId) {
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 64), null);
    }

    public static byte[] setWorkType(String deviceId, String data) {
        // 94 is 0x5E; data is framed unchanged, and readWorkType sends 93, 0x5D.
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 94), data);
    }

    public static byte[] readWifi(String deviceId) {
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 66), null);
    }

    public static byte[] readWorkMode(String deviceId) {
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 41), null);
    }

    public static byte[] readNodeCount(String deviceId) {
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 49), null);
    }

    public static byte[] readWorkType(String deviceId) {
        return buildRawCommand(deviceId, HexCodec.byteToHex((byte) 93), null);
    }
}
