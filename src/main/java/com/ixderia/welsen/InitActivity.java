/*
 * Drives the startup connection to the selected device's wifi access point and shows its progress
 * on screen. onCreate turns wifi on, starts a scan and starts the timer loop. onResume calls
 * initManager, which gets the WifiApManager, sets the SSID from the selected list entry, registers
 * its receiver, hands it mThreadHandler and starts its thread. Progress codes posted to
 * mThreadHandler update the percentage text and the loading_count stage, request the AP and device
 * connections, and either open PlayerActivity or show a retry dialog. onStop, onDestroy and finish
 * unregister the receiver and stop the thread.
 */
package com.ixderia.welsen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class InitActivity extends Activity implements Globals, Connect_state 
{
	private final String CLASS_NAME = "InitActivity.class";
	private Context context;
	
    WifiManager wifiMgr;
	private ProgressDialog loadingDialog;
	private AnimationDrawable frameAni;
	private ImageView img;
	private TextView loading_text,percentage_text;
	private Handler loadingHandler;
	private int loading_title_count;
	private int loading_count;
	private int searching_count;
	/**
	 * Shared singleton; the selected list index and the list itself come from here.
	 */
	private DataManager dataManager = DataManager.getInstance();
	private GeeviewDialog Gdialog;
	private boolean connect_run, scan_once;
	private int login_fail_state;
	private ArrayAdapters.BBListInfo bblist;
	private boolean quit_limit_thread = false;
	/**
	 * Counts the retries chosen in the failure dialog; on every fourth one, a later failure that
	 * shows a popup also opens Notice1Activity.
	 */
	private int deleteWifi_count;
	private WifiApManager wifiApManager = null;
	private NetworkManager networkManager = null;
	private BroadcastReceiver receiver = null;
	/**
	 * Lets connectBB be requested only once until a failure, a retry or initManager sets it back
	 * to true.
	 */
	private boolean try_connect_bb = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() 
				+ "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.initactivity);
		loading_title_count = 0;
		deleteWifi_count = 0;

		context = this;
		
		networkManager = NetworkManager.getInstance();
		
		{
			// The selected index must lie within the list returned by getBbLists, or the get call
			// fails before the screen is built.
			int index = dataManager.getSelectBB();
			bblist = dataManager.getBbLists().get(index);
		}
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		img = (ImageView)findViewById(R.id.Loading_Image);
		img.setBackgroundResource(R.anim.loading_anim);
		frameAni = (AnimationDrawable) img.getBackground();
		frameAni.start();
		loading_text = (TextView) findViewById(R.id.Init_LoadingText);
		percentage_text = (TextView) findViewById(R.id.Init_LoadingText2);

		percentage_text.setText("0%");
		loading_text.setText(getText(R.string.initactivity_wifi_searching));
		wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		// Wifi is switched on first, so the scan below has a radio to use.
		if (false == wifiMgr.isWifiEnabled()) {
			wifiMgr.setWifiEnabled(true);
		}			
	    wifiMgr.startScan();
		loading_count = 0;
		searching_count = 0;
		// Starts the timer loop, which then reschedules itself every 500 ms.
		mTimerHandler.sendEmptyMessage(0); 
	}

	Handler mTimerHandler = new Handler() {
    	 @Override
    	 public void handleMessage(android.os.Message msg) {
    		 // Cycles 0, 1, 2, 3 and back to 0, one step per tick.
    		 switch(loading_title_count)
    		 {        
    		 	case 0:
    		 		loading_title_count = 1;
    		 		break;
    		 	case 1:
    		 		loading_title_count = 2;
    		 		break;
    		 	case 2:
    		 		loading_title_count = 3;
    		 		break;
    		 	case 3:
    		 		loading_title_count = 0;
    		 		break;
    		 	default:
    		 		break;
    		 }    		 
    		 // The loop keeps running while loading_count is at most 10. A value of 10 is raised
    		 // to 20 but still scheduled once more; that next tick sees 20 and does not
    		 // reschedule, so setting 20 anywhere ends the loop.
    		 if(loading_count<=10)
    		 {    			 
	    		 if(loading_count==10)
					{
						loading_count = 20;
					}
					mTimerHandler.sendEmptyMessageDelayed(0, 500);
    		 }
    		 else
    		 {
    			 // A value of 11 gets one more tick in the same way, then the loop ends.
    			 if(loading_count==11)
    			 {
    				loading_count = 20;
					mTimerHandler.sendEmptyMessageDelayed(0, 500);
    			 }
    		 }
    	 };
	};
    
	// Receives the connection progress codes posted by WifiApManager
	Handler mThreadHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Codes arrive in arg1; what is left at 0, which lets onDestroy remove pending ones.
			switch (msg.arg1) {
				// Asks the manager to join the found AP and moves to stage 5.
				case CONNECTION_AP_FOUND:
					loading_text.setText(getText(R.string.initactivity_wifi_found));
	    			percentage_text.setText("30%");	
	    			if(wifiApManager != null)
	    			{
	    				wifiApManager.connectWifi();
	    			}
    				loading_count = 5;
					break;
				// Falls through on purpose so that searching, retry and not-found share the retry
				// counting below.
				case CONNECTION_AP_SERACHING:
					percentage_text.setText("20%");  
				case CONNECT_NEED_RETRY:
				case CONNECTION_AP_NOT_FOUND:
					if(msg.arg1 == CONNECTION_AP_SERACHING)
					{
						loading_text.setText(getText(R.string.initactivity_wifi_searching));
					}
					else if(msg.arg1 == CONNECTION_AP_NOT_FOUND)
					{
						loading_text.setText(getText(R.string.initactivity_wifi_notfound));
					}
					else if(msg.arg1 == CONNECT_NEED_RETRY)
					{
						loading_text.setText(getText(R.string.initactivity_wifi_searching));
					}
					LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + "retry"+searching_count);
					// Stage 3 stays below 7, so a failure reported from here shows the wifi
					// failure text.
					loading_count = 3;
					// Allows four retries: searching_count goes 0 to 4. On the fifth such code the
					// thread is stopped and code 51 is posted, which opens the failure dialog.
					if(searching_count < 4)
					{
						searching_count++;
					}
					else
					{
						// too many retries: report the failure
						connect_wifi(false);                              
						loading_count = 3;
						Message msg_ = mThreadHandler.obtainMessage();
						msg_.arg1 = 51;
						mThreadHandler.sendMessage(msg_); 
					}
					break;
				// Stage 8 marks the wifi link as up, so later failures are read as login-stage
				// failures.
				case CONNECTION_AP_SUCCESS:
					loading_text.setText(getText(R.string.initactivity_wifi_connected));
	    			percentage_text.setText("40%");
    				loading_count = 8;
					break;
				// Connected to the device: the thread is stopped and PlayerActivity is opened. The
				// value 20 ends the timer loop before this activity finishes.
				case CONNECTION_RESULT_CONNECTED:
					loading_text.setText(getText(R.string.initactivity_connectBB));
					connect_wifi(false);
					percentage_text.setText("100%");
					loading_count = 7;
					Intent intent = new Intent(context, PlayerActivity.class);
					startActivity(intent);
					loading_count = 20;
					finish();
					break;
				case CONNECTION_AP_CONNECTED:
					loading_text.setText(getText(R.string.initactivity_wifi_connected));
					loading_count = 8;
					LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " );
					percentage_text.setText("70%"); 
					connect_wifi(false);     
					
					if(wifiApManager != null)
					{
						// The flag keeps repeated AP-connected codes from sending more than one
						// connectBB.
						if (try_connect_bb == true) {
							wifiApManager.connectBB();
							try_connect_bb = false;
						}
					}
					break;
				// Records the login failure and posts 51. Because loading_count is normally 8
				// here, the dialog shows the login failure text.
				case CONNECTION_RESULT_FAIL:
					{
						Message msg_ = mThreadHandler.obtainMessage();
						login_fail_state = CONNECTION_RESULT_FAIL;
						msg_.arg1 = 51;
						mThreadHandler.sendMessage(msg_);  
						LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
						try_connect_bb = true;
					}
					break;
				// Only recorded; the password text appears when a later 51 or timeout code reaches
				// the dialog path.
				case CONNECTION_RESULT_PASS_FAIL:
					login_fail_state = CONNECTION_RESULT_PASS_FAIL;
					try_connect_bb = true;
					break;
				// The message is chosen in order. Stage below 7 gives the wifi text, then login
				// failure, multi access, password failure, LCD off, and finally unknown. For
				// example, stage 8 with PASS_FAIL recorded and a MULTI_ACCESS code gives the
				// multi-access text, because that test comes first.
				case 51:
				case CONNECT_TIMEOVER:
				case CONNECTION_RESULT_MULTI_ACCESS:
				case CONNECTION_RESULT_LCD_TURNOFF:
					boolean popup = false;
					loading_text.setText(getText(R.string.initactivity_connectBB));
					percentage_text.setText("0%");
					String init_msg="";

					if(loading_count < 7) {
						popup = true;
						init_msg = getResources().getString(R.string.Init_Fail_Msg_Wifi);
					}
					else if(login_fail_state == CONNECTION_RESULT_FAIL)
					{
						percentage_text.setText("60%");
						popup = true;
						init_msg = getResources().getString(R.string.Init_Fail_Msg_LoginFail);
					}
					else if(msg.arg1 == CONNECTION_RESULT_MULTI_ACCESS)
					{
						percentage_text.setText("90%");
						init_msg = getResources().getString(R.string.Init_Fail_Msg_MultiAccess);
					}
					else if(login_fail_state == CONNECTION_RESULT_PASS_FAIL)
					{
						percentage_text.setText("90%");
						init_msg = getResources().getString(R.string.Init_Fail_Msg_PassFail);
					}
					else if(msg.arg1 == CONNECTION_RESULT_LCD_TURNOFF)
					{
						percentage_text.setText("90%");
						init_msg = getResources().getString(R.string.LCD_Turnoff);
					}
					else
					{
						popup = true;
						init_msg = getResources().getString(R.string.Init_Fail_Msg_Unknown);
					}
					
					// A timeout replaces whichever text was chosen above, but the popup flag is
					// kept.
					if(msg.arg1 == CONNECT_TIMEOVER)
					{
						init_msg = getResources().getString(R.string.Connect_Timeout);
					}
					
					// The thread is stopped while the dialog waits for the user.
					connect_wifi(false); 
					Gdialog = new GeeviewDialog(context, 2, 
							new GeeviewDialog.onClickCustomButton() {				
	                    public void onClickButton(int buttonIndex) {
	                        // Value 20 stops the timer loop before the activity closes.
	                        if (buttonIndex == 1) {
		        				loading_count = 20;
	                        	finish();
	                        }
	                        else if (buttonIndex == 2) {
	                        	// Retry path: counters and the login failure state are reset so
	                        	// the retry limit and timer start fresh and the retries are
	                        	// counted. Stored wifi entries are removed, connectBB is allowed
	                        	// again and the thread is restarted.
	                        	loading_count = 0;
	                        	searching_count = 0;
	                        	login_fail_state = 0;
	                        	deleteWifi_count++;
	    	        			percentage_text.setText("25%");
	                        	if(wifiApManager != null) {
		                        	wifiApManager.deleteWifiAll();
	                        	}
	    	    	    		mTimerHandler.sendEmptyMessage(0); 
	    	    	    		try_connect_bb = true;
	    	    	    		connect_wifi(true);
	                        }
	                    }
					});
					Gdialog.set_title((String)getText(R.string.Init_Fail_Title));
					Gdialog.set_message(init_msg);
					Gdialog.setCancelable(false);
					Gdialog.set_btn1_name((String)getText(R.string.Init_Fail_No));
					Gdialog.set_btn2_name((String)getText(R.string.Init_Fail_Yes));
					Gdialog.show();
					// Only the wifi, login-failure and unknown cases set popup. For example, after
					// the fourth retry deleteWifi_count is 4, so such a failure also opens
					// Notice1Activity over the dialog.
					if(popup) {
						if((deleteWifi_count%4 == 0 )&& deleteWifi_count != 0)
						{
							startActivity(new Intent(context, Notice1Activity.class));
						}
					}
					break;
				// This dialog offers to register the SSID, which opens InitAddActivity with the
				// extra "EX" set to true.
				case CONNECT_FAIL:
					percentage_text.setText("90%");
					connect_wifi(false); 
					Gdialog = new GeeviewDialog(context, 2, 
							new GeeviewDialog.onClickCustomButton() {				
	                    public void onClickButton(int buttonIndex) {
	                        if (buttonIndex == 1) {
		        				finish();
	                        }
	                        else if (buttonIndex == 2) {
	                        	Intent intent =new Intent(context, InitAddActivity.class);
	                        	intent.putExtra("EX",true);
		            			startActivity(intent);
		           				finish();
	                        }
	                    }
					});
					Gdialog.set_title((String)getText(R.string.Retry_title));
					Gdialog.set_message((String)getText(R.string.New_Add_Not_Add));
					Gdialog.setCancelable(false);
					Gdialog.set_btn1_name((String)getText(R.string.Init_Fail_No));
					Gdialog.set_btn2_name((String)getText(R.string.SSID_Register));
					Gdialog.show();
					break;
				default:
					break;
			}
		};
	};	
	/**
	 * Called on each resume. The no-argument getInstance is tried first and the context variant is
	 * the fallback, so an existing manager is reused.
	 */
	protected void initManager()
	{
		if(wifiApManager == null)
		{
			wifiApManager = WifiApManager.getInstance();
		}
		if(wifiApManager == null)
		{
			wifiApManager = WifiApManager.getInstance(context);
		}
		// When the entry has no SSID, none is set here; connect_wifi still sets it after starting
		// the thread.
		if(wifiApManager != null && bblist.getBbSSID() != null)
		{
			wifiApManager.setSSID(bblist.getBbSSID());
			LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		}
		else
		{
			LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		}
		{
			LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + "OS not Support wifip2p");
			if(wifiApManager != null)
			{
				if(receiver == null)
				{
					// A new receiver is made only when the field is null; onStop, onDestroy and
					// finish clear it after unregistering.
					receiver = wifiApManager.create_ap_receiver();
				}
				registerReceiver(receiver, wifiApManager.create_intent());
				// Routes the manager's progress codes to mThreadHandler; without this, no stage
				// changes reach the screen.
				wifiApManager.ChangeMessageHandler(mThreadHandler);
				LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " );
			}
			try_connect_bb = true;
		}
		// Starts the manager thread, which begins posting progress codes.
		connect_wifi(true);
	}
	@Override
	protected void onRestart() {		
		LOGS.d(CLASS_NAME, "onRestart");
		super.onRestart();
		
	   	// Restarts the timer loop on return, since the loop may have ended while the activity was
	   	// stopped.
	   	mTimerHandler.sendEmptyMessage(0); 		
	}
	@Override
	protected void onResume() {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() 
				+ "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		GeeView.try_once_wificheck = true;		
		super.onResume();
		{
			initManager();
		}
	}

	@Override
	protected void onDestroy() {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() 
				+ "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		super.onDestroy();
		// The null check keeps the receiver from being unregistered twice; Android throws
		// IllegalArgumentException for a receiver that is not registered.
		if(receiver != null)
		{
			unregisterReceiver(receiver);
		    receiver = null;
		    if(wifiApManager != null)
		    {
		    	wifiApManager.deleteHandler();
		    }
		}		
		if(mThreadHandler != null)
		{
			// Drops pending progress codes, which all use what 0, so none reach a destroyed
			// activity.
			mThreadHandler.removeMessages(0); 
		}
		if(Gdialog != null) Gdialog.dismiss();
		connect_wifi(false);
	}
	
	
	@Override
	protected void onPause() {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() 
				+ "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		super.onPause();
		// Dismissed here so the dialog is not left attached to a window that is going away.
		if(Gdialog != null) Gdialog.dismiss();
	}
	
	
	@Override
	protected void onStop() {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() 
				+ "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		super.onStop();
		if(Gdialog != null) Gdialog.dismiss();
		if(receiver != null)
		{
			unregisterReceiver(receiver);
		    receiver = null;
		    if(wifiApManager != null)
		    {
		    	wifiApManager.deleteHandler();
		    }
		}
		connect_wifi(false);
	}
	
	/**
	 * true creates the manager thread and sets the SSID again; false stops the thread. Both do
	 * nothing while wifiApManager is null.
	 */
	private void connect_wifi(boolean connect)
	{
		if(connect)
		{
			if(wifiApManager != null)
			{
				LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
				wifiApManager.create_Thread();
				wifiApManager.setSSID(bblist.getBbSSID());
			}
		}
		else
		{
			if(wifiApManager != null)
			{
				LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
				wifiApManager.stop_THread();
			}
		}
	}
	
	public void finish()
	{
		// Value 20 for loading_count ends the timer loop on its next tick.
		quit_limit_thread = true;
		loading_count = 20;
		super.finish();
		// Unregistering here as well means a later onStop or onDestroy finds receiver null and
		// skips it.
		if(receiver != null)
		{
			unregisterReceiver(receiver);
		    receiver = null;
		    if(wifiApManager != null)
		    {
		    	wifiApManager.deleteHandler();
		    }
		}
	}
	
	/**
	 * Shows a progress dialog that cannot be cancelled by the user; the handler built here closes
	 * it when a LOADING_END code arrives in arg1.
	 */
	private void initLoding() {
		//Loading
		this.loadingDialog = new ProgressDialog(this.context);
		this.loadingDialog.setMessage(getText(R.string.Init_Cancel));
		this.loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});
		this.loadingDialog.setCancelable(false);
		this.loadingDialog.show();
		this.loadingHandler = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				switch (msg.arg1) {
				case LOADING_END:
					loadingDialog.cancel();
					break;
				default:
					break;
				}
				return false;
			}
		});
	}
	/**
	 * Back goes through the overridden finish, so the receiver is released and the timer loop
	 * stops.
	 */
	public void onBackPressed() {
        finish();
    }	
}
