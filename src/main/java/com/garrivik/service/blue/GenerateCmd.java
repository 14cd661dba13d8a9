/*
 * Builds command frames for a Bluetooth module as hex strings, then converts them to bytes. Each
 * of the four builders follows the same sequence: the FAAF header, D1, the device number, the
 * command bytes, a one-byte checksum over everything before it, and the 0D0A trailer. Each builder
 * logs the finished hex and returns it through ByteUtils.hexTobyte. The builders differ only in
 * their command bytes.
 */
package com.garrivik.service.blue;

import android.util.Log;

import com.garrivik.utils.ByteUtils;

public class GenerateCmd {
	public static String TAG = GenerateCmd.class.getSimpleName();
	/**
	 * 蓝牙模块GZ
	 */
	public static String BDYGZZ = "GZ";
	public static String HEAD = "FAAF";
	public static String END = "0D0A";
	public static String GZZ = "D1";
	
	/**
	 * 心跳包
	 */
	public static byte[] getHeartbeat(String blueToothNo){
		String cmd = HEAD;
		cmd += GZZ;
		// Long.parseLong throws NumberFormatException for an empty or non-numeric device number,
		// so no frame is produced. Otherwise the value is right-aligned in a 16-character field.
		cmd += String.format("%16d", Long.parseLong(blueToothNo));
		cmd += "01";
		cmd += "00";
		// The checksum is computed before END is appended, so it covers the header through the
		// command bytes but not the trailer.
		byte sum = ByteUtils.getCheckSum(ByteUtils.hexTobyte(cmd));
		cmd += ByteUtils.byte2hex(sum);
		cmd += END;
		Log.d(TAG, "GenerateCmd "+cmd);
		return ByteUtils.hexTobyte(cmd);
	}
	
	/**
	 * 启动采集
	 */
	public static byte[] enableData(String blueToothNo){
		String cmd = HEAD;
		cmd += GZZ;
		cmd += String.format("%16d", Long.parseLong(blueToothNo));
		cmd += "03";
		cmd += "01";
		// This frame carries three command bytes after the device number, where the other builders
		// carry two.
		cmd += "31";
		byte sum = ByteUtils.getCheckSum(ByteUtils.hexTobyte(cmd));
		cmd += ByteUtils.byte2hex(sum);
		cmd += END;
		Log.d(TAG, "GenerateCmd "+cmd);
		return ByteUtils.hexTobyte(cmd);
	}
	
	/**
	 * 开始校磁
	 */
	public static byte[] startDeclinationCorrecting(String blueToothNo){
		String cmd = HEAD;
		cmd += GZZ;
		cmd += String.format("%16d", Long.parseLong(blueToothNo));
		cmd += "15";
		cmd += "00";
		byte sum = ByteUtils.getCheckSum(ByteUtils.hexTobyte(cmd));
		cmd += ByteUtils.byte2hex(sum);
		cmd += END;
		Log.d(TAG, "GenerateCmd "+cmd);
		return ByteUtils.hexTobyte(cmd);
	}
	
	/**
	 * 完成校磁
	 */
	public static byte[] finishDeclinationCorrecting(String blueToothNo){
		String cmd = HEAD;
		cmd += GZZ;
		cmd += String.format("%16d", Long.parseLong(blueToothNo));
		cmd += "16";
		cmd += "00";
		byte sum = ByteUtils.getCheckSum(ByteUtils.hexTobyte(cmd));
		cmd += ByteUtils.byte2hex(sum);
		cmd += END;
		Log.d(TAG, "GenerateCmd "+cmd);
		return ByteUtils.hexTobyte(cmd);
	}
}
