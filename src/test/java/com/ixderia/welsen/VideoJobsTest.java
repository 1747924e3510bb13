/*
 * Drives the live view, camera switch, capture, playback and backup screens against a
 * BlackBoxStandIn that sends plain backgrounds of known colour. Before each test, connect resets
 * the frame queues and flags in the shared DataManager, stores one selected box entry, and opens
 * both the manager and stream sockets as the app does. disconnect closes the screens, ends any
 * decoder thread and both sockets, then stops the box. Results are read from the newest decoded
 * frame, dm.getBeforeImage, whose channel and sampled pixel tell which camera and which recording
 * is shown. waitFor and idle advance the clock in 50 ms steps and sleep as long, because sockets
 * and decoder run on their own threads.
 */
package com.ixderia.welsen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.SeekBar;

import com.ixderia.welsen.network.ManagerSocket;
import com.ixderia.welsen.network.Protocol;
import com.ixderia.welsen.network.StreamSocket;
import com.ixderia.welsen.stubs.BlackBoxStandIn;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** J5-J7, J10 and J11: live view, camera switch, snapshot, playback and AVI backup against the black-box stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {
	private final DataManager dm = DataManager.getInstance();
	private BlackBoxStandIn box;
	@Rule
	public final Screens screens = new Screens();

	@Before
	public void connect() throws Exception {
		box = new BlackBoxStandIn();
		box.start();
		box.setRegistered(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's storage, where captures and backups go
		dm.setBeforeImage(null);
		// Frames and images left by an earlier test are dropped, so the waits only see this test's
		// frames.
		dm.getAllEncodeData().clear();
		dm.getDrawImages().clear();
		dm.set_InitailizeActivity(false);
		dm.set_auto_disconnect(false);
		dm.set_queue_level(30, 15); // as GeeView sets them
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
		// The password comes from the entry, so the sockets and the list agree.
		dvrPC.getParam().setPasswd(bb.bbPassword);
		dm.setDvrPC(dvrPC);
		dm.setManagerSocket(new ManagerSocket(dvrPC));
		dm.setStreamSocket(new StreamSocket(dvrPC));
		// Manager socket first, then stream socket; each must answer 0 or setup fails here.
		assertEquals(0, dm.getManagerSocket().connect(bb));
		assertEquals(0, dm.getStreamSocket().connect());
	}

	@After
	public void disconnect() throws Exception {
		screens.close();
		// The decoder thread is stopped, resumed and cleared from DataManager, so the next test's
		// view makes a new one.
		ViewThread viewThread = dm.getViewThread();
		if (viewThread != null) {
			viewThread.stopThread();
			viewThread.resumeThread();
			dm.setViewThread(null);
		}
		// Both sockets close before the box stops.
		dm.getManagerSocket().disconnection();
		dm.getStreamSocket().disconnection();
		box.stop();
	}

	/**
	 * Runs the main looper in 50 ms steps, as the threads work, until the condition holds (at most 20 s).
	 * The check that ended the wait is the one asserted: the decoder may drop a frame just after it.
	 */
	private static void waitFor(String what, BooleanSupplier condition) {
		// Checked before any idling, so a condition that already holds costs no time.
		boolean holds = condition.getAsBoolean();
		for (int i = 0; i < 400 && !holds; i++) {
			idle(50);
			holds = condition.getAsBoolean();
		}
		assertTrue(what, holds);
	}

	private static void tap(Activity activity, int id) {
		long now = SystemClock.uptimeMillis();
		// Down then up at the same time and point (1, 1): these buttons react to touch events, so
		// performClick is not used.
		activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/**
	 * Whether pixel is the background the stand-in draws for a picture sequence (kind 0/1 live front/rear,
	 * 2 + 2 * recording + channel for recordings).
	 */
	private static boolean near(int pixel, int kind) {
		// The hue is kind twelfths of the circle, at saturation 0.7 and brightness 0.6. Kind 0
		// gives RGB (153, 46, 46) and kind 6 gives (46, 153, 153). Each channel must lie within 15
		// of the wanted value.
		int want = java.awt.Color.HSBtoRGB(kind / 12f, 0.7f, 0.6f);
		return Math.abs(Color.red(pixel) - (want >> 16 & 255)) < 16 && Math.abs(Color.green(pixel) - (want >> 8 & 255)) < 16
				&& Math.abs(Color.blue(pixel) - (want & 255)) < 16;
	}

	/** Whether the newest decoded frame is of this camera channel and shows picture sequence kind. */
	private static boolean showsKind(DataManagerStructure.DrawImageInfo frame, int kind, int camera) {
		try {
			// Pixel (140, 30) of the frame is sampled as the background.
			return frame != null && frame.getCameraFlag() == camera && near(frame.getImage().getPixel(140, 30), kind);
		} catch (IllegalStateException recycled) {
			// Reading a bitmap the decoder has just recycled throws; that frame counts as no match
			// and the wait goes on.
			return false;
		}
	}

	private ActivityController<PlayerActivity> startLive() {
		ActivityController<PlayerActivity> player = screens.start(PlayerActivity.class, null);
		// The front camera is channel 0, picture kind 0.
		waitFor("front frame shown", () -> showsKind(dm.getBeforeImage(), 0, 0));
		waitFor("loading dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
		return player;
	}

	/** Opens the normal recordings list, as the player's search button does. */
	private ActivityController<PlayBackListActivity> startList() {
		// Sets the socket's flags as the search button would; the caller waits for the list
		// itself.
		dm.getManagerSocket().set_is_playback(1);
		dm.getManagerSocket().setGetListEvent("normal");
		dm.getManagerSocket().setRecStart(true);
		return screens.start(PlayBackListActivity.class, null);
	}

	/** Whether a connection check thread of the recordings list runs. */
	private static boolean listChecksTheConnection() {
		// Looks through all live threads for one whose class is declared inside
		// PlayBackListActivity's checkpingthread method, using reflection on the thread's class.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.isAlive() && t.getClass().getEnclosingClass() == PlayBackListActivity.class
				&& t.getClass().getEnclosingMethod() != null && t.getClass().getEnclosingMethod().getName().equals("checkpingthread"));
	}

	/** The errors the decoder thread has logged in this test. */
	private static long decoderErrors() {
		// Only ERROR level entries under the decoder's tag count.
		return ShadowLog.getLogsForTag("ViewThread.class").stream().filter(l -> l.type == Log.ERROR).count();
	}

	/** Opens the normal recordings list, as the player's search button does, and plays row position. */
	private PlayBackActivity startPlayback(int position) {
		new PlayerSurfaceView(RuntimeEnvironment.getApplication()); // the live screen's decoder thread
		dm.getManagerSocket().set_is_playback(1);
		dm.getManagerSocket().setGetListEvent("normal");
		dm.getManagerSocket().setRecStart(true);
		PlayBackListActivity list = screens.open(PlayBackListActivity.class);
		GridView grid = list.findViewById(R.id.playbacklist);
		// The box offers three recordings.
		waitFor("recordings listed", () -> grid.getAdapter().getCount() == 3);
		// Clicking the row makes the list start the playback screen; that intent is then opened as
		// the screen.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		Intent intent = shadowOf(list).getNextStartedActivity();
		return screens.open(PlayBackActivity.class, intent);
	}

	@Test
	public void liveViewShowsTheFrontCamera() {
		startLive();
		// read from one frame: the decoder drops the old frame just before it sets the next
		waitFor("frame 160 pixels wide", () -> {
			DataManagerStructure.DrawImageInfo frame = dm.getBeforeImage();
			return frame != null && frame.getImage().getWidth() == 160;
		});
	}

	@Test
	public void camButtonSwitchesToTheRearCamera() {
		PlayerActivity player = startLive().get();
		// The Cam button switches to the rear camera, channel 1, kind 1.
		tap(player, R.id.Layout_Cam);
		waitFor("rear frame shown", () -> showsKind(dm.getBeforeImage(), 1, 1));
		waitFor("loading dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void liveViewLoadingClosesAgainAfterTheRecordingsList() {
		ActivityController<PlayerActivity> live = startLive();
		tap(live.get(), R.id.Layout_Search);
		// The live screen goes to the background as the list opens over it.
		live.pause().stop();
		ActivityController<PlayBackListActivity> list = screens.start(PlayBackListActivity.class, shadowOf(live.get()).getNextStartedActivity());
		GridView grid = list.get().findViewById(R.id.playbacklist);
		waitFor("recordings listed", () -> grid.getAdapter().getCount() == 3);
		// Going back follows Android's order: the list pauses, the live screen restarts and
		// resumes, then the list stops and is destroyed.
		list.get().onBackPressed();
		list.pause();
		live.restart().resume();
		list.stop().destroy();
		// New front frames and a closed loading dialog show that the live screen picked up its
		// stream again.
		waitFor("front frame shown", () -> showsKind(dm.getBeforeImage(), 0, 0));
		waitFor("loading dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void bookmarkMakesTheNextStartConnectStraightAway() {
		PlayerActivity player = startLive().get();
		tap(player, R.id.Layout_Fav);
		// Button02 of the bookmark dialog confirms it.
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_Button02).performClick();
		screens.close();
		try {
			GeeView home = screens.open(GeeView.class);
			// With a bookmark set, the home screen starts InitActivity at once.
			assertEquals(InitActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		} finally {
			// The bookmark is cleared even on failure, so later tests do not start with it set.
			dm.setBookmark(false, 0);
		}
	}

	@Test
	public void captureSavesTheShownFrameAsJpeg() throws Exception {
		PlayerActivity player = startLive().get();
		tap(player, R.id.Layout_Screen);
		// The file name holds today's date formatted by DateFormat, with a trailing space before
		// .jpg.
		File jpeg = new File(Globals.DCIM_WELSON + "WS_6000HD_" + DateFormat.format("yyyy-MM-dd ", System.currentTimeMillis()) + ".jpg");
		BufferedImage image = ImageIO.read(jpeg);
		assertEquals(160, image.getWidth());
		assertEquals(120, image.getHeight());
		// The saved picture is the whole 160 by 120 frame, with the front background at the
		// sampled pixel.
		assertTrue(near(image.getRGB(140, 30), 0));
	}

	@Test
	public void playbackMovesBetweenFilesPausesAndSeeks() {
		// Row 1 plays kind 6, which by near's formula is recording 2 of channel 0.
		PlayBackActivity playback = startPlayback(1);
		waitFor("recording shown", () -> showsKind(dm.getBeforeImage(), 6, 0));
		waitFor("loading dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());

		tap(playback, R.id.Layout_FF);
		// FF moves on to kind 2, recording 0, and Rew goes back to kind 6.
		waitFor("next file shown", () -> showsKind(dm.getBeforeImage(), 2, 0));
		tap(playback, R.id.Layout_Rew);
		waitFor("previous file shown", () -> showsKind(dm.getBeforeImage(), 6, 0));

		// Play while playing pauses.
		tap(playback, R.id.Layout_Play);
		idle(1000); // frames already sent still arrive
		int index = dm.getManagerSocket().get_frame_index();
		idle(1000);
		// An unchanged frame index over a further second shows that play has stopped.
		assertEquals(index, dm.getManagerSocket().get_frame_index());

		SeekBar bar = playback.findViewById(R.id.timeline);
		// The listener is called directly with the user flag set, as a drag to 50 would call it.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 50, true);
		// A seek resumes play, seen by the play flag and by a frame index that has moved.
		waitFor("playing after the seek", () -> dm.is_playback_play() && dm.getManagerSocket().get_frame_index() != index);
	}

	@Test
	public void playbackMovesOnAtTheEndOfARecording() {
		PlayBackActivity playback = startPlayback(1);
		waitFor("recording shown", () -> showsKind(dm.getBeforeImage(), 6, 0));
		SeekBar bar = playback.findViewById(R.id.timeline);
		// its last 3 s: the box sends them before the app's queue reaches its high level, whose pause
		// would otherwise cross the end mark (a race of the app's flow control)
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 90, true);
		waitFor("next file shown", () -> showsKind(dm.getBeforeImage(), 2, 0));
	}

	@Test
	public void seekGoesToTheChosenPartOfARecordingOfAnyLength() {
		// 250 frames instead of 300, so a seek to 50 aims at frame 125.
		box.setRecordingFrames(250);
		PlayBackActivity playback = startPlayback(1);
		waitFor("recording shown", () -> showsKind(dm.getBeforeImage(), 6, 0));
		SeekBar bar = playback.findViewById(R.id.timeline);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 50, true);
		// Waits until the box has received a seek.
		waitFor("seek sent", () -> box.lastGoto() > 0);
		assertEquals(120, box.lastGoto()); // frame 125, from its key frame
	}

	@Test
	public void saveBacksTheRecordingUpAsAvi() throws Exception {
		PlayBackActivity playback = startPlayback(1);
		waitFor("loading dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
		tap(playback, R.id.Layout_Save);
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_Button01).performClick(); // without audio
		// The dialog shown while saving; the wait ends when a different GeeviewDialog, the result,
		// replaces it.
		Dialog saving = ShadowDialog.getLatestDialog();
		waitFor("backup complete", () -> ShadowDialog.getLatestDialog() != saving
				&& ShadowDialog.getLatestDialog() instanceof GeeviewDialog);
		// Closes the result dialog with its first button.
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_Button01).performClick();

		// Read little-endian, as RIFF stores its numbers.
		ByteBuffer avi = ByteBuffer.wrap(Files.readAllBytes(new File(Globals.DCIM_WELSON + dm.getPlayBackTitle() + ".avi").toPath()))
				.order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(300, avi.getInt(48)); // avih total frames: the whole recording, as the stand-in made it
		int movi = 220;
		// idx1 follows the movi list; its start is movi plus the size stored just before movi.
		int idx1 = movi + avi.getInt(movi - 4);
		// idx1's size: 300 entries of 16 bytes each, 4800.
		assertEquals(300 * 16, avi.getInt(idx1 + 4));
		assertEquals(0x10, avi.getInt(idx1 + 8 + 4)); // the first frame is a key frame
		// In the first index entry, the flags are at 4 and the chunk offset from movi at 8; the
		// chunk's size is 4 past its start and its data 8 past it.
		int chunk = movi + avi.getInt(idx1 + 8 + 8);
		byte[] first = new byte[avi.getInt(chunk + 4)];
		avi.position(chunk + 8);
		avi.get(first);
		DecodeFrame df = new DecodeFrame(4, 4, false);
		df.openDecoder();
		Bitmap picture = Bitmap.createBitmap(160, 120, Bitmap.Config.RGB_565);
		// The first stored chunk decodes alone to the recording's kind 6 background, so the backup
		// holds real frames.
		assertEquals(0, df.decodeFrame(first, picture, 320, 240, 160, 120, 0, 6, 0));
		assertTrue(near(picture.getPixel(140, 30), 6));
	}

	@Test
	public void captureBeforeAnyFrameIsNotReportedAsSaved() {
		PlayerActivity player = screens.open(PlayerActivity.class); // no frame shown yet
		tap(player, R.id.Layout_Screen);
		// No toast of any kind may appear.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stoppingAPausedDecoderEndsIt() throws Exception {
		ActivityController<PlayerActivity> live = startLive();
		ViewThread decoder = dm.getViewThread();
		live.pause(); // the view pauses the decoder
		// WAITING means the decoder is blocked in its pause.
		waitFor("decoder paused", () -> decoder.getState() == Thread.State.WAITING);
		decoder.stopThread();
		// Waits at most 5 s for the thread to end.
		decoder.join(5000);
		assertFalse("decoder still running", decoder.isAlive());
	}

	@Test
	public void decoderPausedBeforeAnyFrameLogsNoErrors() {
		// Makes the decoder thread without opening a screen; it is paused before it starts, so it
		// never gets a frame.
		new PlayerSurfaceView(RuntimeEnvironment.getApplication());
		dm.getViewThread().setPauseThread(true);
		dm.getViewThread().start();
		idle(500);
		assertEquals(0, decoderErrors());
	}

	@Test
	public void pausedPlaybackDecoderLogsNoErrors() {
		startPlayback(1);
		waitFor("recording shown", () -> showsKind(dm.getBeforeImage(), 6, 0));
		// Errors so far are the baseline; pausing must add none over 500 ms.
		long errors = decoderErrors();
		dm.getViewThread().setPauseThread(true);
		idle(500);
		assertEquals(errors, decoderErrors());
	}

	@Test
	public void recordingsListFillsItsGridAndAdapterTogether() throws Exception {
		PlayBackListActivity list = startList().get();
		list.scanthread.join(20000); // the records are read; the main looper has not run since
		GridView grid = list.findViewById(R.id.playbacklist);
		// Grid and adapter counts must already agree before any queued UI work has run.
		assertEquals(grid.getAdapter().getCount(), grid.getCount());
		waitFor("recordings listed", () -> grid.getCount() == 3);
	}

	@Test
	public void recordingsListComesBackAfterTheProcessIsKilled() {
		ActivityController<PlayBackListActivity> list = startList();
		GridView grid = list.get().findViewById(R.id.playbacklist);
		waitFor("recordings listed", () -> grid.getAdapter().getCount() == 3);
		Bundle state = new Bundle();
		// The saved state goes through a Parcel and is read back with the activity's class loader,
		// as after the process is killed.
		list.saveInstanceState(state);
		Parcel parcel = Parcel.obtain(); // as the system keeps the state while the process is gone
		state.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// A new activity is set up from that bundle and must list the three recordings again.
		ActivityController<PlayBackListActivity> again = Robolectric.buildActivity(PlayBackListActivity.class)
				.setup(parcel.readBundle(PlayBackListActivity.class.getClassLoader()));
		GridView regrid = again.get().findViewById(R.id.playbacklist);
		waitFor("recordings listed again", () -> regrid.getCount() == 3);
		// This second controller is built here rather than by screens, so it is closed here.
		again.close();
	}

	@Test
	public void recordingsListChecksTheConnectionAgainAfterARecording() {
		ActivityController<PlayBackListActivity> list = startList();
		GridView grid = list.get().findViewById(R.id.playbacklist);
		waitFor("recordings listed", () -> grid.getAdapter().getCount() == 3);
		// Row 1 starts its recording, and the list goes to the background while it plays.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		list.pause().stop(); // the recording plays
		// The check thread must end while the list is stopped and start again on resume.
		waitFor("connection check stopped", () -> !listChecksTheConnection());
		list.restart().resume();
		waitFor("connection checked again", VideoJobsTest::listChecksTheConnection);
	}

	private static void idle(int ms) {
		// ms / 50 rounds: 1000 gives 20, and anything below 50 does nothing. An interrupted sleep
		// is ignored.
		for (int i = 0; i < ms / 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}
}
