package com.garrivik.app.service.blue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.util.HexCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The command frames sent to the devices: FA AF, the device type, the IMEI in 8 bytes, the
 * command, the data length and data, the byte sum of all that, 0D 0A.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceFramesTest {

	private static int sum(byte[] frame, int end) {
		int sum = 0;
		for (int i = 0; i < end; i++)
			sum += frame[i] & 0xff;
		return sum & 0xff;
	}

	@Test
	public void frameLayoutAndChecksum() {
		byte[] frame = BlueCommand.setImei("5010000000000049", "12");
		assertEquals("FAAFD25010000000000049" + "09" + "02" + "3132", HexCodec.bytesToHex(frame).substring(0, 30));
		assertEquals(sum(frame, frame.length - 3), frame[frame.length - 3] & 0xff);
		assertTrue(HexCodec.bytesToHex(frame).endsWith("0D0A"));
		// A frame without data has length 00.
		assertEquals("00", HexCodec.bytesToHex(BlueCommand.readImei("2010000000000001")).substring(24, 26));
	}

	@Test
	public void deviceTypeComesFromTheImei() {
		assertEquals("D1", HexCodec.bytesToHex(BlueCommand.readWifi("2010000000000001")).substring(4, 6));
		assertEquals("D5", HexCodec.bytesToHex(BlueCommand.readWifi("6010000000000001")).substring(4, 6));
		assertEquals("D3", HexCodec.bytesToHex(BlueCommand.readWifi("8010000000000001")).substring(4, 6));
	}

	@Test
	public void splitFrameKeepsDataOnlyWithAGoodCheckCode() {
		String frame = HexCodec.bytesToHex(BlueCommand.setShortMessage("2010000000000001", "300"));
		String[] parts = BlueCommand.splitFrame(frame);
		assertEquals("49", parts[3]);
		assertEquals("2C010000", parts[5]);
		assertEquals("0D0A", parts[7]);
		String corrupt = frame.substring(0, 26) + "2D" + frame.substring(28);
		assertNull(BlueCommand.splitFrame(corrupt)[5]);
	}

	@Test
	public void eachChannelHasItsOwnCommands() {
		assertEquals("1C", HexCodec.bytesToHex(BlueCommand.readChannel1("2010000000000001")).substring(22, 24));
		assertEquals("1D", HexCodec.bytesToHex(BlueCommand.setChannel1("2010000000000001", 4)).substring(22, 24));
		assertEquals("2D", HexCodec.bytesToHex(BlueCommand.readChannel2("2010000000000001")).substring(22, 24));
		assertEquals("2E", HexCodec.bytesToHex(BlueCommand.setChannel2("2010000000000001", 4)).substring(22, 24));
	}
}
