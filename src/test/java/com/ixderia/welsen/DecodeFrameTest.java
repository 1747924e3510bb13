/*
 * Tests DecodeFrame with H.264 frames that jcodec's H264Encoder produces at run time, so no sample
 * file is needed. decodeFrame must refuse unreadable bytes, a P frame before any key frame and
 * codec 5, and must then draw the encoded colour into a smaller bitmap. The AVI writer must store
 * every frame in movi with one idx1 entry each.
 */
package com.ixderia.welsen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DecodeFrameTest {
	/** Encodes count frames of one colour (the first a key frame) as Annex-B access units. */
	private static byte[][] encode(int count, int r, int g, int b) {
		H264Encoder enc = H264Encoder.createH264Encoder();
		// The RGB plane holds signed bytes, each one the value minus 128, so red 200 is stored as
		// 72.
		Picture rgb = Picture.create(64, 48, ColorSpace.RGB);
		byte[] px = rgb.getPlaneData(0);
		for (int i = 0; i < px.length; i += 3) {
			px[i] = (byte) (r - 128);
			px[i + 1] = (byte) (g - 128);
			px[i + 2] = (byte) (b - 128);
		}
		byte[][] frames = new byte[count][];
		// Every frame is encoded from the same picture; the first call yields the key frame.
		for (int i = 0; i < count; i++) {
			Picture p = Picture.create(64, 48, ColorSpace.YUV420J);
			ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420J).transform(rgb, p);
			ByteBuffer out = enc.encodeFrame(p, ByteBuffer.allocate(enc.estimateBufferSize(p))).getData();
			frames[i] = new byte[out.remaining()];
			out.get(frames[i]);
		}
		return frames;
	}

	@Test
	public void refusesWhatItCannotDecodeAndDrawsTheRest() {
		byte[][] frames = encode(2, 200, 40, 60);
		DecodeFrame df = new DecodeFrame(4, 4, false);
		df.openDecoder();
		Bitmap out = Bitmap.createBitmap(32, 24, Bitmap.Config.RGB_565);
		// A start code followed by bytes that form no decodable picture.
		byte[] garbage = {0, 0, 0, 1, 0x65, 1, 2, 3, 4, 5, 6, 7};
		// The 64x48 source is scaled into the 32x24 bitmap. The next-to-last argument is the codec
		// (6 works, 5 is refused) and the last marks a key frame (0) or a P frame (1).
		assertTrue(df.decodeFrame(garbage, out, 64, 48, 32, 24, 0, 6, 0) < 0);
		assertTrue(df.decodeFrame(frames[1], out, 64, 48, 32, 24, 0, 6, 1) < 0); // P frame before any key frame
		assertTrue(df.decodeFrame(frames[0], out, 64, 48, 32, 24, 0, 5, 0) < 0); // not H.264
		// Once the key frame has decoded, the P frame that follows it decodes too.
		assertEquals(0, df.decodeFrame(frames[0], out, 64, 48, 32, 24, 0, 6, 0));
		assertEquals(0, df.decodeFrame(frames[1], out, 64, 48, 32, 24, 0, 6, 1));
		int c = out.getPixel(10, 10);
		// A tolerance of 12 per channel allows for YUV conversion and RGB_565 rounding.
		assertTrue(Integer.toHexString(c), Math.abs(Color.red(c) - 200) < 12 && Math.abs(Color.green(c) - 40) < 12 && Math.abs(Color.blue(c) - 60) < 12);
	}

	@Test
	public void aviHoldsEveryFrameAndAnIndex() throws Exception {
		byte[][] frames = encode(3, 90, 90, 90);
		File file = File.createTempFile("clip", ".avi");
		DecodeFrame df = new DecodeFrame(4, 4, false);
		df.aviOpen(file.getPath(), 64, 48, 0);
		for (int i = 0; i < 3; i++) {
			// Timestamps 0, 100 and 200 ms; only the first frame is flagged as a key frame.
			df.aviWriteVideo(frames[i], frames[i].length, i * 100L, i == 0 ? 1 : 0);
		}
		df.aviClose();

		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", fourcc(b, 0));
		// The RIFF size counts every byte after the first 8.
		assertEquals(b.limit() - 8, b.getInt(4));
		assertEquals("AVI ", fourcc(b, 8));
		// 100 ms between frames gives 100000 microseconds per frame in the avih header.
		assertEquals(100000, b.getInt(32)); // 100 ms a frame
		assertEquals(3, b.getInt(48)); // avih total frames
		// The movi fourcc sits at fixed offset 220. Its list size, just before it at movi - 4,
		// counts from the fourcc, so movi plus that size lands on idx1.
		int movi = 220;
		assertEquals("movi", fourcc(b, movi));
		int idx1 = movi + b.getInt(movi - 4);
		assertEquals("idx1", fourcc(b, idx1));
		assertEquals(3 * 16, b.getInt(idx1 + 4));
		for (int i = 0; i < 3; i++) {
			int e = idx1 + 8 + i * 16;
			// Each idx1 entry is 16 bytes: chunk id, flags, offset and size. 0x10 is the AVI
			// key-frame flag, and the offset is measured from the movi fourcc.
			assertEquals(i == 0 ? 0x10 : 0, b.getInt(e + 4));
			int chunk = movi + b.getInt(e + 8);
			assertEquals("00dc", fourcc(b, chunk));
			assertEquals(frames[i].length, b.getInt(e + 12));
			assertEquals(frames[i].length, b.getInt(chunk + 4));
			// Chunk data starts 8 bytes after the chunk id; byte 4 of the frame shows the payload
			// was copied in place.
			assertEquals(frames[i][4], b.get(chunk + 8 + 4));
		}
	}

	private static String fourcc(ByteBuffer b, int at) {
		return new String(new byte[] {b.get(at), b.get(at + 1), b.get(at + 2), b.get(at + 3)});
	}
}
