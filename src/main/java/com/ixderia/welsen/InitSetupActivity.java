/*
 * Drives the connection to the box entry picked in DataManager: it switches Wi-Fi on, scans, gives
 * the entry's SSID to the shared WifiApManager and reacts to the connection states that manager
 * posts to mThreadHandler. Status text and a percentage show progress, while loading_count records
 * how far the flow got and keeps the 500 ms mTimerHandler loop running until it reaches 20. A
 * completed connection opens SetupMainActivity and finishes; failures show a two-button dialog
 * that closes the screen, retries from the search step, or opens InitAddActivity. Receiver and
 * handler setup done in onResume is undone in onStop, onDestroy and finish.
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

import com.ixderia.welsen.network.ManagerSocket;
import com.ixderia.welsen.network.Protocol;

/**
 * Connect 부분 START바로 전 처리 Connect 만 모아서 처리한다
 */
public class InitSetupActivity extends Activity implements Globals, Connect_state 
{

	private final String CLASS_NAME = "InitSetupActivity.class" ;
	private Context context;

	/**
	 * Shared store that supplies the selected entry index, the entry list, the DvrPC data and the
	 * socket used by connectBB.
	 */
	private DataManager dataManager = DataManager.getInstance() ;	
	private WifiApManager wifiApManager = null;
	private NetworkManager networkManager = null ;
	private ProgressDialog loadingDialog ;
	
	private BroadcastReceiver receiver = null ;
	private Handler loadingHandler ;
	private ArrayAdapters.BBListInfo bblist;
	/**
	 * Counts searching, not-found and retry reports; it stops at 4, and the next such report gives
	 * up with code 51.
	 */
	private int searching_count ;
	private GeeviewDialog Gdialog ;
	private AnimationDrawable frameAni;
	private ImageView img ;
	WifiManager wifiMgr ;
	private TextView loading_text ;
	private TextView percentage_text ;
	private boolean scan_once  ;	
	/**
	 * Progress stage: 3 while searching, 5 once the AP is found, 8 once it is joined, and 20 to
	 * stop the timer loop. A failure report arriving while it is below 7 is shown as a Wi-Fi
	 * failure.
	 */
	private int loading_count ;
	/**
	 * Last login result from the box, CONNECTION_RESULT_FAIL or CONNECTION_RESULT_PASS_FAIL, used
	 * to pick the failure text; cleared on retry.
	 */
	private int login_fail_state ;
	/**
	 * Allows one connectBB_getSetup call on the next CONNECTION_AP_CONNECTED report; re-armed by
	 * initManager, by retry and by both login failure states.
	 */
	private boolean try_connect_bb = true ;
	
	private final String ACTION_CONNECTIVITY_CHANGE 	= "android.net.conn.CONNECTIVITY_CHANGE";
	
	private int loading_title_count ;
	/**
	 * Number of retries chosen in the failure dialog; it decides when a later popup failure also
	 * opens Notice1Activity.
	 */
	private int deleteWifi_count ;
	private boolean connect_run ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		final String METHOD_NAME = new Throwable().getStackTrace()[0].getMethodName()  ;

		LOGS.d(CLASS_NAME, METHOD_NAME + "["+new Throwable().getStackTrace()[0].getLineNumber() + "] " );
		super.onCreate(savedInstanceState) ;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        setContentView(R.layout.initactivity);
		
        loading_title_count = 0  ;
        deleteWifi_count = 0 ;
		context = this ;
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		networkManager = NetworkManager.getInstance() ;
		
		// The selected entry supplies the SSID used by every connection step below and in
		// initManager.
		int index = dataManager.getSelectBB() ;
		bblist = dataManager.getBbLists().get(index) ;
		
		img = (ImageView) findViewById(R.id.Loading_Image);
        img.setBackgroundResource(R.anim.loading_anim);
        frameAni = (AnimationDrawable) img.getBackground();

        frameAni.start();
        
        loading_text = (TextView) findViewById(R.id.Init_LoadingText) ;
        percentage_text = (TextView) findViewById(R.id.Init_LoadingText2) ;
        
        percentage_text.setText("0%");
        loading_text.setText(getText(R.string.initactivity_wifi_searching)) ;

		wifiMgr = (WifiManager) context.getSystemService(WIFI_SERVICE) ;
		// Wi-Fi is switched on first so that the scan started next can run.
		if (false == wifiMgr.isWifiEnabled() ) 
		{
			wifiMgr.setWifiEnabled(true);
		}
		wifiMgr.startScan() ;
		loading_count = 0 ;
		searching_count = 0 ; 
		// Starts the timer loop; with loading_count at 0 it keeps rescheduling itself every 500
		// ms.
		mTimerHandler.sendEmptyMessage(0) ;
	}
	
	/**
	 * True starts the manager's worker thread and sets the SSID again; false stops that thread.
	 * Both do nothing until initManager has obtained wifiApManager.
	 */
	private void connect_wifi(boolean connect)
	{
		if(true == connect )
		{
		    if (null != wifiApManager) 
		    {
		    	LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber() + "] " );
		    	wifiApManager.create_Thread() ;
		    	wifiApManager.setSSID(bblist.getBbSSID());
		    }
		}
		else
		{
			if (null != wifiApManager) 
			{
		    	LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber() + "] " );
		    	wifiApManager.stop_THread() ;
			}
		}
	}
	
	
	
	protected void initManager() 
	{
		if (null == wifiApManager) 
		{
			wifiApManager = WifiApManager.getInstance();
		}
		if (null == wifiApManager) 
		{
			wifiApManager = WifiApManager.getInstance(context);
		}
		if ((null != wifiApManager) && (null != bblist.getBbSSID())) 
		{
			wifiApManager.setSSID(bblist.getBbSSID());
	       	LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber() + "] " );
		}
		
		if (null != wifiApManager  ) 
		{
			// A receiver kept from an earlier call is reused; it is registered on each resume and
			// unregistered in onStop, onDestroy or finish.
			if(null == receiver )
	       	 	receiver = wifiApManager.create_ap_receiver();
			registerReceiver(receiver, wifiApManager.create_intent());
			
			// Points the manager's state reports at mThreadHandler before the worker thread is
			// started below.
			wifiApManager.ChangeMessageHandler(mThreadHandler) ;
	       	LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber() + "] " );
		}
		
		try_connect_bb = true ;
		connect_wifi(true) ;
	}


	
	@Override
	protected void onRestart()
	{
		
		super.onRestart() ;
		// Restarts the timer loop; if loading_count is already 20, the tick only advances
		// loading_title_count and stops.
		mTimerHandler.sendEmptyMessage(0);
	}
	
	@Override
	protected void onResume() 	
	{
		super.onResume() ;
		GeeView.try_once_wificheck = true ;
		initManager();
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy() ;
		// Resetting receiver to null keeps onStop, onDestroy and finish from unregistering the
		// same receiver twice.
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null ;
			if(null != wifiApManager )
				wifiApManager.deleteHandler() ;
		}
		if(null != mThreadHandler)
		{
			// Messages built here with obtainMessage carry what 0, so this also drops queued
			// internal reports such as CONNECT_FAIL or code 51.
			mThreadHandler.removeMessages(0);
		}
		
		if(null != Gdialog)
		{
			Gdialog.dismiss();
			Gdialog = null ;
		}
		
		connect_wifi(false) ;
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause() ;
		
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop() ;
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null ;
			if(null != wifiApManager )
				wifiApManager.deleteHandler() ;
		}
		
		connect_wifi(false) ;
	}
	
	@Override
	public void finish()
	{
		// Setting 20 ends the timer loop at its next tick, since it reschedules only for values up
		// to 11.
		loading_count = 20 ;
		super.finish();
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null ;
			if(null != wifiApManager )
				wifiApManager.deleteHandler() ;
		}
	}
	
	
	
	/**
	 * Shows a non-cancelable progress dialog that loadingHandler closes when it receives a message
	 * whose arg1 is LOADING_END.
	 */
	private void initLoding() 
	{
		loadingDialog = new ProgressDialog(context);
		loadingDialog.setMessage(getText(R.string.Init_Cancel));

		loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				
			}
		});
		loadingDialog.setCancelable(false);
		loadingDialog.show();

		loadingHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) 
			{
				switch (msg.arg1) 
				{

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
	
	@Override
	public void onBackPressed()
	{
		finish();
	}
	
	/**
	 * Opens a new ManagerSocket, stores it in DataManager and runs the setup exchange for the
	 * selected entry. Negative results are remapped: -1 becomes -2, -50 becomes -3, -30 becomes
	 * -4, -80 becomes -5 and any other negative value becomes -1. A non-negative result saves the
	 * instance data and returns 0.
	 */
	private int connectBB() 
	{
		ManagerSocket managerSocket;
		int res ;

		Protocol.DVRPC pd = dataManager.getDvrPC() ;
		dataManager.setManagerSocket(new ManagerSocket(pd)) ;
		managerSocket = dataManager.getManagerSocket() ;

		res = managerSocket.connectsetup(bblist);

		if (res < 0) 
		{
			if (res == -1)
				res = -2;
			else if (res == -50)
				res = -3;
			else if (res == -30) 
				res = -4;
			else if (res == -80 )
				res = -5 ;
			else
				res = -1 ;
			return res;
		} else {

			dataManager.saveInstanceData(context);

			return 0;
		}
	}


	/**
	 * Runs every 500 ms while loading_count is at most 11; at 10 or 11 it sets 20 and schedules
	 * one last tick, which then stops.
	 */
	Handler mTimerHandler = new Handler()
	{
	  @Override
	  public void handleMessage(Message msg)
	  {
			int state_change_time = 500 ;
		  
			// Cycles loading_title_count through 0, 1, 2, 3 and back to 0 on each tick.
			switch(loading_title_count)
			{
				case 0: loading_title_count = 1 ; break ;
				case 1: loading_title_count = 2 ; break ;
				case 2: loading_title_count = 3 ; break ;
				case 3: loading_title_count = 0 ; break ;
				default: break ;
			}
		  if(loading_count <= 10 )
		  {
			if(loading_count == 10 )
			{
				loading_count = 20 ;
			}
			mTimerHandler.sendEmptyMessageDelayed(0, state_change_time);
		  }
		  else if( loading_count == 11 )
		  {
			  loading_count = 20 ;
			  mTimerHandler.sendEmptyMessageDelayed(0, state_change_time);
		  }
	  }
	};
		
	/**
	 * Receives connection states in arg1, from WifiApManager and from itself, and updates the
	 * text, percentage and loading_count, opening dialogs or the next activity.
	 */
	Handler mThreadHandler = new Handler()
	{
	  @Override
	  public void handleMessage(Message msg)
	  {
		  LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber() + "] " + msg.arg1);
		  switch(msg.arg1)
		  {
		  	case CONNECTION_RESULT_CONNECTED :			// SetupMainActivity.class로 이동
		  	{
		  		loading_text.setText(getText(R.string.initactivity_connectBB));
		  		percentage_text.setText("100%");
		  		loading_count = 7 ;
		  		startActivity(new Intent(context, SetupMainActivity.class));
		  		loading_count = 20 ;
		  		finish() ;
		  		break ;
		  	}
	  		case CONNECTION_AP_SUCCESS:				// AP 연결 되었음
	  		{

	  			loading_text.setText(getText(R.string.initactivity_wifi_connected));
	  			percentage_text.setText("40%") ;
		  		loading_count = 8 ;
	 	  		break ;
	  		}		

	  		case CONNECTION_AP_FOUND:			// 검색 단계 AP찾은상태
	  		{

	  			loading_text.setText(getText(R.string.initactivity_wifi_found));
	  			percentage_text.setText("30%") ;

	  			
	  		    if (null != wifiApManager) 
	  		    {
	  		    	// Asks the manager to join the access point that was found.
	  		    	wifiApManager.connectWifi() ;
	  		    }
	  		    loading_count = 5 ;
	  			break ;
	  		}	
	  		// Failure group, including code 51 posted by the search path below; the branches pick
	  		// the message text and set popup for the notice check.
	  		case 51:
	  		case CONNECT_TIMEOVER:
	  		case CONNECTION_RESULT_MULTI_ACCESS:
	  		case CONNECTION_RESULT_LCD_TURNOFF:
	  		{	
	  			boolean popup = false ;
		  		loading_text.setText(getText(R.string.initactivity_connectBB));
		  		percentage_text.setText("0%") ;
	  			String init_msg = "";

				// Below 7 means no AP connection was reached, since joining sets loading_count to
				// 8; for example, after five failed searches it is 3.
				if(loading_count < 7) 
				{	
					popup = true ;
					init_msg = getResources().getString(R.string.Init_Fail_Msg_Wifi) ;
				}
				else if ( login_fail_state == CONNECTION_RESULT_FAIL )
				{
					popup = true ;
					init_msg = getResources().getString(R.string.Init_Fail_Msg_LoginFail) ;
				}
	  			else if(msg.arg1 == CONNECTION_RESULT_MULTI_ACCESS)
	  			{
	  				percentage_text.setText("90%") ;
		  			init_msg = getResources().getString(R.string.Init_Fail_Msg_MultiAccess) ;
	  			}
	  			else if(login_fail_state == CONNECTION_RESULT_PASS_FAIL)
	  			{
	  				percentage_text.setText("90%") ;
		  			init_msg = getResources().getString(R.string.Init_Fail_Msg_PassFail) ;
	  			}
				else if( msg.arg1 == CONNECTION_RESULT_LCD_TURNOFF )
				{
  					percentage_text.setText("90%") ;
	  				init_msg = getResources().getString(R.string.LCD_Turnoff) ;
				}
				else
				{
					popup = true ;
					init_msg = getResources().getString(R.string.Init_Fail_Msg_Unknown) ;
				}
				
				// A timeout replaces the message text but keeps the popup choice made above.
				if( msg.arg1 == CONNECT_TIMEOVER )
				{
					init_msg = getResources().getString(R.string.Connect_Timeout) ;
				}

				connect_wifi(false) ;
				
	  			Gdialog = new GeeviewDialog(context, 2, new GeeviewDialog.onClickCustomButton() 
				{
					@Override
					public void onClickButton(int buttonIndex) 
					{
						if( 1 ==  buttonIndex )
					 		{
					 			loading_count = 20 ;
								finish();
					 		}
						else
						{
							// Retry resets both counters and the login failure state, counts the
							// retry, clears saved Wi-Fi entries, and restarts the timer loop and
							// the connection from the search step.
							loading_count = 0 ;	
							searching_count = 0 ;
							login_fail_state = 0 ;
							deleteWifi_count ++ ;
							percentage_text.setText("0%") ;
							if(null != wifiApManager)
							{
								wifiApManager.deleteWifiAll() ;
							}
					 		mTimerHandler.sendEmptyMessage(0) ;
					 		try_connect_bb = true ;
					 		connect_wifi(true) ;
						}
							
					}
				});
	  			
	  			Gdialog.set_title((String) getText(R.string.Init_Fail_Title));
	  			Gdialog.set_message (init_msg);
	  			Gdialog.setCancelable(false);
	  			Gdialog.set_btn1_name((String) getText(R.string.Init_Fail_No));
	  			Gdialog.set_btn2_name((String) getText(R.string.Init_Fail_Yes));
	  			Gdialog.show();
	  			
	  			// With popup set, the notice opens when deleteWifi_count is a nonzero multiple of
	  			// 4. For example, it opens on a failure after the fourth or eighth retry, but not
	  			// after the first three.
	  			if(popup &&  ( deleteWifi_count %4 == 0 ) && deleteWifi_count != 0)
	  			{
		  			startActivity(new Intent(context, Notice1Activity.class));
	  			}
	  			break ;
	  		}
	  		// Reached, among other ways, through the message that CONNECTION_RESULT_FAIL posts to
	  		// this handler.
	  		case CONNECT_FAIL:
	  		{
	  			LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber() + "] " );
	  			percentage_text.setText("0%") ;
	  			connect_wifi(false) ;

	  			Gdialog = new GeeviewDialog(context, 2, new GeeviewDialog.onClickCustomButton() 
				{
					@Override
					public void onClickButton(int buttonIndex) 
					{
						if( 1 ==  buttonIndex )
						{
							finish();
						}
						else
						{
							Intent intent = new Intent(context, InitAddActivity.class);
							intent.putExtra("EX", true);
							startActivity(intent);
							finish();
						}
					}
				});

	  			Gdialog.set_title((String) getText(R.string.Retry_title));
	  			Gdialog.set_message((String) getText(R.string.New_Add_Not_Add));
	  			Gdialog.setCancelable(false);
	  			Gdialog.set_btn1_name((String) getText(R.string.Init_Fail_No));
	  			Gdialog.set_btn2_name((String) getText(R.string.SSID_Register));
	  			Gdialog.show();
	  			break ;
	  		}
	  		// No dialog here: the state is recorded so that a later failure report shows the
	  		// password text, and setup may run again on the next AP_CONNECTED.
	  		case CONNECTION_RESULT_PASS_FAIL:
				percentage_text.setText("60%") ;
	  			login_fail_state = CONNECTION_RESULT_PASS_FAIL ;
	  			try_connect_bb = true ;

	  			break ;
	  		case CONNECTION_RESULT_FAIL:
	  		{
				percentage_text.setText("60%") ;
				// Posts CONNECT_FAIL to this handler, so its dialog appears after the current
				// message has been handled.
				Message msg_ = mThreadHandler.obtainMessage();
	  			login_fail_state = CONNECTION_RESULT_FAIL ;
				msg_.arg1 = CONNECT_FAIL ;
				mThreadHandler.sendMessage(msg_);
				LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber() + "] " );
	  			try_connect_bb = true ;
	  			break ;
	  		}
	  		case CONNECTION_AP_CONNECTED :
	  		{
	  	    	loading_text.setText(getText(R.string.initactivity_wifi_connected));
		  		loading_count = 8 ;
				percentage_text.setText("70%") ;
				LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber() + "] " );
	  			connect_wifi(false) ;
	  			if (null != wifiApManager)
	  			{
	  				// Only one setup request is sent per arming of try_connect_bb; repeated
	  				// AP_CONNECTED reports skip it.
	  				if(!try_connect_bb )
	  					break ;
					wifiApManager.connectBB_getSetup() ;
					try_connect_bb = false ;
				}
	  			break ;
	  		}
	  		
			// These two set 50% and fall through to the shared retry handling.
			case CONNECTION_AP_SERACHING :
			case CONNECTION_AP_NOT_FOUND :
			{
	  			percentage_text.setText("50%") ;
			}
	  		// falls through
	  		case CONNECT_NEED_RETRY :
	  		{
	  			if (msg.arg1 == CONNECTION_AP_SERACHING)
	  			{
	  				loading_text.setText(getText(R.string.initactivity_wifi_searching));
	  			}
	  			else if (msg.arg1 == CONNECTION_AP_NOT_FOUND)
	  			{
	  				loading_text.setText(getText(R.string.initactivity_wifi_notfound));
	  			}
	  			else if (msg.arg1 == CONNECT_NEED_RETRY)
	  			{
	  				loading_text.setText(getText(R.string.initactivity_wifi_searching));
	  			}

	  			LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber() + "] " + "retry" + searching_count);
		  			
		  		// Marks the search stage, so a later failure counts as a Wi-Fi failure.
		  		loading_count = 3 ;
		  		// Counts reports up to 4: with counts 0 to 3 it increments, and the fifth report,
		  		// seeing 4, stops the thread and posts code 51.
		  		if(searching_count < 4 )
		  		{
		  			searching_count ++ ;
		  		}
		  		else
		  		{
			  		loading_count = 3 ;
		  			LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber() + "] " );
		  			connect_wifi(false) ;
					Message msg_ = mThreadHandler.obtainMessage();
					// Code 51 lands in the failure group; with loading_count at 3, it shows the
					// Wi-Fi failure text with popup set.
					msg_.arg1 = 51 ;
					mThreadHandler.sendMessage(msg_);
		  		}
		  		
	  			break ;
	  		}	
	  		
		  	default:
		  		break ;
		  }
		  
		  
	  }
	};
	
}
