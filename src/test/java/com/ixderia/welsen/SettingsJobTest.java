/*
 * Drives the setup screens against a running BlackBoxStandIn and checks what reaches the box or
 * the shared DataManager setup. Each test first calls connectSetup, which starts the box, marks it
 * registered and opens the setup session through a ManagerSocket stored in DataManager. stopBox
 * then closes the screens, disconnects that same socket and stops the box. Changes are made by
 * touches, clicks and back presses. Results are awaited by advancing Robolectric's main looper
 * clock alongside real sleeps, because the session talks to the box on other threads.
 */
package com.ixderia.welsen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixderia.welsen.network.ManagerSocket;
import com.ixderia.welsen.network.Protocol;
import com.ixderia.welsen.stubs.BlackBoxStandIn;
import com.ixderia.welsen.stubs.TabActivityHost;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Changing a setting on its screen and saving it to the box (the session is opened as
 * WifiApManager.connectBB_getSetup opens it).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
	@Rule
	public final Screens screens = new Screens();

	/**
	 * The singleton shared with the screens, which read the socket and the loaded setup from it.
	 */
	private final DataManager dataManager = DataManager.getInstance();
	private BlackBoxStandIn box;

	/** Starts the box and opens the setup session on it through socket. */
	private void connectSetup(ManagerSocket socket) throws Exception {
		box = new BlackBoxStandIn();
		box.start();
		box.setRegistered(true);
		ArrayAdapters.BBListInfo bblist = new ArrayAdapters.BBListInfo("WS_6000HD", "00:0b:6a:60:00:01", "000000", 0, false,
				"WS_6000HD_0001", 0, new Protocol.VERSION_INFO(2, 0, 0, 0), "WS6000HD", 1);
		// Stored before connecting, so the screens and stopBox find this socket; connectsetup must
		// then return 0 or the test fails here.
		dataManager.setManagerSocket(socket);
		assertEquals(0, socket.connectsetup(bblist));
	}

	/**
	 * Builds the connection parameters for Globals' box host and port, with the same password as
	 * the list entry in connectSetup.
	 */
	private static Protocol.DVRPC dvrPC() {
		Protocol.DVRPC dvrPC = new Protocol.DVRPC();
		dvrPC.getParam().setIpaddr(Globals.DVR_HOST);
		dvrPC.getParam().setPort(Globals.DEFAULT_DVR_PORT);
		dvrPC.getParam().setUserid("admin");
		dvrPC.getParam().setPasswd("000000");
		return dvrPC;
	}

	/** Waits (at most 5 s) for the setup menu's reachability probe to report the box reachable. */
	private static void awaitProbe(SetupMainActivity main) throws InterruptedException {
		// Gives up silently after 100 tries of 50 ms; callers that depend on the probe assert
		// ping_state themselves.
		for (int i = 0; i < 100 && !main.ping_state; i++) {
			Thread.sleep(50);
		}
	}

	@After
	public void stopBox() throws Exception {
		screens.close();
		// Disconnects the socket connectSetup stored, which may be a test's own subclass.
		dataManager.getManagerSocket().disconnection();
		box.stop();
	}

	@Test
	public void changedEventSettingIsSavedToTheBox() throws Exception {
		connectSetup(new ManagerSocket(dvrPC()));
		// The value before the change, kept to predict the toggled one.
		String impact = box.config("event_filter_impact");

		SetupMainActivity main = screens.open(SetupMainActivity.class);
		// The menu row reacts to a touch release rather than a click, so an ACTION_UP event is
		// dispatched directly.
		main.findViewById(R.id.setupmain_event_layout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		Intent started = shadowOf(main).getNextStartedActivity();
		SetupEventActivity event = screens.open(SetupEventActivity.class, started);
		// One click flips the impact filter on the event screen before backing out to the menu.
		event.findViewById(R.id.setupevent_impact_layout).performClick();
		event.onBackPressed();

		main.onBackPressed();
		// Backing out of the menu asks whether to save; Button02 of that dialog confirms.
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_Button02).performClick();
		// The save goes over the network, so up to 50 rounds advance the clock 1 s and sleep 100
		// ms until the box's value moves.
		for (int i = 0; i < 50 && impact.equals(box.config("event_filter_impact")); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(100);
		}
		// A flip: "0" becomes "1", and any other start value is expected to become "0".
		assertEquals("0".equals(impact) ? "1" : "0", box.config("event_filter_impact"));
	}

	@Test
	public void resolutionRowOffersEveryResolutionTheCameraHas() throws Exception {
		connectSetup(new ManagerSocket(dvrPC()));
		dataManager.getBBSetup().set_sdframe(0, 30);	// the front camera records 450P as well as 1080P and 720P
		SetupCamActivity cam = screens.open(SetupCamActivity.class, new Intent().putExtra("CHANNEL", 0));
		Set<String> shown = new HashSet<String>();
		// Each click shows the next resolution; three clicks showing three different texts prove
		// that all three are offered.
		for (int i = 0; i < 3; i++) {
			cam.findViewById(R.id.setupcam_resolution_layout).performClick();
			shown.add(((TextView) cam.findViewById(R.id.setupcam_resolution_value_text)).getText().toString());
		}
		assertEquals(3, shown.size());
	}

	@Test
	public void storedInfoWithASpaceIsKept() throws Exception {
		connectSetup(new ManagerSocket(dvrPC()));
		dataManager.getBBSetup().set_car_info("CAR 0001");
		// Opening and leaving the info screen must not trim or split the stored text.
		screens.open(SetupInfoActivity.class).onBackPressed();
		assertEquals("CAR 0001", dataManager.getBBSetup().get_car_info());
	}

	@Test
	public void summerTimeScreenShowsAndKeepsTheLoadedSetting() throws Exception {
		connectSetup(new ManagerSocket(dvrPC()));	// the box has summer time off, in a zone that has it
		// A first round trip through the screen must leave the loaded 0 unchanged.
		screens.open(SetupTimeActivity.class).onBackPressed();
		assertEquals(0, dataManager.getBBSetup().get_use_summertime());

		// A loaded 1 must then show as the summer time radio button checked.
		dataManager.getBBSetup().set_use_summertime(1);
		SetupTimeActivity time = screens.open(SetupTimeActivity.class);
		assertTrue(((RadioButton) time.findViewById(R.id.setuptime_userSummertime_text)).isChecked());
	}

	@Test
	public void setupMenuKeepsTheSessionAlive() throws Exception {
		final AtomicInteger pings = new AtomicInteger();
		// The subclass only counts each ping before sending it as usual.
		connectSetup(new ManagerSocket(dvrPC()) {
			@Override
			public int sendPingCommand() {
				pings.incrementAndGet();
				return super.sendPingCommand();
			}
		});
		awaitProbe(screens.open(SetupMainActivity.class));
		// 210 s of looper time leaves room for the menu's timers to send at least one ping.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(210));
		assertTrue(pings.get() > 0);
	}

	@Test
	public void setupMenuClosesOnConnectionLossAfterASubScreen() throws Exception {
		connectSetup(new ManagerSocket(dvrPC()));
		ActivityController<SetupMainActivity> controller = screens.start(SetupMainActivity.class, null);
		SetupMainActivity main = controller.get();
		awaitProbe(main);
		controller.pause().stop();	// a sub-screen opens over the menu for a while
		// 5 s of clock pass while the menu is stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		main.ping_state = false;	// cleared, to see the probe answer again
		// After the restart the probe must run again and set ping_state.
		controller.restart().resume();
		awaitProbe(main);
		assertTrue(main.ping_state);
		main.ping_state = false;	// the probe then finds the box gone
		// With ping_state cleared and 2 s of clock, the menu must notice the lost box and finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(main.isFinishing());
	}

	@Test
	@Config(shadows = TabActivityHost.class)
	public void lostSessionSendsNoUnsavedSetup() throws Exception {
		connectSetup(new ManagerSocket(dvrPC()) {
			@Override
			public int sendPingCommand() {
				return -1;	// the session is gone while the user edits
			}
		});
		String impact = box.config("event_filter_impact");
		SetupActivity setup = screens.open(SetupActivity.class);
		CheckBox impactBox = (CheckBox) setup.findViewById(R.id.setup_event1_impact);
		// Up to 50 rounds of 100 ms until the checkbox matches the box, "1" meaning checked, so
		// the click below changes a loaded value.
		for (int i = 0; i < 50 && impactBox.isChecked() != "1".equals(impact); i++) {	// the box's settings are shown
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		impactBox.performClick();
		// Up to 60 s for the screen to finish once its session check fails.
		for (int i = 0; i < 600 && !setup.isFinishing(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(setup.isFinishing());
		// The box still holds the original value, so the unsaved change was never sent.
		assertEquals(impact, box.config("event_filter_impact"));
	}
}
