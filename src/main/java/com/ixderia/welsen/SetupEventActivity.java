/*
 * Edits the recorder's event settings held in the shared BBSETUP: impact, parking and motion
 * switches, post-alarm recording time, event storage share and two sensitivity levels. GetValue
 * copies them into local fields and widgets, and the tap handlers change only that local copy.
 * onBackPressed writes the values back and passes the BBSETUP to DataManager. If the storage share
 * changed, a two-button dialog first decides whether that share is saved along with the rest.
 */
package com.ixderia.welsen;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixderia.welsen.network.Protocol;

public class SetupEventActivity extends Activity {
	private DataManager			dataManager;
	private TextView			text_record,text_storage;
	private TextView			text_sense_impact,text_sense_parking;
	private RelativeLayout		layout_impact,layout_parking,layout_motion,layout_record,layout_storage;
	private LinearLayout		layout_sense_impact,layout_sense_parking;
	private Protocol.BBSETUP 	mbsetup;
	private Context				context;
	/**
	 * Radio buttons that mirror the three 0/1 event switches. Taps on the surrounding rows toggle
	 * both the field and the check state.
	 */
	private RadioButton 		text_impact,text_parking,text_motion;

	private int value_impact;
	private int value_parking;
	private int value_motion;
	private int value_record;
	private int value_storage;
	private int value_sense_impact;
	private int value_sense_parking;
	/**
	 * Labels for sensitivity levels from the arImpact array, shared by impact and parking
	 * sensitivity, which index it with 0 to 2.
	 */
	private CharSequence[]  sense_array;
	
	public SetupEventActivity() {
		dataManager = DataManager.getInstance();
	}
	private String CLASS_NAME = "SetupEventActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setupeventactivity);
		mbsetup = dataManager.getBBSetup();
		layout_impact = (RelativeLayout) findViewById(R.id.setupevent_impact_layout);
		layout_parking = (RelativeLayout) findViewById(R.id.setupevent_parking_layout);
		layout_motion = (RelativeLayout) findViewById(R.id.setupevent_motion_layout);
		layout_record = (RelativeLayout) findViewById(R.id.setupevent_recordingtime_layout);
		layout_storage = (RelativeLayout) findViewById(R.id.setupevent_eventStorage_layout);
		layout_sense_impact = (LinearLayout) findViewById(R.id.setupevent_motion_sense_layout);
		layout_sense_parking = (LinearLayout) findViewById(R.id.setupevent_parking_sense_layout);

		text_impact = (RadioButton) findViewById(R.id.setupevent_impact_text);
		text_parking = (RadioButton) findViewById(R.id.setupevent_parking_text);
		text_motion = (RadioButton) findViewById(R.id.setupevent_motion_text);
		text_record = (TextView) findViewById(R.id.setupevent_recordingtime_text_value);
		text_storage = (TextView) findViewById(R.id.setupevent_eventStorage_text_value);
		text_sense_impact = (TextView) findViewById(R.id.setupevent_motion_sense_text_value);
		text_sense_parking = (TextView) findViewById(R.id.setupevent_parking_sense_text_value);
		
		
		sense_array = getResources().getStringArray(R.array.arImpact);
		
		GetValue();
		setListener();
	}

	public void setListener() {
		layout_impact.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(value_impact == 1)
				{
					value_impact = 0;
					text_impact.setChecked(false);
				}
				else
				{
					value_impact = 1;
					text_impact.setChecked(true);
				}
				
			}
		});
		layout_parking.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(value_parking == 1)
				{
					value_parking = 0;
					text_parking.setChecked(false);
				}
				else
				{
					value_parking = 1;
					text_parking.setChecked(true);
				}
			}
		});
		layout_motion.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { 
				if(value_motion == 1)
				{
					value_motion = 0;
					text_motion.setChecked(false);
				}
				else
				{
					value_motion = 1;
					text_motion.setChecked(true);
				}
			}
		});
		layout_record.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { 
				// Recording time steps by 2 seconds and wraps from 30 back to 0, e.g. 28 → 30 → 0.
				if(value_record == 30)
				{
					value_record = 0;
				}
				else
				{
					value_record = value_record + 2;
				}	
				
				// The suffix depends on the device locale string, with a separate label for ja_JP.
				if(getResources().getConfiguration().locale.toString().equalsIgnoreCase("ja_JP"))
				{
					text_record.setText(value_record + " \ufffd\ufffd" );
				}
				else
				{
					text_record.setText(value_record + " sec" );
				}
				
			}
		});
		layout_storage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { 
				// Storage share steps by 10 percent, 0 → 10 → … → 90, and any value of 90 or more
				// wraps to 0.
				if(value_storage >= 90)
				{
					value_storage = 0;
				}
				else
				{
					value_storage = value_storage + 10;
				}				
				text_storage.setText(value_storage + " %");				
			}
		});
		
		layout_sense_impact.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { 
				// Sensitivity cycles 0 → 1 → 2 → 0, and the label is taken from sense_array at
				// that index.
				if(value_sense_impact == 2)
				{
					value_sense_impact = 0;
				}
				else
				{
					value_sense_impact = value_sense_impact + 1;
				}		
				text_sense_impact.setText(sense_array[value_sense_impact]);
			}
		});

		layout_sense_parking.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { 
				if(value_sense_parking == 2)
				{
					value_sense_parking = 0;
				}
				else
				{
					value_sense_parking = value_sense_parking + 1;
				}		
				text_sense_parking.setText(sense_array[value_sense_parking]);
			}
		});

	}

	/**
	 * Must run after the views and sense_array are set up in onCreate. Any non-zero switch value
	 * counts as on, and the sensitivity values index sense_array directly.
	 */
	public void GetValue() {
		value_impact = mbsetup.get_eventfilter_impact();
		value_motion = mbsetup.get_eventfilter_motion();
		value_parking = mbsetup.get_eventfilter_parking();
		
		value_record = mbsetup.get_post_alarm();
		value_storage = mbsetup.get_event_capacity();
		
		value_sense_impact = mbsetup.get_gsensor_sensitivity();
		value_sense_parking = mbsetup.get_parking_sensitivity();
		
		LOGS.d(CLASS_NAME,"["+(new Throwable()).getStackTrace()[0].getLineNumber()+"] "+value_impact);
		LOGS.d(CLASS_NAME,"["+(new Throwable()).getStackTrace()[0].getLineNumber()+"] "+value_motion);
		LOGS.d(CLASS_NAME,"["+(new Throwable()).getStackTrace()[0].getLineNumber()+"] "+value_parking);

		if(value_impact == 0)
		{
			text_impact.setChecked(false);
		}
		else
		{
			text_impact.setChecked(true);
		}
		
		if(value_motion == 0)
		{
			text_motion.setChecked(false);
		}
		else
		{
			text_motion.setChecked(true);
		}
		
		if(value_parking == 0)
		{
			text_parking.setChecked(false);
		}
		else
		{
			text_parking.setChecked(true);
		}
		
		text_record.setText(value_record + " sec" );
		text_storage.setText(value_storage + " %" );
		text_sense_impact.setText(sense_array[value_sense_impact] );
		text_sense_parking.setText(sense_array[value_sense_parking] );
	}

	@Override
	public void onBackPressed() {
		
		// changing the event storage ratio requires confirming a format first
		if(value_storage != mbsetup.get_event_capacity())
		{
			// Button 1 (labelled Format_No) saves everything except the storage share. Button 2
			// (Format_Yes) saves the share as well. Both then finish. Any other index leaves the
			// activity open, and setCancelable(false) keeps the dialog up until a button is
			// pressed.
			GeeviewDialog Gdialog = new GeeviewDialog(this,2,new GeeviewDialog.onClickCustomButton(){

				@Override
				public void onClickButton(int buttonIndex) {
					switch(buttonIndex){
					case 1: 
						mbsetup.set_eventfilter_impact(value_impact);
						mbsetup.set_eventfilter_parking(value_parking);
						mbsetup.set_eventfilter_motion(value_motion);
						mbsetup.set_post_alarm(value_record);
						mbsetup.set_gsensor_sensitivity(value_sense_impact);
						mbsetup.set_parking_sensitivity(value_sense_parking);
						dataManager.setBBSetup(mbsetup);
						finish();
						break;
					case 2:
						mbsetup.set_eventfilter_impact(value_impact);
						mbsetup.set_eventfilter_parking(value_parking);
						mbsetup.set_eventfilter_motion(value_motion);
						mbsetup.set_post_alarm(value_record);
						mbsetup.set_event_capacity(value_storage);
						mbsetup.set_gsensor_sensitivity(value_sense_impact);
						mbsetup.set_parking_sensitivity(value_sense_parking);
						dataManager.setBBSetup(mbsetup);
						finish();
						break;
					default:
						break;
					}
				}});
		Gdialog.set_title((String) getText(R.string.Format_Title));
		Gdialog.set_message((String) getText(R.string.Format_Msg));
		Gdialog.setCancelable(false);
		Gdialog.set_btn1_name((String) getText(R.string.Format_No));
		Gdialog.set_btn2_name((String) getText(R.string.Format_Yes));
		Gdialog.show();
		}
		else
		{
			LOGS.d(CLASS_NAME,"["+(new Throwable()).getStackTrace()[0].getLineNumber()+"] "+value_impact);
			LOGS.d(CLASS_NAME,"["+(new Throwable()).getStackTrace()[0].getLineNumber()+"] "+value_motion);
			LOGS.d(CLASS_NAME,"["+(new Throwable()).getStackTrace()[0].getLineNumber()+"] "+value_parking);
			// The storage share is not written on this path because it equals the stored value.
			mbsetup.set_eventfilter_impact(value_impact);
			mbsetup.set_eventfilter_parking(value_parking);
			mbsetup.set_eventfilter_motion(value_motion);
			mbsetup.set_post_alarm(value_record);
			mbsetup.set_gsensor_sensitivity(value_sense_impact);
			mbsetup.set_parking_sensitivity(value_sense_parking);
			dataManager.setBBSetup(mbsetup);
			// super.onBackPressed is not called. finish() alone closes the screen once the values
			// are stored.
			finish();
		}
		
	}

	/**
	 * These lifecycle overrides only delegate to Activity.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
