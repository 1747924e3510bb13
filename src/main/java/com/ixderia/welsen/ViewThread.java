/*
 * Runs a render thread that takes encoded frames from the DataManager queue, decodes them through
 * DecodeFrame into half-size RGB_565 bitmaps, and keeps the latest one as DataManager's before
 * image. While pause_thread is set, singleDraw paints that image instead. Live frames carry a
 * VIDEO_FRAME_HDR and are decoded only while isPlay holds. Other frames carry a CFS_FRAME header
 * and are either written to an AVI file in recording mode or decoded with timestamp pacing. The
 * control methods change enable_decoder, isWait and isPlay from other threads and notify this
 * object's monitor so a waiting loop wakes.
 */
package com.ixderia.welsen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.SurfaceHolder;

import com.ixderia.welsen.network.FrameHeader;
import com.ixderia.welsen.network.Protocol;

import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

public class ViewThread extends Thread implements Globals {
	private final String CLASS_NAME = "ViewThread.class";
	private DataManager dataManager = DataManager.getInstance();
	private Queue<DataManagerStructure.DrawImageInfo> drawImageQueue;
	private Queue<DataManagerStructure.EncodeDataAllInfo> encodeDataQueue;
	/**
	 * When set, the next pass that has a canvas drops the before image and the draw list, then
	 * clears the flag.
	 */
	private boolean channelChanged = false;
	private boolean doThread = false;
	/**
	 * When set, run waits on this object's monitor at the end of its current pass.
	 */
	private boolean isWait = false;
	private Canvas surfaceCanvas;
	private SurfaceHolder holder;
	DecodeFrame df; 
	private boolean clear_surfaceCanvas = false;
	long last_msec = 0;
	long last_tick = 0;
	long delay = 0;
	long g_test = 0;
	long g_test1 = SystemClock.elapsedRealtime();
	int g_frame_count = 0;
	int skip_count = 0;
	/**
	 * Cleared on the first pass that finds a before image, which also empties the queue of frames
	 * that piled up before the first picture.
	 */
	private boolean first_draw = true;
	private Timer pingTimer;
	/**
	 * When false, each pass clears the queue and closes the decoder. decoder_instance records
	 * whether openDecoder has run.
	 */
	private boolean enable_decoder = true;
	private boolean decoder_instance = false;
	/**
	 * Live frames are dropped while this is false. It also decides which handler singleDraw
	 * notifies and whether the 30-second ping is sent.
	 */
	private boolean isPlay = true;
	/**
	 * Holds the id of the last decoded live frame. The value -1 matches no frame, so the first
	 * frame decoded must have vop 0.
	 */
	int refid = -1;
	/**
	 * Counts down once per singleDraw call while ui_update_ok is set, and an update message goes
	 * out at 30, 20 and 10, so a reset to 30 yields three updates.
	 */
	int ui_update_count = 30;
	boolean ui_update_ok;
	boolean pause_thread;
	
	public ViewThread(Context context, SurfaceHolder holder, boolean player, int os, int enable1080p, boolean neon) {
		df = new DecodeFrame(os, enable1080p, neon);
		this.holder = holder;
		dataManager.setViewThread(this);
		ui_update_ok = true;
		pingTimer = new Timer();
		encodeDataQueue = dataManager.getAllEncodeData();
	}
	
	public void setHolder(SurfaceHolder holder) {
		this.holder = holder;
	}
	
	@Override
	public void run() {
		doThread = true;
		while (doThread) {
			// The whole pass runs while holding this monitor so that wait() is legal. resumeThread,
			// startPlayBackThread and stopThread call notify() to wake it; a stopped thread does
			// not wait.
			synchronized (this)
			{
				try {
					// The decoder opens lazily on the first enabled pass and closes once when
					// disabled.
					if( enable_decoder ) {
						if( !decoder_instance ) {
							df.openDecoder();
							decoder_instance = true;
						}
						drawCanvas();
					}
					else {
						encodeDataQueue.clear();
						if( decoder_instance ) {
							df.closeDecoder();
							decoder_instance = false;
						}
					} 
				} catch(Exception e) {
					if(e.getMessage() != null) {
						Log.e(CLASS_NAME, e.getMessage());
					}
				}
				if(isWait && doThread) {
					try { wait(); } catch(Exception e) { }
				}
			} // end synchronized
		}   	
        
		// Reached after stopThread clears doThread, so the decoder is released when the thread
		// exits.
		if( decoder_instance ) {
			df.closeDecoder();
			decoder_instance = false;
		}
	}
	
	/**
	 * Runs only while DataManager is not connected and sets connected after start(), so a repeated
	 * call cannot start the Thread twice. PingThread sends one ping after five seconds.
	 */
	public void startThread() {		
		if(!dataManager.isConnected()) {			
			PingThread ping = new PingThread();
			ping.start();
			// 30초 후, 30초마다 핑을 날려준다.
			pingTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if( isPlay ) {
						dataManager.getManagerSocket().sendPingCommand();
					}
				}
			}, 30000, 30000);
	
			if(!dataManager.getStreamSocket().isStarted())
			{ 
				dataManager.getStreamSocket().start();
			}			
			
			doThread = true;
			start();
			dataManager.setConnected(true);
		}
	}
	
	/**
	 * isWait is cleared before notify so the woken loop does not wait again. isPlay then turns
	 * false, so singleDraw sends progress to the playback handler.
	 */
	public void startPlayBackThread() {
		enable_decoder = true;
		pause_thread = false;
		
		if(!dataManager.getManagerSocket().isStarted())
		{
			dataManager.getManagerSocket().playback_start();
		}
		
		isWait = false;
		synchronized (this) {
			notify();
		}
		
		isPlay = false;
		ui_update_count = 30;
	}
	
	/**
	 * No notify is needed, because the loop waits after its current pass. If that pass begins
	 * after these writes, it clears the queue and closes the decoder before waiting.
	 */
	public void pauseThread() {
		enable_decoder = false;
		isWait = true;
		
		isPlay = false;
	}
	
	public void resumeThread() {
		enable_decoder = true;
		isWait = false;		
		isPlay = true;
		synchronized (this) {
			notify();
		}
	}
	
	public void pausePbThread() {
		enable_decoder = false;
		isWait = true;
	}
	
	
	/**
	 * Cancels the ping timer, which then takes no more tasks, and drops the stored image. It then
	 * wakes the loop so the loop sees doThread false, closes the decoder and exits.
	 */
	public void stopThread() {
		pingTimer.cancel();
		Log.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName()+"["+new Throwable().getStackTrace()[0].getLineNumber()+"] "
				+dataManager.getStreamSocket().stop());			
		
		dataManager.setBeforeImage(null);
		dataManager.getDrawImages().clear();
		doThread = false;
		synchronized (this) {
			notify();
		}
	}
	
	public void stopPlayBackThread() {
		dataManager.getManagerSocket().playback_stop();
	    	
		dataManager.setBeforeImage(null);
		dataManager.getDrawImages().clear();
	}
	
	public void setProgressbar(){
		ui_update_count = 30;
	}	
	
	/**
	 * The next 30 playback frames are decoded but not stored, and UI updates stay off until one is
	 * stored.
	 */
	public void setSkipCount() {
		skip_count = 30;
		ui_update_ok = false;
	}
	public void setPauseThread(boolean pause) {
		pause_thread = pause;
	}
		
	/**
	 * Empties the queue so frames buffered during the pause are not decoded.
	 */
	public void setPauseThread_reset() {
		encodeDataQueue.clear();
		pause_thread = false;
		
	}
	
	public void setAviClose() {
		dataManager.setRecordingStop(false);
		df.aviClose();
	}
	
	private void drawCanvas() {
		// While paused, the stored image is repainted about ten times a second instead of
		// decoding.
		if( pause_thread ) {
			singleDraw();
			try {
				sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		else
		{
			if( !encodeDataQueue.isEmpty() ) {
				DataManagerStructure.EncodeDataAllInfo encodedata = encodeDataQueue.poll();
				
				if( encodedata.get_is_live() ) {
					if( isPlay ){
						ui_update_ok = true;
						FrameHeader.VIDEO_FRAME_HDR fh = new FrameHeader.VIDEO_FRAME_HDR(encodedata.get_data());
					
						// Checks that the header size plus the payload length lie within the
						// received bytes before the payload is copied out.
						if (fitsIn(FrameHeader.VIDEO_FRAME_HDR.getSize(), fh.getMembers().getLength(), encodedata.get_data().length)
								&& fh.getWidth() > 1 && fh.getHeight() > 1) {
							byte[] encImageRawData =null;
						
							encImageRawData = Protocol.ByteUtil.divideByteArray(encodedata.get_data(), FrameHeader.VIDEO_FRAME_HDR.getSize(), fh.getMembers().getLength());
							Bitmap bitmap = Bitmap.createBitmap(fh.getWidth()/2, fh.getHeight()/2, Bitmap.Config.RGB_565);
						
							// decode key frames, or frames that reference the last decoded frame
							if (fh.getMembers().getVop() == 0 || fh.getRefId()== refid) {
								// Any other frame is dropped, so after a gap nothing new appears
								// until the next vop 0 frame. The decoded output is half size, so
								// a 1920x1080 frame gives a 960x540 bitmap.
								int res = df.decodeFrame(encImageRawData, bitmap, fh.getWidth(), fh.getHeight(), fh.getWidth()/2, fh.getHeight()/2, fh.getMembers().getChid()%4, fh.getCodecId(), fh.getMembers().getVop());
								if(res >= 0){
									refid = fh.getId();
									// The old bitmap is recycled before it is replaced. Drawing
									// happens on this same thread, so it never reads the recycled
									// one.
									if( dataManager.getBeforeImage() != null ) {
										dataManager.getBeforeImage().getImage().recycle();
										dataManager.setBeforeImage(null);
									}
									dataManager.setBeforeTime(getTime(fh.getMembers().getTimeStamp()));
									// resolution 2 for 1920-wide frames, 1 otherwise
									if( fh.getWidth() == 1920) {
										dataManager.setBeforeImage(new DataManagerStructure.DrawImageInfo(bitmap, fh.getMembers().getTimeStamp(), fh.getMembers().getChid(), 2));
									}
									else {
										dataManager.setBeforeImage(new DataManagerStructure.DrawImageInfo(bitmap, fh.getMembers().getTimeStamp(), fh.getMembers().getChid(), 1));
									}
								}
							}
						}
					}
				}
				else {
					// CFS frame header
					FrameHeader.CFS_FRAME fh = encodedata.get_header();
					byte[] frameBytes = encodedata.get_data();
					
					if(dataManager.isRecordingMode()) {
						// getRecordingFile marks a new file. It is cleared first so that aviOpen
						// runs once, sized from the first frame.
						if(dataManager.getRecordingFile()) {
							dataManager.setRecordingFile(false);
							df.aviOpen(dataManager.getRecordingTitle(), fh.getframewidth(), fh.getframeheight(),0);
						}
						if (fitsIn(0, fh.getframelength(), frameBytes.length)) {
							// Passes 1 as the last argument when the frame id is 0, otherwise 0.
							// Recorded frames are not decoded.
							df.aviWriteVideo(frameBytes, fh.getframelength(), fh.getmsec(), (fh.getframeframeid() == 0 ? 1:0));
						}
					}
					else if (fh.getframewidth() > 1 && fh.getframeheight() > 1)
					{
						Bitmap bitmap = Bitmap.createBitmap(fh.getframewidth()/2, fh.getframeheight()/2, Bitmap.Config.RGB_565);
						
						// Sleeps for the timestamp gap minus the time already spent since the
						// previous frame. For example, a 40 ms gap with 10 ms elapsed sleeps 30
						// ms, and a gap over 2000 ms is not waited for.
						delay = fh.getmsec() - last_msec;
						delay -= SystemClock.elapsedRealtime() - last_tick;
						if(delay > 2000) delay = 0;
						if(delay > 0) {
							try {
								sleep(delay);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}				
						}
						last_tick = SystemClock.elapsedRealtime();
						last_msec = fh.getmsec();					
						
						int res = df.decodeFrame(frameBytes, bitmap, fh.getframewidth(), fh.getframeheight(), fh.getframewidth()/2, fh.getframeheight()/2, fh.getframechannel()%4, 6, fh.getframeframeid());
						// The frame is decoded even while skip_count counts down, but it is kept
						// only once the count reaches zero.
						if(skip_count <= 0) {
							ui_update_ok = true;
							if(res >= 0) {
								if( dataManager.getBeforeImage() != null ) {
									dataManager.getBeforeImage().getImage().recycle();
									dataManager.setBeforeImage(null);
								}
								// resolution 2 for 1920-wide frames, 1 otherwise
								if( fh.getframewidth() == 1920) {
									dataManager.setBeforeImage(new DataManagerStructure.DrawImageInfo(bitmap, 0, fh.getframechannel(), 2));
								}
								else {
									dataManager.setBeforeImage(new DataManagerStructure.DrawImageInfo(bitmap, 0, fh.getframechannel(), 1));
								}
							}
						}else
							skip_count--;
					}// streaming END
				}
			}
		
			if(surfaceCanvas != null) {
				surfaceCanvas.drawColor(Color.BLACK);
				if(!dataManager.isRecordingMode()) {
					// Once an image exists on an unchanged channel, a pending camera-timeout timer
					// for that image's channel is cancelled.
					if(dataManager.getBeforeImage() != null && !channelChanged) {
						DataManagerStructure.TimeoutTimer timeoutTimer = dataManager.getCheckCameraTimeout_ch1(); 
						if( timeoutTimer != null ) {
							if(timeoutTimer.getCameraChannel() == dataManager.getBeforeImage().getCameraFlag()) {
								timeoutTimer.getTimer().cancel();
								dataManager.setCheckCameraTimeout_ch1(null);
							}
						}
						if( first_draw ) {
							first_draw = false;
							encodeDataQueue.clear();
						}
					}
					else {
						channelChanged = false;
						dataManager.setBeforeImage(null);
						dataManager.getDrawImages().clear();
						surfaceCanvas.drawColor(Color.BLACK);
						dataManager.getUpdatePlayerHandler();
					}
				}
			}	// if(surfaceCanvas != null ) end
		}
	}
	
	/**
	 * Adds in long so a large offset plus length cannot wrap. Offset 40 with length 100 fits size
	 * 140 but not 139.
	 */
	private static boolean fitsIn(long offset, long length, int size) {
		return offset >= 0 && length >= 0 && offset + length <= size;
	}
	
	private void singleDraw() {
		if( dataManager.getBeforeImage() != null && dataManager.getBeforeImage().getCameraFlag() == dataManager.getPlayChannel() ) {
			int width = dataManager.getDeviceWidth();
			int height = dataManager.getDeviceHeight();
			if( width < height ) {
				width = height;
				height = dataManager.getDeviceWidth();
			}
			Rect src = new Rect();
			Rect dst = new Rect();
			
			if( ui_update_count > 0 && ui_update_ok ) {
				
				if( (ui_update_count % 10) == 0 ) {
					if( isPlay ) {
						Handler handler = dataManager.getUpdatePlayerHandler();
						Message msg = handler.obtainMessage();
						msg.arg1 = PLAYER_UI_UPDATE;
						handler.sendMessage(msg);
					}
					else
					{
						// 재생중일때 프로그래스바 업데이트
						Handler handler = dataManager.getUpdatePlayBackHandler();
						Message msg = handler.obtainMessage();
						msg.arg1 = PLAYER_UI_UPDATE;
						handler.sendMessage(msg);
					}
				}
				ui_update_count--;
			}
			
			// Resolution 0 draws the bitmap unscaled. Resolutions 1 and 2 stretch a fixed source
			// rectangle (640x360 or 860x540) across the longer screen side at 16:9.
			switch( dataManager.getBeforeImage().getResolution()) {
			case 0:
				dataManager.setBeforeDrawInfo(dataManager.getBeforeImage());
				if(surfaceCanvas != null) surfaceCanvas.drawBitmap(dataManager.getBeforeImage().getImage(), 0, 0, null);
				break;
			case 1:
				dataManager.setBeforeDrawInfo(dataManager.getBeforeImage());
				src.left   = 0;
				src.top    = 0;
				src.right  = 640;
				src.bottom = 360;
				dst.left   = 0;
				dst.top    = 0;
				dst.right  = width;
				if( height >= 1080 ) {
					// The integer width/16*9 gives a 16:9 height, less a margin chosen by screen
					// height. For example, 1920x1080 gives 1080 - 50 = 1030, and 1280x720 gives
					// 720 - 30 = 690.
					dst.bottom = (width/16*9) - 50;
				}
				else if( height >= 720 ) {
					dst.bottom = (width/16*9) - 30;
				}
				else {
					dst.bottom = (width/16*9);
				}
				if(surfaceCanvas != null) surfaceCanvas.drawBitmap(dataManager.getBeforeImage().getImage(), src, dst, null);
				break;
			case 2:
				dataManager.setBeforeDrawInfo(dataManager.getBeforeImage());
				src.left   = 0;
				src.top    = 0;
				src.right  = 860;
				src.bottom = 540;
				dst.left   = 0;
				dst.top    = 0;
				dst.right  = width;
				if( height >= 1080 ) {
					dst.bottom = (width/16*9) - 50;
				}
				else if( height >= 720 ) {
					dst.bottom = (width/16*9) - 30;
				}
				else {
					dst.bottom = (width/16*9);
				}
				if(surfaceCanvas != null) surfaceCanvas.drawBitmap(dataManager.getBeforeImage().getImage(), src, dst, null);
				break;
			}
		}
	}
	
	/**
	 * Turns a millisecond timestamp into a time of day after today's date. For example, 3,723,000
	 * ms is 3723 s, shown as "01:02:03", and each single-digit field gets a leading zero.
	 */
	private String getTime(long timeStamp) {
		long time = timeStamp / 1000;
		long sec = 0, min = 0, hour = 0;
		
		sec = time % 60;
		time = time / 60;
		min = time % 60;
		hour = (time /60) % 60;
		String returnTime = String.valueOf(DateFormat.format("yyyy-MM-dd ", System.currentTimeMillis()));
		if((hour /10) <= 0) returnTime += "0";
		returnTime += String.valueOf(hour)+":";
		if((min /10) <= 0) returnTime += "0";
		returnTime += String.valueOf(min)+":";
		if((sec /10) <= 0) returnTime += "0";
		returnTime += String.valueOf(sec);
		return returnTime;
	}
	
	public boolean isChannelChanged() {
		return channelChanged;
	}

	public void setChannelChanged(boolean channelChanged) {
		this.channelChanged = channelChanged;
	}

	public DataManagerStructure.DrawImageInfo getBeforeImage() {
		return dataManager.getBeforeImage();
	}

	public void setBeforeImage(DataManagerStructure.DrawImageInfo beforeImage) {
		this.dataManager.setBeforeImage(beforeImage);
	}

	public String getBeforeTime() {
		return dataManager.getBeforeTime();
	}

	public void setBeforeTime(String beforeTime) {
		this.dataManager.setBeforeTime(beforeTime);
	}
	
	public boolean isDoThread() {
		return doThread;
	}

	public void setDoThread(boolean doThread) {
		this.doThread = doThread;
	}	
	
	public void sampleDraw(Bitmap bitmap) {
		surfaceCanvas.drawBitmap(bitmap, 0, 0, null);
	}

	public void clearSurfaceCanvas() {
		dataManager.setBeforeImage(null);
	}
	
	/**
	 * Sends a single ping five seconds after startThread.
	 */
	class PingThread extends Thread {
		@Override
		public void run() {
			try {
				sleep(5000);
			} catch(InterruptedException e) {
				e.printStackTrace();
			}
			
			dataManager.getManagerSocket().sendPingCommand();
		}
	}
}
