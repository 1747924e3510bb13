/*
 * Shows a notice screen whose OK button is visible only when settingRead.find_olleh_wifi returned
 * true at creation. OK opens a confirmation dialog that can start Notice2Activity, Setup opens the
 * system Wi-Fi settings, and Quit closes the screen. An "EX" boolean extra selects a variant in
 * which the Notice11 text is set and then hidden, and Back closes the screen at once. Otherwise
 * Back checks settingRead.isPoorNetworkAvoidanceEnabled and, when it returns 1, asks for
 * confirmation in Gdialog, which onPause, onStop and onDestroy each dismiss if it exists.
 */
package com.ixderia.welsen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class Notice1Activity extends Activity {
	private Context context;
	private DataManager dataManager = DataManager.getInstance();
	
	private Button btn_ok;
	private Button btn_setup;
	private Button btn_quit;
	private TextView text1;
	
	/**
	 * Read from the "EX" extra and false when the extra is absent; true makes onBackPressed finish
	 * without any warning.
	 */
	private boolean ex_version;
	private boolean running_ollehwifi;
	/**
	 * Created only in onBackPressed and null until then, which is why each lifecycle method checks
	 * for null before dismissing it.
	 */
	private GeeviewDialog Gdialog;
	
	private String CLASS_NAME = this.getClass().getSimpleName();
	
	//=============================================================================================
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		context = this;
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// requestWindowFeature must run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.notice1);
		
		Intent intent = getIntent();
		ex_version = intent.getBooleanExtra("EX", false);
		

		if(ex_version == true)
		{
			text1 = ((TextView)findViewById(R.id.Notice11));
			text1.setText(this.getText(R.string.Notice13));
			text1.setVisibility(View.GONE);
		}
		
		// Clears a static flag on GeeView every time this screen is created.
		GeeView.try_once_wificheck = false;
		
		btn_ok = 	  (Button)findViewById(R.id.Notice1_OK);
		btn_setup = (Button)findViewById(R.id.Notice1_Setup);
		btn_quit = (Button)findViewById(R.id.Notice1_Quit);
		
		// Checked only at creation, so the OK button's visibility is not updated on resume.
		if(settingRead.find_olleh_wifi(this) == true)
		{
			running_ollehwifi = true;
			btn_ok.setVisibility(View.VISIBLE);
		}
		else
		{
			running_ollehwifi = false;
			// INVISIBLE rather than GONE keeps the button's space in the layout.
			btn_ok.setVisibility(View.INVISIBLE);
		}
	}
	
	public void finish() 
	{
		super.finish(); 
	}
	
	public void onBackPressed() 
	{
		if(ex_version == true)
		{
			finish();
			return;
		}
		
		boolean poor_wifi_setting = false;
		
		// A return of 1 leads to the confirmation dialog; any other value finishes the screen
		// directly.
		if(settingRead.isPoorNetworkAvoidanceEnabled(this) == 1)
		{
			poor_wifi_setting = true;
			
			String strMessage = (String) getText(R.string.Notice_warning3);
			
			// poor_wifi_setting was set true just above, so Notice_warning1 is appended whenever
			// this branch runs.
			if(poor_wifi_setting == true)
			{
				strMessage += "\n";
				strMessage += getText(R.string.Notice_warning1);
			}	
			
			LOGS.d(CLASS_NAME,"["+ new Throwable().getStackTrace()[0].getLineNumber()+"] ");
			
			Gdialog = new GeeviewDialog(context, 2, new GeeviewDialog.onClickCustomButton() 
			{
				@Override
				public void onClickButton(int button_index) 
				{
					// Button 1 (the No label) only closes the dialog and keeps the screen open;
					// button 2 (Yes) finishes the activity.
					if (button_index == 1) 
					{
						Gdialog.dismiss();
					} 
					else if (button_index == 2) 
					{
						finish();
					}
				}
			});
			Gdialog.set_title((String) getText(R.string.Format_Title));
			Gdialog.set_message(strMessage);
			// Not cancelable, so the user must choose one of the two buttons.
			Gdialog.setCancelable(false);
			Gdialog.set_btn1_name((String) getText(R.string.Dialog_No_List_No));
			Gdialog.set_btn2_name((String) getText(R.string.Dialog_No_List_Yes));
			Gdialog.show();
			
		}
		else
		{
			LOGS.d(CLASS_NAME,"["+ new Throwable().getStackTrace()[0].getLineNumber()+"] ");
			finish();
		}
	}
	protected void onDestroy() 
	{
		super.onDestroy();
		if(Gdialog != null) Gdialog.dismiss();
	}
	protected void onPause() 
	{
		super.onPause();
		if(Gdialog != null) Gdialog.dismiss();
	}
	
	protected void onRestart() 
	{
		super.onRestart();
	}
	
	protected void onResume() 
	{
		super.onResume();
		
		// Listeners are attached here rather than in onCreate, so each resume replaces them with
		// new instances.
		btn_ok.setOnClickListener(new View.OnClickListener() 
		{

			private GeeviewDialog dialog;

			@Override
			public void onClick(View v) 
			{
				dialog = new GeeviewDialog(context, 2, new GeeviewDialog.onClickCustomButton() 
				{
					@Override
					public void onClickButton(int selection) 
					{
						// Any selection other than 1 starts Notice2Activity, with this screen left
						// underneath it in the back stack.
						if (selection == 1) 
						{
							dialog.dismiss();
						} 
						else 
						{
							Intent intent = new Intent(context, Notice2Activity.class);
							startActivity(intent);
							dialog.dismiss();
						}
					}
				});
				// Unlike the Back warning, this dialog can be cancelled with the Back key.
				dialog.setCancelable(true);
				dialog.setTitle(R.string.Notice10);
				String msg = getResources().getString(R.string.Notice11);
				dialog.set_message(msg);
				dialog.set_btn1_name(getResources().getString(R.string.Upgrade_No));
				dialog.set_btn2_name(getResources().getString(R.string.Upgrade_Yes));
				dialog.show();
			}
		});
		
		btn_setup.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				Intent eintent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
				startActivity(eintent);	
			}
		});
		
		btn_quit.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
					finish();
			}
		});
	}
	
	protected void onStop() 
	{
		// Logs the method name and the line number of this call.
		Log.d(CLASS_NAME,new Throwable().getStackTrace()[0].getMethodName()+"["
				+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
		super.onStop();
		if(Gdialog != null) Gdialog.dismiss();
	}
}
