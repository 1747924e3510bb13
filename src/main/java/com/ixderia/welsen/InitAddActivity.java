/*
 * Drives the screen that joins the phone to a device's Wi-Fi access point and then fetches the
 * device's info, showing progress as text and percentages. onCreate picks the device entry,
 * enables Wi-Fi and starts a 500 ms tick; onResume wires the shared WifiApManager so its status
 * messages arrive in mThreadHandler as arg1 codes. mThreadHandler moves through search, connect
 * and info stages, or shows a failure dialog whose retry button restarts the cycle. loading_count
 * is shared by both handlers: it records the stage and also stops the tick once it passes 10. On
 * success a new entry is appended to the shared DataManager list and the next add screen is
 * started.
 */
package com.ixderia.welsen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixderia.welsen.network.Protocol;

public class InitAddActivity extends Activity implements Globals, Connect_state{
	/**
	 * Tag passed to every LOGS call in this class.
	 */
	private final String CLASS_NAME 				= new String("InitAddActivity.class");
	private final String ACTION_CONNECTIVITY_CHANGE = ConnectivityManager.CONNECTIVITY_ACTION;
	
	private WifiApManager		wifiApManager			= null;
	private NetworkManager		networkManager			= null;
	private BroadcastReceiver	receiver				= null;

	private TextView			loading_text;
	private TextView			percentage_text;

	private GeeviewDialog		Gdialog;
	private ImageView			img;
	private AnimationDrawable	frameAni;
	private Context				context;
	private Handler				loadingHandler;
	private ProgressDialog		loadingDialog;
	
	private int searching_count;
	private int loading_count;
	private int loading_title_count;

	/**
	 * Entry being connected; its SSID is given to WifiApManager and its name, serial and SSID are
	 * copied into the entry added on success.
	 */
	private ArrayAdapters.BBListInfo bblist;
	/**
	 * Read from the "EX" intent extra; true means an existing list entry is being reconnected
	 * rather than a newly searched one.
	 */
	private boolean ex_version;

	private String fwprefix;
	private int changepwd;
	private Protocol.VERSION_INFO version;
	/**
	 * Counts retry presses in the failure dialog; every fourth retry may also open
	 * Notice1Activity.
	 */
	private int deleteWifi_count;

	
	private DataManager dataManager = DataManager.getInstance();

	private boolean try_connect_bb = true;
	private boolean try_direct_once = true;

	/**
	 * called from the OS if the activity need create 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() +
				"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");

		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.initactivity);

		// With "EX" true the selected entry stays in the list; otherwise the last entry is taken
		// and removed, and on success a fresh entry is appended in its place. The else branch
		// needs a non-empty list, since get(-1) throws IndexOutOfBoundsException.
		ex_version = getIntent().getBooleanExtra("EX", false);
		if( ex_version ) {
			int index = dataManager.getSelectBB();
			bblist = dataManager.getBbLists().get(index);
		}
		else {
			/* new search BB */
			bblist = dataManager.getBbLists().get(dataManager.getBbLists().size()-1);
			dataManager.getBbLists().remove(dataManager.getBbLists().size()-1);
		}

		changepwd = 1;
		loading_title_count = 0;
		fwprefix = null;

		deleteWifi_count = 0;

		networkManager = NetworkManager.getInstance();

		context = this;

		//for backlight off
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		img	= (ImageView) findViewById(R.id.Loading_Image);
		img.setBackgroundResource(R.anim.loading_anim);

		frameAni = (AnimationDrawable) img.getBackground();
		frameAni.start();

		loading_text	= (TextView) findViewById(R.id.Init_LoadingText);
		percentage_text	= (TextView) findViewById(R.id.Init_LoadingText2);
		percentage_text.setText("0%");
		loading_text.setText(getText(R.string.initactivity_wifi_searching));

		loading_count = 0;
		// Turning Wi-Fi on here lets the search thread started in onResume scan right away.
		WifiManager wifiMgr = (WifiManager)getSystemService(WIFI_SERVICE);
		if (wifiMgr.isWifiEnabled() == false)
		{
			wifiMgr.setWifiEnabled(true);
		}

		searching_count = 0;
		// First tick; mTimerHandler then reschedules itself every 500 ms while loading_count
		// allows.
		mTimerHandler.sendEmptyMessage(0);

	}
	
	/**
	 * Runs on every onResume: it gets the WifiApManager singleton, registers its receiver and
	 * routes its messages to mThreadHandler, then starts the connect thread. The receiver is
	 * unregistered and nulled in onStop, onDestroy or finish, so each resume registers it again.
	 */
	protected void initManager()
	{
		if( wifiApManager == null ) {
			wifiApManager = WifiApManager.getInstance();
		}

		// The no-argument getInstance may return null; the context overload is then used instead.
		if( wifiApManager == null ) { 
			wifiApManager = WifiApManager.getInstance(context);
		}
		
		if( wifiApManager != null ) {
			if( bblist.getBbSSID() != null ) {
				wifiApManager.setSSID(bblist.getBbSSID());
				LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
			}

		}

		if( wifiApManager != null ) {
			if( receiver == null ) { 
				receiver = wifiApManager.create_ap_receiver(); 
			}

			registerReceiver(receiver, wifiApManager.create_intent());
			wifiApManager.ChangeMessageHandler(mThreadHandler);
			LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		}

		try_connect_bb = true;
		connect_wifi(true);
	}

	/**
	 * Restarts the tick after onStop; the Wi-Fi thread itself is restarted by onResume.
	 */
	@Override
	protected void onRestart() {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() +
				"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");

		super.onRestart();

		// if finish on this activity, it is call onStop()-->onDestory()

		mTimerHandler.sendEmptyMessage(0);
	}

	@Override
	protected void onResume() {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() +
				"[" + new Throwable().getStackTrace()[0].getLineNumber()+"] ");
		super.onResume();

		initManager();
	}

	@Override
	protected void onDestroy() {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() +
				"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		super.onDestroy();

		if( receiver != null ) {
			unregisterReceiver(receiver);
			receiver = null;
			if( wifiApManager != null ) {
				wifiApManager.deleteHandler();
			}
		}

		// Messages built with obtainMessage have what 0, so this drops any pending status message,
		// including the posted code 51.
		if (mThreadHandler != null)
		{
			mThreadHandler.removeMessages(0);
		}

		// Also stops the Wi-Fi thread, in case onStop did not run first.
		frameAni.stop();
		connect_wifi(false);
	}

	@Override
	protected void onPause() {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() +
				"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");

		super.onPause();
	}

	@Override
	protected void onStop() {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() +
				"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");

		super.onStop();

		// Pending status messages and the Wi-Fi thread are dropped while hidden, so no dialog or
		// next screen is started from the background.
		mThreadHandler.removeMessages(0);	
		connect_wifi(false);


		// Nulling receiver after unregistering keeps onDestroy and finish from unregistering
		// twice; unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered.
		if( receiver != null ) {
			unregisterReceiver(receiver);
			receiver = null;
			if( wifiApManager != null ) {
				wifiApManager.deleteHandler();
			}
		}

	}

	/**
	 * true starts the WifiApManager thread and sets the SSID again; false stops the thread. Does
	 * nothing when wifiApManager is null.
	 */
	private void connect_wifi(boolean connect) {
		if( connect == true ) {
			if( wifiApManager != null ) {
				LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
				wifiApManager.create_Thread();
				wifiApManager.setSSID(bblist.getBbSSID());
				
			}
		}
		else {
			if( wifiApManager != null ) {
				LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
				wifiApManager.stop_THread();
			}
		}

	}

	@Override
	public void finish() {
		// 20 is above 10, so the tick stops after its next run.
		loading_count = 20;
		if (dataManager.getManagerSocket() != null){
			LOGS.e(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
			dataManager.getManagerSocket().disconnection();
		}
		if (dataManager.getStreamSocket() != null){
			LOGS.e(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
			dataManager.getStreamSocket().disconnection();
		}

		super.finish();

		if( receiver != null ) {
			unregisterReceiver(receiver);
			receiver = null;
			if( wifiApManager != null ) {
				wifiApManager.deleteHandler();
			}
		}
	}


	/**
	 * Shows a progress dialog that cannot be cancelled by the user; it closes only when
	 * loadingHandler receives a message whose arg1 is LOADING_END.
	 */
	private void initLoding(){
		loadingDialog = new ProgressDialog(context);

		loadingDialog.setMessage(getText(R.string.Init_Cancel));
		loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		loadingDialog.setCancelable(false);
		loadingDialog.show();

		loadingHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.arg1) {
				case LOADING_END:
					loadingDialog.cancel();
					break;
				}
				return false;
			}
		});
	}

	/**
	 * periodic tick while loading
	 */
	Handler mTimerHandler = new Handler()
	{
		// loading_title_count cycles 0,1,2,3,0. The tick repeats every 500 ms while loading_count
		// is 10 or less. At 10 it is set to 20 and ticks once more, and at 11 it is set to 20 and
		// ticks once more; any other value above 10 ends the chain.
		public void handleMessage(Message msg)
		{
			switch (loading_title_count) {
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
			}

			if( loading_count <= 10 ) {
				if( loading_count == 10 ) {
					loading_count = 20;
				}

				mTimerHandler.sendEmptyMessageDelayed(0, 500);
			}
			else {
				if( loading_count == 11 ) {
					loading_count = 20;
					mTimerHandler.sendEmptyMessageDelayed(0, 500);
				}
				
			}

		}
	};

	Handler mThreadHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{ 

			// Every stage or result code from WifiApManager arrives in arg1, as does the internal
			// code 51 posted by the retry branch.
			LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] loading : " + loading_count +" msg : "+msg.arg1);
			switch( msg.arg1 ) {
			// these cases fall through on purpose into the failure dialog
			case 51:
				percentage_text.setText("0%");
			case CONNECTION_RESULT_LCD_TURNOFF:
				percentage_text.setText("90%");
			case CONNECTION_RESULT_MULTI_ACCESS:
				percentage_text.setText("90%");
			case CONNECT_TIMEOVER:
				percentage_text.setText("0%");
			case CONNECTION_RESULT_NOT_REGISTERMODE:
				percentage_text.setText("90%");
				loading_text.setText(getText(R.string.initactivity_connectBB));
				// The notice screen may appear only if the connect stage was passed (loading_count
				// above 8, set by CONNECTION_AP_SUCCESS) or the code is unrecognised.
				boolean popup = false;
				
				if( loading_count > 8 ) {
					popup = true;
				}
				else {
					getResources().getString(R.string.Init_Fail_Msg_Wifi);
				}

				String init_msg;
				if( msg.arg1 == CONNECT_TIMEOVER ) {
					init_msg = getResources().getString(R.string.Connect_Timeout);
				}
				else if( msg.arg1 == CONNECTION_RESULT_NOT_REGISTERMODE ) {
					LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
					init_msg = getResources().getString(R.string.Init_Fail_Msg_NewPushButton);
				}
				else if( msg.arg1 == CONNECTION_RESULT_LCD_TURNOFF ) {
					LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
					init_msg = getResources().getString(R.string.LCD_Turnoff);
				}
				else {
					LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
					init_msg = getResources().getString(R.string.Init_Fail_Msg_Unknown);
					popup = true;
				}


				// The Wi-Fi thread is stopped while the dialog is up; button 2 restarts it.
				connect_wifi(false);
					Gdialog = new GeeviewDialog(context, 2, new GeeviewDialog.onClickCustomButton() {
						@Override
						public void onClickButton(int buttonIndex) {


							// Button 1 quits the screen. Button 2 clears the counters, removes all
							// Wi-Fi entries through WifiApManager, restarts the tick and starts a
							// new connect thread.
							switch(buttonIndex){
							case 1:
								loading_count = 20;
								finish();
								break;
							case 2:
								loading_count = 0;
								searching_count = 0;
								deleteWifi_count++;

								if( wifiApManager != null ) {
									wifiApManager.deleteWifiAll();

								}
								percentage_text.setText("0%");
								mTimerHandler.sendEmptyMessage(0);
								try_connect_bb = true;
								connect_wifi(true);

								break;
							}
						}
					});
					Gdialog.set_title((String) getText(R.string.Init_Fail_Title));
					Gdialog.set_message(init_msg);
					Gdialog.setCancelable(false);
					Gdialog.set_btn1_name((String) getText(R.string.Init_Fail_No));
					Gdialog.set_btn2_name((String) getText(R.string.Init_Fail_Yes));
					Gdialog.show();

					// deleteWifi_count counts retries pressed before this failure. For example,
					// after four retries, a fifth failure with loading_count 9 (4 % 4 == 0) opens
					// Notice1Activity above the dialog.
					if( (popup == true) && (deleteWifi_count%4 == 0) && (deleteWifi_count != 0) ) {
						Intent InitIntent = new Intent(context, Notice1Activity.class);
						startActivity(InitIntent);
					}

				break;

			case CONNECT_NEED_RETRY:
			case CONNECTION_AP_SERACHING:
			case CONNECTION_AP_NOT_FOUND:
				if( msg.arg1 == CONNECTION_AP_SERACHING ) {
					loading_text.setText(getText(R.string.initactivity_wifi_searching));
				}
				else if( msg.arg1 == CONNECTION_AP_NOT_FOUND ){
					loading_text.setText(getText(R.string.initactivity_wifi_notfound));
				}
				else if( msg.arg1 == CONNECT_NEED_RETRY ){
					loading_text.setText(getText(R.string.initactivity_wifi_searching));
				}
					
				// Each search-stage message resets the percentage to 20%.
				LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] retry" + searching_count);
				percentage_text.setText("20%");
				loading_count = 3;
				// searching_count goes 0 to 4 on the first four messages. The fifth stops the
				// thread and posts code 51, which drops into the failure dialog with the
				// unknown-failure text and popup set.
				if( searching_count < 4 ) {
					searching_count++;
				}
				else {
					loading_count = 3;
					connect_wifi(false);	/* new wifi connect */

					LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
					Message msg_ = mThreadHandler.obtainMessage();
					msg_.arg1 = 51;
					mThreadHandler.sendMessage(msg_);
				}
				break;

			case CONNECTION_AP_FOUND:

				loading_text.setText(getText(R.string.initactivity_wifi_found));
				percentage_text.setText("30%");

				if( wifiApManager != null ) {
					LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
					// Asks WifiApManager to join the found access point; its result comes back as
					// a later message.
					wifiApManager.connectWifi();
				}
				else {
					LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
				}
				loading_count = 5;

				break;

			case CONNECTION_AP_SUCCESS:
				loading_text.setText(getText(R.string.initactivity_wifi_connected));
				loading_count = 8;
				percentage_text.setText("50%");

				break;

			case CONNECTION_AP_CONNECTED:
				loading_text.setText(getText(R.string.initactivity_wifi_connected));
				percentage_text.setText("70%");
				// Once Wi-Fi is joined, the scan thread is stopped and the device is asked for its
				// info. connectBB_getInfo is called on wifiApManager without a null check, unlike
				// the branches above.
				loading_count = 7;

				LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
				Protocol.BBSEARCHLIST bsl = new Protocol.BBSEARCHLIST();

				//  connect BB.
				connect_wifi(false);
				wifiApManager.connectBB_getInfo(bsl);

				try_connect_bb = false;
				break;

			case CONNECTION_RESULT_LIST_CONNECTED:
				loading_text.setText(getText(R.string.initactivity_connectBB));
				percentage_text.setText("100%");
				loading_count = 10;
				// msg.obj must hold the BBSEARCHLIST filled by the device; its password flag,
				// version and firmware prefix go into the new entry.
				Protocol.BBSEARCHLIST bsl1 = (Protocol.BBSEARCHLIST) msg.obj;

				changepwd = bsl1.getChangepwd();
				version = bsl1.getVersion();
				fwprefix = bsl1.getFWPreFix();

                int type = ArrayAdapters.BLACKBOX_CONNECTION_TYPE_WIFI;
				
				LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");

				ArrayAdapters.BBListInfo bblistinfo = new ArrayAdapters.BBListInfo(bblist.bbName,
		                                               bblist.bbSerial,
		                                               "acme",
		                                               0,
		                                               false,
		                                               bblist.bbSSID,
		                                               changepwd,
		                                               version,
		                                               fwprefix,
		                                               type);

				if( dataManager.getBbLists().size() > 0 ) {
					int cnt = dataManager.getBbLists().size();

					for( int i = 0; i < cnt; i++ ) {
						if( bblist.bbSSID.equals( dataManager.getBbLists().get(i).bbSSID) == true ) {
							break;
						}
					}
				}

				// The new entry is always appended. In the non-"EX" case it replaces the one
				// removed in onCreate; in the "EX" case the list gains an extra entry.
				dataManager.getBbLists().add(bblistinfo);

				// Firmware at or above 1.2.0 (for example 1.2.0 or 2.0.0) opens ButtonAddActivity;
				// 1.1.9 has minor 1 < 2 and opens AddActivity.
				Protocol.VERSION_INFO buttonadd_ver = new Protocol.VERSION_INFO(1,2,0,0);
				if( compVersion(version,buttonadd_ver) ) {
					Intent AddIntent = new Intent(context, ButtonAddActivity.class);
					AddIntent.putExtra("EX", false);
					startActivity(AddIntent);
				}
				else {
					Intent AddIntent = new Intent(context, AddActivity.class);
					startActivity(AddIntent);
				}

				// Stops the tick; finish also closes any sockets held by DataManager.
				loading_count = 20;
				finish();

				break;

			// Another client is already connected to the device, so only a one-button dialog is
			// shown and its button closes the screen.
			case CONNECTION_RESULT_ANOTHER_USER:	/* double BB connect */
				percentage_text.setText("90%");
				
				connect_wifi(false);

				Gdialog = new GeeviewDialog(context, 1, new GeeviewDialog.onClickCustomButton() {
					@Override
					public void onClickButton(int buttonIndex) {
						
						switch(buttonIndex){
						case 1:
							loading_count = 20;
							finish();
							break;

						}
					}
				});

				Gdialog.set_title((String) getText(R.string.Init_Fail_Title));
				Gdialog.set_message((String) getText(R.string.Init_Fail_AnotherUser));
				Gdialog.setCancelable(false);
				Gdialog.set_btn1_name((String) getText(R.string.Backup_OK));
				Gdialog.show();
				break;

			}

		}
	};


	/// Utility Function
	//////////////////////////////////////////////////////////////////////


	public boolean compVersion(Protocol.VERSION_INFO newver,Protocol.VERSION_INFO oldver){

		// Compares the pair as (major, minor, patch) in that order and returns true when newver is
		// equal to or newer than oldver. Any further fields of VERSION_INFO are not read. Example:
		// 1.3.0 against 1.2.5 is true at the minor step; 1.2.0 against 1.2.0 is true at the last
		// step.
		if(newver.getMajor()>oldver.getMajor())
			return true;
		else if((newver.getMajor()==oldver.getMajor())
				&&(newver.getMinor()>oldver.getMinor()))
			return true;
		else if((newver.getMajor()==oldver.getMajor())
				&&(newver.getMinor()==oldver.getMinor())
				&&(newver.getPatch()>oldver.getPatch()))
			return true;
		else if((newver.getMajor()==oldver.getMajor())
				&&(newver.getMinor()==oldver.getMinor())
				&&(newver.getPatch()==oldver.getPatch()))
			return true;
		else
			return false;
	}


	// Key Event
	////////////////////////////////////////////////////////////////
	@Override
	public void onBackPressed() {
		// Routes Back through finish, so device sockets are closed and the receiver is
		// unregistered.
		finish();
	}


}
