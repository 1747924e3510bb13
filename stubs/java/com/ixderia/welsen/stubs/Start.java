/*
 * THE START, not part of the app: does the host's part of launching the app under Robolectric.
 * It starts the stand-ins (black box, update server, Wi-Fi), launches UpdateActivity as the
 * launcher would, opens each activity the app starts, as Android would, and lets the app's own
 * code go on for a while. Then it prints which activity shows and what its text views say (and
 * those of a dialog in front of it), and writes a PNG of the screen to target/start.png.
 * Run it with `mvn -q test -Pstart`.
 */
package com.ixderia.welsen.stubs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixderia.welsen.UpdateActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiStandIn.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		BlackBoxStandIn box = new BlackBoxStandIn();
		box.start();
		UpdateServerStandIn ftp = UpdateServerStandIn.start();
		WifiStandIn.reset(WifiStandIn.PHONE_SSID);
		try {
			Activity shown = Robolectric.buildActivity(UpdateActivity.class).setup().get();
			ShadowApplication app = Shadows.shadowOf(shown.getApplication());
			long end = System.currentTimeMillis() + 15000;
			while (System.currentTimeMillis() < end) {
				Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Intent next = app.getNextStartedActivity();
				if (next != null && next.getComponent() != null) {
					Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
					shown = Robolectric.buildActivity(cls, next).setup().get();
				}
				Thread.sleep(50);
			}
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			System.out.println("Showing: " + shown.getClass().getSimpleName());
			printTexts(shown.getWindow().getDecorView());
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("Dialog:");
				printTexts(dialog.getWindow().getDecorView());
			}
			View root = shown.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			OutputStream out = new FileOutputStream("target/start.png");
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screen written to target/start.png");
		} finally {
			ftp.stop();
			box.stop();
		}
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
