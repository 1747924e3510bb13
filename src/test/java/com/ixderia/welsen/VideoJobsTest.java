package com.ixderia.welsen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ixderia.welsen.network.ManagerSocket;
import com.ixderia.welsen.network.Protocol;
import com.ixderia.welsen.network.StreamSocket;
import com.ixderia.welsen.stubs.BlackBoxStandIn;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J5-J7, J10 and J11: live view, camera switch, snapshot, playback and AVI backup against the black-box stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {
	private final DataManager dm = DataManager.getInstance();
	private BlackBoxStandIn box;

	@Before
	public void connect() throws Exception {
		System.out.println("before at " + System.currentTimeMillis() % 100000);
		box = new BlackBoxStandIn();
		box.start();
		box.setRegistered(true);
		dm.setBeforeImage(null);
		dm.getAllEncodeData().clear();
		dm.getDrawImages().clear();
		dm.set_queue_level(30, 15);
		ArrayAdapters.BBListInfo bb = new ArrayAdapters.BBListInfo("WS_6000HD", "SN0001", "000000", 0, true,
				"WS_6000HD_0001", 0, new Protocol.VERSION_INFO(2, 0, 0, 0), "WS6000HD", 1);
		dm.getBbLists().clear();
		dm.getBbLists().add(bb);
		dm.setSelectBB(0);
		// as WifiApManager.connectBB
		Protocol.DVRPC dvrPC = new Protocol.DVRPC();
		dvrPC.getParam().setIpaddr(Globals.DVR_HOST);
		dvrPC.getParam().setPort(Globals.DEFAULT_DVR_PORT);
		dvrPC.getParam().setUserid("admin");
		dvrPC.getParam().setPasswd(bb.bbPassword);
		dm.setDvrPC(dvrPC);
		dm.setManagerSocket(new ManagerSocket(dvrPC));
		dm.setStreamSocket(new StreamSocket(dvrPC));
		assertEquals(0, dm.getManagerSocket().connect(bb));
		assertEquals(0, dm.getStreamSocket().connect());
	}

	@After
	public void disconnect() throws Exception {
		System.out.println("after at " + System.currentTimeMillis() % 100000);
		ViewThread viewThread = dm.getViewThread();
		if (viewThread != null) {
			viewThread.stopThread();
			viewThread.resumeThread();
			dm.setViewThread(null);
		}
		dm.getManagerSocket().disconnection();
		dm.getStreamSocket().disconnection();
		box.stop();
		System.out.println("after end at " + System.currentTimeMillis() % 100000);
	}

	/** Runs the main looper in 50 ms steps until the condition holds (at most 20 s). */
	private static void waitFor(String what, BooleanSupplier condition) {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		System.out.println(what + " at " + System.currentTimeMillis() % 100000);
		assertTrue(what, condition.getAsBoolean());
	}

	private static void tap(Activity activity, int id) {
		long now = SystemClock.uptimeMillis();
		activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** The background colour the stand-in draws for a live camera (0 front, 1 rear). */
	private static boolean showsCamera(DataManagerStructure.DrawImageInfo frame, int camera) {
		if (frame == null || frame.getCameraFlag() != camera || frame.getImage().isRecycled()) {
			return false;
		}
		int want = java.awt.Color.HSBtoRGB(camera / 12f, 0.7f, 0.6f);
		int got = frame.getImage().getPixel(140, 30);
		return Math.abs(Color.red(got) - (want >> 16 & 255)) < 16 && Math.abs(Color.green(got) - (want >> 8 & 255)) < 16
				&& Math.abs(Color.blue(got) - (want & 255)) < 16;
	}

	private PlayerActivity startLive() {
		ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class).setup();
		waitFor("front frame decoded", () -> showsCamera(dm.getBeforeImage(), 0));
		waitFor("loading dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
		return controller.get();
	}

	@Test
	public void liveViewShowsTheFrontCamera() {
		PlayerActivity player = startLive();
		assertEquals(160, dm.getBeforeImage().getImage().getWidth());
		player.finish();
	}
}
