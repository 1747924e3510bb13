/*
 * Runs the box registration, connection, settings and Wi-Fi screens with WifiStandIn shadowing the
 * phone's Wi-Fi and, where a test needs it, a BlackBoxStandIn as the box. Before each test,
 * phoneOnItsOwnNetwork puts the phone back on its own network and clears the WifiApManager
 * singleton, the box list and the bookmark. stop closes the screens, ends the manager's polling
 * thread and stops any box a test started. Tests seed the box list with foundBox or registeredBox
 * as earlier screens would, then open each screen from the intent the previous one started. They
 * check the joined SSID, the saved entry and the box's own state.
 */
package com.ixderia.welsen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixderia.welsen.network.Protocol;
import com.ixderia.welsen.stubs.BlackBoxStandIn;
import com.ixderia.welsen.stubs.WifiStandIn;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J3, J5, J12, J17 and J18 with the phone's Wi-Fi stand-in and the black-box stand-in (welsen.dvr.host = 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiStandIn.class)
public class WifiJobsTest {
	@Rule
	public final Screens screens = new Screens();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Read through the shadowed Wi-Fi service to check which network the phone is on.
	 */
	private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	private final DataManager dataManager = DataManager.getInstance();
	private BlackBoxStandIn box;

	@Before
	public void phoneOnItsOwnNetwork() {
		WifiStandIn.reset(WifiStandIn.PHONE_SSID);
		// WifiApManager is a singleton holding the first screen's context; each test starts without one.
		ReflectionHelpers.setStaticField(WifiApManager.class, "uniqueInstance", null);
		dataManager.getBbLists().clear();
		// Bookmark cleared, since a set bookmark makes the home screen start InitActivity at once.
		dataManager.setSelectBB(0);
		dataManager.setBookmark(false, 0);
	}

	@After
	public void stop() throws Exception {
		screens.close();
		if (WifiApManager.getInstance() != null) {
			// Stops the polling thread of the manager a test created; box stays null in tests that
			// never start one.
			WifiApManager.getInstance().stop_THread();
		}
		if (box != null) {
			box.stop();
		}
	}

	@Test
	public void registeringFromTheScanListJoinsTheBoxAndSavesIt() throws Exception {
		startBox().pressRegisterButton();	// the user presses the box's button when the screen asks
		GeeView home = screens.open(GeeView.class);
		// The add button reacts to a touch press, so ACTION_DOWN is dispatched directly.
		home.findViewById(R.id.Layout_Add).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		ListActivity list = screens.open(ListActivity.class, shadowOf(home).getNextStartedActivity());
		// The scan list becomes visible once the found networks are listed, within 5 s.
		waitFor(() -> list.findViewById(R.id.listactivity_layout).getVisibility() == View.VISIBLE, 5);
		assertEquals(WifiStandIn.BOX_SSID, ((TextView) list.findViewById(R.id.listactivity_item1_text1)).getText().toString());
		assertNull(list.findViewById(R.id.listactivity_item2_layout));	// the phone's own network is not a box

		list.findViewById(R.id.listactivity_item1_layout).performClick();
		InitAddActivity init = screens.open(InitAddActivity.class, shadowOf(list).getNextStartedActivity());
		// InitAddActivity must start ButtonAddActivity within 15 s; the add button then shows
		// within 10 s.
		ButtonAddActivity add = screens.open(ButtonAddActivity.class, next(init, ButtonAddActivity.class, 15));
		waitFor(() -> add.findViewById(R.id.buttonaddactivity_add).getVisibility() == View.VISIBLE, 10);
		((EditText) add.findViewById(R.id.button_nickname)).setText("Car");
		add.findViewById(R.id.buttonaddactivity_add).performClick();

		// The saved entry is the selected one, and its serial field holds the box's BSSID.
		ArrayAdapters.BBListInfo saved = dataManager.getBbLists().get(dataManager.getSelectBB());
		assertEquals(WifiStandIn.BOX_SSID, saved.bbSSID);
		assertEquals(WifiStandIn.BOX_BSSID, saved.bbSerial);
		assertEquals("000000", saved.bbPassword);
		assertEquals("Car", saved.bbNickname);
		assertTrue(box.isRegistered());
		// getSSID reports the name in double quotes, so the box name is quoted here.
		assertEquals("\"" + WifiStandIn.BOX_SSID + "\"", wifi.getConnectionInfo().getSSID());
	}

	@Test
	public void registeringOlderFirmwareSetsTheChosenPassword() throws Exception {
		startBox();
		foundBox(new Protocol.VERSION_INFO(1, 1, 0, 0));
		// InitAddActivity leaves the phone on the box's network
		WifiConfiguration c = new WifiConfiguration();
		// WifiConfiguration takes the SSID in double quotes.
		c.SSID = "\"" + WifiStandIn.BOX_SSID + "\"";
		wifi.enableNetwork(wifi.addNetwork(c), true);
		AddActivity add = screens.open(AddActivity.class);
		((EditText) add.findViewById(R.id.add_model_password)).setText("4321");
		((EditText) add.findViewById(R.id.add_model_password1)).setText("4321");
		((EditText) add.findViewById(R.id.add_model_nickname)).setText("Car");
		add.findViewById(R.id.addactivity_add).performClick();
		waitFor(add::isFinishing, 10);

		// The chosen password reaches both the box and the stored entry.
		assertEquals("4321", box.password());
		assertEquals("4321", dataManager.getBbLists().get(dataManager.getSelectBB()).bbPassword);
	}

	@Test
	public void registeringOlderFirmwareFromThePhonesNetworkJoinsTheBoxFirst() throws Exception {
		startBox();
		foundBox(new Protocol.VERSION_INFO(1, 1, 0, 0));	// the phone is still on its own network
		AddActivity add = screens.open(AddActivity.class);
		((EditText) add.findViewById(R.id.add_model_password)).setText("4321");
		((EditText) add.findViewById(R.id.add_model_password1)).setText("4321");
		add.findViewById(R.id.addactivity_add).performClick();
		// A longer wait, because the screen must join the box first.
		waitFor(add::isFinishing, 20);

		assertEquals("4321", box.password());
	}

	@Test
	public void registeringWithTwoDifferentPasswordsSaysTheyAreIncorrect() throws Exception {
		// No box is started: the mismatch must be reported without one.
		foundBox(new Protocol.VERSION_INFO(1, 1, 0, 0));
		AddActivity add = screens.open(AddActivity.class);
		((EditText) add.findViewById(R.id.add_model_password)).setText("8642");
		((EditText) add.findViewById(R.id.add_model_password1)).setText("8624");
		((EditText) add.findViewById(R.id.add_model_nickname)).setText("Car");
		add.findViewById(R.id.addactivity_add).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10);

		// The mismatch is shown as a toast, and the screen stays open.
		assertEquals(add.getString(R.string.Add_Model_PassIncorrect), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
	}

	@Test
	public void registeringWithTheBoxOutOfRangeSaysItsAccessPointIsNotFound() throws Exception {
		// With the box out of range, joining it fails.
		WifiStandIn.setBoxInRange(false);
		foundBox(new Protocol.VERSION_INFO(1, 1, 0, 0));
		AddActivity add = screens.open(AddActivity.class);
		((EditText) add.findViewById(R.id.add_model_password)).setText("4321");
		((EditText) add.findViewById(R.id.add_model_password1)).setText("4321");
		add.findViewById(R.id.addactivity_add).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20);

		assertEquals(add.getString(R.string.Ap_NotFound), ShadowToast.getTextOfLatestToast());
		// The entry foundBox added is gone after the failure.
		assertTrue(dataManager.getBbLists().isEmpty());
	}

	@Test
	public void registeringABoxAlreadyInTheListKeepsOneEntryForIt() throws Exception {
		startBox().pressRegisterButton();
		// The box is stored at index 0, then found again and appended behind it.
		registeredBox();
		foundBox(new Protocol.VERSION_INFO(2, 0, 0, 0));	// chosen again from the scan list
		ButtonAddActivity add = screens.open(ButtonAddActivity.class);
		waitFor(() -> add.findViewById(R.id.buttonaddactivity_add).getVisibility() == View.VISIBLE, 20);
		add.findViewById(R.id.buttonaddactivity_add).performClick();

		// Still one entry, and the stored one stays selected.
		assertEquals(1, dataManager.getBbLists().size());
		assertEquals(0, dataManager.getSelectBB());
	}

	@Test
	public void searchingAgainAfterLeavingTheScanListFinishes() throws Exception {
		WifiApManager.getInstance(app);	// made by the home screen, which opens the list
		ActivityController<ListActivity> controller = screens.start(ListActivity.class, null);
		ListActivity list = controller.get();
		waitFor(() -> list.findViewById(R.id.listactivity_layout).getVisibility() == View.VISIBLE, 5);
		controller.pause().stop().restart().resume();	// the user leaves the screen and comes back
		list.findViewById(R.id.listactivity_search).performClick();
		// A second search must end with its progress dialog closed.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 5);
	}

	@Test
	public void reRegisteringScreenClosedBeforeItsResultShowsNoDialog() throws Exception {
		registeredBox();	// no box answers: the password exchange fails once the phone has joined it
		// The screen is started and destroyed at once, before its password exchange ends.
		screens.start(ButtonAddExActivity.class, null).pause().stop().destroy();
		// Waits up to 30 s for the screen's own thread classes, whose names begin with the
		// activity's name, to end.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.isAlive() && t.getClass().getName().startsWith(ButtonAddExActivity.class.getName())), 30);
		// Runs any result those threads posted; a destroyed screen must show no dialog.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void connectingJoinsTheBoxAndOpensLiveView() throws Exception {
		startBox().setRegistered(true);
		registeredBox();
		InitActivity init = screens.open(InitActivity.class);
		// InitActivity must start PlayerActivity within 15 s.
		next(init, PlayerActivity.class, 15);

		assertEquals("\"" + WifiStandIn.BOX_SSID + "\"", wifi.getConnectionInfo().getSSID());
	}

	@Test
	public void aPartNameOfTheBoxFoundByAScanJoinsTheWholeName() throws Exception {
		WifiStandIn.reset(null);	// the phone is on mobile data
		WifiApManager manager = WifiApManager.getInstance(app);
		// The manager's receiver is registered by hand, so the scan results broadcast reaches it
		// when the looper idles.
		app.registerReceiver(manager.create_ap_receiver(), manager.create_intent());
		// Only the model part of the box's name is set.
		manager.setSSID("WS_6000HD");
		wifi.startScan();
		shadowOf(Looper.getMainLooper()).idle();
		// connectWifi must find the full name among the scan results and join it.
		manager.connectWifi();

		assertEquals("\"" + WifiStandIn.BOX_SSID + "\"", wifi.getConnectionInfo().getSSID());
	}

	@Test
	public void restartingTheWifiPollingLeavesOneThread() throws Exception {
		WifiApManager manager = WifiApManager.getInstance(app);
		manager.create_Thread();
		manager.stop_THread();	// as a screen's pause and resume do
		manager.create_Thread();
		// Classes named WifiApManager$ followed by more are its inner threads; after create, stop
		// and create, exactly one may be alive.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.isAlive() && t.getClass().getName().startsWith(WifiApManager.class.getName() + "$")).count() == 1, 5);
	}

	@Test
	public void openingSettingsJoinsTheBoxAndReadsItsSetup() throws Exception {
		startBox().setRegistered(true);
		registeredBox();
		InitSetupActivity init = screens.open(InitSetupActivity.class);
		next(init, SetupMainActivity.class, 15);

		// The car info read from the box's setup is now in DataManager.
		assertEquals("CAR0001", dataManager.getBBSetup().get_car_info());
	}

	@Test
	public void leavingTheAppPutsThePhoneBackOnItsNetwork() throws Exception {
		registeredBox();
		GeeView home = screens.open(GeeView.class);
		waitFor(() -> wifi.getConnectionInfo().getSSID().contains(WifiStandIn.BOX_SSID), 5);	// joined at launch
		home.onBackPressed();
		// Back on the home screen must finish it within 5 s.
		waitFor(home::isFinishing, 5);

		assertEquals("\"" + WifiStandIn.PHONE_SSID + "\"", wifi.getConnectionInfo().getSSID());
		// No saved network with WS_ in its SSID may remain after leaving.
		for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
			assertTrue(c.SSID, !c.SSID.contains("WS_"));
		}
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void poorNetworkSettingOpensTheWifiNoticeAndItsGuide() throws Exception {
		// The poor network check is on, a package of that name is installed and the locale is
		// Korean; the test expects the home screen to start Notice1Activity.
		Settings.Global.putInt(app.getContentResolver(), "wifi_watchdog_poor_network_test_enabled", 1);
		PackageInfo olleh = new PackageInfo();
		olleh.packageName = "com.kt.wificm";
		shadowOf(app.getPackageManager()).installPackage(olleh);
		registeredBox();
		GeeView home = screens.open(GeeView.class);
		Intent intent;
		// The home screen may start several screens, so earlier intents are skipped until the
		// notice.
		do {
			intent = shadowOf(home).getNextStartedActivity();
		} while (!intent.getComponent().getClassName().equals(Notice1Activity.class.getName()));
		Notice1Activity notice = screens.open(Notice1Activity.class, intent);
		notice.findViewById(R.id.Notice1_OK).performClick();
		// Button02 of the dialog that OK opens goes on to the guide.
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_Button02).performClick();

		Notice2Activity guide = screens.open(Notice2Activity.class, shadowOf(notice).getNextStartedActivity());
		// Four clicks of Notice2_Button2 reach the fourth step: its text and picture 4 show, and
		// picture 1 is hidden.
		for (int i = 0; i < 4; i++) {
			guide.findViewById(R.id.Notice2_Button2).performClick();
		}
		assertEquals(guide.getString(R.string.Olleh_Wifi_Sequence_4), ((TextView) guide.findViewById(R.id.Notice2_Text)).getText().toString());
		assertEquals(View.VISIBLE, guide.findViewById(R.id.Notice2_Image4).getVisibility());
		assertEquals(View.GONE, guide.findViewById(R.id.Notice2_Image1).getVisibility());
	}

	private BlackBoxStandIn startBox() throws Exception {
		// Started but not registered; each test marks it registered or presses its button as it
		// needs.
		box = new BlackBoxStandIn();
		box.start();
		return box;
	}

	/** The box as ListActivity appends it and InitAddActivity reads it, last in the list. */
	private void foundBox(Protocol.VERSION_INFO ver) {
		// The manager's SSID is set to the full box name.
		WifiApManager.getInstance(app).setSSID(WifiStandIn.BOX_SSID);
		// Appended, so it is not at index 0 when entries are already present.
		dataManager.getBbLists().add(new ArrayAdapters.BBListInfo("WS_6000HD", WifiStandIn.BOX_BSSID, "acme", 0, false,
				WifiStandIn.BOX_SSID, 0, ver, "WS6000HD", 1));
	}

	private void registeredBox() {
		// Appended and then selected as index 0, which is this entry only when the list was empty
		// before.
		dataManager.getBbLists().add(new ArrayAdapters.BBListInfo("WS_6000HD", WifiStandIn.BOX_BSSID, "000000", 0, false,
				WifiStandIn.BOX_SSID, 0, new Protocol.VERSION_INFO(2, 0, 0, 0), "WS6000HD", 1));
		dataManager.setSelectBB(0);
	}

	/** Waits until the screen starts the given one and returns its intent. */
	private static Intent next(Activity from, Class<?> screen, int seconds) throws InterruptedException {
		// Peeks so the intent stays queued until the wait ends, then takes it and checks its
		// class.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, seconds);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Runs the main looper while the app's threads work (WifiApManager polls every 1.5 s). */
	private static void waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
		// seconds * 10 rounds of 100 ms sleep and 100 ms of clock; 15 gives 150 rounds.
		for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// Checked once more after the loop, so a timeout fails the test.
		assertTrue(done.getAsBoolean());
	}
}
