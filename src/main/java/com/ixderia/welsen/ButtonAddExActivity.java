/*
 * Registers the selected device from a screen that first joins the device's Wi-Fi network and then
 * runs a socket exchange with it on a worker thread. onCreate copies the selected DataManager
 * entry, fills the views and starts the worker. The worker's result reaches mThreadHandler on the
 * main thread as arg1 ADD_SUCCESS or ADD_FAIL. Success reveals the nickname field and save button,
 * and failure shows a retry-or-cancel dialog. During the exchange mTimerHandler counts the shown
 * number down from 20, and the shared destroyed flag, set in onDestroy, stops both handlers from
 * acting afterwards.
 */
package com.ixderia.welsen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixderia.welsen.network.ManagerSocket;
import com.ixderia.welsen.network.Protocol;

import java.util.List;

public class ButtonAddExActivity extends Activity {
	private final static String CLASS_NAME="ButtonAddExActivity.class";
	private final static int ADD_FINISH = 1 ;
	private final static int ADD_FAIL = 2 ;
	private final static int ADD_SUCCESS = 3 ;
	private DataManager dataManager = DataManager.getInstance();
	/**
	 * Local copy of the selected entry; only its bbSSID and bbName are read here, the SSID to join
	 * and the name that picks the picture.
	 */
	ArrayAdapters.BBListInfo bblistinfo;	
	/**
	 * The entry held in the DataManager list itself.
	 */
	ArrayAdapters.BBListInfo tempbli;	
	private Button addButton;
	private AlertDialog alertdia ;
	private Context context ;
	private ImageView add_pic;
	private TextView title_text;
	private TextView msg_text;
	private TextView countdown_text;
	private EditText nickname;
	/**
	 * Tick counter shared by the worker thread, which sets it to 0 or 50, and the timer handler,
	 * which reads and increments it.
	 */
	private int countdown;
	private boolean destroyed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" 
				+ new Throwable().getStackTrace()[0].getLineNumber() + "] "  );
		super.onCreate(savedInstanceState);
		context = this ;
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.buttonaddactivity);

		// get throws if the stored selection index is outside the list, so a valid selection must
		// be set before this screen opens.
		int index = dataManager.getSelectBB();
		this.tempbli = dataManager.getBbLists().get(index);
		this.bblistinfo = new ArrayAdapters.BBListInfo(tempbli.bbName, tempbli.bbSerial, "tibet", 0, false, tempbli.bbSSID, tempbli.changepwd, tempbli.ver, tempbli.fwprefix, tempbli.getConnType());
		addButton = (Button)findViewById(R.id.buttonaddactivity_add);
		title_text = (TextView) findViewById(R.id.button_add_title);
		msg_text = (TextView) findViewById(R.id.button_add_msg);
		add_pic = (ImageView) findViewById(R.id.button_model_Image);
		nickname = (EditText) findViewById(R.id.button_nickname);
		countdown_text = (TextView) findViewById(R.id.button_add_countdown) ;
		title_text.setText(R.string.ButtonAdd_Title);
		msg_text.setText(R.string.ButtonAdd_Msg);
		// Case-insensitive match on the model name; every other name gets the generic picture.
		if(bblistinfo.bbName.equalsIgnoreCase("WS_6000HD")){
			add_pic.setImageResource(R.drawable.ws_6000hd);
		}else{
			add_pic.setImageResource(R.drawable.unknown);
		}		
		String nick = tempbli.getNickName() ;
		nickname.setText(nick);

		// Both stay hidden until ADD_SUCCESS, so a nickname can only be saved after the exchange
		// succeeds.
		nickname.setVisibility(View.INVISIBLE);
		addButton.setVisibility(View.INVISIBLE);
		countdown_text.setText("20");
		// Started only after every view is looked up, because the result handler touches them.
		thread_change_password();
		
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
					// Re-reads the selection at click time and writes the nickname into the shared
					// list entry, which saveInstanceData then persists.
					int index = dataManager.getSelectBB();
					ArrayAdapters.BBListInfo bbinfo = dataManager.getBbLists().get(index);
					bbinfo.setNickName(nickname.getText().toString());
					dataManager.saveInstanceData(context);

					finish();
			}
	    });
		
	}
	
	/**
	 * Runs off the main thread because connectWifi can sleep about 20 s (40 polls of 500 ms) and
	 * the socket call blocks. Zero means success; any other value, such as -10 when Wi-Fi fails,
	 * is reported as ADD_FAIL.
	 */
	private void thread_change_password(){
		new Thread() {
			public void run() {
		   	 Message msg = new Message() ;
		   	 int res = change_passwordEx();
		   	 if(res == 0){
		   		// Ends the timer chain: the next tick sees 50, increments to 51 and schedules one
		   		// last tick, which then stops.
		   		countdown = 50 ;
		   		msg.what = 0 ;
		   		msg.arg1 = ADD_SUCCESS ;
		   		mThreadHandler.sendMessage(msg);
		   	 }else{
		   		msg.what = 0 ;
		   		msg.arg1 = ADD_FAIL ;
		   		mThreadHandler.sendMessage(msg);
		   	 }
			}
		 }.start();
	}
	
	/**
	 * Built with no Looper argument during activity construction, so it runs on the main thread
	 * and may touch views.
	 */
	Handler mThreadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dispatches on arg1, not what; what is always 0. ADD_FINISH is never sent by this
			// class. A result that arrives after destroy is dropped.
			if(destroyed){
				return;
			}
			switch(msg.arg1){
			case ADD_FINISH:
				
				break;
			case ADD_FAIL:
				// Not cancelable, so the user must pick a button; retry resets the shown count and
				// starts a fresh worker.
				alertdia = new AlertDialog.Builder(context)
			    .setTitle(getText(R.string.SSID_Register))
				.setMessage(getText(R.string.New_Add_Fail))
				.setCancelable(false)
				.setPositiveButton(getText(R.string.Connect_Retry), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						countdown_text.setText("20");
						thread_change_password();
					}
				}).setNegativeButton(getText(R.string.Connect_Cancel), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
				break;
			case ADD_SUCCESS:
				title_text.setText(R.string.Button_Title);
				msg_text.setText(R.string.Button_Msg);
				countdown_text.setVisibility(View.INVISIBLE);
				nickname.setVisibility(View.VISIBLE);
				addButton.setVisibility(View.VISIBLE);
				break;
			}
		}
	};
	
	
	//Handler to timer
	Handler mTimerHandler = new Handler(){
		@Override
	    public void handleMessage(Message msg) { 
			switch(countdown){
			case 2:
				countdown_text.setText("19"); 
				break;
			case 4:
				countdown_text.setText("18"); 
				break;
			case 6:
				countdown_text.setText("17"); 
				break;
			case 8:
				countdown_text.setText("16"); 
				break;
			case 10:
				countdown_text.setText("15"); 
				break;
			case 12:
				countdown_text.setText("14"); 
				break;
			case 14:
				countdown_text.setText("13"); 
				break;
			case 16:
				countdown_text.setText("12"); 
				break;
			case 18:
				countdown_text.setText("11"); 
				break;
			case 20:
				countdown_text.setText("10"); 
				break;
			case 22:
				countdown_text.setText("9"); 
				break;
			case 24:
				countdown_text.setText("8"); 
				break;
			case 26:
				countdown_text.setText("7"); 
				break;
			case 28:
				countdown_text.setText("6"); 
				break;
			case 30:
				countdown_text.setText("5"); 
				break;
			case 32:
				countdown_text.setText("4"); 
				break;
			case 34:
				countdown_text.setText("3"); 
				break;
			case 36:
				countdown_text.setText("2"); 
				break;
			case 38:
				countdown_text.setText("1"); 
				break;
			case 40:
				countdown_text.setText("0"); 
				break;
			default:
				break ;
			}
			// Reschedules until the count passes 50, giving at most 51 ticks (about 25.5 s) unless
			// stopped sooner or the screen is destroyed.
			if(countdown <= 50 && !destroyed){
				countdown++;
				mTimerHandler.sendEmptyMessageDelayed(0, 500);
			}
	    }
	 };
	
	// 버튼 클릭시 이전 화면으로 돌아가는 이벤트를 제거
	@Override 
	public void onBackPressed(){    
		// With back swallowed, the only ways out are the save button and the failure dialog's
		// cancel.
		return ;
	}
	@Override
	protected void onRestart() {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" 
				+ new Throwable().getStackTrace()[0].getLineNumber() + "] "  );
		super.onRestart();
	}

	@Override
	protected void onResume() {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" 
				+ new Throwable().getStackTrace()[0].getLineNumber() + "] "  );
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" 
				+ new Throwable().getStackTrace()[0].getLineNumber() + "] "  );
		super.onDestroy();
		// Drops queued result messages, which all use what 0, and marks the screen destroyed so
		// that a result or tick still to come runs no dialog or view update.
		destroyed = true;
		// The field is initialized with the activity, so this check always passes here.
		if(this.mThreadHandler != null){
			mThreadHandler.removeMessages(0);
		}
	}

	@Override
	protected void onPause() {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" 
				+ new Throwable().getStackTrace()[0].getLineNumber() + "] "  );
		super.onPause();
	}

	@Override
	protected void onStop() {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" 
				+ new Throwable().getStackTrace()[0].getLineNumber() + "] "  );
		super.onStop();
	}
	
	/**
	 * Returns -10 if the Wi-Fi join fails, otherwise the result of connectpassEx. A non-negative
	 * result is collapsed to 0 after disconnecting, while a negative one is returned as is.
	 */
	private int change_passwordEx() {
		
		Protocol.DVRPC dvrPC = new Protocol.DVRPC();;			
		dvrPC.getParam().setIpaddr(Globals.DVR_HOST);
		dvrPC.getParam().setPort(Globals.DEFAULT_DVR_PORT);
		
		// Stored on the shared DataManager, and the same object backs the new ManagerSocket.
		dataManager.setDvrPC(dvrPC);
		
		int val = 0;
		
		WifiManager wifiMgr = (WifiManager)getSystemService(WIFI_SERVICE);
		// Wi-Fi is switched on before joining, since connectWifi works through WifiManager.
		if(wifiMgr.isWifiEnabled() == false){
			wifiMgr.setWifiEnabled(true);
		}

		
		if(!connectWifi(bblistinfo.bbSSID) )
		{
			val = -10;		
		}		
		else{
	   
			 dataManager.setManagerSocket(new ManagerSocket(dvrPC));			
			 
			 // The count restarts only once the join succeeds, so the 20-second display covers the
			 // socket exchange alone.
			 countdown = 0;
			 // A chain still running from an earlier attempt is dropped, so only one ticks.
			 mTimerHandler.removeMessages(0);
			 mTimerHandler.sendEmptyMessage(0);
			 
			 val = dataManager.getManagerSocket().connectpassEx();
					
			 if ( val >= 0) {
				 dataManager.getManagerSocket().disconnection() ;
				 val = 0 ;
			 }
		}
		return val;
	}
	
	
	/**
	 * Returns true at once if already on the named network. Otherwise it reuses a saved
	 * configuration with that name or adds a WPA/WPA2-PSK one, enables it, and polls until the
	 * name is seen connected.
	 */
	protected boolean connectWifi(String wifiname)
	{
		WifiConfiguration wfc = new WifiConfiguration();
		int networkId = -1;
		boolean isConfigured = false;
		int retry = 40;
		int ssid_retry = 3;
		// WifiConfiguration expects a plain-text SSID wrapped in double quotes.
		wfc.SSID = "\"".concat(wifiname).concat("\"");
		wfc.status = WifiConfiguration.Status.DISABLED;
		wfc.priority = 40;

        wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wfc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

        wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

        wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

        wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

		// The passphrase is quoted the same way, as WifiConfiguration requires for a text key.
		wfc.preSharedKey = "\"".concat("WIFI_PASSWORD_PLACEHOLDER").concat("\"");
		
		WifiManager wfMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);	    
	    WifiInfo info = wfMgr.getConnectionInfo();
	    if(info.getSSID() == null){
	    	if(wifiname.equals(info.getSSID())){
	    		return true;
	    	}
	    }else{
	    	// getSSID may return the name in quotes, so they are stripped before comparing.
	    	if(wifiname.equals(info.getSSID().replaceAll("\"", ""))){
	    		return true;
	    	}	    	
	    }
	   	    
	    List<WifiConfiguration> configList = wfMgr.getConfiguredNetworks();
	    if(configList == null){
			return false;
		}
	    for (final WifiConfiguration wifiConfig : configList)
	    {
	    	// Saved entries without an SSID are skipped so equals is not called on null.
	    	if(wifiConfig.SSID == null){
	    		continue;
	    	}
	        // A saved entry matches in either its quoted or its bare form.
	        if(wifiConfig.SSID.equals(wfc.SSID))
	        {
	            networkId = wifiConfig.networkId;
	            isConfigured = true;
	            break;
	        }else if(wifiConfig.SSID.replaceAll("\"", "").equals(wifiname)){
	        	networkId = wifiConfig.networkId;
	            isConfigured = true;
	            break;
	        }
	    }	    
	    
	    if(!isConfigured){
		    networkId = wfMgr.addNetwork(wfc);
		    wfMgr.saveConfiguration(); 
	    }
	    
	    // Passing true disables the other saved networks so the device moves to this one.
	    wfMgr.enableNetwork(networkId, true);
	    
	    ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE); 
	    if (connMgr == null)
	    {
	    	return false;    	
	    }
	    
	    // Poll every 500 ms; the target SSID must be seen several times in a row
	    while (retry > 0)
	    {
        	NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        	if((networkInfo != null) && (networkInfo.isAvailable()) && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI))
            {
            	if((networkInfo.getState() == NetworkInfo.State.CONNECTED) || (networkInfo.getState() == NetworkInfo.State.CONNECTING) )
                {                   	
                	info = wfMgr.getConnectionInfo();
                	if(info.getSSID() != null){
                		if((wifiname.equals(info.getSSID().replaceAll("\"", ""))) || (wifiname.equals(info.getSSID())))
                  		{
                			// The counter starts at 3 and drops on each poll that sees the target,
                			// so the loop breaks on the fourth such poll. A different SSID resets
                			// it to 3, while a poll with no Wi-Fi leaves it as is.
                			if(--ssid_retry < 0){
                				break;
                			}
                  		}else{
                  			ssid_retry = 3;
                  		}
                	}
                }
            }

        	try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        	// Break skips this decrement. After four matching polls from the start, the loop
        	// leaves with retry at 37.
        	retry--;
	    }
	   
	    // Retry is still positive only when the loop broke on a confirmed SSID; 40 polls without
	    // one give false.
	    if(retry > 0){
			return true;
	    }else{
	    	return false;
	    }
	
	}
}
