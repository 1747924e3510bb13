/*
 * Opens the screens that have no test of their own — SetupActivity, a three-button GeeviewDialog,
 * ButtonAddExActivity and FaqActivity — and checks one view of each. Setup data and one box are
 * put into DataManager before the screens that read them open. The TabActivityHost shadow is
 * installed for the whole class.
 */
package com.ixderia.welsen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.TextView;

import com.ixderia.welsen.network.Protocol;
import com.ixderia.welsen.stubs.TabActivityHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Opens the screens whose jobs have no test of their own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TabActivityHost.class)
public class ScreensTest {
	@Rule
	public final Screens screens = new Screens();

	@Test
	public void screensOpenWithTheirViews() {
		DataManager dataManager = DataManager.getInstance();
		// The setup fields are filled before SetupActivity opens; event2_fw must then show the
		// version set just below.
		Protocol.BBSETUP setupData = new Protocol.BBSETUP();
		setupData.set_auto_reboot("disable");
		setupData.set_user_time_set("disable");
		setupData.set_car_info("");
		setupData.set_driver_info("");
		setupData.set_serial_info("");
		dataManager.setBBSetup(setupData);
		dataManager.setVersion("2.0.0.0");
		SetupActivity setup = screens.open(SetupActivity.class);
		assertEquals("2.0.0.0", ((TextView) setup.findViewById(R.id.event2_fw)).getText().toString());
		// Type 3 gives the dialog a third button, Button03.
		GeeviewDialog threeButtons = new GeeviewDialog(setup, 3, null);	// GeeView's olleh Wi-Fi question
		threeButtons.show();
		assertNotNull(threeButtons.findViewById(R.id.custom_dialog_Button03));

		dataManager.getBbLists().add(new ArrayAdapters.BBListInfo("WS_6000HD", "00:0b:6a:60:00:01", "000000", 0, false,
				"WS_6000HD_0001", 0, new Protocol.VERSION_INFO(2, 0, 0, 0), "WS6000HD", 1));
		ButtonAddExActivity buttonAdd = screens.open(ButtonAddExActivity.class);
		// The register countdown starts at "20".
		assertEquals("20", ((TextView) buttonAdd.findViewById(R.id.button_add_countdown)).getText().toString());
		// FaqActivity takes its page from the "url" extra.
		Intent faq = new Intent().putExtra("url", "http://127.0.0.1/faq");
		assertNotNull(screens.open(FaqActivity.class, faq).findViewById(R.id.FaqWebView));
	}
}
