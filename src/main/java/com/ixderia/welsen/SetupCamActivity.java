/*
 * Lets the user set one camera channel's brightness, event and normal frame rates and resolution.
 * onCreate reads the channel from the launching intent, caps the frame-rate range by the selected
 * device's name, then GetValue loads the shared BBSETUP into local fields and labels.
 * setListener's tap handlers change only those fields and labels. onBackPressed writes them back
 * for that channel and hands the BBSETUP to DataManager, so leaving by any other route keeps no
 * changes.
 */
package com.ixderia.welsen;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixderia.welsen.network.Protocol;

public class SetupCamActivity extends Activity {
	/**
	 * Each tappable row pairs with the TextView after it in the next declaration, which shows that
	 * row's current value.
	 */
	private RelativeLayout		layout_resloution,layout_bright,layout_eventFrame,layout_normalFrame;
	private TextView			text_resolution,text_bright,text_eventFrame,text_normalFrame;

	/**
	 * Fetched in the constructor so it is ready before onCreate asks it for the BBSETUP and device
	 * list.
	 */
	private DataManager			dataManager;
	private Protocol.BBSETUP	mbsetup;
	private Context				context;
	
	private final String RESOLUTION_450P = "450P";
	private final String RESOLUTION_720P = "720P";
	private final String RESOLUTION_1080P = "1080P";
	
	/**
	 * Index into RESOLUTION (0 = 720P, 1 = 1080P, 2 = 450P), not a pixel count.
	 */
	private int value_resolution;
	private int value_bright;
	/**
	 * Event and normal frame values are indexes into FRAMERATE, kept between 0 and
	 * FRAMERATE_MAX_INDEX.
	 */
	private int value_eventFrame;
	private int value_normalFrame;
	private int     	        Channel_Number;
	private String CLASS_NAME = "SetupCamActivity";
	private final String[] RESOLUTION = { RESOLUTION_720P, RESOLUTION_1080P, RESOLUTION_450P};
	/**
	 * Which RESOLUTION indexes the resolution row may cycle to, filled in by GetValue.
	 */
	private boolean[]	 	RESOLUTION_SUPPORT = new boolean[3];
	private final int[] FRAMERATE = { 5, 10, 15, 20, 25, 30};
	/**
	 * Highest allowed FRAMERATE index, 5 (30 FPS) unless onCreate lowers it for the selected
	 * device.
	 */
	private int FRAMERATE_MAX_INDEX = FRAMERATE.length -1;
	public SetupCamActivity() {
		dataManager = DataManager.getInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setupcamactivity);

		// Channel comes from the "CHANNEL" intent extra and defaults to 0.
		Channel_Number = getIntent().getIntExtra("CHANNEL", 0);
		LOGS.d(CLASS_NAME,"["+(new Throwable()).getStackTrace()[0].getLineNumber()+"] CH : "+Channel_Number);
		mbsetup = dataManager.getBBSetup();
		
		layout_resloution = (RelativeLayout) findViewById(R.id.setupcam_resolution_layout);
		layout_bright = (RelativeLayout) findViewById(R.id.setupcam_bright_layout);
		layout_eventFrame = (RelativeLayout) findViewById(R.id.setupcam_eventFrame_layout);
		layout_normalFrame= (RelativeLayout) findViewById(R.id.setupcam_normalFrame_layout);
		text_resolution = (TextView) findViewById(R.id.setupcam_resolution_value_text);
		text_bright  = (TextView) findViewById(R.id.setupcam_bright_value_text);
		text_eventFrame = (TextView) findViewById(R.id.setupcam_eventFrame_value_text);
		text_normalFrame = (TextView) findViewById(R.id.setupcam_normalFrame_value_text);

		// The size check guards the get() by selected index when no device is listed, and the cap
		// then stays at 5.
		if(dataManager.getBbLists().size() > 0)
		{
			ArrayAdapters.BBListInfo info = dataManager.getBbLists().get(dataManager.getSelectBB());
			// this model supports lower maximum frame rates per channel
			if(info.bbName.equalsIgnoreCase("Classic Limited"))
			{
		    	if(Channel_Number == 0)
		    	{
		    		// Channel 0 tops out at index 4 (25 FPS) and other channels at index 3 (20
		    		// FPS).
		    		FRAMERATE_MAX_INDEX = FRAMERATE.length-2;
		    	}
		    	else
		    	{
		    		FRAMERATE_MAX_INDEX = FRAMERATE.length-3;
		    	}
			}	
		}
		LOGS.d(CLASS_NAME,"["+(new Throwable()).getStackTrace()[0].getLineNumber()+"] FRAMERATE MAX INDEX : "+FRAMERATE_MAX_INDEX);
		// Must follow the cap above, because GetValue clamps stored frame indexes to it, and must
		// precede setListener so taps start from loaded values.
		GetValue(Channel_Number);
		
		setListener();
	}

	public void setListener() {
		layout_resloution.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) 
			{ 
				LOGS.d(CLASS_NAME,"["+(new Throwable()).getStackTrace()[0].getLineNumber()+"] ");

				// Scans onward from the current index, wrapping at 3, and takes the next supported
				// resolution. With all three supported, taps go 0, 1, 2 and back to 0.
				for(int n=1;n<3;n++)
				{
					int i = (value_resolution + n) % 3;
					LOGS.d(CLASS_NAME,"["+(new Throwable()).getStackTrace()[0].getLineNumber()+"] "+RESOLUTION_SUPPORT[i]);

					if((RESOLUTION_SUPPORT[i] == true)&&(i != value_resolution))
					{
						value_resolution = i;
						text_resolution.setText(RESOLUTION[value_resolution]);
						break;
					}
				}
			}
		});
		layout_bright.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { 
				// Brightness cycles 0 → 1 → 2 → 0, shown as less, default and more.
				if(value_bright == 2)
				{
					value_bright = 0;
				}
				else
				{
					value_bright = value_bright + 1;
				}				
				switch(value_bright)
				{
					case 0:
						text_bright.setText(R.string.Setup_Camera_Bright_Less);
						break;
					case 1:
						text_bright.setText(R.string.Setup_Camera_Bright_Default);
						break;
					case 2:
						text_bright.setText(R.string.Setup_Camera_Bright_More);
						break;	
					default:
						text_bright.setText(R.string.Setup_Camera_Bright_Default);
						break;					
				}
			}
		});
		layout_eventFrame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { 
				// Event rate steps up and wraps to 0 past the cap. If it drops below the normal
				// rate, normal is pulled down with it, e.g. event 5 wraps to 0 and normal 3
				// becomes 0.
				if(value_eventFrame == FRAMERATE_MAX_INDEX)
				{
					value_eventFrame = 0;
				}
				else
				{
					value_eventFrame = value_eventFrame + 1;
				}	
				if (value_eventFrame < value_normalFrame)
				{
					value_normalFrame = value_eventFrame;
				}
				text_eventFrame.setText(FRAMERATE[value_eventFrame]+"FPS");
				text_normalFrame.setText(FRAMERATE[value_normalFrame]+"FPS");
			}
		});
		
		layout_normalFrame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { 
				// Normal rate may not exceed the event rate. With event 3 and normal 3, a tap
				// gives 4, which is clamped back to 3, so normal only wraps to 0 when both sit at
				// the cap.
				if(value_normalFrame == FRAMERATE_MAX_INDEX)
				{
					value_normalFrame = 0;
				}
				else
				{
					value_normalFrame = value_normalFrame + 1;
				}
				if (value_eventFrame < value_normalFrame)
				{
					value_normalFrame = value_eventFrame;
				}
				text_eventFrame.setText(FRAMERATE[value_eventFrame]+"FPS");
				text_normalFrame.setText(FRAMERATE[value_normalFrame]+"FPS");
			}
		});
	}
	
	/**
	 * Loads one channel's values from the BBSETUP and renders them. The clamps keep FRAMERATE
	 * lookups in range, e.g. a stored 5 with a cap of 3 shows "20FPS".
	 */
	public void GetValue(int ch)
	{
		value_bright = mbsetup.get_brightness(ch);
		value_eventFrame = mbsetup.get_event_frame(ch);
		value_normalFrame = mbsetup.get_normal_frame(ch);
		value_resolution = mbsetup.get_resolution(ch);
		
		switch(value_bright)
		{
			case 0:
				text_bright.setText(R.string.Setup_Camera_Bright_Less);
				break;
			case 1:
				text_bright.setText(R.string.Setup_Camera_Bright_Default);
				break;
			case 2:
				text_bright.setText(R.string.Setup_Camera_Bright_More);
				break;	
			default:
				text_bright.setText(R.string.Setup_Camera_Bright_Default);
				break;					
		}
		
		if(value_eventFrame > FRAMERATE_MAX_INDEX)
		{
			value_eventFrame = FRAMERATE_MAX_INDEX;
		}	
		if(value_normalFrame > FRAMERATE_MAX_INDEX)
		{
			value_normalFrame = FRAMERATE_MAX_INDEX;
		}	
		text_eventFrame.setText(FRAMERATE[value_eventFrame]+"FPS");
		text_normalFrame.setText(FRAMERATE[value_normalFrame]+"FPS");
		
		// Uses Channel_Number rather than ch. The two are equal here because onCreate passes
		// Channel_Number. A disabled row ignores taps, so the resolution cannot change.
		if(mbsetup.get_resolutionresenable(Channel_Number) == false)
		{
			layout_resloution.setEnabled(false);
		}else
		{
		    layout_resloution.setEnabled(true);
		}
		
		LOGS.d(CLASS_NAME,"["+(new Throwable()).getStackTrace()[0].getLineNumber()+"] "+mbsetup.get_fhdframe(ch)+mbsetup.get_hdframe(ch)+mbsetup.get_sdframe(ch));

		// When check_resolutionframe is true, each resolution is offered only if its per-channel
		// frame value is non-zero (1080P from get_fhdframe, 720P from get_hdframe, 450P from
		// get_sdframe). Otherwise 720P and 1080P are offered and 450P keeps its previous entry,
		// which starts false.
		if(mbsetup.check_resolutionframe() == true)
		{
			if(mbsetup.get_fhdframe(ch)==0)
			{
				RESOLUTION_SUPPORT[1] = false;
				LOGS.d(CLASS_NAME,"["+(new Throwable()).getStackTrace()[0].getLineNumber()+"] ");

			}
			else
			{
				RESOLUTION_SUPPORT[1] = true;
				LOGS.d(CLASS_NAME,"["+(new Throwable()).getStackTrace()[0].getLineNumber()+"] ");

			}
			
			if(mbsetup.get_hdframe(ch)==0)
			{
				RESOLUTION_SUPPORT[0] = false;
				LOGS.d(CLASS_NAME,"["+(new Throwable()).getStackTrace()[0].getLineNumber()+"] ");

			}
			else
			{
				RESOLUTION_SUPPORT[0] = true;
				LOGS.d(CLASS_NAME,"["+(new Throwable()).getStackTrace()[0].getLineNumber()+"] ");

			}
			
			if(mbsetup.get_sdframe(ch)==0)
			{
				RESOLUTION_SUPPORT[2] = false;
				LOGS.d(CLASS_NAME,"["+(new Throwable()).getStackTrace()[0].getLineNumber()+"] ");

			}
			else
			{
				RESOLUTION_SUPPORT[2] = true;
				LOGS.d(CLASS_NAME,"["+(new Throwable()).getStackTrace()[0].getLineNumber()+"] ");

			}
		}
		else
		{
			RESOLUTION_SUPPORT[0] = true;
			RESOLUTION_SUPPORT[1] = true;
			LOGS.d(CLASS_NAME,"["+(new Throwable()).getStackTrace()[0].getLineNumber()+"] ");

		}
		
		text_resolution.setText(RESOLUTION[value_resolution]);
		
	}

	@Override
	public void onBackPressed() {
		// All four values are written for this channel before DataManager receives the BBSETUP,
		// and then the activity closes.
		mbsetup.set_brightness(Channel_Number, value_bright);
		mbsetup.set_event_frame(Channel_Number, value_eventFrame);
		mbsetup.set_normal_frame(Channel_Number, value_normalFrame);
		mbsetup.set_resolution(Channel_Number, value_resolution);
		dataManager.setBBSetup(mbsetup);
		super.onBackPressed();
		finish();
	}

	/**
	 * The lifecycle overrides below only call through to Activity.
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
