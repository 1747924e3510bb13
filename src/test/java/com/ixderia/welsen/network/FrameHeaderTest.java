/*
 * Writes each frame header's fields into a little-endian buffer in header order, then checks that
 * every getter reads its value back.
 */
package com.ixderia.welsen.network;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/** Both frame headers are little-endian at the offsets of the shared spec. */
public class FrameHeaderTest {
	@Test
	public void liveHeaderParsesEveryField() {
		ByteBuffer b = ByteBuffer.allocate(FrameHeader.VIDEO_FRAME_HDR.getSize()).order(ByteOrder.LITTLE_ENDIAN);
		// Field order and widths: length, vop, chid (4 each), timeStamp (8), width and height (2
		// each), id, refId and codecId (4 each), totalling 36 bytes.
		b.putInt(1234).putInt(1).putInt(1).putLong(5000000000L).putShort((short) 40000).putShort((short) 240)
				.putInt(77).putInt(76).putInt(6);
		FrameHeader.VIDEO_FRAME_HDR h = new FrameHeader.VIDEO_FRAME_HDR(b.array());
		assertEquals(36, FrameHeader.VIDEO_FRAME_HDR.getSize());
		assertEquals(1234, h.getMembers().getLength());
		assertEquals(1, h.getMembers().getVop());
		assertEquals(1, h.getMembers().getChid());
		// 5000000000 does not fit in an int, so this needs all 8 bytes of the timestamp.
		assertEquals(5000000000L, h.getMembers().getTimeStamp());
		// The 16-bit pattern of 40000 is negative as a signed short, so the getter must widen it
		// unsigned.
		assertEquals(40000, h.getWidth()); // unsigned 16-bit
		assertEquals(240, h.getHeight());
		assertEquals(77, h.getId());
		assertEquals(76, h.getRefId());
		assertEquals(6, h.getCodecId());
	}

	@Test
	public void recordedHeaderParsesEveryField() {
		ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		// 4294967396 is 2^32 + 100, so the msec field only reads back correctly if both 32-bit
		// halves are combined.
		b.putInt(999999).putInt(0).putInt(320).putInt(240).putInt(1).putLong(4294967396L).putInt(12);
		FrameHeader.CFS_FRAME h = new FrameHeader.CFS_FRAME(b.array());
		assertEquals(999999, h.getframelength());
		assertEquals(0, h.getframeframeid());
		assertEquals(320, h.getframewidth());
		assertEquals(240, h.getframeheight());
		assertEquals(1, h.getframechannel());
		assertEquals(4294967396L, h.getmsec());
	}
}
