/*
 * Lets the user edit system options of a setup record held by DataManager: audio input, overwrite
 * (recycle), buzzer, the lbp_use flag, and the wake-up and sleep voltage levels that go with it.
 * onCreate looks up the views. GetValue copies the record's values into int fields and draws them,
 * and setListener attaches click handlers that flip or cycle those fields in place. Nothing is
 * written back until the back key, when onBackPressed copies each working field into the same
 * Protocol.BBSETUP object and hands it back through setBBSetup.
 */
package com.ixderia.welsen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixderia.welsen.network.Protocol;

public class SetupSystemActivity extends Activity {
	private DataManager dataManager;
	private Context context;
	private Protocol.BBSETUP mbsetup;
	private RelativeLayout layout_audio, layout_overwrite, layout_buzzer,
	layout_poweron, layout_poweroff, layout_lbp_use;	
	private TextView text_poweron, text_poweroff;
	private RadioButton  text_audio, text_overwrite, text_buzzer, text_lbp_use;
	private int value_audio, value_overwrite, value_buzzer,
	value_poweron, value_poweroff, value_lbp_use;
	private int Fvalue_audio, Fvalue_overwrite, Fvalue_buzzer,
	Fvalue_poweron, Fvalue_poweroff, Fvalue_lbp_use;	
	/**
	 * Voltage labels indexed by value_poweron and value_poweroff. Those fields hold an index from
	 * 0 to 4, not volts, and the index is what is stored in the setup. For example, index 2 shows
	 * "12.9V" for wake-up and "11.8V" for sleep.
	 */
	private final float[] VOLTAGE_ON = {12.4f, 12.7f, 12.9f, 13.1f, 13.3f};
	private final float[] VOLTAGE_OFF = {11.3f, 11.5f, 11.8f, 12.0f, 12.3f};
	
	/**
	 * Takes the DataManager singleton at construction, so the field is ready before onCreate reads
	 * the setup.
	 */
	public SetupSystemActivity() {
		dataManager = DataManager.getInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must stay before setContentView, since Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setupsystemactivity);		
		mbsetup = dataManager.getBBSetup();
		
		layout_audio = (RelativeLayout)findViewById(R.id.setupsystem_audio_layout);
		layout_overwrite = (RelativeLayout)findViewById(R.id.setupsystem_overwrite_layout);
		layout_buzzer = (RelativeLayout)findViewById(R.id.setupsystem_buzzer_layout);		
		layout_poweron = (RelativeLayout)findViewById(R.id.setupsystem_lbp_poweron_layout);
		layout_poweroff = (RelativeLayout)findViewById(R.id.setupsystem_lbp_poweroff_layout);
		layout_lbp_use = (RelativeLayout)findViewById(R.id.setupsystem_lbp_use_layout);
		
		text_audio = (RadioButton)findViewById(R.id.setupsystem_audio_title_value);
		text_overwrite = (RadioButton)findViewById(R.id.setupsystem_overwrite_text_value);
		text_buzzer =(RadioButton)findViewById(R.id.setupsystem_buzzer_text_value);
		text_lbp_use =(RadioButton)findViewById(R.id.setupsystem_lbp_use_text_value);
		text_poweron = (TextView)findViewById(R.id.setupsystem_lbp_poweron_text_value);
		text_poweroff = (TextView)findViewById(R.id.setupsystem_lbp_poweroff_text_value);
		
		// GetValue writes straight into the views, so it must run after every findViewById above.
		GetValue();
		setListener();	
		// Runs after GetValue, so when compVersion(1, 2, 0) is false both voltage rows end up
		// disabled, even if GetValue enabled them for an active lbp_use.
		if(!dataManager.compVersion(1, 2, 0)) {			
			layout_poweroff.setEnabled(false);
			layout_poweron.setEnabled(false);
		}
	}

	public void setListener() {
		layout_audio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles between 0 and 1. Any other stored value counts as off here, so the first
				// tap sets 1.
				if(value_audio == 1) {
					value_audio = 0;
					text_audio.setChecked(false);
				} else {
					value_audio = 1;
					text_audio.setChecked(true);
				}
			}			
		});
			
		layout_overwrite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(value_overwrite == 1) {
					value_overwrite = 0;					
					text_overwrite.setChecked(false);
				} else {
					value_overwrite = 1;					
					text_overwrite.setChecked(true);
				}
			}			
		});
		 
		layout_buzzer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(value_buzzer == 1) {
					value_buzzer = 0;					
					text_buzzer.setChecked(false);										
				} else {
					value_buzzer = 1;
					text_buzzer.setChecked(true);															
				}
			}
		});
		
		layout_poweroff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// Cycles the index 0, 1, 2, 3, 4, 0. From 4 the next tap wraps to 0 and shows
				// "11.3V".
				if(value_poweroff == 4) {
					value_poweroff = 0;
				} else {
					value_poweroff++;
				}
				text_poweroff.setText(Float.toString(VOLTAGE_OFF[value_poweroff])+"V");
			}
		});
		
		layout_poweron.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// Same wrap-around cycle over VOLTAGE_ON. From 4 the next tap shows "12.4V".
				if(value_poweron == 4) {
					value_poweron = 0;
				} else {
					value_poweron++;
				}
				text_poweron.setText(Float.toString(VOLTAGE_ON[value_poweron])+"V");
			}
		});
		
		layout_lbp_use.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// Turning lbp_use on re-enables the voltage rows only when compVersion(1, 2, 0)
				// holds, which matches the check in onCreate.
				if(value_lbp_use == 1) {
					value_lbp_use = 0;
					layout_poweroff.setEnabled(false);
					layout_poweron.setEnabled(false);
					text_lbp_use.setChecked(false);
				} else {
					value_lbp_use = 1;
					layout_poweroff.setEnabled(dataManager.compVersion(1, 2, 0));
					layout_poweron.setEnabled(dataManager.compVersion(1, 2, 0));
					text_lbp_use.setChecked(true);
				}
			}
		});
	}
	
	public void GetValue() {
		// The working values come straight from the shared setup object. The F-prefixed copies
		// keep the values as first loaded.
		value_audio = mbsetup.get_audio_input();
		value_overwrite = mbsetup.get_recycle();
		value_buzzer = mbsetup.get_buzzer();
		value_poweron = mbsetup.get_wakeup_voltage();
		value_poweroff = mbsetup.get_sleep_voltage();
		value_lbp_use = mbsetup.get_use_lbp();
		
		Fvalue_audio = value_audio;
		Fvalue_buzzer = value_buzzer;
		Fvalue_lbp_use = value_lbp_use;
		Fvalue_overwrite = value_overwrite;
		Fvalue_poweroff = value_poweroff;
		Fvalue_poweron = value_poweron;
		
		// Audio and overwrite treat any nonzero value as checked.
		if(value_audio == 0) {
			text_audio.setChecked(false);			
		} else {
			text_audio.setChecked(true);			
		}	
		
		if(value_overwrite == 0) {
			text_overwrite.setChecked(false);
		} else {
			text_overwrite.setChecked(true);
		}
		
		if(value_buzzer == 1) {
			text_buzzer.setChecked(true);
		} else if(value_buzzer == 0) {
			text_buzzer.setChecked(false);
		} else {			
			layout_buzzer.setEnabled(false);
			text_buzzer.setChecked(false);
			text_buzzer.setTextColor(Color.GRAY);
			text_buzzer.setPaintFlags(text_buzzer.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
		}
		
		if(value_lbp_use == 0) {
			text_lbp_use.setChecked(false);
			layout_poweroff.setEnabled(false);
			layout_poweron.setEnabled(false);
		} else {
			text_lbp_use.setChecked(true);
			layout_poweroff.setEnabled(true);
			layout_poweron.setEnabled(true);
		}
		
		// Both indexes must be 0 to 4 to index the voltage arrays. A stored value outside that
		// range throws here.
		text_poweroff.setText(Float.toString(VOLTAGE_OFF[value_poweroff])+"V");
		text_poweron.setText(Float.toString(VOLTAGE_ON[value_poweron])+"V");
	}
	
	@Override
	public void onBackPressed() {
		// The edited values are copied into mbsetup only here, so leaving the screen some other
		// way keeps none of the taps.
		mbsetup.set_audio_input(value_audio);
		mbsetup.set_buzzer(value_buzzer);
		mbsetup.set_use_lbp(value_lbp_use);
		mbsetup.set_recycle(value_overwrite);
		mbsetup.set_sleep_voltage(value_poweroff);
		mbsetup.set_wakeup_voltage(value_poweron);
		
		dataManager.setBBSetup(mbsetup);
		super.onBackPressed();
		finish();
	}
	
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
