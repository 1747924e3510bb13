/*
 * Runs the setup menu: six touch areas open the camera, time, event, info and system screens, and
 * Back asks whether to save when the setup record differs from the baseline copied at start. A
 * background thread probes Globals.DVR_HOST every five seconds and sets ping_state; mTimerHandler
 * checks that flag every second and closes the screen with a toast once it is false.
 * mNetworkHandler ticks every five seconds, sends a ping command over the manager socket now and
 * then, and after a confirmed save sends the record on a worker thread and finishes. finish stops
 * the probe and disconnects the socket.
 */
package com.ixderia.welsen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixderia.welsen.network.Protocol;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class SetupMainActivity extends Activity 
{
	private Context context;
	private RelativeLayout layout_frontcam;
	private RelativeLayout layout_rearcam;
	private RelativeLayout layout_time;
	private RelativeLayout layout_event;
	private RelativeLayout layout_info;
	private RelativeLayout layout_system;
    private int discon_count;
    
    private boolean mAlive;
    private GeeviewDialog Gdialog;
    private ImageView image_rearcam;
    private TextView text_rearcam;
    private int max_ch;
	private String CLASS_NAME = "SetupMainActivity";
	private DataManager dataManager = DataManager.getInstance();
	
	/**
	 * Static baseline the current record is compared with on Back; onCreate replaces it with a
	 * fresh instance.
	 */
	public static Protocol.BBSETUP mFirstSetup;
    private Protocol.BBSETUP mbsetup;
    /**
     * Static flag set by the save dialog and read by mNetworkHandler; onCreate clears it.
     */
    public static boolean isChanged;
    protected boolean run_checkpingthread;
    /**
     * Written by the probe thread and read by mTimerHandler on the main thread; it starts false
     * until the first probe succeeds.
     */
    protected boolean ping_state;
	
    private boolean backkey_pressed = false;

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = this;
		LOGS.d(CLASS_NAME,new Throwable().getStackTrace()[0].getMethodName()+"["+new Throwable().getStackTrace()[0].getLineNumber()+ "] " );
		
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setupmainactivity);
	

		/* Set layout */
		layout_frontcam = (RelativeLayout)findViewById(R.id.setupmain_frontcam_layout);
		layout_rearcam = (RelativeLayout)findViewById(R.id.setupmain_rearcam_layout);
		layout_time = (RelativeLayout)findViewById(R.id.setupmain_time_layout);
		layout_event = (RelativeLayout)findViewById(R.id.setupmain_event_layout);
		layout_info = (RelativeLayout)findViewById(R.id.setupmain_info_layout);
		layout_system = (RelativeLayout)findViewById(R.id.setupmain_system_layout);
        
		image_rearcam = (ImageView)findViewById(R.id.setupmain_rear_cam_image);
		text_rearcam = (TextView)findViewById(R.id.setupmain_rearcam_text);
		// One more than get_rear_camera(); connect passes it to setsetup.
		max_ch = dataManager.get_rear_camera()+1;
		
		/* Set values */
		isChanged = false;
		discon_count = 0;
		mbsetup = dataManager.getBBSetup();
		mFirstSetup = mbsetup;
		run_checkpingthread = true;
		mAlive = true;
		// A disabled view does not call its OnTouchListener, so with no rear camera the rear menu
		// item cannot open its screen.
		if(dataManager.get_rear_camera()==0){
			layout_rearcam.setEnabled(false);
			image_rearcam.setBackgroundResource(R.drawable.setupactivity_rear_cam_d);
			text_rearcam.setTextColor(Color.GRAY);
		}
		setListener();

		// Replaces the baseline with a new instance filled from mbsetup, so it is a separate
		// object from the record that onResume later reloads.
		mFirstSetup = new Protocol.BBSETUP();
		Protocol.BBSETUP.copy(mFirstSetup, mbsetup);
		
		// The first check waits 3 s because ping_state starts false; if no probe has succeeded by
		// then, the screen closes.
		mTimerHandler.sendEmptyMessageDelayed(0, 3000);

	    checkpingthread();
	    // The first network tick runs at once; later ones are re-posted 5 s apart.
	    mNetworkHandler.sendEmptyMessage(0);
	}
	private void setListener()
	{
		/* open the matching setup screen when a menu item is released */
		layout_frontcam.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				LOGS.d(CLASS_NAME, "[" +new Throwable().getStackTrace()[0].getLineNumber()+ "] "+v.getAlpha());
		        
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
		            break;
		        case MotionEvent.ACTION_MOVE:
		            break;
		        case MotionEvent.ACTION_UP:
		            Intent intent = new Intent(context, SetupCamActivity.class);
		    		// Channel 0 opens the front camera settings and channel 1 the rear.
		    		intent.putExtra("CHANNEL", 0);
		            startActivity(intent);
		            break;
				}
				return false;
			}
		});
		layout_rearcam.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
		            break;
		        case MotionEvent.ACTION_MOVE:
		            break;
		        case MotionEvent.ACTION_UP:
		            Intent intent = new Intent(context, SetupCamActivity.class);
		    		intent.putExtra("CHANNEL", 1);
		            startActivity(intent);
		            break;
				}
				return false;
			}
		});
		layout_time.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch(event.getAction())
				{
	     		case MotionEvent.ACTION_DOWN:
	     				break;
	     		case MotionEvent.ACTION_MOVE:
	     				break;
	     		case MotionEvent.ACTION_UP:
                        startActivity(new Intent(context, SetupTimeActivity.class));
	     				break;
				}

				return false;
			}
		});
		layout_event.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
	     		case MotionEvent.ACTION_DOWN:
	     				break;
	     		case MotionEvent.ACTION_MOVE:
	     				break;
	     		case MotionEvent.ACTION_UP:
                        startActivity(new Intent(context, SetupEventActivity.class));
	     				break;
				}

				return false;
			}
		});
		layout_info.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
	     		case MotionEvent.ACTION_DOWN:
	     				break;
	     		case MotionEvent.ACTION_MOVE:
	     				break;
	     		case MotionEvent.ACTION_UP:
                        startActivity(new Intent(context, SetupInfoActivity.class));
	     				break;
				}

				return false;
			}
		});
		layout_system.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
	     		case MotionEvent.ACTION_DOWN:
	     				break;
	     		case MotionEvent.ACTION_MOVE:
	     				break;
	     		case MotionEvent.ACTION_UP:
                        startActivity(new Intent(context, SetupSystemActivity.class));
	     				break;
				}

				return false;
			}
		});
	
	}
	/**
	 * setsetup runs on a new thread because Android forbids network calls on the main thread; the
	 * record is sent only when the save was confirmed, and the method returns true in every case.
	 */
	private boolean connect()
	{
    	new Thread()
        {
			public void run() 
			{   
				if(isChanged)dataManager.getManagerSocket().setsetup(mbsetup,max_ch);
				LOGS.d(CLASS_NAME, "[" +new Throwable().getStackTrace()[0].getLineNumber()+ "] ");
				finish();
			}
   		}.start();
	    return true;
	}
    /**
     * Runs one system ping with a 3 s wait and returns true only when the output has no
     * unreachable text and contains time=.
     */
    public boolean ping(String url)
    {
     boolean isconnect = false;
        String res = "";
        Process process = null;

        try {
         process = Runtime.getRuntime().exec("/system/bin/ping -c 1 -W 3 " + url);
         BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
         int i;      
         char[] buffer = new char[4096];
         StringBuffer output = new StringBuffer();
         while ((i =  reader.read(buffer)) > 0) 
         {
          output.append(buffer, 0, i);
         }
         reader.close();

         res = output.toString();
 
         if (res.contains("Unreachable") || res.contains("unreachable"))
         {
          isconnect = false;
         }
         else if (res.contains("time="))
         {
          isconnect = true;
          // The time runs from after time= to the character before the first ms; for time=1.23 ms
          // the substring is 1.23, which parses to 1.
          int ping_index_start = res.indexOf("time=") + 5;
          int ping_index_end = res.indexOf("ms") - 1;
          
          String ping_time_str = res.substring(ping_index_start, ping_index_end);
          int ping_time = 0;
          if(ping_time_str.equals("0"))
          {
        	  ping_time = Integer.parseInt(res.substring(ping_index_start, ping_index_end));
          }
          else
          {
        	  ping_time = (int)Float.parseFloat(res.substring(ping_index_start, ping_index_end));
          }
         }
         else
         {
          isconnect = false;
         }
        }
        catch (IOException e)
        {
         e.printStackTrace();
        }
        return isconnect;
    };
	/**********************************************************************************
	 * Thread Check Ping
	 **********************************************************************************/
    private boolean checkpingthread()
    {
    	// Each round takes up to 3 s for the reachability test plus a 5 s sleep.
    	// run_checkpingthread is read only at the top of the loop, so after it is cleared one more
    	// probe may still run and set ping_state.
    	new Thread()
        {
			public void run() 
			{   
				while(run_checkpingthread)
				{
	   			    try
	   			    {
	   			    	// Any failure to resolve or reach the host counts as unreachable.
	   			    	if(InetAddress.getByName(Globals.DVR_HOST).isReachable(3000))
	   			    	{
	   			    		ping_state = true;
	   			    	}
	   			    	else ping_state = false;
	   			    } 
	   			    catch (UnknownHostException e1)
	   			    {
	   			    	e1.printStackTrace();
	   			    	ping_state = false;
	   			    } 
	   			    catch (IOException e1) 
	   			    {
	   			    	e1.printStackTrace();
	   			    	ping_state = false;
	   			    }
	   			    
	   			    try {
						sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			   }
			 }
    	}.start();
    	return false;
    }
    
 	/**
 	 * Ticks once a second while mAlive is true; onStop clears mAlive, so the chain ends there and
 	 * onResume restarts it.
 	 */
 	Handler mTimerHandler = new Handler()
  	{
        public void handleMessage(Message msg)
        {
			if(mAlive) mTimerHandler.sendEmptyMessageDelayed(0, 1000);
			// Stops the probe before finishing, so it does not keep running after the screen is
			// gone.
			if(!ping_state)
			{
				run_checkpingthread = false;
				Toast.makeText(context, R.string.Connection_Detail_Changed, Toast.LENGTH_LONG).show();
				LOGS.d(CLASS_NAME, "[" +new Throwable().getStackTrace()[0].getLineNumber()+ "] ");
				finish();
			}
        }
    };
    Handler mNetworkHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
  	      	// Runs every 5 s until a save is confirmed. Once isChanged is set, it calls connect()
  	      	// a single time and does not re-post, so a confirmed save is sent on the next tick, up
  	      	// to 5 s after the dialog. A negative sendPingCommand result also ends the loop.
  	      	// discon_count counts the ticks across calls and is reset only after a ping.
  	      	if(isChanged)
  	      	{
  	      		connect();	
  	      	}
  	      	else if(!backkey_pressed)
  	      	{
  	      		// Counting from zero, the first ping command goes out on the 42nd tick, about 205
  	      		// s after the first one, and then every 41 ticks.
  	      		if(discon_count > 40)
  	      		{
  	      			LOGS.d(CLASS_NAME, "[" +new Throwable().getStackTrace()[0].getLineNumber()+ "] ");
        	      	int res = dataManager.getManagerSocket().sendPingCommand();
        	      	if(res < 0)
        	      	{
        	      		// Returning here also skips the re-post below, so a failed ping command
        	      		// ends the loop.
        	      		return;
        	      	}        	      	     	      	
  	      			discon_count = 0;
  	      		}
  	      		discon_count++;
        		mNetworkHandler.sendEmptyMessageDelayed(0, 5000);
  	      	}
    	}
    };   	
	@Override
	public void onBackPressed() 
    {
    	// mbsetup was reloaded in onResume, so changes saved by the sub-screens show up here
    	// against the baseline.
    	if(!Protocol.BBSETUP.compare(mbsetup,mFirstSetup))
    	{
    		Gdialog = new GeeviewDialog(SetupMainActivity.this,2,new GeeviewDialog.onClickCustomButton() {
    	        public void onClickButton(int buttonIndex) {
    	            switch (buttonIndex) {
    	            // Button 1 declines the save and closes without sending anything.
    	            case 1:
    	            	LOGS.d(CLASS_NAME, "[" +new Throwable().getStackTrace()[0].getLineNumber()+ "] ");
    	            	finish();
    	            	break;

    	            // Button 2 only sets flags; mNetworkHandler sends the record on its next tick
    	            // and then finishes.
    	            case 2:
    	            	backkey_pressed = true;
    	            	isChanged = true;
    	            	Toast.makeText(context, R.string.Setup_Reboot, Toast.LENGTH_SHORT).show();
    	            	break;
    	            			            	
    	            default:
    	                break;
    	            }
    	        }	
    		});
	    	Gdialog.set_title((String)getText(R.string.Save_Setup_Title));
	    	Gdialog.set_message((String)getText(R.string.Save_Setup_Msg));
	    	// Not cancelable, so the dialog closes only through one of its two buttons.
	    	Gdialog.setCancelable(false);
	    	Gdialog.set_btn1_name((String)getText(R.string.Save_Setup_No));
	    	Gdialog.set_btn2_name((String)getText(R.string.Save_Setup_Yes));
    	    Gdialog.show();	
    	}
    	else
    	{
	    	LOGS.d(CLASS_NAME, "[" +new Throwable().getStackTrace()[0].getLineNumber()+ "] ");
	    	finish();
    	}
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		mAlive = true;
	}
	@Override
	protected void onResume()
	{
		super.onResume();
   	    // Reloads the record so changes a sub-screen stored in DataManager count in the Back
   	    // comparison.
   	    mbsetup = dataManager.getBBSetup();
   	    // Starts the probe and the timer again when onPause and onStop ended them.
   	    if(!run_checkpingthread)
   	    {
   	    	run_checkpingthread = true;
   	    	checkpingthread();
   	    }
   	    // Queues a tick only when none is waiting, so a second chain is not started alongside a
   	    // live one.
   	    if(!mTimerHandler.hasMessages(0)) mTimerHandler.sendEmptyMessageDelayed(0, 1000);
   	    LOGS.d(CLASS_NAME, "[" +new Throwable().getStackTrace()[0].getLineNumber()+ "] " +mFirstSetup.get_all_info());
   	    LOGS.d(CLASS_NAME, "[" +new Throwable().getStackTrace()[0].getLineNumber()+ "] " +mbsetup.get_all_info());
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		// Only the probe stops here; the timer keeps ticking until onStop clears mAlive.
		run_checkpingthread = false;
		if(Gdialog != null) Gdialog.dismiss();
	}
	@Override
	protected void onStop()
	{
		super.onStop();
		mAlive = false;
		run_checkpingthread = false;
		if(Gdialog != null) Gdialog.dismiss();
	}
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		run_checkpingthread = false;
		// Drops queued ticks so neither handler runs after the activity is destroyed.
		mTimerHandler.removeMessages(0);
		mNetworkHandler.removeMessages(0);
		if(Gdialog != null) Gdialog.dismiss();	
	}
    /**
     * Every close path reaches this override, whether from the timer, the dialog, Back or the
     * connect thread. It stops the probe and disconnects the socket only when one exists.
     */
    @Override
    public void finish() 
    {
    	LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName()+"["+new Throwable().getStackTrace()[0].getLineNumber()+ "] " );
    	run_checkpingthread = false;
    	if(dataManager.getManagerSocket() != null) dataManager.getManagerSocket().disconnection();
    	LOGS.d(CLASS_NAME, "[" +new Throwable().getStackTrace()[0].getLineNumber()+ "] " +"Before");
	    LOGS.d(CLASS_NAME, "[" +new Throwable().getStackTrace()[0].getLineNumber()+ "] " +mbsetup.get_all_info());
	    LOGS.d(CLASS_NAME, "[" +new Throwable().getStackTrace()[0].getLineNumber()+ "] " +"After");
	    LOGS.d(CLASS_NAME, "[" +new Throwable().getStackTrace()[0].getLineNumber()+ "] " +mFirstSetup.get_all_info());
    	super.finish();
    }
}
