/*
 * Runs the app's update screens against an UpdateServerStandIn started once for the whole class
 * and checks the files they store under Globals.APP_GET_PATH. Before each test, registerBox
 * empties that folder and leaves one selected box entry at version 2.0.0.0. Downloaded files can
 * then be compared byte for byte with the served copies under SERVED. Tests that begin past the
 * check put the expected local files in place with copyServed. waitFor runs the main looper while
 * the screens' threads talk to the server, moving the clock only where timed steps must fire.
 */
package com.ixderia.welsen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;

import com.ixderia.welsen.network.Protocol;
import com.ixderia.welsen.stubs.BlackBoxStandIn;
import com.ixderia.welsen.stubs.UpdateServerStandIn;
import com.ixderia.welsen.stubs.WifiStandIn;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** J1, J14 and J15 (size check, then upload) against the update FTP stand-in (welsen.update.host = 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class UpdateServerJobsTest {
	@Rule
	public final Screens screens = new Screens();
	/**
	 * Folder the server serves for the model; downloads are compared with the files in it.
	 */
	private static final File SERVED = new File("stubs/ftp/BlackBox/WS6000HD");
	private static final String FW = "WS6000HD_2.1.0.0.bin";
	private static UpdateServerStandIn server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = UpdateServerStandIn.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void registerBox() {
		File dir = new File(Globals.APP_GET_PATH);
		dir.mkdirs();
		// Files.copy in copyServed fails if its target already exists, and the checks compare
		// whole files, so each test starts from an empty folder.
		for (File f : dir.listFiles()) {
			f.delete();
		}
		DataManager dataManager = DataManager.getInstance();
		dataManager.getBbLists().clear();
		dataManager.getBbLists().add(new ArrayAdapters.BBListInfo("WS_6000HD", "SN0001", "0000", 0, true,
				"WS_6000HD_0001", 0, new Protocol.VERSION_INFO(2, 0, 0, 0), "WS6000HD", 0));
		dataManager.setSelectBB(0);
	}

	@Test
	public void appUpdateCheckFetchesVersionFilesAndManualThenGoesOn() throws Exception {
		UpdateActivity activity = screens.open(UpdateActivity.class);
		// Waits for exit while only running queued looper work, then advances the clock until the
		// screen finishes.
		waitFor(() -> activity.exit, false);
		waitFor(activity::isFinishing, true);

		// The app version file is checked only for its key; the other files must equal the served
		// ones exactly.
		assertTrue(new String(read(Globals.APP_GET_PATH + "version_app.txt")).contains("welsen_version="));
		assertArrayEquals(read(SERVED + "/version.txt"), read(Globals.APP_GET_PATH + "version_WS_6000HD.txt"));
		assertArrayEquals(read(SERVED + "/WS6000HD_manual_en.pdf"), read(Globals.APP_GET_PATH + "WS6000HD_manual_en.pdf"));
		Intent next = shadowOf(activity).getNextStartedActivity();
		// After the check the screen goes on to the home screen, GeeView.
		assertEquals(GeeView.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void newerAppVersionOnServerOffersTheUpgrade() throws Exception {
		UpdateActivity activity = checkAsOlderApp();

		// The upgrade offer is a GeeviewDialog titled App_Upgrade_Title, and the screen stays open
		// waiting for an answer.
		GeeviewDialog dialog = (GeeviewDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.App_Upgrade_Title), dialog.get_title());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void firstStartWithNoBoxComparesTheRootVersionFile() throws Exception {
		// With no box in the list, the check falls back to the version file at the server root.
		DataManager.getInstance().getBbLists().clear();
		UpdateActivity activity = checkAsOlderApp();

		assertArrayEquals(read("stubs/ftp/version.txt"), read(Globals.APP_GET_PATH + "version.txt"));
		assertEquals(activity.getString(R.string.App_Upgrade_Title), ((GeeviewDialog) ShadowDialog.getLatestDialog()).get_title());
	}

	@Test
	public void firmwareDownloadFetchesFileAndMd5WithProgress() throws Exception {
		// The version file is placed as if the check had already run; the EX extra set to true
		// makes the screen download the firmware.
		copyServed("version.txt", "version_WS_6000HD.txt");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateDownActivity.class).putExtra("EX", true);
		UpdateDownActivity activity = screens.open(UpdateDownActivity.class, intent);
		waitFor(activity::isFinishing, true);
		// One more second of clock lets the last progress update reach the bar.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertArrayEquals(read(SERVED + "/" + FW), read(Globals.APP_GET_PATH + FW));
		assertArrayEquals(read(SERVED + "/" + FW + ".txt"), read(Globals.APP_GET_PATH + FW + ".txt"));
		assertEquals(100, ((ProgressBar) activity.findViewById(R.id.Update_Progress)).getProgress());
	}

	@Test
	@Config(shadows = WifiStandIn.class)
	public void uploadChecksSizesThenJoinsTheBoxAndInstallsTheFirmware() throws Exception {
		// The phone starts on its own Wi-Fi, and the WifiApManager singleton is cleared so it is
		// made anew with this test's context.
		WifiStandIn.reset(WifiStandIn.PHONE_SSID);
		ReflectionHelpers.setStaticField(WifiApManager.class, "uniqueInstance", null);
		BlackBoxStandIn box = new BlackBoxStandIn();
		box.start();
		box.setRegistered(true);
		try {
			// The version file, the firmware and its .txt companion are all in place, so without
			// the EX extra the screen goes on to the size check and upload.
			copyServed("version.txt", "version_WS_6000HD.txt");
			copyServed(FW, FW);
			copyServed(FW + ".txt", FW + ".txt");
			UpdateDownActivity activity = screens.open(UpdateDownActivity.class);
			waitFor(() -> ShadowDialog.getLatestDialog() != null, true);

			assertEquals(activity.getString(R.string.Update_FW_Success_Title), ((GeeviewDialog) ShadowDialog.getLatestDialog()).get_title());
			// The box received the served firmware byte for byte, and the stored entry now reports
			// the new version.
			assertArrayEquals(read(SERVED + "/" + FW), box.firmware());
			assertEquals("2.1.0.0", DataManager.getInstance().getBbLists().get(0).getVersion().getVersion());
		} finally {
			// This test starts its own box and Wi-Fi polling thread, so it stops them itself even
			// when an assertion fails.
			screens.close();
			if (WifiApManager.getInstance() != null) {
				WifiApManager.getInstance().stop_THread();
			}
			box.stop();
		}
	}

	@Test
	public void uploadWithFirmwareOfWrongSizeOffersDownloadAgain() throws Exception {
		copyServed("version.txt", "version_WS_6000HD.txt");
		// 100 zero bytes make a firmware file of the wrong size.
		Files.write(new File(Globals.APP_GET_PATH + FW).toPath(), new byte[100]);
		copyServed(FW + ".txt", FW + ".txt");
		UpdateDownActivity activity = screens.open(UpdateDownActivity.class);
		waitFor(() -> ShadowDialog.getLatestDialog() != null, true);

		GeeviewDialog dialog = (GeeviewDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.get_message().endsWith(activity.getString(R.string.Invalid_File)));
		// The bad file is deleted so that a new download can replace it.
		assertFalse(new File(Globals.APP_GET_PATH + FW).exists());
	}

	/** Runs the update check as app version 0.9, older than the served 1.0, until the server is left. */
	private UpdateActivity checkAsOlderApp() throws InterruptedException {
		// Robolectric's package info is changed so the app reports version 0.9 to the check.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "0.9";
		UpdateActivity activity = screens.open(UpdateActivity.class);
		waitFor(() -> activity.exit, false);
		// 5 s of clock after exit let the upgrade dialog appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		return activity;
	}

	private static void copyServed(String name, String localName) throws Exception {
		Files.copy(new File(SERVED, name).toPath(), new File(Globals.APP_GET_PATH + localName).toPath());
	}

	private static byte[] read(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}

	/** Runs the main looper until done, for at most 10 s; the clock moves only when advance is set. */
	private static void waitFor(BooleanSupplier done, boolean advance) throws InterruptedException {
		// At most 200 rounds of 50 ms real time; with advance set, each round also moves the clock
		// 500 ms, up to 100 s in all.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			if (advance) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			} else {
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		// Checked once more after the loop, so a timeout fails the test.
		assertTrue(done.getAsBoolean());
	}
}
