package com.ixderia.welsen;

import android.graphics.Bitmap;
import android.util.Log;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Decodes the black box's H.264 frames (pure Java, jcodec) into half-size bitmaps, one stateful
 * decoder per channel, and writes saved clips as RIFF AVI files (one H.264 video stream plus an
 * idx1 index).
 */
public class DecodeFrame {
	private final String CLASS_NAME = "DecodeFrame.class";
	private static final int CODEC_H264 = 6;
	private static final int CHANNELS = 4;
	/** Bytes before the first movi chunk: RIFF, hdrl (avih, strl with strh and strf) and the movi list header. */
	private static final int AVI_HEADER_SIZE = 224;
	/** File offset of the "movi" fourcc; idx1 offsets count from here. */
	private static final int AVI_MOVI_OFFSET = 220;
	private static final int AVIIF_KEYFRAME = 0x10;

	private H264Decoder[] decoders;

	private RandomAccessFile avi;
	private ByteBuffer aviIndex;
	private int aviFrames;
	private int aviWidth;
	private int aviHeight;
	private int aviMaxChunk;
	private long aviFirstMsec;
	private long aviLastMsec;

	/** os, enable1080p and neon tuned the native decoder; the Java decoder needs none of them. */
	public DecodeFrame(int os, int enable1080p, boolean neon) {
	}

	public int openDecoder() {
		decoders = new H264Decoder[CHANNELS];
		for (int i = 0; i < CHANNELS; i++) {
			decoders[i] = new H264Decoder();
		}
		return 0;
	}

	public int closeDecoder() {
		decoders = null;
		return 0;
	}

	/**
	 * Decodes one Annex-B access unit of the channel's stream and draws it, scaled to dstW x dstH,
	 * into out. Returns 0 when out holds the picture, -1 when the frame cannot be decoded (decoder
	 * closed, codec other than H.264, no key frame seen yet, or a broken frame).
	 */
	public int decodeFrame(byte[] enc, Bitmap out, int srcW, int srcH, int dstW, int dstH, int channel, int codecId, int frameType) {
		if (decoders == null || codecId != CODEC_H264 || channel < 0 || channel >= CHANNELS) {
			return -1;
		}
		Picture pic;
		try {
			pic = decoders[channel].decodeFrame(ByteBuffer.wrap(enc),
					Picture.create((srcW + 15) & ~15, (srcH + 15) & ~15, ColorSpace.YUV420J).getData());
		} catch (RuntimeException e) {
			Log.e(CLASS_NAME, "decode failed: " + e);
			return -1;
		}
		if (pic == null) {
			return -1;
		}
		// Full-range BT.601 (JPEG) YUV, as the black box's encoder takes it. jcodec keeps samples as
		// signed bytes offset by -128, so U and V are already centred on 0.
		byte[] yPlane = pic.getPlaneData(0);
		byte[] uPlane = pic.getPlaneData(1);
		byte[] vPlane = pic.getPlaneData(2);
		int stride = pic.getPlaneWidth(0);
		int cStride = pic.getPlaneWidth(1);
		int w = Math.min(srcW, pic.getWidth());
		int h = Math.min(srcH, pic.getHeight());
		int[] pixels = new int[dstW * dstH];
		for (int y = 0; y < dstH; y++) {
			int sy = y * h / dstH;
			for (int x = 0; x < dstW; x++) {
				int sx = x * w / dstW;
				int luma = yPlane[sy * stride + sx] + 128;
				int u = uPlane[(sy >> 1) * cStride + (sx >> 1)];
				int v = vPlane[(sy >> 1) * cStride + (sx >> 1)];
				int r = clip(luma + ((91881 * v) >> 16));
				int g = clip(luma - ((22554 * u + 46802 * v) >> 16));
				int b = clip(luma + ((116130 * u) >> 16));
				pixels[y * dstW + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
			}
		}
		out.setPixels(pixels, 0, dstW, 0, 0, dstW, dstH);
		return 0;
	}

	private static int clip(int value) {
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}

	/** Starts an AVI file for frames of width x height; audio (the fourth argument) is not recorded. */
	public synchronized int aviOpen(String path, int width, int height, int audio) {
		aviClose();
		try {
			avi = new RandomAccessFile(path, "rw");
			avi.setLength(0);
			avi.write(new byte[AVI_HEADER_SIZE]);
		} catch (Exception e) {
			Log.e(CLASS_NAME, "aviOpen " + path + ": " + e);
			avi = null;
			return -1;
		}
		aviIndex = ByteBuffer.allocate(16 * 1024).order(ByteOrder.LITTLE_ENDIAN);
		aviFrames = 0;
		aviWidth = width;
		aviHeight = height;
		aviMaxChunk = 0;
		return 0;
	}

	/** Appends one encoded frame as a "00dc" chunk; keyFlag 1 marks a key frame in the index. */
	public synchronized int aviWriteVideo(byte[] data, int len, long msec, int keyFlag) {
		if (avi == null) {
			return -1;
		}
		try {
			long pos = avi.getFilePointer();
			ByteBuffer chunk = ByteBuffer.allocate(8 + len + (len & 1)).order(ByteOrder.LITTLE_ENDIAN);
			chunk.put(fourcc("00dc")).putInt(len).put(data, 0, len);
			avi.write(chunk.array());
			if (aviIndex.remaining() < 16) {
				aviIndex = ByteBuffer.allocate(aviIndex.capacity() * 2).order(ByteOrder.LITTLE_ENDIAN).put((ByteBuffer) aviIndex.flip());
			}
			aviIndex.put(fourcc("00dc")).putInt(keyFlag == 1 ? AVIIF_KEYFRAME : 0).putInt((int) (pos - AVI_MOVI_OFFSET)).putInt(len);
		} catch (Exception e) {
			Log.e(CLASS_NAME, "aviWriteVideo: " + e);
			return -1;
		}
		if (aviFrames == 0) {
			aviFirstMsec = msec;
		}
		aviLastMsec = msec;
		aviFrames++;
		aviMaxChunk = Math.max(aviMaxChunk, len);
		return 0;
	}

	/** Writes the idx1 index and the headers, and closes the file. Does nothing if no AVI is open. */
	public synchronized int aviClose() {
		if (avi == null) {
			return 0;
		}
		int rtn = 0;
		try {
			int moviEnd = (int) avi.getFilePointer();
			avi.write(fourcc("idx1"));
			avi.write(le(aviIndex.position()));
			avi.write(aviIndex.array(), 0, aviIndex.position());
			int fileSize = (int) avi.getFilePointer();
			// Frame time from the recorded timestamps; 10 frames/s if they give none.
			int usPerFrame = 100000;
			if (aviFrames > 1 && aviLastMsec > aviFirstMsec) {
				usPerFrame = (int) ((aviLastMsec - aviFirstMsec) * 1000 / (aviFrames - 1));
			}
			ByteBuffer h = ByteBuffer.allocate(AVI_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
			h.put(fourcc("RIFF")).putInt(fileSize - 8).put(fourcc("AVI "));
			h.put(fourcc("LIST")).putInt(192).put(fourcc("hdrl"));
			h.put(fourcc("avih")).putInt(56).putInt(usPerFrame).putInt(0).putInt(0).putInt(AVIIF_KEYFRAME)
					.putInt(aviFrames).putInt(0).putInt(1).putInt(aviMaxChunk).putInt(aviWidth).putInt(aviHeight)
					.putInt(0).putInt(0).putInt(0).putInt(0);
			h.put(fourcc("LIST")).putInt(116).put(fourcc("strl"));
			h.put(fourcc("strh")).putInt(56).put(fourcc("vids")).put(fourcc("H264")).putInt(0).putShort((short) 0).putShort((short) 0)
					.putInt(0).putInt(usPerFrame).putInt(1000000).putInt(0).putInt(aviFrames).putInt(aviMaxChunk).putInt(-1).putInt(0)
					.putShort((short) 0).putShort((short) 0).putShort((short) aviWidth).putShort((short) aviHeight);
			h.put(fourcc("strf")).putInt(40).putInt(40).putInt(aviWidth).putInt(aviHeight).putShort((short) 1).putShort((short) 24)
					.put(fourcc("H264")).putInt(aviWidth * aviHeight * 3).putInt(0).putInt(0).putInt(0).putInt(0);
			h.put(fourcc("LIST")).putInt(moviEnd - AVI_MOVI_OFFSET).put(fourcc("movi"));
			avi.seek(0);
			avi.write(h.array());
		} catch (Exception e) {
			Log.e(CLASS_NAME, "aviClose: " + e);
			rtn = -1;
		}
		try {
			avi.close();
		} catch (Exception e) {
		}
		avi = null;
		return rtn;
	}

	private static byte[] fourcc(String code) {
		return code.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
	}

	private static byte[] le(int value) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
	}
}
