/*
 * Runs under the Korean locale and covers three flows. The first-start notice must stop appearing
 * once ticked, even after the saved settings are reloaded. The Wi-Fi guide must show its picture
 * again after a restart. Help must list the manuals named in a saved version file and open one in
 * WebViewActivity. tearDown clears the list, the flag and the version file, because all of them
 * outlive a test.
 */
package com.ixderia.welsen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixderia.welsen.network.Protocol;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR")
public class NoticeAndManualTest {
	@Rule
	public final Screens screens = new Screens();
	private final DataManager dataManager = DataManager.getInstance();

	@After
	public void tearDown() {
		dataManager.getBbLists().clear();
		dataManager.setNoticeRetry(false);
		new File(Globals.APP_GET_PATH + "version_WS_6000HD.txt").delete();	// else the home screen offers its firmware
	}

	@Test
	public void firstStartNoticeStaysAwayOnceTicked() {
		GeeView home = screens.open(GeeView.class);
		// With the flag unset, opening home starts NoticeActivity.
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(NoticeActivity.class.getName(), started.getComponent().getClassName());

		NoticeActivity notice = screens.open(NoticeActivity.class, started);
		((CheckBox) notice.findViewById(R.id.Notice_Retry)).setChecked(true);
		// OK with the box ticked saves the flag.
		notice.findViewById(R.id.Notice_OK).performClick();

		// a restart loads the saved flag again
		dataManager.setNoticeRetry(false);
		// The flag in memory was cleared just above, so only the saved value, reloaded when
		// getInstance is given the application, can keep the second home screen from starting the
		// notice.
		DataManager.getInstance(RuntimeEnvironment.getApplication());
		GeeView again = screens.open(GeeView.class);
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void wifiGuideShowsItsPictureAgainWhenTheUserComesBack() {
		ActivityController<Notice2Activity> guide = screens.start(Notice2Activity.class, null);
		// A full pause, stop, restart and resume cycle; the image view must have its drawable
		// again afterwards.
		guide.pause().stop().restart().resume();
		assertNotNull(((ImageView) guide.get().findViewById(R.id.Notice2_Image1)).getDrawable());
	}

	@Test
	public void manualsOfTheBoxVersionFileListAndOpenInWebView() throws Exception {
		// the box's version file as the update server serves it
		HelpActivity help = openHelp(Files.readAllBytes(new File("stubs/ftp/BlackBox/WS6000HD/version.txt").toPath()));
		ListView list = (ListView) help.findViewById(R.id.manual_list);
		// The served version file names two manuals; the second one opens the Korean html page.
		assertEquals(2, list.getCount());
		list.performItemClick(list.getChildAt(1), 1, 1);

		Intent started = shadowOf(help).getNextStartedActivity();
		WebViewActivity page = screens.open(WebViewActivity.class, started);
		assertEquals("http://127.0.0.1/manual/WS6000HD_ko.html", shadowOf((WebView) page.findViewById(R.id.WebView)).getLastLoadedUrl());
	}

	@Test
	public void manualNameWithoutJanusIsListedAsItIs() throws Exception {
		// A name without the word Janus must be shown as it is, behind two spaces.
		HelpActivity help = openHelp("[Manual]\nWS6000HD Guide=http://127.0.0.1/manual/WS6000HD_guide.html\n".getBytes());
		ListView list = (ListView) help.findViewById(R.id.manual_list);
		assertEquals(1, list.getCount());
		assertEquals("  WS6000HD Guide", list.getItemAtPosition(0));
	}

	/** Registers the box, saves its version file as UpdateActivity does and opens Help once it has read the file. */
	private HelpActivity openHelp(byte[] versionFile) throws Exception {
		dataManager.getBbLists().add(new ArrayAdapters.BBListInfo("WS_6000HD", "00:0b:6a:60:00:01", "000000", 0, false,
				"WS_6000HD_0001", 0, new Protocol.VERSION_INFO(2, 0, 0, 0), "WS6000HD", 1));
		dataManager.setSelectBB(0);
		new File(Globals.APP_GET_PATH).mkdirs();
		// The file name follows the model of the registered entry, "WS_6000HD".
		Files.write(new File(Globals.APP_GET_PATH + "version_WS_6000HD.txt").toPath(), versionFile);
		HelpActivity help = screens.open(HelpActivity.class);
		// HelpActivity reads the file on searchthread. Joining it and then idling the main looper
		// for 1 s lets the posted list update run before the list is read.
		help.searchthread.join();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return help;
	}
}
