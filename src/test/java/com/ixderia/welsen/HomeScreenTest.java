/*
 * Opens GeeView with two boxes, Car then Van, in DataManager's list and the notice retry flag set.
 * The tests use clicks, down-touches and custom dialog buttons on its controls, then check the
 * list, the counter text and any started intent. Screens closes the screens and awaits their
 * threads after each test, and tearDown empties the shared list again.
 */
package com.ixderia.welsen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ixderia.welsen.network.Protocol;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The home screen's local jobs: browsing the registered boxes, deleting one, and the help button.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
	@Rule
	public final Screens screens = new Screens();
	private final DataManager dataManager = DataManager.getInstance();

	@Before
	public void setUp() {
		// DataManager is a process-wide singleton, so the list, the selection and the bookmark are
		// reset before every test.
		dataManager.getBbLists().clear();
		dataManager.setSelectBB(0);
		dataManager.setBookmark(false, 0);
		dataManager.setNoticeRetry(true);
		addBox("Car");
		addBox("Van");
	}

	@After
	public void tearDown() {
		dataManager.getBbLists().clear();
		dataManager.setNoticeRetry(false);
	}

	private void addBox(String nickname) {
		ArrayAdapters.BBListInfo box = new ArrayAdapters.BBListInfo("WS_6000HD", "00:0b:6a:60:00:01", "000000", 0, false,
				"WS_6000HD_0001", 0, new Protocol.VERSION_INFO(2, 0, 0, 0), "WS6000HD", 1);
		box.setNickName(nickname);
		dataManager.getBbLists().add(box);
	}

	private static void touch(View view) {
		// Only a down event is dispatched; the layouts touched in these tests act on that alone.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	private static void clickDialogButton(int id) {
		// The dialog the last touch opened; the button ids pick its choice.
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(id).performClick();
	}

	@Test
	public void browseWrapsAndDeleteRemovesTheSelectedBox() {
		GeeView home = screens.open(GeeView.class);
		TextView total = (TextView) home.findViewById(R.id.Total_Text);
		// Next moves from 1/2 to 2/2 and then wraps to 1/2, so Car is selected when Delete is
		// touched.
		home.findViewById(R.id.Next_Button).performClick();
		assertEquals("2/2", total.getText().toString());
		home.findViewById(R.id.Next_Button).performClick();
		assertEquals("1/2", total.getText().toString());

		touch(home.findViewById(R.id.Layout_Delete));
		// Button02 confirms the delete, leaving Van as the only entry and the counter at 1/1.
		clickDialogButton(R.id.custom_dialog_Button02);
		assertEquals(1, dataManager.getBbLists().size());
		assertEquals("Van", dataManager.getBbLists().get(0).getNickName());
		assertEquals("1/1", total.getText().toString());
	}

	@Test
	public void decoderIsToldOfNeonOnlyWhenTheCpuNamesIt() throws Exception {
		screens.open(GeeView.class);
		// Neon is expected exactly when one of the first 20 lines of /proc/cpuinfo contains
		// "neon".
		boolean neon = Files.readAllLines(Paths.get("/proc/cpuinfo")).stream().limit(20).anyMatch(line -> line.contains("neon"));
		assertEquals(neon, dataManager.get_neon());
	}

	@Test
	public void withNoBoxTheConnectSetupAndPictureStartNothing() {
		dataManager.getBbLists().clear();
		GeeView home = screens.open(GeeView.class);
		// With an empty list, opening the screen shows a dialog.
		ShadowDialog.getLatestDialog().cancel();	// the no-list dialog, put away
		touch(home.findViewById(R.id.Layout_Connnect));
		touch(home.findViewById(R.id.Layout_Setup));
		home.findViewById(R.id.Select_Image).performClick();
		// None of the connect, setup or picture controls may start an activity.
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void helpButtonOpensTheDownloadedManual() throws Exception {
		// Under ko-rKR the help looks for the _ko manual; an empty file at that path is all that
		// exists.
		File manual = new File(Globals.APP_GET_PATH, "WS6000HD_manual_ko.pdf");
		manual.getParentFile().mkdirs();
		manual.createNewFile();

		GeeView home = screens.open(GeeView.class);
		touch(home.findViewById(R.id.Layout_Help));
		// Button01 of the help dialog opens the manual, which must arrive as a PDF view intent for
		// that file.
		clickDialogButton(R.id.custom_dialog_Button01);

		Intent view = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(Uri.fromFile(manual).getPath(), view.getData().getPath());
	}
}
