package com.ixderia.welsen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.ixderia.welsen.network.Protocol;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR")
public class NoticeAndManualTest {
	private final DataManager dataManager = DataManager.getInstance();

	@After
	public void tearDown() {
		dataManager.getBbLists().clear();
		dataManager.setNoticeRetry(false);
	}

	@Test
	public void firstStartNoticeStaysAwayOnceTicked() {
		GeeView home = Robolectric.buildActivity(GeeView.class).setup().get();
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(NoticeActivity.class.getName(), started.getComponent().getClassName());

		NoticeActivity notice = Robolectric.buildActivity(NoticeActivity.class, started).setup().get();
		((CheckBox) notice.findViewById(R.id.Notice_Retry)).setChecked(true);
		notice.findViewById(R.id.Notice_OK).performClick();

		// a restart loads the saved flag again
		dataManager.setNoticeRetry(false);
		DataManager.getInstance(RuntimeEnvironment.getApplication());
		GeeView again = Robolectric.buildActivity(GeeView.class).setup().get();
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void manualLinkOpensInWebView() throws Exception {
		dataManager.getBbLists().add(new ArrayAdapters.BBListInfo("WS_6000HD", "00:0b:6a:60:00:01", "000000", 0, false,
				"WS_6000HD_0001", 0, new Protocol.VERSION_INFO(2, 0, 0, 0), "WS6000HD", 1));
		dataManager.setSelectBB(0);
		new File(Globals.APP_GET_PATH).mkdirs();
		FileWriter version = new FileWriter(Globals.APP_GET_PATH + "version_WS6000HD.txt");
		version.write("[Manual]\nJanusWS=http://127.0.0.1/manual.html\n[FIRMWARE]\n");
		version.close();

		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		ListView list = (ListView) help.findViewById(R.id.manual_list);
		for (int i = 0; i < 50 && list.getCount() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
		list.performItemClick(list.getChildAt(0), 0, 0);

		Intent started = shadowOf(help).getNextStartedActivity();
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
		assertEquals("http://127.0.0.1/manual.html", shadowOf((WebView) page.findViewById(R.id.WebView)).getLastLoadedUrl());
	}
}
