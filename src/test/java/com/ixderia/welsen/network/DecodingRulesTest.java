/*
 * Checks three decoding helpers against hand-built inputs: the camera-flag converters in
 * Utilities, ByteUtil.byte2long in both byte orders, and SocketClient.splitKey reading key=value
 * lines from its str field.
 */
package com.ixderia.welsen.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ixderia.welsen.Utilities;

import org.junit.Test;

/** The byte, key=value and camera-flag decoding helpers. */
public class DecodingRulesTest {
	@Test
	public void cameraFlagsLeaveTheSpareSlotsZero() {
		// 0b1010 sets bits 1 and 3, so the expected array lists those bit positions in order and
		// leaves the remaining slots 0.
		assertArrayEquals(new int[] { 1, 3, 0, 0 }, Utilities.convCameraFlagToNumber(0b1010));
		int[] two = new int[16];
		two[1] = 2;
		// 0b101 sets bits 0 and 2, so the 16-slot result holds 0 then 2, with every other slot 0.
		assertArrayEquals(two, Utilities.convCameraFlagToNumber16(0b101));
	}

	@Test
	public void eightBytesGiveTheWholeLong() {
		byte[] b = { 1, 2, 3, 4, 5, 6, 7, 8 };
		assertEquals(0x0102030405060708L, Protocol.ByteUtil.byte2long(b, Protocol.ByteUtil.BIG_ENDIAN));
		assertEquals(0x0807060504030201L, Protocol.ByteUtil.byte2long(b, Protocol.ByteUtil.LITTLE_ENDIAN));
	}

	@Test
	public void aLastLineWithoutNewlineEndsTheKeys() {
		SocketClient c = new SocketClient();
		c.str = "model=WS_6000HD\nver=2.0.0.0";
		// Each splitKey call consumes one line and returns 0; the second line has no trailing
		// newline but still yields its value in cont, and a third call returns -1.
		assertEquals(0, c.splitKey());
		assertEquals(0, c.splitKey());
		assertEquals("2.0.0.0", c.cont);
		assertEquals(-1, c.splitKey());
	}
}
