package com.ixderia.welsen.network;

import com.ixderia.welsen.Globals;

/**
 * Headers that the black box puts in front of each encoded frame. Every field is little-endian,
 * like the other ints the device sends.
 */
public class FrameHeader
{
	/**
	 * Live frame header (stream port), Globals.FRAME_INFO_2_SIZE = 36 bytes:
	 * length(int) vop(int) chid(int) timeStamp(long, ms) width(u16) height(u16) id(int) refId(int) codecId(int).
	 */
	public static class VIDEO_FRAME_HDR
	{
		private FRAME_COMMON members;
		private int width;
		private int height;
		private int id;
		private int refId;
		private int codecId;

		/** Parses the header from buf[0]. */
		public VIDEO_FRAME_HDR(byte[] buf)
		{
			members = new FRAME_COMMON(getInt(buf, 0), getInt(buf, 4), getInt(buf, 8), getLong(buf, 12));
			width = getShort(buf, 20);
			height = getShort(buf, 22);
			id = getInt(buf, 24);
			refId = getInt(buf, 28);
			codecId = getInt(buf, 32);
		}

		public static int getSize() { return Globals.FRAME_INFO_2_SIZE; }
		public FRAME_COMMON getMembers() { return members; }
		public int getWidth() { return width; }
		public int getHeight() { return height; }
		public int getId() { return id; }
		public int getRefId() { return refId; }
		public int getCodecId() { return codecId; }
	}

	/** The fields a live frame shares with every stream frame: payload length, type, channel, time. */
	public static class FRAME_COMMON
	{
		private int length;
		private int vop;
		private int chid;
		private long timeStamp;

		FRAME_COMMON(int length, int vop, int chid, long timeStamp)
		{
			this.length = length;
			this.vop = vop;
			this.chid = chid;
			this.timeStamp = timeStamp;
		}

		/** Payload bytes after the header. */
		public int getLength() { return length; }
		/** 0 = key (IDR) frame, 1 = P frame. */
		public int getVop() { return vop; }
		/** 0 front, 1 rear. */
		public int getChid() { return chid; }
		/** Milliseconds. */
		public long getTimeStamp() { return timeStamp; }
	}

	/**
	 * Recorded frame header (playback on the manager port), Globals.CFS_FRAME_SIZE = 44 bytes:
	 * framelength frameframeid framewidth frameheight framechannel (ints) msec(long) frameindex(int), 12 reserved.
	 */
	public static class CFS_FRAME
	{
		private int framelength;
		private int frameframeid;
		private int framewidth;
		private int frameheight;
		private int framechannel;
		private long msec;

		public CFS_FRAME(byte[] buf)
		{
			framelength = getInt(buf, 0);
			frameframeid = getInt(buf, 4);
			framewidth = getInt(buf, 8);
			frameheight = getInt(buf, 12);
			framechannel = getInt(buf, 16);
			msec = getLong(buf, 20);
		}

		public int getframelength() { return framelength; }
		/** 0 = key (IDR) frame, 1 = P frame. */
		public int getframeframeid() { return frameframeid; }
		public int getframewidth() { return framewidth; }
		public int getframeheight() { return frameheight; }
		public int getframechannel() { return framechannel; }
		/** Presentation time in ms from the start of the file. */
		public long getmsec() { return msec; }
	}

	private static int getInt(byte[] buf, int off)
	{
		return Protocol.ByteUtil.byte2int(Protocol.ByteUtil.divideByteArray(buf, off, 4), Protocol.ByteUtil.LITTLE_ENDIAN);
	}

	private static int getShort(byte[] buf, int off)
	{
		return Protocol.ByteUtil.byte2short(Protocol.ByteUtil.divideByteArray(buf, off, 2), Protocol.ByteUtil.LITTLE_ENDIAN);
	}

	private static long getLong(byte[] buf, int off)
	{
		return Protocol.ByteUtil.byte2long(Protocol.ByteUtil.divideByteArray(buf, off, 8), Protocol.ByteUtil.LITTLE_ENDIAN);
	}
}
