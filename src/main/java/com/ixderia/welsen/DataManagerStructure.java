package com.ixderia.welsen;

import android.graphics.Bitmap;

import com.ixderia.welsen.network.FrameHeader;

import java.util.Timer;

/**
 * Value classes shared by the sockets, the decoder thread and the screens.
 */
public interface DataManagerStructure {

	/**
	 * A picture to show: its bitmap, time stamp, camera channel and resolution (0 unscaled, 1
	 * normal, 2 for 1920-wide frames).
	 */
	final class DrawImageInfo {
		private Bitmap image;
		private long timeStamp;
		private int cameraFlag;
		private int resolution;

		public DrawImageInfo(Bitmap image, long timeStamp, int cameraFlag, int resolution) {
			this.image = image;
			this.timeStamp = timeStamp;
			this.cameraFlag = cameraFlag;
			this.resolution = resolution;
		}

		public Bitmap getImage() {
			return image;
		}

		public int getCameraFlag() {
			return cameraFlag;
		}

		public int getResolution() {
			return resolution;
		}
	}

	/**
	 * One encoded frame. A live frame holds the VIDEO_FRAME_HDR bytes followed by the payload; a
	 * recorded frame holds its CFS_FRAME header and the payload alone.
	 */
	final class EncodeDataAllInfo {
		private boolean is_live;
		private FrameHeader.CFS_FRAME header;
		private byte[] data;

		public EncodeDataAllInfo(byte[] data) {
			this.is_live = true;
			this.data = data;
		}

		public EncodeDataAllInfo(FrameHeader.CFS_FRAME header, byte[] data) {
			this.is_live = false;
			this.header = header;
			this.data = data;
		}

		public boolean get_is_live() {
			return is_live;
		}

		public byte[] get_data() {
			return data;
		}

		public FrameHeader.CFS_FRAME get_header() {
			return header;
		}
	}

	final class EncodeDataInfo {
	}

	/**
	 * The pending no-video timer of a camera channel.
	 */
	final class TimeoutTimer {
		private Timer timer;
		private int cameraChannel;

		public TimeoutTimer(Timer timer, int cameraChannel) {
			this.timer = timer;
			this.cameraChannel = cameraChannel;
		}

		public Timer getTimer() {
			return timer;
		}

		public int getCameraChannel() {
			return cameraChannel;
		}
	}
}
