package com.ixderia.welsen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import com.ixderia.welsen.network.ManagerSocket;
import com.ixderia.welsen.network.Protocol;
import com.ixderia.welsen.stubs.BlackBoxStandIn;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Changing a setting on its screen and saving it to the box (the session is opened as
 * WifiApManager.connectBB_getSetup opens it).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
	@Rule
	public final Screens screens = new Screens();

	@Test
	public void changedEventSettingIsSavedToTheBox() throws Exception {
		BlackBoxStandIn box = new BlackBoxStandIn();
		box.start();
		DataManager dataManager = DataManager.getInstance();
		try {
			box.setRegistered(true);
			ArrayAdapters.BBListInfo bblist = new ArrayAdapters.BBListInfo("WS_6000HD", "00:0b:6a:60:00:01", "000000", 0, false,
					"WS_6000HD_0001", 0, new Protocol.VERSION_INFO(2, 0, 0, 0), "WS6000HD", 1);
			Protocol.DVRPC dvrPC = new Protocol.DVRPC();
			dvrPC.getParam().setIpaddr(Globals.DVR_HOST);
			dvrPC.getParam().setPort(Globals.DEFAULT_DVR_PORT);
			dvrPC.getParam().setUserid("admin");
			dvrPC.getParam().setPasswd(bblist.bbPassword);
			dataManager.setManagerSocket(new ManagerSocket(dvrPC));
			assertEquals(0, dataManager.getManagerSocket().connectsetup(bblist));
			String impact = box.config("event_filter_impact");

			SetupMainActivity main = screens.open(SetupMainActivity.class);
			main.findViewById(R.id.setupmain_event_layout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
			Intent started = shadowOf(main).getNextStartedActivity();
			SetupEventActivity event = screens.open(SetupEventActivity.class, started);
			event.findViewById(R.id.setupevent_impact_layout).performClick();
			event.onBackPressed();

			main.onBackPressed();
			ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_Button02).performClick();
			for (int i = 0; i < 50 && impact.equals(box.config("event_filter_impact")); i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				Thread.sleep(100);
			}
			assertEquals("0".equals(impact) ? "1" : "0", box.config("event_filter_impact"));
		} finally {
			screens.close();
			dataManager.getManagerSocket().disconnection();
			box.stop();
		}
	}
}
