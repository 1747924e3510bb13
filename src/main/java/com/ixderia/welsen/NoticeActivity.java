/*
 * Shows the notice layout with the screen kept on, and the checkbox starts from the saved
 * notice-retry flag. The first button opens the system Wi-Fi settings, and OK closes the screen.
 * On any finish, the checkbox state is stored in DataManager and written to disk.
 */
package com.ixderia.welsen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;

/**
 * The first-start notice. Ticking Notice_Retry keeps it from showing again.
 */
public class NoticeActivity extends Activity {
	private final DataManager dataManager = DataManager.getInstance();
	private CheckBox retry_chbox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// requestWindowFeature must come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notice);

		retry_chbox = (CheckBox) findViewById(R.id.Notice_Retry);
		retry_chbox.setChecked(dataManager.getNoticeRetry());

		((Button) findViewById(R.id.Notice_Button1)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens on top of this screen, which stays open underneath for when the user comes
				// back.
				startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
			}
		});

		((Button) findViewById(R.id.Notice_OK)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void finish() {
		// Done in finish() so the back key, which finishes the activity by default, also saves the
		// checkbox state.
		dataManager.setNoticeRetry(retry_chbox.isChecked());
		dataManager.saveInstanceData(this);
		super.finish();
	}
}
