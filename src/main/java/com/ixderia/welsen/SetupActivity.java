/*
 * Runs a tabbed settings screen for a connected device. onCreate builds five tabs and starts three
 * loops: a ping thread, a one-second timer and a worker thread. The worker at once posts
 * SETUP_FINISH, so the UI thread fills the widgets from the BBSETUP held by DataManager. The
 * worker then waits until change_setup turns true; if cancel is still false, it calls getSetting,
 * which reads every widget into a new BBSETUP, sends it with setsetup and reports whether anything
 * differed. The flags change_setup and cancel carry the user's decision to the worker, and
 * ping_state carries reachability to the timer, which closes the screen when it reads false. Every
 * exit goes through the overridden finish, which stops the ping loop and the timer and disconnects
 * the socket.
 */
package com.ixderia.welsen;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ixderia.welsen.GeeviewDialog.onClickCustomButton;
import com.ixderia.welsen.network.Protocol.BBSETUP;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

/**
 * Two layout variants exist, chosen by mbsetup.check_resolutionframe(): setDisplayEx with
 * setSettingEx when it is true, setDisplay with setSetting otherwise. getSetting applies the same
 * test when it turns spinner positions back into resolution values, so the two variants must be
 * changed together.
 */
public class SetupActivity extends TabActivity{
	/**
	 * Set in onCreate and onRestart and cleared in onStop. While it is false, the timer handler
	 * queues no further ticks, although the tick being handled still checks ping_state.
	 */
	private boolean mAlive;
	/**
	 * Written on the UI thread and by the worker, and read by the worker after its wait loop,
	 * hence volatile. True means leave without sending settings. Each UI path that sets it true
	 * also sets change_setup, so the worker leaves its loop and skips getSetting while finish
	 * runs.
	 */
	private volatile boolean cancel;
	/**
	 * The timer keeps reposting itself only while this is above zero. onCreate starts it at 1;
	 * finish and the timer's own disconnect branch set it to 0, so no new tick is queued after
	 * those.
	 */
	private int disconnect_count;
	TabHost mTab;
	/**
	 * Codes carried in Message.arg1 to setupHandler. They share the arg1 space with the
	 * CONNECTION_ constants further down, so any new code must differ from all of them.
	 */
	private static final int SETUP_FINISH=6;
	private static final int SETUP_REBOOT=7;
	private static final int SETUP_CANCEL=8;
	private static final int SETUP_FORMAT=9;
	private static final String CLASS_NAME="SetupActivity.class";

	/**
	 * Created in initsetup on the UI thread, so its callback runs there. The worker thread and the
	 * save paths post to it. It must exist before connect starts the worker, which obtains a
	 * message from it as its first step.
	 */
	private Handler setupHandler;
	private ProgressDialog setupDialog;
	/**
	 * Holds whichever confirmation dialog was built last, either the back-press prompt or the
	 * format prompt, so onPause, onStop and onDestroy can dismiss it.
	 */
	private GeeviewDialog Gdialog;
	private Context context;

	/**
	 * The order at the end of this method matters. initsetup must run before connect, because the
	 * worker posts to setupHandler right away. ping_state is set true before the first timer tick,
	 * which is sent immediately; otherwise that tick would read the field's initial false and
	 * close the screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to be called before any content is added to the window.
		// getTabHost installs the tab layout as content, so this call must come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		context=this;

		// Keeps the display on while this screen is shown. A screen timeout would pause the
		// activity, and onPause clears run_checkpingthread, which stops the reachability checks.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		//Tabhost Layout
		final TabHost mTab = getTabHost();
		// Inflates one layout that holds all five tab bodies straight into the tab content frame.
		// The addTab calls below then pick each body by the view id passed to setContent.
		LayoutInflater.from(context).inflate(R.layout.setupactivity, mTab.getTabContentView(), true);
		// mbsetup is the starting snapshot: it fills the widgets and is the baseline getSetting
		// compares against. It is read before the tabs are added because the fourth tab's label
		// depends on it.
		mbsetup=dataManager.getBBSetup();

		// All tabs use the same tag string; they are told apart by the content id each setContent
		// names, not by the tag.
		mTab.addTab(mTab.newTabSpec("tag").setIndicator(getText(R.string.Setup_System1), this.getResources().getDrawable(R.drawable.setup_system)).setContent(R.id.setup_system1));
		mTab.addTab(mTab.newTabSpec("tag").setIndicator(getText(R.string.Setup_System2), this.getResources().getDrawable(R.drawable.setup_system)).setContent(R.id.setup_system2));
		mTab.addTab(mTab.newTabSpec("tag").setIndicator(getText(R.string.Setup_Event1), this.getResources().getDrawable(R.drawable.setup_event)).setContent(R.id.setup_event1));
		
		// getIsFwprefix changes only the fourth tab's label. Its content is setup_event2 in both
		// cases.
		if(mbsetup.getIsFwprefix()==true){
			mTab.addTab(mTab.newTabSpec("tag").setIndicator(getText(R.string.Setup_Event21), this.getResources().getDrawable(R.drawable.setup_event)).setContent(R.id.setup_event2));
		}else{
			mTab.addTab(mTab.newTabSpec("tag").setIndicator(getText(R.string.Setup_Event2), this.getResources().getDrawable(R.drawable.setup_event)).setContent(R.id.setup_event2));
		}
		mTab.addTab(mTab.newTabSpec("tag").setIndicator(getText(R.string.Setup_Save), this.getResources().getDrawable(R.drawable.setup_save)).setContent(R.id.setup_save));

		// Starts false so that, unless a cancel path runs, the worker sends the settings once it
		// leaves its wait loop.
		cancel=false;
		resolution_s=(TextView)findViewById(R.id.setup_resolution_s);
		resolution1_s=(TextView)findViewById(R.id.setup_resolution1_s);
		resolution2_s=(TextView)findViewById(R.id.setup_resolution2_s);
		contents1_s=(TextView)findViewById(R.id.setup_camera_contents1);
		contents2_s=(TextView)findViewById(R.id.setup_camera_contents2);
		resolution_s=(TextView)findViewById(R.id.setup_resolution_s);
		camera_s=(TextView)findViewById(R.id.setup_camera_s);
		camera_normal_s=(TextView)findViewById(R.id.setup_camera_normal_s);
		camera_event_s=(TextView)findViewById(R.id.setup_camera_event_s);
		camera_bright_s=(TextView)findViewById(R.id.setup_camera_bright_s);

		system2_stz_s=(TextView)findViewById(R.id.setup_system2_stz_s);
		system2_audio_s=(TextView)findViewById(R.id.setup_system2_audiorec_s);
		system2_recycle_s=(TextView)findViewById(R.id.setup_system2_recycle_s);
		system2_buzzer_s=(TextView)findViewById(R.id.setup_system2_buzzer_s);
		system2_summertime=(CheckBox)findViewById(R.id.setup_system2_summertime);
		system2_auto_reboot_s=(CheckBox)findViewById(R.id.setup_system2_AutoReboot);
		system2_audio_rec=(ToggleButton)findViewById(R.id.setup_system2_audiorec);
		system2_recycle=(ToggleButton)findViewById(R.id.setup_system2_recycle);
		system2_buzzer=(ToggleButton)findViewById(R.id.setup_system2_buzzer);

		event1_event_s=(TextView)findViewById(R.id.setup_event1_event_s);
		event1_impact_s=(TextView)findViewById(R.id.setup_event1_impact_s);
		event1_parking_s=(TextView)findViewById(R.id.setup_event1_parking_s);
		event1_impact=(CheckBox)findViewById(R.id.setup_event1_impact);
		event1_parking=(CheckBox)findViewById(R.id.setup_event1_parking);
		event1_motion=(CheckBox)findViewById(R.id.setup_event1_motion);

		event2_timeset=(CheckBox)findViewById(R.id.setup_event2_timeset);
		event1_postalarm_s=(TextView)findViewById(R.id.setup_event1_postalarm_s);
		event1_eventratio_s=(TextView)findViewById(R.id.setup_event1_eventratio_s);
		event1_eventratio=(SeekBar)findViewById(R.id.setup_event1_eventratio);
		event1_eventratio_value=(TextView)findViewById(R.id.setup_event1_eventratio_value);

		save_save=(Button)findViewById(R.id.setup_save_save);
		save_cancel=(Button)findViewById(R.id.setup_save_cancel);
		save_carinfo_s=(TextView)findViewById(R.id.event2_carinfo_s);
		save_driverinfo_s=(TextView)findViewById(R.id.event2_driverinfo_s);
		save_serial_s=(TextView)findViewById(R.id.event2_serial_s);
		save_carinfo=(EditText)findViewById(R.id.event2_carinfo);
		save_driverinfo=(EditText)findViewById(R.id.event2_driverinfo);
		save_serial=(EditText)findViewById(R.id.event2_serial);

		auto_reboot=(TimePicker)findViewById(R.id.setup_system2_AutoReboot_time);
		set_date=(DatePicker)findViewById(R.id.setup_event2_datepicker);
		set_time=(TimePicker)findViewById(R.id.setup_event2_timepicker);

		// These rows hold the second channel's widgets. setDisplay and setDisplayEx make them
		// INVISIBLE when only one channel is present.
		setup_resolution_group = (LinearLayout)findViewById(R.id.setup_resolution_group2);
		hide_spinner1 = (LinearLayout)findViewById(R.id.hide_spinner1);
		hide_spinner2 = (LinearLayout)findViewById(R.id.hide_spinner2);
		hide_spinner3 = (LinearLayout)findViewById(R.id.hide_spinner3);

		time_sleep_voltage_s=(TextView)findViewById(R.id.setup_sleep_voltage_s);
		time_wakeup_voltage_s=(TextView)findViewById(R.id.setup_wakeup_voltage_s);
		time_lbp_use=(CheckBox)findViewById(R.id.setup_lbp_use);
		
		save_fw_s=(TextView)findViewById(R.id.event2_fw_s);	
		save_fw=(EditText)findViewById(R.id.event2_fw);

		resolution_s.setText(R.string.Setup_Resolution);
		resolution1_s.setText(R.string.Setup_Resolution1);
		resolution2_s.setText(R.string.Setup_Resolution2);
		contents1_s.setText(R.string.Setup_Contents1);
		contents2_s.setText(R.string.Setup_Contents2);
		camera_s.setText(R.string.Setup_Camera);
		camera_normal_s.setText(R.string.Setup_Camera_Normal);
		camera_event_s.setText(R.string.Setup_Camera_Event);
		camera_bright_s.setText(R.string.Setup_Camera_Bright);

		system2_stz_s.setText(R.string.Setup_System2_Standard_Time_Zone);
		system2_audio_s.setText(R.string.Setup_System2_Audio_Record);
		system2_recycle_s.setText(R.string.Setup_System2_Recycle);
		system2_buzzer_s.setText(R.string.Setup_System2_Event_Buzzer);
		system2_summertime.setText(R.string.Setup_System2_UseSummerTime);
		system2_auto_reboot_s.setText(R.string.Setup_System2_Auto_Reboot);

		event1_event_s.setText(R.string.Setup_Event1_Event);
		event1_impact_s.setText(R.string.Setup_Event1_ImpactSensitivity);
		event1_parking_s.setText(R.string.Setup_Event1_ParkingSensitivity);
		event1_impact.setText(R.string.Setup_Event1_Impact);
		event1_parking.setText(R.string.Setup_Event1_Parking);
		event1_motion.setText(R.string.Setup_Event1_Motion);

		event2_timeset.setText(R.string.Setup_Event2_TimeSet);

		event1_postalarm_s.setText(R.string.Setup_Event1_PostAlarm);
		event1_eventratio_s.setText(R.string.Setup_Event1_EventRatio);
		save_save.setText(R.string.Setup_Save_Save);
		save_cancel.setText(R.string.Setup_Save_Cancel);
		save_carinfo_s.setText(R.string.Setup_Save_CarInfo);
		save_driverinfo_s.setText(R.string.Setup_Save_DriverInfo);
		save_serial_s.setText(R.string.Setup_Save_Serial);

		time_lbp_use.setText(R.string.Setup_LBP_Use);
		save_fw_s.setText(R.string.Setup_Save_Fw);	
		// The firmware field shows dataManager.getVersionString(). getSetting never reads it back,
		// so editing it changes nothing that is sent.
		save_fw.setText(dataManager.getVersionString());	

		// Only the serial label is disabled. save_serial itself stays editable, and getSetting
		// reads and sends its text.
		save_serial_s.setEnabled(false);

		// These checked states are only placeholders. setSetting or setSettingEx overwrites them
		// when SETUP_FINISH is handled.
		system2_audio_rec.setChecked(true);
		system2_recycle.setChecked(true);
		system2_buzzer.setChecked(true);

		// These are click listeners rather than checked-change listeners, so the linking in
		// onClickListener runs only on user taps. It does not run when setSetting calls
		// setChecked.
		event1_motion.setOnClickListener(onClickListener);
		event1_parking.setOnClickListener(onClickListener);
		system2_audio_rec.setOnClickListener(onClickListener);
		system2_recycle.setOnClickListener(onClickListener);
		system2_buzzer.setOnClickListener(onClickListener);
		time_lbp_use.setOnClickListener(onClickListener);
		// The time-set box uses a checked-change listener instead, so its pickers are also enabled
		// or disabled when setSetting calls setChecked on it.
		event2_timeset.setOnCheckedChangeListener(onCheckedChangeListener);

		// The time zone spinner position is stored directly as the gmt value, so
		// R.array.arStandard_time_zone must keep its order. setSetting accepts positions 0 to 66
		// and falls back to 9.
		stzspin=ArrayAdapter.createFromResource(this, R.array.arStandard_time_zone, android.R.layout.simple_spinner_item);
		stzspin.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stz=(Spinner)findViewById(R.id.setup_system2_stz);
		stz.setAdapter(stzspin);
		stz.setOnItemSelectedListener(new OnItemSelectedListener() {
			// Positions refer to the order of R.array.arStandard_time_zone and must be kept in
			// step with it. Only the enabled state and colour change here; the checked state is
			// kept. Versions before 1.0.9 keep the checkbox disabled.
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// time zones without summer time
				if(position==0 || position==  1 || position==  2 || position==  6 || position==  9 || 
						position==  12 || position==  14|| position==  18|| position==  23|| position==  24|| position==  26|| 
						position==  28 || position==  33|| position==  42 || position==  43 || position==  44|| 
						position==  48 || position==  50|| position==  52  || position==  54 || position==  57|| position==  59|| 
						position==  63 || position==  64|| position==  66
						){
					system2_summertime.setEnabled(false);
					system2_summertime.setTextColor(Color.parseColor("#808080"));
				}else{
					system2_summertime.setEnabled(dataManager.compVersion(1, 0, 9));
					system2_summertime.setTextColor(Color.parseColor("#ffffff"));
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Impact and parking sensitivity both use the R.array.arImpact list. setSetting accepts
		// positions 0 to 2 for both and falls back to 1, and getSetting sends the position as the
		// sensitivity.
		impactspin=ArrayAdapter.createFromResource(this, R.array.arImpact, android.R.layout.simple_spinner_item);
		impactspin.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		impact=(Spinner)findViewById(R.id.setup_event1_impact_spinner);
		impact.setAdapter(impactspin);
		impact.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		parkingspin=ArrayAdapter.createFromResource(this, R.array.arImpact, android.R.layout.simple_spinner_item);
		parkingspin.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		parking=(Spinner)findViewById(R.id.setup_event1_parking_spinner);
		parking.setAdapter(parkingspin);
		parking.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		// Post alarm positions map to stored values by value = (position + 1) * 2. Position 0 is
		// 2, position 9 is 20 and position 14 is 30.
		postalarmspin=ArrayAdapter.createFromResource(this, R.array.arPostAlarm, android.R.layout.simple_spinner_item);
		postalarmspin.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		postalarm=(Spinner)findViewById(R.id.setup_event1_postalarm);
		postalarm.setAdapter(postalarmspin);
		postalarm.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		// Wakeup and sleep voltage positions are stored directly. setSetting accepts 0 to 4 and
		// falls back to 2.
		wakeupvoltagespin=ArrayAdapter.createFromResource(this, R.array.arWakeupVoltage, android.R.layout.simple_spinner_item);
		wakeupvoltagespin.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		time_wakeup_voltage=(Spinner)findViewById(R.id.setup_wakeup_voltage);
		time_wakeup_voltage.setAdapter(wakeupvoltagespin);
		time_wakeup_voltage.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		sleepvoltagespin=ArrayAdapter.createFromResource(this, R.array.arSleepVoltage, android.R.layout.simple_spinner_item);
		sleepvoltagespin.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		time_sleep_voltage=(Spinner)findViewById(R.id.setup_sleep_voltage);
		time_sleep_voltage.setAdapter(sleepvoltagespin);
		time_sleep_voltage.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});


		// Capacity is stored in tens: event capacity = progress * 10, so progress 3 shows "30 "
		// and is sent as 30. The save and back paths compare the same product against mbsetup to
		// decide whether to show the format prompt.
		event1_eventratio.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int value=progress*10;

				event1_eventratio_value.setText(String.valueOf(value)+" ");
			}
		});

		// Save and cancel share onClickListener with the checkboxes; their cases end the worker's
		// wait.
		save_save.setOnClickListener(onClickListener);
		save_cancel.setOnClickListener(onClickListener);

		// When compVersion(1, 0, 9) returns false, the summer time, auto reboot and time zone
		// widgets are disabled. The time zone listener re-enables summer time only through that
		// same check.
		if(!dataManager.compVersion(1, 0, 9)){
			system2_summertime.setEnabled(false);
			system2_auto_reboot_s.setEnabled(false);
			auto_reboot.setEnabled(false);
			system2_stz_s.setEnabled(false);
			stz.setEnabled(false);
		}
		
		// The sleep and wakeup voltage widgets need compVersion(1, 2, 0). setSetting, setSettingEx
		// and the LBP click handler apply the same check whenever they enable the spinners, so
		// later toggling keeps this gate.
		if(!dataManager.compVersion(1, 2, 0)){
			time_sleep_voltage_s.setEnabled(false);
			time_sleep_voltage.setEnabled(false);
			time_wakeup_voltage_s.setEnabled(false);
			time_wakeup_voltage.setEnabled(false);
		}
		
		// mAlive lets the timer repost itself. change_setup false is what holds the worker in its
		// wait loop, so both must be set before connect starts that thread.
		mAlive=true;
		change_setup=false;

		initsetup();
		run_checkpingthread=true;
		disconnect_count=1;
		ping_state=true;
		// The first tick runs without delay. Each tick then queues the next one a second later
		// while mAlive is true and disconnect_count is above zero.
		mTimerHandler.sendEmptyMessage(0);
		checkpingthread();
		// connect returns at once. The widgets are filled later on the UI thread, when
		// setupHandler handles the SETUP_FINISH message the worker posts.
		connect();

		LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber() + "] "+mbsetup.get_all_info());
	}

	/**
	 * Loop condition for the ping thread. It is cleared by onPause, onStop, onDestroy, finish and
	 * the timer's disconnect branch, and set again by onResume.
	 */
	private boolean run_checkpingthread;
	/**
	 * Written by the ping thread and read by mTimerHandler on the UI thread. A single false
	 * reading at a timer tick closes the screen.
	 */
	private boolean ping_state;

	/**
	 * While run_checkpingthread holds, the thread resolves Globals.DVR_HOST, tests reachability
	 * with a 3000 ms timeout, then sleeps 5000 ms. The flag is checked only at the top of each
	 * pass. After it is cleared, the thread can therefore take up to about 8 s (probe plus sleep)
	 * to stop.
	 */
	private boolean checkpingthread(){
		Thread thread = new Thread() {
			@Override public void run() {
				while (run_checkpingthread) {
					try {
						InetAddress ping = InetAddress.getByName(Globals.DVR_HOST);
						if(ping.isReachable(3000)){
							ping_state=true;
						}else{
							ping_state=false;
						}
					} catch (UnknownHostException e) {
						// A host that cannot be resolved and an I/O error are treated like a
						// timeout: ping_state becomes false, and the next timer tick closes the
						// screen.
						e.printStackTrace();ping_state=false;
					} catch (IOException e) {
						e.printStackTrace();ping_state=false;
					}
					try {
						sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		thread.start();

		return false;
	}

	/**
	 * Only mAlive is restored here. onResume, which follows, queues the timer tick that stopped
	 * after onStop.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		mAlive=true;
	}

	/**
	 * The hasMessages check keeps a second timer chain from starting when a tick is already
	 * queued, for example on the first resume after onCreate.
	 */
	@Override
	protected void onResume(){
		super.onResume();
		// Starts the ping loop and the timer again when onPause and onStop ended them.
		if(!run_checkpingthread){
			run_checkpingthread=true;
			checkpingthread();
		}
		if(!mTimerHandler.hasMessages(0))mTimerHandler.sendEmptyMessageDelayed(0, 1000);
	}

	/**
	 * Stops the ping loop and dismisses both dialogs so neither stays attached to the window of a
	 * destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		run_checkpingthread=false;

		if(setupDialog!=null)setupDialog.dismiss();
		if(Gdialog!=null)Gdialog.dismiss();
	}

	/**
	 * The ping loop stops while the screen is in the background. The timer keeps ticking until
	 * onStop clears mAlive, and it reads whatever ping_state the loop last wrote.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		run_checkpingthread=false;

		if(Gdialog!=null)Gdialog.dismiss();
	}

	/**
	 * Clearing mAlive stops the timer from queuing more ticks. onRestart and onResume start it
	 * again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		run_checkpingthread=false;
		mAlive=false;

		if(setupDialog!=null)setupDialog.dismiss();
		if(Gdialog!=null)Gdialog.dismiss();
	}

	/**
	 * Back never leaves directly, since super.onBackPressed is not called; it asks whether to
	 * save. Button 1 discards. Button 2 takes the same path as the Save button, including the
	 * extra format prompt when the capacity slider differs from the stored capacity.
	 */
	@Override
	public void onBackPressed() {
		Gdialog=new GeeviewDialog(SetupActivity.this, 2, new onClickCustomButton() {
			@Override
			public void onClickButton(int buttonIndex) {
				switch(buttonIndex){
				case 1:
					// Discard. Both flags are set, cancel first, so the worker thread leaves its
					// wait loop without calling getSetting.
					cancel=true;
					change_setup=true;
					finish();
					break;
				case 2:
					// Example: with a stored capacity of 30 and the slider at progress 5, the
					// product is 50, which differs, so SETUP_FORMAT asks for a second confirmation
					// before change_setup is set. With the slider left at 3, the worker is
					// released at once.
					if(event1_eventratio.getProgress()*10 != mbsetup.get_event_capacity()){
						Message msg = setupHandler.obtainMessage();
						msg.arg1=SETUP_FORMAT;
						setupHandler.sendMessage(msg);
					}else{
						// Setting change_setup releases the worker's wait loop. With cancel false,
						// the worker calls getSetting, sends the settings and then closes the
						// screen through setupHandler.
						change_setup=true;
						cancel=false;
					}
					break;
				}
			}
		});

		Gdialog.set_title((String) getText(R.string.Save_Setup_Title));
		Gdialog.set_message((String) getText(R.string.Save_Setup_Msg));
		Gdialog.setCancelable(false);
		Gdialog.set_btn1_name((String) getText(R.string.Save_Setup_No));
		Gdialog.set_btn2_name((String) getText(R.string.Save_Setup_Yes));

		Gdialog.show();
	}

	/**
	 * The worker posts CONNECTION_RESULT_FAIL when a ping command returns a negative result.
	 * setupHandler answers that code and CONNECTION_AP_NOTFOUND with a toast followed by finish.
	 */
	private final int CONNECTION_RESULT_CONNECTED = 0x01;
	private final int CONNECTION_RESULT_GET_CAMERA_INFO = 0x02;
	private final int CONNECTION_RESULT_READY = 0x03;
	private final int CONNECTION_RESULT_DO_PLAY = 0x04;
	private final int CONNECTION_AP_NOTFOUND = 0x05;
	private final int CONNECTION_RESULT_FAIL = 0x63;

	/**
	 * Shared singleton. This class uses it for the settings snapshot, the firmware version checks
	 * and the socket that pings, sends settings and disconnects.
	 */
	private DataManager dataManager=DataManager.getInstance();
	/**
	 * Baseline settings. setSetting or setSettingEx copies it into the widgets, and getSetting
	 * compares against it field by field. This class only calls getters on it.
	 */
	private BBSETUP mbsetup;
	/**
	 * The spinners are assigned in setDisplay or setDisplayEx, not in onCreate. The channel 2
	 * spinners are assigned only when there are two channels.
	 */
	private Spinner setup_resolution1;
	private Spinner setup_resolution2;
	private Spinner camera_normal1;
	private Spinner camera_normal2;
	private Spinner camera_event1;
	private Spinner camera_event2;
	private Spinner stz;
	private CheckBox system2_summertime;
	private CheckBox system2_auto_reboot_s;

	private ToggleButton system2_audio_rec;
	private ToggleButton system2_recycle;
	private ToggleButton system2_buzzer;


	private CheckBox event1_impact;
	private CheckBox event1_parking;
	private CheckBox event1_motion;
	private Spinner impact;
	private Spinner parking;
	private Spinner postalarm;

	private Spinner camera_bright1;
	private Spinner camera_bright2;

	private SeekBar event1_eventratio;
	private TextView event1_eventratio_value;

	private Button save_save;
	private Button save_cancel;

	private CheckBox event2_timeset;
	private TimePicker auto_reboot;
	private DatePicker set_date;
	private TimePicker set_time;

	/**
	 * In setDisplayEx, the normal and event adapters are replaced each time a resolution is
	 * selected, so the references held here can change after setup.
	 */
	private ArrayAdapter<CharSequence> stzspin;
	private ArrayAdapter<CharSequence> brightspin1;
	private ArrayAdapter<CharSequence> brightspin2;
	private ArrayAdapter<CharSequence> resolutionspin1;
	private ArrayAdapter<CharSequence> resolutionspin2;
	private ArrayAdapter<CharSequence> normalspin1;
	private ArrayAdapter<CharSequence> normalspin2;
	private ArrayAdapter<CharSequence> eventspin1;
	private ArrayAdapter<CharSequence> eventspin2;
	private ArrayAdapter<CharSequence> impactspin;
	private ArrayAdapter<CharSequence> parkingspin;
	private ArrayAdapter<CharSequence> postalarmspin;	
	private ArrayAdapter<CharSequence> wakeupvoltagespin;
	private ArrayAdapter<CharSequence> sleepvoltagespin;

	private TextView save_carinfo_s;
	private TextView save_driverinfo_s;
	private TextView save_serial_s;
	private EditText save_carinfo;
	private EditText save_driverinfo;
	private EditText save_serial;

	private TextView resolution_s;
	private TextView resolution1_s;
	private TextView resolution2_s;
	private TextView contents1_s;
	private TextView contents2_s;
	private TextView camera_s;
	private TextView camera_normal_s;
	private TextView camera_event_s;
	private TextView camera_bright_s;
	private TextView system2_stz_s;
	private TextView system2_audio_s;
	private TextView system2_recycle_s;
	private TextView system2_buzzer_s;
	private TextView event1_event_s;
	private TextView event1_impact_s;
	private TextView event1_parking_s;
	private TextView event1_eventratio_s;
	private TextView event1_postalarm_s;

	// hidden when only one camera is present
	private LinearLayout setup_resolution_group;
	private LinearLayout hide_spinner1;
	private LinearLayout hide_spinner2;
	private LinearLayout hide_spinner3;

	private CheckBox time_lbp_use;
	private Spinner time_wakeup_voltage;
	private Spinner time_sleep_voltage;
	private TextView time_sleep_voltage_s;
	private TextView time_wakeup_voltage_s;
	
	private TextView save_fw_s;	
	private EditText save_fw;
	
	/**
	 * Channel count, computed as get_rear_camera() + 1 in setDisplay and setDisplayEx. setSetting
	 * and getSetting branch on it, and setsetup receives it. The code tests it against 1 and 2.
	 */
	private int max_ch=1;

	/**
	 * Builds the camera tab when there is no per-resolution frame table: fixed resource arrays
	 * supply every list. It must run before setSetting, which selects into the spinners created
	 * here.
	 */
	private void setDisplay() {
		LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		max_ch=dataManager.get_rear_camera()+1;

		resolutionspin1=ArrayAdapter.createFromResource(this, R.array.arResolution, android.R.layout.simple_spinner_item);
		resolutionspin1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		setup_resolution1=(Spinner)findViewById(R.id.setup_resolution1);
		setup_resolution1.setAdapter(resolutionspin1);
		setup_resolution1.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		if(max_ch==2){
			resolutionspin2=ArrayAdapter.createFromResource(this, R.array.arResolution2, android.R.layout.simple_spinner_item);
			resolutionspin2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			setup_resolution2=(Spinner)findViewById(R.id.setup_resolution2);
			setup_resolution2.setAdapter(resolutionspin2);
			setup_resolution2.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			// With two channels, both resolution spinners are shown but locked. setSetting also
			// always selects position 0 on the second one, so only frames and brightness can
			// change.
			setup_resolution1.setEnabled(false);
			setup_resolution2.setEnabled(false);
		}

		// The normal and event listeners keep the normal frame position at or below the event
		// frame position on each channel by moving the normal spinner down. Example: with event at
		// 2, picking normal 4 snaps normal to 2. Lowering event to 1 while normal is at 3 moves
		// normal to 1.
		if(max_ch==1){
			normalspin1=ArrayAdapter.createFromResource(this, R.array.arRecord, android.R.layout.simple_spinner_item);
			normalspin1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			camera_normal1=(Spinner)findViewById(R.id.setup_camera_normal1);
			camera_normal1.setAdapter(normalspin1);
			camera_normal1.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					int temp_normal,temp_event;

					temp_normal=camera_normal1.getSelectedItemPosition();
					temp_event=camera_event1.getSelectedItemPosition();
					if(temp_normal>temp_event)camera_normal1.setSelection(temp_event);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}else{
			// With two channels, the same arRecord list and the same rule are applied to each
			// channel on its own.
			normalspin1=ArrayAdapter.createFromResource(this, R.array.arRecord, android.R.layout.simple_spinner_item);
			normalspin1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			camera_normal1=(Spinner)findViewById(R.id.setup_camera_normal1);
			camera_normal1.setAdapter(normalspin1);
			camera_normal1.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					int temp_normal,temp_event;

					temp_normal=camera_normal1.getSelectedItemPosition();
					temp_event=camera_event1.getSelectedItemPosition();
					if(temp_normal>temp_event)camera_normal1.setSelection(temp_event);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			normalspin2=ArrayAdapter.createFromResource(this, R.array.arRecord, android.R.layout.simple_spinner_item);
			normalspin2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			camera_normal2=(Spinner)findViewById(R.id.setup_camera_normal2);
			camera_normal2.setAdapter(normalspin2);
			camera_normal2.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					int temp_normal,temp_event;

					temp_normal=camera_normal2.getSelectedItemPosition();
					temp_event=camera_event2.getSelectedItemPosition();
					if(temp_normal>temp_event)camera_normal2.setSelection(temp_event);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}


		if(max_ch==1){
			eventspin1=ArrayAdapter.createFromResource(this, R.array.arRecord, android.R.layout.simple_spinner_item);
			eventspin1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			camera_event1=(Spinner)findViewById(R.id.setup_camera_event1);
			camera_event1.setAdapter(eventspin1);
			camera_event1.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					int temp_normal,temp_event;

					temp_normal=camera_normal1.getSelectedItemPosition();
					temp_event=camera_event1.getSelectedItemPosition();
					if(temp_normal>temp_event)camera_normal1.setSelection(temp_event);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}else{
			eventspin1=ArrayAdapter.createFromResource(this, R.array.arRecord, android.R.layout.simple_spinner_item);
			eventspin1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			camera_event1=(Spinner)findViewById(R.id.setup_camera_event1);
			camera_event1.setAdapter(eventspin1);
			camera_event1.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					int temp_normal,temp_event;

					temp_normal=camera_normal1.getSelectedItemPosition();
					temp_event=camera_event1.getSelectedItemPosition();
					if(temp_normal>temp_event)camera_normal1.setSelection(temp_event);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			eventspin2=ArrayAdapter.createFromResource(this, R.array.arRecord, android.R.layout.simple_spinner_item);
			eventspin2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			camera_event2=(Spinner)findViewById(R.id.setup_camera_event2);
			camera_event2.setAdapter(eventspin2);
			camera_event2.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					int temp_normal,temp_event;

					temp_normal=camera_normal2.getSelectedItemPosition();
					temp_event=camera_event2.getSelectedItemPosition();
					if(temp_normal>temp_event)camera_normal2.setSelection(temp_event);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}

		brightspin1=ArrayAdapter.createFromResource(this, R.array.arBright, android.R.layout.simple_spinner_item);
		brightspin1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		camera_bright1=(Spinner)findViewById(R.id.setup_camera_bright1);
		camera_bright1.setAdapter(brightspin1);
		camera_bright1.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		if(max_ch==2){
			brightspin2=ArrayAdapter.createFromResource(this, R.array.arBright, android.R.layout.simple_spinner_item);
			brightspin2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			camera_bright2=(Spinner)findViewById(R.id.setup_camera_bright2);
			camera_bright2.setAdapter(brightspin2);
			camera_bright2.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
		}
		// With one channel, the second channel's rows are made INVISIBLE rather than GONE, so the
		// layout keeps their space. Their spinners are never assigned in this case.
		if(max_ch==1){
			setup_resolution_group.setVisibility(View.INVISIBLE);
			hide_spinner1.setVisibility(View.INVISIBLE);
			hide_spinner2.setVisibility(View.INVISIBLE);
			hide_spinner3.setVisibility(View.INVISIBLE);
			contents2_s.setVisibility(View.INVISIBLE);
			resolution2_s.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Used when check_resolutionframe() is true. Each channel's resolution list comes from
	 * get_resolutionresid. Picking a resolution swaps in the frame list from get_frameresid and
	 * reselects the stored frames, clamped to that resolution's range. The normal and event
	 * adapters built further down are replaced as soon as a resolution selection is reported.
	 */
	private void setDisplayEx() {
		LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		max_ch=dataManager.get_rear_camera()+1;

		resolutionspin1=ArrayAdapter.createFromResource(this, mbsetup.get_resolutionresid(0), android.R.layout.simple_spinner_item);
		resolutionspin1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		setup_resolution1=(Spinner)findViewById(R.id.setup_resolution1);
		setup_resolution1.setAdapter(resolutionspin1);
		setup_resolution1.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Positions in this list are mapped through get_resolutionposition first.
				// get_frameresid and the switch below both take the mapped value, not the raw
				// position.
				int resid=mbsetup.get_frameresid(0,mbsetup.get_resolutionposition(0, position));

				normalspin1=ArrayAdapter.createFromResource(SetupActivity.this, resid, android.R.layout.simple_spinner_item);
				normalspin1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				camera_normal1.setAdapter(normalspin1);

				eventspin1=ArrayAdapter.createFromResource(SetupActivity.this, resid, android.R.layout.simple_spinner_item);
				eventspin1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				camera_event1.setAdapter(eventspin1);

				// max is the last valid frame index: the frame count divided by 5, minus 1.
				// Example: if get_hdframe(0) returns 30, max is 30/5 - 1 = 5, so a stored normal
				// frame of 3 is kept and 7 is cut to 5. A mapped position outside 0 to 2 leaves
				// max at 0, and any stored frame other than 0 then selects 0.
				int max=0;
				
				switch(mbsetup.get_resolutionposition(0, position)){
				case 0: max=(mbsetup.get_hdframe(0)/5)-1; break; 
				case 1: max=(mbsetup.get_fhdframe(0)/5)-1; break;
				case 2: max=(mbsetup.get_sdframe(0)/5)-1; break;
				}

				// The stored frames from mbsetup are used, not the previous selections. Each
				// resolution change therefore resets both frame spinners to the stored values or
				// to max.
				if(mbsetup.get_normal_frame(0)<=max && mbsetup.get_normal_frame(0)>=0)camera_normal1.setSelection(mbsetup.get_normal_frame(0));
				else camera_normal1.setSelection(max);

				if(mbsetup.get_event_frame(0)<=max && mbsetup.get_event_frame(0)>=0)camera_event1.setSelection(mbsetup.get_event_frame(0));
				else camera_event1.setSelection(max);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Whether the resolution can be changed comes from mbsetup for each channel. setDisplay
		// instead locks both spinners only when there are two channels.
		setup_resolution1.setEnabled(mbsetup.get_resolutionresenable(0));

		if(max_ch==2){
			resolutionspin2=ArrayAdapter.createFromResource(this, mbsetup.get_resolutionresid(1), android.R.layout.simple_spinner_item);
			resolutionspin2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			setup_resolution2=(Spinner)findViewById(R.id.setup_resolution2);
			setup_resolution2.setAdapter(resolutionspin2);
			setup_resolution2.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					int resid=mbsetup.get_frameresid(1,mbsetup.get_resolutionposition(1, position));

					normalspin2=ArrayAdapter.createFromResource(SetupActivity.this, resid, android.R.layout.simple_spinner_item);
					normalspin2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					camera_normal2.setAdapter(normalspin2);

					eventspin2=ArrayAdapter.createFromResource(SetupActivity.this, resid, android.R.layout.simple_spinner_item);
					eventspin2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					camera_event2.setAdapter(eventspin2);

					int max=0;
					switch(mbsetup.get_resolutionposition(1, position)){
					case 0: max=(mbsetup.get_hdframe(1)/5)-1; break; 
					case 1: max=(mbsetup.get_fhdframe(1)/5)-1; break;
					case 2: max=(mbsetup.get_sdframe(1)/5)-1; break;
					}

					if(mbsetup.get_normal_frame(1)<=max && mbsetup.get_normal_frame(1)>=0)camera_normal2.setSelection(mbsetup.get_normal_frame(1));
					else camera_normal2.setSelection(max);

					if(mbsetup.get_event_frame(1)<=max && mbsetup.get_event_frame(1)>=0)camera_event2.setSelection(mbsetup.get_event_frame(1));
					else camera_event2.setSelection(max);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			setup_resolution2.setEnabled(mbsetup.get_resolutionresenable(1));
		}

		// These listeners enforce the normal-at-or-below-event rule. The resolution listener later
		// replaces the adapters but leaves these listeners in place, so the rule still holds on
		// the new frame lists.
		if(max_ch==1){
			normalspin1=ArrayAdapter.createFromResource(this, R.array.arRecord, android.R.layout.simple_spinner_item);
			normalspin1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			camera_normal1=(Spinner)findViewById(R.id.setup_camera_normal1);
			camera_normal1.setAdapter(normalspin1);
			camera_normal1.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					int temp_normal,temp_event;

					temp_normal=camera_normal1.getSelectedItemPosition();
					temp_event=camera_event1.getSelectedItemPosition();
					if(temp_normal>temp_event)camera_normal1.setSelection(temp_event);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}else{
			// With two channels, the lists here are arRecord2 for channel 1 and arRecord3 for
			// channel 2, unlike setDisplay, which uses arRecord for both.
			normalspin1=ArrayAdapter.createFromResource(this, R.array.arRecord2, android.R.layout.simple_spinner_item);
			normalspin1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			camera_normal1=(Spinner)findViewById(R.id.setup_camera_normal1);
			camera_normal1.setAdapter(normalspin1);
			camera_normal1.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					int temp_normal,temp_event;

					temp_normal=camera_normal1.getSelectedItemPosition();
					temp_event=camera_event1.getSelectedItemPosition();
					if(temp_normal>temp_event)camera_normal1.setSelection(temp_event);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			normalspin2=ArrayAdapter.createFromResource(this, R.array.arRecord3, android.R.layout.simple_spinner_item);
			normalspin2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			camera_normal2=(Spinner)findViewById(R.id.setup_camera_normal2);
			camera_normal2.setAdapter(normalspin2);
			camera_normal2.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					int temp_normal,temp_event;

					temp_normal=camera_normal2.getSelectedItemPosition();
					temp_event=camera_event2.getSelectedItemPosition();
					if(temp_normal>temp_event)camera_normal2.setSelection(temp_event);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}


		if(max_ch==1){
			eventspin1=ArrayAdapter.createFromResource(this, R.array.arRecord, android.R.layout.simple_spinner_item);
			eventspin1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			camera_event1=(Spinner)findViewById(R.id.setup_camera_event1);
			camera_event1.setAdapter(eventspin1);
			camera_event1.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					int temp_normal,temp_event;

					temp_normal=camera_normal1.getSelectedItemPosition();
					temp_event=camera_event1.getSelectedItemPosition();
					if(temp_normal>temp_event)camera_normal1.setSelection(temp_event);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}else{
			eventspin1=ArrayAdapter.createFromResource(this, R.array.arRecord2, android.R.layout.simple_spinner_item);
			eventspin1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			camera_event1=(Spinner)findViewById(R.id.setup_camera_event1);
			camera_event1.setAdapter(eventspin1);
			camera_event1.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					int temp_normal,temp_event;

					temp_normal=camera_normal1.getSelectedItemPosition();
					temp_event=camera_event1.getSelectedItemPosition();
					if(temp_normal>temp_event)camera_normal1.setSelection(temp_event);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			eventspin2=ArrayAdapter.createFromResource(this, R.array.arRecord3, android.R.layout.simple_spinner_item);
			eventspin2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			camera_event2=(Spinner)findViewById(R.id.setup_camera_event2);
			camera_event2.setAdapter(eventspin2);
			camera_event2.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					int temp_normal,temp_event;

					temp_normal=camera_normal2.getSelectedItemPosition();
					temp_event=camera_event2.getSelectedItemPosition();
					if(temp_normal>temp_event)camera_normal2.setSelection(temp_event);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}

		brightspin1=ArrayAdapter.createFromResource(this, R.array.arBright, android.R.layout.simple_spinner_item);
		brightspin1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		camera_bright1=(Spinner)findViewById(R.id.setup_camera_bright1);
		camera_bright1.setAdapter(brightspin1);
		camera_bright1.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		if(max_ch==2){
			brightspin2=ArrayAdapter.createFromResource(this, R.array.arBright, android.R.layout.simple_spinner_item);
			brightspin2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			camera_bright2=(Spinner)findViewById(R.id.setup_camera_bright2);
			camera_bright2.setAdapter(brightspin2);
			camera_bright2.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
		}
		if(max_ch==1){
			setup_resolution_group.setVisibility(View.INVISIBLE);
			hide_spinner1.setVisibility(View.INVISIBLE);
			hide_spinner2.setVisibility(View.INVISIBLE);
			hide_spinner3.setVisibility(View.INVISIBLE);
			contents2_s.setVisibility(View.INVISIBLE);
			resolution2_s.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Copies the snapshot into the widgets for the fixed-list layout. Each numeric value becomes a
	 * spinner position only when it lies inside a hard-coded range; otherwise a fixed default
	 * position is chosen. The frame ranges depend on the channel count.
	 */
	private void setSetting(BBSETUP bsetup) {
		// Resolution accepts 0 or 1; anything else selects 1. The second channel is always set to
		// position 0, whatever was stored.
		if(bsetup.get_resolution(0)<=1 && bsetup.get_resolution(0)>=0)setup_resolution1.setSelection(bsetup.get_resolution(0));
		else setup_resolution1.setSelection(1); // default
		if(max_ch==2)setup_resolution2.setSelection(0);

		if(max_ch==2){
			// With two channels, channel 1 frames accept 0 to 4 and channel 2 frames 0 to 3. With
			// one channel, 0 to 5 is accepted. Out-of-range values select the top of the range,
			// for example 9 on channel 2 selects 3.
			if(bsetup.get_normal_frame(0)<=4 && bsetup.get_normal_frame(0)>=0)camera_normal1.setSelection(bsetup.get_normal_frame(0));
			else camera_normal1.setSelection(4); // default

			if(bsetup.get_normal_frame(1)<=3 && bsetup.get_normal_frame(1)>=0)camera_normal2.setSelection(bsetup.get_normal_frame(1));
			else camera_normal2.setSelection(3); // default
		}else{
			if(bsetup.get_normal_frame(0)<=5 && bsetup.get_normal_frame(0)>=0)camera_normal1.setSelection(bsetup.get_normal_frame(0));
			else camera_normal1.setSelection(5); // default
		}

		if(max_ch==2){
			if(bsetup.get_event_frame(0)<=4 && bsetup.get_event_frame(0)>=0)camera_event1.setSelection(bsetup.get_event_frame(0));
			else camera_event1.setSelection(4); // default

			if(bsetup.get_event_frame(1)<=3 && bsetup.get_event_frame(1)>=0)camera_event2.setSelection(bsetup.get_event_frame(1));
			else camera_event2.setSelection(3); // default
		}else{
			if(bsetup.get_event_frame(0)<=5 && bsetup.get_event_frame(0)>=0)camera_event1.setSelection(bsetup.get_event_frame(0));
			else camera_event1.setSelection(5); // default
		}
		if(bsetup.get_brightness(0)<=2 && bsetup.get_brightness(0)>=0)camera_bright1.setSelection(bsetup.get_brightness(0));
		else camera_bright1.setSelection(1); // default
		if(max_ch==2){
			if(bsetup.get_brightness(1)<=2 && bsetup.get_brightness(1)>=0)camera_bright2.setSelection(bsetup.get_brightness(1));
			else camera_bright2.setSelection(1); // default
		}

		if(bsetup.get_gmt()<=66 && bsetup.get_gmt()>=0)stz.setSelection(bsetup.get_gmt());
		else stz.setSelection(9); // default

		if(bsetup.get_audio_input()==0)system2_audio_rec.setChecked(false);
		else system2_audio_rec.setChecked(true);

		if(bsetup.get_recycle()==0)system2_recycle.setChecked(false);
		else system2_recycle.setChecked(true);

		// The buzzer has three states: 0 shows it off, a positive value shows it on, and a
		// negative value hides the toggle and its label. getSetting skips the buzzer when the
		// stored value is negative, so a hidden toggle is never read.
		if(bsetup.get_buzzer()==0){
			system2_buzzer.setVisibility(View.VISIBLE);
			system2_buzzer_s.setVisibility(View.VISIBLE);

			system2_buzzer.setChecked(false);
		}
		else if(bsetup.get_buzzer()>0){
			system2_buzzer.setVisibility(View.VISIBLE);
			system2_buzzer_s.setVisibility(View.VISIBLE);

			system2_buzzer.setChecked(true);
		}
		else {
			system2_buzzer.setVisibility(View.INVISIBLE);
			system2_buzzer_s.setVisibility(View.INVISIBLE);
		}

		// auto_reboot is either "disable" or text whose first two characters are the hour and
		// characters 3 to 4 the minute, the "HH:MM" shape getSetting writes. "07:30" gives hour 7
		// and minute 30. Shorter or non-numeric text throws from substring or parseInt.
		if(bsetup.get_auto_reboot().equals("disable")){
			system2_auto_reboot_s.setChecked(false);
		}else{
			system2_auto_reboot_s.setChecked(true);

			String hour_t=bsetup.get_auto_reboot().substring(0, 2);
			String minute_t=bsetup.get_auto_reboot().substring(3, 5);

			auto_reboot.setCurrentHour(Integer.parseInt(hour_t));
			auto_reboot.setCurrentMinute(Integer.parseInt(minute_t));
		}

		system2_summertime.setChecked(false); // Default false

		// setChecked does not fire the click listener, so a stored motion 1 with parking 0 is
		// shown as stored. The motion-needs-parking link applies only to later taps.
		if(bsetup.get_eventfilter_impact()==0)event1_impact.setChecked(false);
		else event1_impact.setChecked(true);
		if(bsetup.get_eventfilter_parking()==0)event1_parking.setChecked(false);
		else event1_parking.setChecked(true);
		if(bsetup.get_eventfilter_motion()==0)event1_motion.setChecked(false);
		else event1_motion.setChecked(true);

		if(bsetup.get_gsensor_sensitivity()<=2 && bsetup.get_gsensor_sensitivity()>=0)impact.setSelection(bsetup.get_gsensor_sensitivity());
		else impact.setSelection(1); // default
		if(bsetup.get_parking_sensitivity()<=2 && bsetup.get_parking_sensitivity()>=0)parking.setSelection(bsetup.get_parking_sensitivity());
		else parking.setSelection(1); // default

		// Values 2 to 30 map to position value/2 - 1: 10 gives 4, and getSetting turns position 4
		// back into (4 + 1) * 2 = 10. An odd value such as 11 also gives 4 and comes back as 10.
		// Out-of-range values select 9, which getSetting sends as 20.
		if(bsetup.get_post_alarm()<=30 && bsetup.get_post_alarm()>=2)postalarm.setSelection((bsetup.get_post_alarm()/2)-1);
		else postalarm.setSelection(9); // default

		// The capacity is divided by 10 with integer division. A stored 35 gives progress 3, which
		// getSetting sends as 30, so the save paths see a difference and show the format prompt.
		// Out-of-range values give progress 3.
		if(bsetup.get_event_capacity()<=90 && bsetup.get_event_capacity()>=0)event1_eventratio.setProgress(bsetup.get_event_capacity()/10);
		else event1_eventratio.setProgress(3); // default
		
		save_carinfo.setText(bsetup.get_car_info());
		save_driverinfo.setText(bsetup.get_driver_info());
		save_serial.setText(bsetup.get_serial_info());

		if(bsetup.get_user_time_set().equals("disable")){
			// setChecked here also fires onCheckedChangeListener, which sets the pickers' enabled
			// state the same way the lines that follow do.
			event2_timeset.setChecked(false);
			set_date.setEnabled(false);
			set_time.setEnabled(false);
		}else{
			event2_timeset.setChecked(true);
			set_date.setEnabled(true);
			set_time.setEnabled(true);

			// The expected form is "YYYY-MM-DD HH:MM", the shape getSetting builds: year from
			// characters 0 to 3, month 5 to 6, day 8 to 9, hour 11 to 12, minute 14 to 15.
			// DatePicker months start at 0, so a month of "03" is passed as 2.
			String year_t=bsetup.get_user_time_set().substring(0, 4);
			String month_t=bsetup.get_user_time_set().substring(5, 7);
			String day_t=bsetup.get_user_time_set().substring(8, 10);
			String hour_t=bsetup.get_user_time_set().substring(11, 13);
			String minute_t=bsetup.get_user_time_set().substring(14, 16);

			set_date.updateDate(Integer.parseInt(year_t),Integer.parseInt(month_t)-1,Integer.parseInt(day_t));
			set_time.setCurrentHour(Integer.parseInt(hour_t));
			set_time.setCurrentMinute(Integer.parseInt(minute_t));

		}

		if(bsetup.get_use_summertime()==1)system2_summertime.setChecked(true);
		else system2_summertime.setChecked(false);
		
		// Voltage positions 0 to 4 are used as stored; anything else selects 2. The spinners'
		// enabled state is set separately by the LBP branch that follows.
		if(bsetup.get_sleep_voltage()>=0&&bsetup.get_sleep_voltage()<= 4){
			time_sleep_voltage.setSelection(bsetup.get_sleep_voltage());
		}else{
			time_sleep_voltage.setSelection(2); // default
		}
		if(bsetup.get_wakeup_voltage()>=0&&bsetup.get_wakeup_voltage()<= 4){
			time_wakeup_voltage.setSelection(bsetup.get_wakeup_voltage());
		}else{
			time_wakeup_voltage.setSelection(2); // default
		}

		// The voltage spinners are usable only while LBP is on, and from version 1.2.0. The click
		// listener keeps the same rule.
		if(bsetup.get_use_lbp()==0){
			time_lbp_use.setChecked(false);
			time_wakeup_voltage.setEnabled(false);
			time_sleep_voltage.setEnabled(false);
		}else{
			time_lbp_use.setChecked(true);
			time_wakeup_voltage.setEnabled(dataManager.compVersion(1, 2, 0));
			time_sleep_voltage.setEnabled(dataManager.compVersion(1, 2, 0));
		}
		
		bsetup.getIsFwprefix();
	}

	/**
	 * Counterpart of setSetting for the resolution-table layout. Resolution values become list
	 * positions through get_resolution2selection rather than a range check. Frame spinners are not
	 * set here: selecting the resolution fires its listener, which rebuilds the frame lists and
	 * selects the stored frames. Everything from brightness onward matches setSetting.
	 */
	private void setSettingEx(BBSETUP bsetup) {
		setup_resolution1.setSelection(bsetup.get_resolution2selection(0, bsetup.get_resolution(0)));
		if(max_ch==2)setup_resolution2.setSelection(bsetup.get_resolution2selection(1,bsetup.get_resolution(1)));

		if(bsetup.get_brightness(0)<=2 && bsetup.get_brightness(0)>=0)camera_bright1.setSelection(bsetup.get_brightness(0));
		else camera_bright1.setSelection(1); // default
		if(max_ch==2){
			if(bsetup.get_brightness(1)<=2 && bsetup.get_brightness(1)>=0)camera_bright2.setSelection(bsetup.get_brightness(1));
			else camera_bright2.setSelection(1); // default
		}

		if(bsetup.get_gmt()<=66 && bsetup.get_gmt()>=0)stz.setSelection(bsetup.get_gmt());
		else stz.setSelection(9); // default

		if(bsetup.get_audio_input()==0)system2_audio_rec.setChecked(false);
		else system2_audio_rec.setChecked(true);

		if(bsetup.get_recycle()==0)system2_recycle.setChecked(false);
		else system2_recycle.setChecked(true);

		if(bsetup.get_buzzer()==0){
			system2_buzzer.setVisibility(View.VISIBLE);
			system2_buzzer_s.setVisibility(View.VISIBLE);

			system2_buzzer.setChecked(false);
		}
		else if(bsetup.get_buzzer()>0){
			system2_buzzer.setVisibility(View.VISIBLE);
			system2_buzzer_s.setVisibility(View.VISIBLE);

			system2_buzzer.setChecked(true);
		}
		else {
			system2_buzzer.setVisibility(View.INVISIBLE);
			system2_buzzer_s.setVisibility(View.INVISIBLE);
		}

		if(bsetup.get_auto_reboot().equals("disable")){
			system2_auto_reboot_s.setChecked(false);
		}else{
			system2_auto_reboot_s.setChecked(true);

			String hour_t=bsetup.get_auto_reboot().substring(0, 2);
			String minute_t=bsetup.get_auto_reboot().substring(3, 5);

			auto_reboot.setCurrentHour(Integer.parseInt(hour_t));
			auto_reboot.setCurrentMinute(Integer.parseInt(minute_t));
		}

		system2_summertime.setChecked(false); // Default false

		if(bsetup.get_eventfilter_impact()==0)event1_impact.setChecked(false);
		else event1_impact.setChecked(true);
		if(bsetup.get_eventfilter_parking()==0)event1_parking.setChecked(false);
		else event1_parking.setChecked(true);
		if(bsetup.get_eventfilter_motion()==0)event1_motion.setChecked(false);
		else event1_motion.setChecked(true);

		if(bsetup.get_gsensor_sensitivity()<=2 && bsetup.get_gsensor_sensitivity()>=0)impact.setSelection(bsetup.get_gsensor_sensitivity());
		else impact.setSelection(1); // default
		if(bsetup.get_parking_sensitivity()<=2 && bsetup.get_parking_sensitivity()>=0)parking.setSelection(bsetup.get_parking_sensitivity());
		else parking.setSelection(1); // default

		if(bsetup.get_post_alarm()<=30 && bsetup.get_post_alarm()>=2)postalarm.setSelection((bsetup.get_post_alarm()/2)-1);
		else postalarm.setSelection(9); // default

		if(bsetup.get_event_capacity()<=90 && bsetup.get_event_capacity()>=0)event1_eventratio.setProgress(bsetup.get_event_capacity()/10);
		else event1_eventratio.setProgress(3); // default
		
		save_carinfo.setText(bsetup.get_car_info());
		save_driverinfo.setText(bsetup.get_driver_info());
		save_serial.setText(bsetup.get_serial_info());

		if(bsetup.get_user_time_set().equals("disable")){
			event2_timeset.setChecked(false);
			set_date.setEnabled(false);
			set_time.setEnabled(false);
		}else{
			event2_timeset.setChecked(true);
			set_date.setEnabled(true);
			set_time.setEnabled(true);

			String year_t=bsetup.get_user_time_set().substring(0, 4);
			String month_t=bsetup.get_user_time_set().substring(5, 7);
			String day_t=bsetup.get_user_time_set().substring(8, 10);
			String hour_t=bsetup.get_user_time_set().substring(11, 13);
			String minute_t=bsetup.get_user_time_set().substring(14, 16);

			set_date.updateDate(Integer.parseInt(year_t),Integer.parseInt(month_t)-1,Integer.parseInt(day_t));
			set_time.setCurrentHour(Integer.parseInt(hour_t));
			set_time.setCurrentMinute(Integer.parseInt(minute_t));

		}

		if(bsetup.get_use_summertime()==1)system2_summertime.setChecked(true);
		else system2_summertime.setChecked(false);
		
		if(bsetup.get_sleep_voltage()>=0&&bsetup.get_sleep_voltage()<= 4){
			time_sleep_voltage.setSelection(bsetup.get_sleep_voltage());
		}else{
			time_sleep_voltage.setSelection(2); // default
		}
		if(bsetup.get_wakeup_voltage()>=0&&bsetup.get_wakeup_voltage()<= 4){
			time_wakeup_voltage.setSelection(bsetup.get_wakeup_voltage());
		}else{
			time_wakeup_voltage.setSelection(2); // default
		}

		if(bsetup.get_use_lbp()==0){
			time_lbp_use.setChecked(false);
			time_wakeup_voltage.setEnabled(false);
			time_sleep_voltage.setEnabled(false);
		}else{
			time_lbp_use.setChecked(true);
			time_wakeup_voltage.setEnabled(dataManager.compVersion(1, 2, 0));
			time_sleep_voltage.setEnabled(dataManager.compVersion(1, 2, 0));
		}
		
		bsetup.getIsFwprefix();
	}

	private void setSetting_default() {
	}

	/**
	 * Reads every widget into a new BBSETUP and compares each field with mbsetup to build the
	 * return value. It sends the new BBSETUP with setsetup whether or not anything differed. It
	 * runs on the worker thread, and the worker uses the result only to choose between
	 * SETUP_REBOOT and SETUP_CANCEL.
	 */
	private boolean getSetting() {
		BBSETUP bsetup=new BBSETUP();
		boolean changed=false;

		// In the resolution-table layout, the spinner position is turned back into a resolution
		// with get_selection2resolution, the reverse of setSettingEx. In the fixed layout, the
		// position itself is the stored value.
		if(mbsetup.check_resolutionframe()==true){
			setup_resolution1.getSelectedItemPosition();
			mbsetup.get_selection2resolution(0, setup_resolution1.getSelectedItemPosition());

			bsetup.set_resolution(0, mbsetup.get_selection2resolution(0, setup_resolution1.getSelectedItemPosition()));
			if(mbsetup.get_selection2resolution(0, setup_resolution1.getSelectedItemPosition())!=mbsetup.get_resolution(0))changed=true;
		}else{
			bsetup.set_resolution(0, setup_resolution1.getSelectedItemPosition());
			if(setup_resolution1.getSelectedItemPosition()!=mbsetup.get_resolution(0))changed=true;
		}

		bsetup.set_normal_frame(0, camera_normal1.getSelectedItemPosition());
		if(camera_normal1.getSelectedItemPosition()!=mbsetup.get_normal_frame(0))changed=true;

		bsetup.set_event_frame(0, camera_event1.getSelectedItemPosition());
		if(camera_event1.getSelectedItemPosition()!=mbsetup.get_event_frame(0))changed=true;

		bsetup.set_brightness(0, camera_bright1.getSelectedItemPosition());
		if(camera_bright1.getSelectedItemPosition()!=mbsetup.get_brightness(0))changed=true;

		bsetup.set_gmt(stz.getSelectedItemPosition());
		if(stz.getSelectedItemPosition()!=mbsetup.get_gmt())changed=true;

		// Channel 2 fields are filled only when there are two channels; with one channel they keep
		// whatever a new BBSETUP holds.
		if(max_ch==2){
			if(mbsetup.check_resolutionframe()==true){
				bsetup.set_resolution(1, mbsetup.get_selection2resolution(1, setup_resolution2.getSelectedItemPosition()));
				if(mbsetup.get_selection2resolution(1, setup_resolution2.getSelectedItemPosition())!=mbsetup.get_resolution(1))changed=true;
			}else{
				bsetup.set_resolution(1, setup_resolution2.getSelectedItemPosition());
				if(setup_resolution2.getSelectedItemPosition()!=mbsetup.get_resolution(1))changed=true;
			}

			bsetup.set_normal_frame(1, camera_normal2.getSelectedItemPosition());
			if(camera_normal2.getSelectedItemPosition()!=mbsetup.get_normal_frame(1))changed=true;

			bsetup.set_event_frame(1, camera_event2.getSelectedItemPosition());
			if(camera_event2.getSelectedItemPosition()!=mbsetup.get_event_frame(1))changed=true;

			bsetup.set_brightness(1,camera_bright2.getSelectedItemPosition());
			if(camera_bright2.getSelectedItemPosition()!=mbsetup.get_brightness(1))changed=true;
		}

		if(system2_audio_rec.isChecked())bsetup.set_audio_input(1);
		else bsetup.set_audio_input(0);
		if(bsetup.get_audio_input()!=mbsetup.get_audio_input())changed=true;

		if(system2_recycle.isChecked())bsetup.set_recycle(1);
		else bsetup.set_recycle(0);
		if(bsetup.get_recycle()!=mbsetup.get_recycle())changed=true;

		// A negative stored buzzer means the toggle was hidden by setSetting. The buzzer is then
		// neither read nor compared.
		if(mbsetup.get_buzzer()>=0){
			if(system2_buzzer.isChecked())bsetup.set_buzzer(1);
			else bsetup.set_buzzer(0);
			if(bsetup.get_buzzer()!=mbsetup.get_buzzer())changed=true;
		}

		// The speaker value has no widget. It is copied from mbsetup unchanged, so it never counts
		// as a change.
		bsetup.set_speaker(mbsetup.get_speaker());

		// Hour and minute are zero-padded into "HH:MM": 7 and 5 give "07:05", the shape setSetting
		// parses back.
		if(system2_auto_reboot_s.isChecked()){
			int hour=auto_reboot.getCurrentHour();
			int minute=auto_reboot.getCurrentMinute();

			String hour_t,minute_t;

			if(hour<10)hour_t="0"+Integer.toString(hour);
			else hour_t=Integer.toString(hour);
			if(minute<10)minute_t="0"+Integer.toString(minute);
			else minute_t=Integer.toString(minute);

			bsetup.set_auto_reboot(hour_t+":"+minute_t);
		}else{
			bsetup.set_auto_reboot("disable");
		}
		if(bsetup.get_auto_reboot().equalsIgnoreCase(mbsetup.get_auto_reboot())==false)changed=true;

		// The emergency filter is always sent as 0 and is not part of the comparison.
		bsetup.set_eventfilter_emergency(0);

		if(event1_impact.isChecked())bsetup.set_eventfilter_impact(1);
		else bsetup.set_eventfilter_impact(0);
		if(bsetup.get_eventfilter_impact()!=mbsetup.get_eventfilter_impact())changed=true;

		if(event1_parking.isChecked())bsetup.set_eventfilter_parking(1);
		else bsetup.set_eventfilter_parking(0);
		if(bsetup.get_eventfilter_parking()!=mbsetup.get_eventfilter_parking())changed=true;

		if(event1_motion.isChecked())bsetup.set_eventfilter_motion(1);
		else bsetup.set_eventfilter_motion(0);
		if(bsetup.get_eventfilter_motion()!=mbsetup.get_eventfilter_motion())changed=true;

		bsetup.set_gsensor_sensitivity(impact.getSelectedItemPosition());
		if(bsetup.get_gsensor_sensitivity()!=mbsetup.get_gsensor_sensitivity())changed=true;

		bsetup.set_parking_sensitivity(parking.getSelectedItemPosition());
		if(bsetup.get_parking_sensitivity()!=mbsetup.get_parking_sensitivity())changed=true;

		// Reverses the mapping in setSetting: position 4 is sent as (4 + 1) * 2 = 10.
		bsetup.set_post_alarm((postalarm.getSelectedItemPosition()+1)*2);
		if(bsetup.get_post_alarm()!=mbsetup.get_post_alarm())changed=true;

		bsetup.set_event_capacity(event1_eventratio.getProgress()*10);
		if(bsetup.get_event_capacity()!=mbsetup.get_event_capacity())changed=true;
		
		// The texts are sent as typed, but compared with equalsIgnoreCase. An edit that only
		// changes letter case leaves changed false, although the new text is still sent.
		bsetup.set_car_info(save_carinfo.getText().toString());
		if(bsetup.get_car_info().equalsIgnoreCase(mbsetup.get_car_info())==false)changed=true;
		bsetup.set_driver_info(save_driverinfo.getText().toString());
		if(bsetup.get_driver_info().equalsIgnoreCase(mbsetup.get_driver_info())==false)changed=true;
		bsetup.set_serial_info(save_serial.getText().toString());
		if(bsetup.get_serial_info().equalsIgnoreCase(mbsetup.get_serial_info())==false)changed=true;

		// Builds "YYYY-MM-DD HH:MM". The month comes back from DatePicker's zero-based value plus
		// 1, and every part after the year is zero-padded: month 3, day 9, hour 8 and minute 0
		// give "03", "09", "08" and "00".
		if(event2_timeset.isChecked()){
			int year=set_date.getYear();
			int month=set_date.getMonth()+1;
			int day=set_date.getDayOfMonth();
			int hour=set_time.getCurrentHour();
			int minute=set_time.getCurrentMinute();

			String year_t,month_t,day_t,hour_t,minute_t;

			year_t=Integer.toString(year);
			if(month<10)month_t="0"+Integer.toString(month);
			else month_t=Integer.toString(month);

			if(day<10)day_t="0"+Integer.toString(day);
			else day_t=Integer.toString(day);
			if(hour<10)hour_t="0"+Integer.toString(hour);
			else hour_t=Integer.toString(hour);
			if(minute<10)minute_t="0"+Integer.toString(minute);
			else minute_t=Integer.toString(minute);

			bsetup.set_user_time_set(year_t+"-"+month_t+"-"+day_t+" "+hour_t+":"+minute_t);
		}else{
			bsetup.set_user_time_set("disable");
		}
		
		if(bsetup.get_user_time_set().equalsIgnoreCase(mbsetup.get_user_time_set())==false)changed=true;

		if(system2_summertime.isChecked())bsetup.set_use_summertime(1);
		else bsetup.set_use_summertime(0);
		if(bsetup.get_use_summertime()!=mbsetup.get_use_summertime())changed=true;
		
		// Voltage positions and the LBP flag are read even when their spinners are disabled, so
		// values loaded by setSetting are sent back unchanged in that case.
		bsetup.set_sleep_voltage(time_sleep_voltage.getSelectedItemPosition());
		if(time_sleep_voltage.getSelectedItemPosition()!=mbsetup.get_sleep_voltage())changed=true;
		
		bsetup.set_wakeup_voltage(time_wakeup_voltage.getSelectedItemPosition());
		if(time_wakeup_voltage.getSelectedItemPosition()!=mbsetup.get_wakeup_voltage())changed=true;
		
		if(time_lbp_use.isChecked())bsetup.set_use_lbp(1);
		else bsetup.set_use_lbp(0);
		if(bsetup.get_use_lbp()!=mbsetup.get_use_lbp())changed=true;

		// The send happens here on every call, before the caller learns whether anything changed.
		dataManager.getManagerSocket().setsetup(bsetup, max_ch);

		return changed;
	}

	/**
	 * Written on the UI thread (save, cancel, back, format prompt, timer) and polled by the worker
	 * every 500 ms, hence volatile. Once the worker sees it true, the worker leaves its loop and
	 * does not return to it.
	 */
	private volatile boolean change_setup;
	/**
	 * Starts the worker thread. It posts SETUP_FINISH so the widgets get filled, sends a ping over
	 * the socket at intervals while it waits, and finally sends the settings unless cancel was
	 * set. connect itself returns true at once; the outcome arrives later as a setupHandler
	 * message.
	 */
	private boolean connect() {
		Thread thread = new Thread() {
			@Override public void run() {
				Message msg;

				msg=setupHandler.obtainMessage();
				msg.arg1=SETUP_FINISH;
				setupHandler.sendMessage(msg);

				// The loop sleeps 500 ms per pass and sends a ping once count passes 40, which is
				// about every 20.5 s. A negative ping result also ends the wait: the screen closes
				// as failed and, with cancel set, nothing is sent.
				int count=0;

				// keep the connection alive until the user saves or cancels
				while(change_setup==false){
					if(count>40){
						int res=dataManager.getManagerSocket().sendPingCommand();
						if(res<0){
							cancel=true;
							msg=setupHandler.obtainMessage();
							msg.arg1=CONNECTION_RESULT_FAIL;
							setupHandler.sendMessage(msg);
							break;
						}
						count=0;
					}
					count++;

					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// When cancel is true, nothing is sent. The path that set it has already called
				// finish, or posted the message that does.
				if(cancel==false){
					// getSetting returns true when any field differs from mbsetup. True leads to
					// the reboot toast; false closes the screen without one. In both cases the
					// handler calls finish, which disconnects the socket.
					if(getSetting()==true){
						msg=setupHandler.obtainMessage();
						msg.arg1=SETUP_REBOOT;
						setupHandler.sendMessage(msg);
					}else{
						msg=setupHandler.obtainMessage();
						msg.arg1=SETUP_CANCEL;
						setupHandler.sendMessage(msg);
					}

				}
			}
		}; thread.start();

		return true;
	}

	/**
	 * Called once from onCreate, before connect, because the worker obtains messages from
	 * setupHandler as soon as it starts. The handler is built on the UI thread, so every case
	 * below runs there.
	 */
	private void initsetup() {
		setupDialog=new ProgressDialog(context);
		setupDialog.setMessage(getText(R.string.Connection_Detail_Do_Connecting));
		setupDialog.setCancelable(false);

		setupHandler=new Handler(new Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch(msg.arg1){
				// The display step must come before the settings step, because setSetting and
				// setSettingEx select into spinners that setDisplay or setDisplayEx creates.
				case SETUP_FINISH:
					if(mbsetup.check_resolutionframe()==true){
						setDisplayEx();
						setSettingEx(mbsetup);

					}else{
						setDisplay();
						setSetting(mbsetup);
					}
					// EditText fields accept alphanumeric input only. The filters are set after the
					// stored values are shown, as they would blank a value that holds other characters.
					save_carinfo.setFilters(new InputFilter[] {filterAlphaNum});
					save_driverinfo.setFilters(new InputFilter[] {filterAlphaNum});
					save_serial.setFilters(new InputFilter[] {filterAlphaNum});
					break;
				case SETUP_REBOOT:
					Toast.makeText(context, R.string.Setup_Reboot, Toast.LENGTH_SHORT).show();
					finish();
					break;
				case SETUP_CANCEL:
					finish();
					break;
				// Second confirmation before a new event capacity is saved. Only button 2 releases
				// the worker. Any other button leaves change_setup false, so the screen stays open
				// and the worker keeps waiting.
				case SETUP_FORMAT:
					Gdialog=new GeeviewDialog(context, 2, new onClickCustomButton() {
						@Override
						public void onClickButton(int buttonIndex) {
							switch(buttonIndex){
							case 2:
								change_setup=true;
								cancel=false;
								break;
							}
						}
					});

					Gdialog.set_title((String) getText(R.string.Format_Title));
					Gdialog.set_message((String) getText(R.string.Format_Msg));
					Gdialog.setCancelable(false);
					Gdialog.set_btn1_name((String) getText(R.string.Format_No));
					Gdialog.set_btn2_name((String) getText(R.string.Format_Yes));
					Gdialog.show();
					break;
				case CONNECTION_AP_NOTFOUND:
					Toast.makeText(context, R.string.Ap_NotFound, Toast.LENGTH_SHORT).show();
					finish();
					break;

				case CONNECTION_RESULT_FAIL:
					Toast.makeText(context, R.string.Connection_Detail_Fail, Toast.LENGTH_SHORT).show();
					finish();
					break;
				}
				// Returning false lets the Handler also call its own handleMessage. That is the
				// default one, which does nothing.
				return false;
			}
		});
	}

	/**
	 * Keeps the date and time pickers enabled exactly while the time-set box is checked. Because
	 * it listens for checked changes, it also runs when setSetting calls setChecked.
	 */
	OnCheckedChangeListener onCheckedChangeListener=new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.setup_event2_timeset:
				if(isChecked==true){
					set_date.setEnabled(true);
					set_time.setEnabled(true);
				}else{
					set_date.setEnabled(false);
					set_time.setEnabled(false);
				}
				break;
			}
		}
	};

	/**
	 * Runs only on user taps. It links motion to parking, gates the voltage spinners on the LBP
	 * box, and handles the Save and Cancel buttons that end the worker's wait.
	 */
	OnClickListener onClickListener=new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Checking motion also checks parking, and unchecking parking clears motion, so a tap
			// never leaves motion on without parking.
			case R.id.setup_event1_motion:
				if(event1_motion.isChecked()){
					event1_parking.setChecked(true);
				}
				break;
			case R.id.setup_event1_parking:
				if(event1_parking.isChecked()!=true){
					event1_motion.setChecked(false);
				}
				break;

			case R.id.setup_system2_audiorec:
				if(system2_audio_rec.isChecked()){
					system2_audio_rec.setChecked(true);
				}else{
					system2_audio_rec.setChecked(false);
				}
				break;

			case R.id.setup_system2_recycle:
				if(system2_recycle.isChecked()){
					system2_recycle.setChecked(true);
				}else{
					system2_recycle.setChecked(false);
				}
				break;

			case R.id.setup_system2_buzzer:
				if(system2_buzzer.isChecked()){
					system2_buzzer.setChecked(true);
				}else{
					system2_buzzer.setChecked(false);
				}
				break;
			case R.id.setup_lbp_use:
				if(time_lbp_use.isChecked()){
					time_lbp_use.setChecked(true);
					time_wakeup_voltage.setEnabled(dataManager.compVersion(1, 2, 0));
					time_sleep_voltage.setEnabled(dataManager.compVersion(1, 2, 0));
				}else{
					time_lbp_use.setChecked(false);
					time_wakeup_voltage.setEnabled(false);
					time_sleep_voltage.setEnabled(false);
				}
				break;
			// Same check as the save button of the back prompt: a capacity that differs from
			// mbsetup's goes through the format prompt before change_setup is set.
			case R.id.setup_save_save:
				if(event1_eventratio.getProgress()*10 != mbsetup.get_event_capacity()){
					Message msg = setupHandler.obtainMessage();
					msg.arg1=SETUP_FORMAT;
					setupHandler.sendMessage(msg);
				}else{
					change_setup=true;
					cancel=false;
				}
				break;
			case R.id.setup_save_cancel:
				// Both flags are set before finish, cancel first, so the worker thread exits its
				// loop without sending.
				cancel=true;
				change_setup=true;
				finish();
				break;
			}
		}
	};

	// EditText input filter: alphanumeric characters only
	protected InputFilter filterAlphaNum = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// The whole inserted chunk must match the pattern, so one bad character rejects all of
			// it: typing "a" is kept, while pasting "ab-1" inserts nothing. A deletion passes an
			// empty source, which fails the + pattern and returns "", the same empty replacement,
			// so deleting still works. Returning null keeps the input as given.
			Pattern ps = Pattern.compile("^[a-zA-Z0-9]+$");
			if (!ps.matcher(source).matches()) {
				return "";
			}
			return null;
		}
	};

	/**
	 * Clearing run_checkpingthread ends the ping loop, and zeroing disconnect_count stops the
	 * timer from reposting. Both happen before the socket is disconnected and the activity
	 * finishes. The disconnect is skipped when getManagerSocket returns null.
	 */
	@Override
	public void finish(){
		run_checkpingthread=false;
		disconnect_count=0;

		if(dataManager.getManagerSocket() != null) {
			LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber() + "] ");
			dataManager.getManagerSocket().disconnection();
		}

		super.finish();
	}

	/**
	 * One-second watchdog on the UI thread. It first queues the next tick, if mAlive and
	 * disconnect_count allow, then closes the screen if the ping thread last reported unreachable.
	 * Setting cancel and change_setup before finish makes the worker leave its loop without
	 * sending.
	 */
	Handler mTimerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(mAlive){
				// Example: the immediate tick from onCreate queues the next one a second later.
				// After onStop clears mAlive, the next tick still runs but queues nothing, and
				// onResume starts the chain again.
				if(disconnect_count>0)mTimerHandler.sendEmptyMessageDelayed(0, 1000);
			}

			if(ping_state==false){ // connection lost
				run_checkpingthread=false;
				disconnect_count=0;

				LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber() + "] "+"disconnect~~!!");

				Toast.makeText(context, R.string.Connection_Detail_Changed, Toast.LENGTH_LONG).show();
				cancel=true;
				change_setup=true;
				finish();
			}
		}
	};
}
