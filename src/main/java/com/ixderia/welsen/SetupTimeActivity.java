/*
 * Edits time options of the same setup record. These are a time zone picked in a spinner, a
 * summer-time flag that some zones lock off, and an auto-reboot time kept in a TimePicker and
 * stored as text. onCreate fills the spinner from a string array and attaches listeners. GetValue
 * then loads the record and selects the stored zone, which can fire the spinner listener. Taps
 * toggle int flags held in fields, and onBackPressed writes the summer-time flag, the spinner
 * position as the zone and the auto-reboot text back into the setup before passing it to
 * DataManager.
 */
package com.ixderia.welsen;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ixderia.welsen.network.Protocol;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class SetupTimeActivity extends Activity {
	private DataManager dataManager;
	private Context context;
	private Protocol.BBSETUP mbsetup;
	private Spinner spinner_summertime;
	private TimePicker timePicker, timePicker_autoreboot;	
	private LinearLayout layout_total, layout_dateTime_total;
	private RelativeLayout layout_summertime, layout_autoreboot, layout_datetime;
	private RadioButton text_summertime, text_datetime, text_autoreboot;
	private TextView text_autoreboot_time, text_usertime_date, text_usertime_time;	
	private String value_autoreboot, value_user_timeSet;
	private String Fvalue_autoreboot, Fvalue_user_timeSet;
	private int value_autoreboot_hour, value_autoreboot_min, value_summertime;
	private int Fvalue_autoreboot_hour, Fvalue_autoreboot_min, Fvalue_summertime;
	private int value_use_autoreboot, value_use_summertime, value_use_timeSet;
	private int Fvalue_use_autoreboot, Fvalue_use_summertime, Fvalue_use_timeSet;
	private String CLASS_NAME;
	/**
	 * Constant 0, so GetValue always hides the manual date-and-time section.
	 */
	private final int USER_TIME_SETTING = 0;
	private ArrayAdapter<CharSequence> stzspin;
	/**
	 * Date and time chosen in the manual pickers. Nothing here loads them, so the dialogs first
	 * open with Java's default 0 in each.
	 */
	private int value_dateTime_hour, value_dateTime_min, value_dateTime_year,
	  value_dateTime_month, value_dateTime_day;
	
	public SetupTimeActivity() {
		dataManager = DataManager.getInstance();
		CLASS_NAME = "SetupTimeActivity";
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Logs the current method name through a new Throwable's stack trace, an idiom that
		// repeats through the class.
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName()+"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
		super.onCreate(savedInstanceState);
		context = this;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setuptimeactivity);	
		
		mbsetup = dataManager.getBBSetup();	
		layout_total = (LinearLayout)findViewById(R.id.setuptime_total_layout);
		layout_autoreboot = (RelativeLayout)findViewById(R.id.setuptime_useautoreboot_layout);
		layout_dateTime_total = (LinearLayout)findViewById(R.id.setuptime_datetimeTotal_layout);
		layout_datetime = (RelativeLayout)findViewById(R.id.setuptime_datetime_layout);
		layout_summertime = (RelativeLayout)findViewById(R.id.setuptime_userSummertime_layout);
		timePicker_autoreboot = (TimePicker)findViewById(R.id.setuptime_autorebootTime_timer);
		
		text_summertime = (RadioButton)findViewById(R.id.setuptime_userSummertime_text);
		text_datetime = (RadioButton)findViewById(R.id.setuptime_datetime_text);
		text_autoreboot = (RadioButton)findViewById(R.id.setuptime_useautoreboot_text);
		text_usertime_date = (TextView)findViewById(R.id.setuptime_date);
		text_usertime_time = (TextView)findViewById(R.id.setuptime_time);
		
		// Spinner positions index R.array.arStandard_time_zone, and the position itself is what
		// gets stored as the gmt value.
		stzspin = ArrayAdapter.createFromResource(this, R.array.arStandard_time_zone, android.R.layout.simple_spinner_item);
		stzspin.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_summertime = (Spinner)findViewById(R.id.setuptime_spinner);
		spinner_summertime.setAdapter(stzspin);
		
		// setListener runs before GetValue, so the selection GetValue makes can reach the spinner
		// listener. When it does, a zone without summer time turns value_use_summertime off; any
		// other zone keeps the value loaded from the setup.
		setListener();		
		GetValue();

		// On older versions the auto-reboot and summer-time controls stay disabled. This runs
		// after GetValue so it overrides anything GetValue set; the spinner listener, which can
		// run later, applies the same version rule.
		if(!dataManager.compVersion(1, 0, 9)) {
			layout_autoreboot.setEnabled(false);
			layout_summertime.setEnabled(false);
			spinner_summertime.setEnabled(false);
			text_autoreboot.setEnabled(false);
		}
 	}
	
	public void setListener() {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName()+"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
		layout_autoreboot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LOGS.d("SETUPTIME", new Throwable().getStackTrace()[0].getMethodName()+"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
				// Only flips the flag and the checkbox. The reboot time itself is read from
				// timePicker_autoreboot at save time.
				if(value_use_autoreboot == 1){
					value_use_autoreboot = 0;
					text_autoreboot.setChecked(false);
				} else {
					value_use_autoreboot = 1;
					text_autoreboot.setChecked(true);
				}				
			}
			
		});
		
		layout_summertime.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] "+(text_summertime.getPaintFlags()&Paint.STRIKE_THRU_TEXT_FLAG));
				if(value_use_summertime == 1) {
					value_use_summertime = 0;
					text_summertime.setChecked(false);	
				} else {
					value_use_summertime = 1;
					text_summertime.setChecked(true);
				}	
			}
		});
		
		layout_datetime.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The date and time texts are enabled only while the manual setting is on, so
				// their pickers can be opened only then.
				if(value_use_timeSet == 1) {
					value_use_timeSet = 0;
					text_datetime.setChecked(false);		
					text_usertime_date.setEnabled(false);
					text_usertime_time.setEnabled(false);
				} else {
					value_use_timeSet = 1;
					text_datetime.setChecked(true);
					text_usertime_date.setEnabled(true);
					text_usertime_time.setEnabled(true);
				}				
			}
		});
		
	    spinner_summertime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
	        	// Positions in this list turn summer time off and lock it: the row is disabled,
	        	// the value is forced to 0 and the text is struck through. Any other position
	        	// keeps the value and shows it, the row enabled only on versions that allow it. If
	        	// the array order changes, this list must change with it.
	        	if( position == 0 || position == 1 || position == 2 || position == 6 || position == 9 
	        			|| position == 12 || position == 14 || position == 18 || position == 23 || position == 24
	        			|| position == 26 || position == 28 || position == 33 || position == 42 || position == 43 
	        			|| position == 44 || position == 48 || position == 50 || position == 52 || position == 54 
	        			|| position == 57 || position == 59 || position == 63 || position == 64 || position == 66){
	        		layout_summertime.setEnabled(false);
	        		text_summertime.setTextColor(Color.GRAY);
	        		value_use_summertime = 0;
	        		text_summertime.setChecked(false);
					text_summertime.setPaintFlags(text_summertime.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);								        		
	        	} else {
	        		layout_summertime.setEnabled(dataManager.compVersion(1, 0, 9));
	        		text_summertime.setChecked(value_use_summertime == 1);
	        		text_summertime.setTextColor(Color.WHITE);
	        		// Strike-through is cleared with XOR only when the flag is set, since XOR on
	        		// an unset flag would turn it on instead.
	        		if((text_summertime.getPaintFlags()&Paint.STRIKE_THRU_TEXT_FLAG) == Paint.STRIKE_THRU_TEXT_FLAG)	        		
	        		text_summertime.setPaintFlags(text_summertime.getPaintFlags()^Paint.STRIKE_THRU_TEXT_FLAG);
	        	}
	        }

	        public void onNothingSelected(AdapterView<?> parent) {}
	    });

	    text_usertime_date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog dp;				
				// The dialog opens on the last date chosen, or on the zero defaults before any
				// choice.
				dp = new DatePickerDialog(context, dateTime_dateListener, value_dateTime_year, value_dateTime_month, value_dateTime_day);	
				dp.show();
			}
		});
	    
	    text_usertime_time.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				TimePickerDialog tp;
				tp = new TimePickerDialog(context, dateTime_timeListener, value_dateTime_hour,value_dateTime_min,false);
				tp.show();
			}
		});
	}
	
	public void GetValue() {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName()+"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");

		// get_gmt is treated as a spinner position, not an offset, and GetValue selects it below.
		value_summertime = mbsetup.get_gmt();
		value_autoreboot = mbsetup.get_auto_reboot();
		value_use_summertime = mbsetup.get_use_summertime();
		value_user_timeSet = mbsetup.get_user_time_set();
		
		LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] "+value_summertime+" "+value_autoreboot+" "+value_use_summertime);
				
		String hour_t, minute_t;
		/***User Time ***/
		if(USER_TIME_SETTING == 0)
		layout_dateTime_total.setVisibility(View.GONE);
		
		/***Autoreboot***/
		if(value_autoreboot.equalsIgnoreCase("disable")) {
			// "disable", in any letter case, means auto-reboot is off. The picker is then preset
			// to the current local hour and minute, so turning it on starts from the present time.
			value_use_autoreboot = 0;
			String  todayH = new SimpleDateFormat("HH").format(
	                new Date(System.currentTimeMillis()));
			String todayN = new SimpleDateFormat("mm").format(
	                new Date(System.currentTimeMillis()));
			value_autoreboot_hour = Integer.parseInt(todayH);
			value_autoreboot_min = Integer.parseInt(todayN);
			timePicker_autoreboot.setCurrentHour(value_autoreboot_hour);
			timePicker_autoreboot.setCurrentMinute(value_autoreboot_min);
			text_autoreboot.setChecked(false);
		} else {
			value_use_autoreboot = 1;
			// Otherwise the text is read as "HH:mm" by position: characters 0 to 1 give the hour
			// and 3 to 4 the minute, so "07:30" gives 7 and 30. A shorter or non-numeric string
			// throws here.
			hour_t = value_autoreboot.substring(0,2);
			minute_t = value_autoreboot.substring(3,5);	
			value_autoreboot_hour = Integer.parseInt(hour_t);
			value_autoreboot_min = Integer.parseInt(minute_t);
			timePicker_autoreboot.setCurrentHour(value_autoreboot_hour);
			timePicker_autoreboot.setCurrentMinute(value_autoreboot_min);
			text_autoreboot.setChecked(true);
		}
	
	    /*** Summertime GMT ***/
		if(value_summertime <= 66 && value_summertime >= 0) {
			spinner_summertime.setSelection(value_summertime);
		} else {
			spinner_summertime.setSelection(9);		
		}
		LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
	}

	private TimePickerDialog.OnTimeSetListener autoreboot_timeListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			Toast.makeText(getApplicationContext(), hourOfDay + "\ufffd\ufffd " + minute + "\ufffd\ufffd", Toast.LENGTH_SHORT).show();
			text_autoreboot_time.setText(hourOfDay+" : "+minute);
			value_autoreboot_hour = hourOfDay;
			value_autoreboot_min = minute;
		}		
	};
	
	private TimePickerDialog.OnTimeSetListener dateTime_timeListener = new TimePickerDialog.OnTimeSetListener() {		
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Shows the values without padding, so 9 and 5 display as "9 : 5".
			text_usertime_time.setText(hourOfDay+" : "+minute);
			value_dateTime_hour = hourOfDay;
			value_dateTime_min = minute;			
		}
	};
	
	private DatePickerDialog.OnDateSetListener dateTime_dateListener = new DatePickerDialog.OnDateSetListener() {		
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// DatePicker months are zero-based, so monthOfYear and value_dateTime_month run from 0
			// to 11.
			text_usertime_date.setText(year+" "+ monthOfYear +" "+dayOfMonth);
			value_dateTime_year = year;
			value_dateTime_month = monthOfYear;
			value_dateTime_day = dayOfMonth;
		}
	};

	
	@Override
	public void onBackPressed() {		
		mbsetup.set_use_summertime(value_use_summertime);
		// The zone saved is the spinner's current position, not value_summertime, so whatever the
		// spinner shows on exit is what gets stored.
		mbsetup.set_gmt(spinner_summertime.getSelectedItemPosition());
	
		if(value_use_autoreboot == 1){			
			int hour = timePicker_autoreboot.getCurrentHour();
			int minute = timePicker_autoreboot.getCurrentMinute();
			String hour_t, minute_t;
			
			// Hour and minute are zero-padded so the saved text keeps the fixed "HH:mm" layout
			// that GetValue parses by position; 7 and 5 give "07:05".
			if(hour < 10)
				hour_t = "0"+Integer.toString(hour);
			else
				hour_t = Integer.toString(hour);
			
			if(minute < 10)
				minute_t = "0"+Integer.toString(minute);
			else
				minute_t = Integer.toString(minute);
			mbsetup.set_auto_reboot(hour_t+":"+minute_t);
		} else {
			// Off is saved as the literal "disable", which GetValue matches ignoring case.
			mbsetup.set_auto_reboot("disable");
		}		
		
		// Settings reach DataManager only on the back key. Leaving the screen any other way keeps
		// none of the edits.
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
