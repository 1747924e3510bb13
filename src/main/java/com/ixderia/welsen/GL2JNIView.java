package com.ixderia.welsen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The full-screen video view of the player and playback screens. Every FRAME_INTERVAL ms it takes
 * the newest decoded frame of the selected channel (DataManager's before image, written by the
 * ViewThread) or a picture put on DataManager.getDrawImages() (the no-video picture) and draws it
 * scaled to the view with a Canvas. It also starts or resumes the ViewThread that the overlay's
 * surface view stored in DataManager, and pauses it again in onPause.
 */
public class GL2JNIView extends View implements Globals {
	private final String CLASS_NAME = "GL2JNIView.class";
	private static final int FRAME_INTERVAL = 40;
	/** The newest view; an older one stops its updates once a new one is built. */
	private static GL2JNIView currentView;

	private DataManager dataManager = DataManager.getInstance();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean isPlay = true;
	private int channel = 0;
	private boolean running;
	private boolean joinThread;
	/** Frames still to report PLAYER_UI_UPDATE for; kept for whichever view shows the next frames. */
	private static int ui_update_count;
	/** The before image last taken, and the copy of the picture on screen. */
	private DataManagerStructure.DrawImageInfo lastFrame;
	private Bitmap shownImage;
	private final Rect dst = new Rect();

	private final Runnable update = new Runnable() {
		@Override
		public void run() {
			if (!running || currentView != GL2JNIView.this) {
				return;
			}
			if (joinThread) {
				joinThread = false;
				joinViewThread();
			}
			updateImage();
			handler.postDelayed(this, FRAME_INTERVAL);
		}
	};

	public GL2JNIView(Context context) {
		super(context);
		currentView = this;
		setBackgroundColor(Color.BLACK);
	}

	/** Clears the picture and (re)starts the updates, e.g. after construction or a channel change. */
	public void init_view() {
		lastFrame = null;
		shownImage = null;
		start();
		invalidate();
	}

	public void onResume() {
		start();
	}

	public void onPause() {
		running = false;
		if (currentView == this) {
			currentView = null;
		}
		handler.removeCallbacks(update);
		ViewThread viewThread = dataManager.getViewThread();
		if (viewThread != null) {
			// as the surface views do when their surface goes away
			if (isPlay) {
				viewThread.pauseThread();
			} else {
				viewThread.pausePbThread();
			}
		}
	}

	/** true: live view (player handler); false: playback (playback handler). */
	public void setPlayMode(boolean play) {
		isPlay = play;
	}

	/** The next frames shown send PLAYER_UI_UPDATE (three times, as ViewThread.setProgressbar). */
	public void setUIUpdate() {
		ui_update_count = 30;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	/** true while encoded frames are still queued for decoding. */
	public boolean getbpushFrame() {
		return !dataManager.getAllEncodeData().isEmpty();
	}

	/** Finishes the AVI file being saved. */
	public void setAviStop() {
		ViewThread viewThread = dataManager.getViewThread();
		if (viewThread != null) {
			viewThread.setAviClose();
		}
	}

	/** Called from DataManager.callRender (any thread) when frames arrive. */
	public void requestRender() {
		postInvalidate();
	}

	/**
	 * Saves the picture on screen as base + ".jpg" (':' becomes '.'), adding digits until the name
	 * is unused, as JPEG quality 100. Returns the file path, or null if nothing was saved.
	 */
	public String screenshot(String base) {
		Bitmap image = shownImage;
		if (image == null) {
			Log.e(CLASS_NAME, "no picture to save");
			return null;
		}
		String path = base.replace(':', '.');
		int seq = 0;
		File file = new File(path + ".jpg");
		while (file.exists()) {
			path += String.valueOf(seq);
			seq += 1;
			file = new File(path + ".jpg");
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		} catch (Exception e) {
			Log.e(CLASS_NAME, "screenshot " + e);
			return null;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
		return file.getPath();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			sendUI(PLAYER_UI_TOUCH);
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.BLACK);
		Bitmap image = shownImage;
		if (image != null) {
			dst.set(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(image, null, dst, null);
		}
	}

	private void start() {
		currentView = this;
		running = true;
		joinThread = true;
		handler.removeCallbacks(update);
		handler.post(update);
	}

	/**
	 * Starts the ViewThread of the overlay's surface view, or wakes it, for the current mode. The
	 * surface callbacks do the same when they come; the calls are safe to repeat.
	 */
	private void joinViewThread() {
		ViewThread viewThread = dataManager.getViewThread();
		if (viewThread == null) {
			return;
		}
		boolean fresh = viewThread.getState() == Thread.State.NEW;
		if (isPlay) {
			if (fresh) {
				viewThread.startThread();
			} else {
				viewThread.resumeThread();
			}
		} else {
			if (fresh) {
				viewThread.start();
			}
			viewThread.startPlayBackThread();
		}
	}

	private void updateImage() {
		DataManagerStructure.DrawImageInfo frame = dataManager.getBeforeImage();
		if (frame != null && frame != lastFrame && frame.getCameraFlag() == channel) {
			lastFrame = frame;
			Bitmap copy = null;
			try {
				// ViewThread recycles the bitmap when the next frame comes, so a copy is shown.
				copy = frame.getImage().copy(Bitmap.Config.RGB_565, false);
			} catch (RuntimeException e) {
			}
			if (copy != null) {
				shownImage = copy;
				invalidate();
				DataManagerStructure.TimeoutTimer timeoutTimer = dataManager.getCheckCameraTimeout_ch1();
				if (timeoutTimer != null && timeoutTimer.getCameraChannel() == channel) {
					timeoutTimer.getTimer().cancel();
					dataManager.setCheckCameraTimeout_ch1(null);
				}
				if (ui_update_count > 0) {
					if (ui_update_count % 10 == 0) {
						sendUI(PLAYER_UI_UPDATE);
					}
					ui_update_count--;
				}
			}
		}
		DataManagerStructure.DrawImageInfo picture;
		while ((picture = dataManager.getDrawImages().poll()) != null) {
			if (picture.getCameraFlag() == channel && picture.getImage() != null && !picture.getImage().isRecycled()) {
				shownImage = picture.getImage();
				invalidate();
			}
		}
	}

	private void sendUI(int code) {
		Handler target = isPlay ? dataManager.getUpdatePlayerHandler() : dataManager.getUpdatePlayBackHandler();
		if (target != null) {
			Message msg = target.obtainMessage();
			msg.arg1 = code;
			target.sendMessage(msg);
		}
	}
}
