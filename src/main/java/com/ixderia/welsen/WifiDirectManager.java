/*
 * Keeps one shared Wi-Fi Direct link to the selected device, then opens manager and stream sockets
 * to it and reports each step as a Handler message. StartManager sets up the static WifiP2pManager
 * and a channel on the main looper, so every listener below runs on the main thread. The caller
 * registers create_receiver with create_intent; those broadcasts drive the static flags Found_Mac,
 * IsConnected and DoDisconnect and set ready_p2p. create_Thread polls prepare_connect every 2 s
 * and acts on those flags. Every sent message refreshes deadTime, and after 30 s with no message
 * the loop resets state and toggles Wi-Fi.
 */
package com.ixderia.welsen;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.GroupInfoListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ixderia.welsen.ArrayAdapters.BBListInfo;
import com.ixderia.welsen.network.ManagerSocket;
import com.ixderia.welsen.network.Protocol.BBSEARCHLIST;
import com.ixderia.welsen.network.Protocol.BBUPDATE;
import com.ixderia.welsen.network.Protocol.DVRPC;
import com.ixderia.welsen.network.StreamSocket;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Lazy singleton. Most of its state is static, so receiver callbacks, the polling thread and the
 * socket worker threads all read and write the same flags without locking.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class WifiDirectManager {

	/**
	 * Tag passed to every LOGS.d call in this class.
	 */
	private final String CLASS_NAME = "WifiDirectManager.class";
	private Context mContext;

	/**
	 * Volatile so the unlocked first check in getInstance sees a fully built instance.
	 */
	private static volatile WifiDirectManager uniqueInstance		= null;	
	
	private static DataManager dataManager	= DataManager.getInstance();
	private static Handler mThreadHandler	= null;
	private static NetworkManager networkManager = NetworkManager.getInstance();

	/**
	 * The static P2P manager, channel and Wi-Fi manager are set only by StartManager. Methods
	 * below call them without null checks, so StartManager must have run first; the constructor
	 * runs it only when the version check passes.
	 */
	private static WifiP2pManager mWifiP2pManager;
	private static WifiP2pManager.Channel mChannel;
	private static BroadcastReceiver mP2pReceiver = null;
	private static WifiManager  mWifiManager;
	/**
	 * Entry last taken from DataManager's list at its selected index; connect_oneshot and the
	 * worker threads each overwrite it.
	 */
	private static BBListInfo bblist;
	/**
	 * Peer last examined by a scan loop. After a match it holds the matching device; otherwise it
	 * holds the last peer in the list.
	 */
	private static WifiP2pDevice BLACKBOX = new WifiP2pDevice();
	/**
	 * Reused peer buffer, cleared and refilled on each requestPeers answer; null until
	 * StartManager runs.
	 */
	private static List<WifiP2pDevice> list = null;
	/**
	 * Target address for connect calls. It is set from a peer whose name equals SSID, from setMac,
	 * or from the list entry's serial in connect_oneshot, and stays "empty" until then.
	 */
	private static String Mac_Address = "empty";
	/**
	 * Name compared with both a peer's deviceName and the group's network name to decide which
	 * device and which group count as the right one.
	 */
	public static String SSID = "empty";
	public static boolean Found_Mac = false;
	public static boolean IsConnected = false;
	public static boolean DoDisconnect = false;
		
	private Thread mThread = null;
	
	/**
	 * -1 means no state yet. It otherwise holds a Connect_state code, or -10 after a failed
	 * connect in connectWifi_Direct_return.
	 */
	private int net_status = -1;
	/**
	 * Time of the last sent message; the polling loop resets everything when it lags the clock by
	 * 30 s.
	 */
	protected long deadTime = 0;
	/**
	 * Time of the last discovery started by prepare_connect or init_params, used to space
	 * rediscoveries more than 7 s apart.
	 */
	private long discoverTime;
	protected boolean thread_run = false;
	protected int fail_count = 0;
	public boolean try_connect_oneshot = false;
	private boolean discover_peer = false;
	/**
	 * Stays false until a connection-changed broadcast arrives; until then prepare_connect does
	 * nothing beyond switching Wi-Fi on.
	 */
	private boolean ready_p2p;
	/**
	 * Written by the connect listener on the main thread and read after the latch wait in
	 * connectWifi_Direct_return.
	 */
	private boolean _ret =false;
		
	/**
	 * On a failed version check nothing is set up. getInstance stores the returned object after
	 * this constructor ends, so the null assigned here is replaced by it.
	 */
	public WifiDirectManager(Context mContext)
	{
		
		if(networkManager.os_versionCheck() == false)
		{
			Log.v("D_manager","Create WifiDirectManager failed");
			uniqueInstance = null;	
		}
		else
		{
			Log.v("D_manager","Create WifiDirectManager");
			this.mContext = mContext;
			StartManager(mContext);
		}
		
	}
	
	/**
	 * Double-checked locking. The context is used only by the call that builds the instance; later
	 * calls ignore it.
	 */
	public static WifiDirectManager getInstance(Context mContext)
	{
		if(uniqueInstance == null)
		{
			synchronized(WifiDirectManager.class)
			{
				if(uniqueInstance == null)
				{
					uniqueInstance = new WifiDirectManager(mContext);
				}
			}
		}
		return uniqueInstance;
	}

	/**
	 * Returns null until the context overload has built the instance.
	 */
	public static WifiDirectManager getInstance()
	{
		return uniqueInstance;
	}
	
	/**
	 * A new name clears Found_Mac so the next peer list is searched again. A null name or the
	 * current one is only logged, and Found_Mac keeps its value.
	 */
	public void setSSID(String SSID){
		if(SSID!=null &&  !this.SSID.equals(SSID))
		{
			this.SSID = SSID;
			Found_Mac = false;
			LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber() + "] " + this.SSID);
		}
		else
		{
			LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+ "] failed to SET SSID%%%%%%%%%%%%%%%%%%%%%%" + SSID);
		}
	}
	/**
	 * Changes only the address, not Found_Mac, so an already found peer stays found.
	 */
	public void setMac(String Mac)
	{
		if(Mac !=null && !this.Mac_Address.equals(Mac))
		{
			this.Mac_Address = Mac;
			LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+ "] " + Mac);
		}
	}
	
	/**
	 * Returns to the not-yet-found state and restarts discovery. Stamping discoverTime now makes
	 * prepare_connect wait 7 s before it starts its own discovery. Clearing ready_p2p holds
	 * prepare_connect idle until the next connection-changed broadcast.
	 */
	public void init_params()
	{
		LOGS.d(CLASS_NAME,new Throwable().getStackTrace()[0].getMethodName() + "["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
		DoDisconnect = false;
		Found_Mac = false;
		IsConnected = false;
		net_status = -1;
		mWifiP2pManager.discoverPeers(mChannel, null);
		discoverTime = System.currentTimeMillis();
		fail_count = 0;
		ready_p2p = false;
	}
	
	public int GetStatus(){
		return net_status;
	}
	
	/**
	 * Starts the poller only when none is alive, so repeated calls never run two loops. deadTime
	 * starts at now, giving a full 30 s before the first reset.
	 */
	public void create_Thread(){
		
		if(mThread == null || !mThread.isAlive())
		{
			deadTime = System.currentTimeMillis();
			// Zero makes the time gap in prepare_connect exceed 7000 at once, so the first ready
			// pass discovers immediately.
			discoverTime = 0;
			thread_run = true;
			mThread = new Thread()
			{
				@Override
				public void run() {
					super.run();
					while(thread_run)
					{
						prepare_connect();
						
						// No message sent for 30 seconds: reset state and toggle Wi-Fi
						if(Math.abs(deadTime - System.currentTimeMillis()) >= 30000)
						{
							LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
							init_params();	
							turnOnOff();
							SendMessage(Connect_state.CONNECT_TIMEOVER,0);
						}
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
							break;
						}
					}
				
				}
			};
			mThread.start();
		}				
	}
	
	/**
	 * Arms two one-time actions for the receiver: a discovery on the next P2P-enabled broadcast
	 * and connect_oneshot on the next peers-changed broadcast.
	 */
	public void connect_oneshot_prepare(){
		this.try_connect_oneshot = true;
		this.discover_peer = true;
	}
	
	/**
	 * Does nothing when the list is empty or the selected entry's connection type is not 2.
	 * Otherwise it uses the entry's serial as the peer address and connects with push-button WPS.
	 * The listener only logs; the real state arrives later through the connection-changed
	 * broadcast.
	 */
	public void connect_oneshot(){
		LOGS.d(CLASS_NAME,new Throwable().getStackTrace()[0].getMethodName() + "["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
		int idx;
		
		if(dataManager.getBbLists().size() != 0)
		{
			idx = dataManager.getSelectBB();
			bblist = dataManager.getBbLists().get(idx);
			if(bblist.getConnType() == 2){
				Mac_Address = bblist.getBbSerial();
				WifiP2pConfig config = new WifiP2pConfig();  
				config.deviceAddress = Mac_Address;  
				config.wps.setup = WpsInfo.PBC;
				LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] direct gogo "+ config.deviceAddress);
				mWifiP2pManager.connect(mChannel, config, new ActionListener() {  
				    @Override  
				    public void onSuccess() {  
				    	LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] " + "~~~~~~~~~~~~ success");
				       
				    }  

				    @Override  
				    public void onFailure(int reason) {  
				    	LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] " + "~~~~~~~~~~~~~~ failed" + reason);  
				    }
				});	
			}
		}
	
	}
	
	/**
	 * Clears the flag and interrupts the thread, which ends its loop at the sleep, so a
	 * create_Thread right after this cannot keep the old thread running.
	 */
	public void stop_THread(){
		if(mThread !=null)
		{
			thread_run = false;
			mThread.interrupt();
			mThread = null;			 			
		}
	}

	/**
	 * Binding the channel to the main looper makes all listener callbacks in this class run on the
	 * main thread. This overwrites the static managers and replaces the peer buffer.
	 */
	public void StartManager(Context mContext)
	{
		if(networkManager.os_versionCheck() == false)
			return;
		LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] " + "Start Manager");
		this.mContext = mContext;
		mWifiManager =  (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		mWifiP2pManager = (WifiP2pManager) mContext.getSystemService(Context.WIFI_P2P_SERVICE);
		mChannel = mWifiP2pManager.initialize(mContext, mContext.getMainLooper(), null);
		list = new ArrayList<WifiP2pDevice>();
		mWifiP2pManager.discoverPeers(mChannel, null);
		
	}

	/**
	 * Each P2P action added here has a matching branch in the create_receiver receiver; the caller
	 * pairs the two when registering.
	 */
	public IntentFilter create_intent()
	{
		LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] " + "create intent");
		IntentFilter intent = new IntentFilter();
		intent.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		intent.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		intent.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		intent.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		intent.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		
		return intent;
	}
	
	/**
	 * Builds a new receiver each call and keeps it in the static field; the caller registers it.
	 * ready_p2p is cleared so polling waits for the first connection-changed broadcast after
	 * registration.
	 */
	public BroadcastReceiver create_receiver()
	{
		LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] " + "create receiver");
		ready_p2p = false;
		mP2pReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context mContext, Intent mIntent){
				String action = mIntent.getAction();
				if(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action))
				{
					// Check to see if WIFI P2P is enabled or not.
					int state = mIntent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
					
					if(state == WifiP2pManager.WIFI_P2P_STATE_ENABLED)
					{
						LOGS.d(CLASS_NAME,"WIFI_P2P_STATE_ENABLED");
						// discover_peer is consumed here, so connect_oneshot_prepare causes only
						// one extra discovery.
						if(discover_peer){
							discover_peer = false;
							mWifiP2pManager.discoverPeers(mChannel, null);
						}
					}
					else
					{
						LOGS.d(CLASS_NAME,"WIFI_P2P_STATE_DISABLED");
						// Disabled P2P resets every flag and clears ready_p2p, so polling idles
						// until P2P comes back and a connection broadcast arrives.
						init_params();
					}
				} 
				else if(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action))
				{
					//Obtain a list of WIFI P2P, to get a list of current peer information.
					LOGS.d(CLASS_NAME,"WIFI_P2P_PEERS_CHANGED_ACTION");
					// The one-shot connect runs before the peer request and does not depend on its
					// result.
					if(try_connect_oneshot){
						try_connect_oneshot = false;
						connect_oneshot();
					}
					if(mWifiP2pManager != null) 
					{
						mWifiP2pManager.requestPeers(mChannel, new PeerListListener() 
						{
							@Override
				              public void onPeersAvailable(WifiP2pDeviceList peers) 
							{
								LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] " + "Peer available!!!!!!!!!!!!!!!!");
				            	  //Refresh the peer list.
								list.clear();
								list.addAll(peers.getDeviceList());
				            	  
				            	// Searches only until the first match. The match needs deviceName
				            	// exactly equal to SSID, and break keeps BLACKBOX on the matched
				            	// peer.
				            	if(Found_Mac == false)
				            	{
				            		for (int i = 0; i < list.size(); i++) 
				            		{
				            			BLACKBOX = list.get(i);
				            			LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] " + SSID + "\n" + BLACKBOX.deviceName);
				            			if (BLACKBOX.deviceName.equals(SSID)) 
				            			{
				            		    	LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
				                			Mac_Address = BLACKBOX.deviceAddress;
				                			Found_Mac = true;
				                			break;
				                		} 
				            		}				            		
				            	}
				            	// Checks the address against the peer list's string form; the
				            	// result is only logged.
				            	if (Mac_Address != null)
				            	{
				            		//Targeted MAC address is among the peers.
				            		if(peers.toString().contains(Mac_Address))
				            		{
				            			LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] " + "Found P2P Device!");
				            		}
				            	}
				            }
				    	});
					} 
				}
				else if(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action))
				{
					LOGS.d(CLASS_NAME,"WIFI_P2P_CONNECTION_CHANGED_ACTION");
					// Any connection-changed broadcast opens the prepare_connect gate, even one
					// without network info.
					ready_p2p = true;
					NetworkInfo info = mIntent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
					if(info != null)
					{
						LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] " + "info state" + info.getState());
						// Set at once from the broadcast; the group check below, which answers
						// later, may add DoDisconnect or confirm the connection.
						IsConnected = info.isConnected(); 
						
						if(info.isConnected())
						{
							if(mWifiP2pManager != null) 
							{
								mWifiP2pManager.requestGroupInfo(mChannel, new GroupInfoListener() 
								{
									@Override
									public void onGroupInfoAvailable(WifiP2pGroup group) 
								   
									{

										if(group != null)
										{
											LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] " + group.getNetworkName() + "\n"+ group.getInterface() );
				                    	   // The group counts as right only when its name equals
				                    	   // SSID and its interface name contains "p2p". Any other
				                    	   // group marks DoDisconnect, and the next
				                    	   // prepare_connect pass removes it and sends
				                    	   // CONNECT_NEED_RETRY.
				                    	   if( group.getNetworkName().equals(SSID) &&
				                    			   group.getInterface().contains("p2p"))
				                    	   {
				                    		   LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
				                    		   SendMessage(Connect_state.CONNECTION_AP_CONNECTED,0);
				                    		   net_status = Connect_state.CONNECTION_AP_CONNECTED;
				                    		   IsConnected  = true;
				                    	   }
					                       else 
				                    	   {
				                    		   IsConnected  = true;
				                    		   DoDisconnect = true;
				                    		   LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] " + "Need to Disconnect " + group.getNetworkName()+ "\n" + SSID+ "\n" + group.getInterface());
				                    	   }
										}
									}           		
								});
							
							}
			     		   
						}
						else {
							// A broken link clears both flags, so prepare_connect goes back to
							// searching.
							IsConnected = false;
							DoDisconnect = false;
						}
					}
								
				} 
				else if(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) 
				{
					LOGS.d(CLASS_NAME,"WIFI_P2P_THIS_DEVICE_CHANGED_ACTION");
					LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] " + "BLACKBOX STATUS" + BLACKBOX.status);
				}
			}
	
		};

		return mP2pReceiver;
	}
	/**
	 * getSSID wraps the name in quotes, so they are stripped before the substring test for
	 * "janus". Only a matching infrastructure network is dropped, so it does not hold the radio
	 * next to the P2P link.
	 */
	private void disconnect_AP(){
		WifiInfo connectedWifiInfo = mWifiManager.getConnectionInfo();
		if (connectedWifiInfo!=null && connectedWifiInfo.getSSID().replaceAll("\"", "").contains("janus")) {
			mWifiManager.disconnect();
			LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
		}
	}
	/**
	 * requestGroupInfo answers through the listener on the main looper. The value returned is
	 * IsConnected as it stands when this returns; the listener's later updates are picked up by
	 * prepare_connect on its next pass.
	 */
	public boolean check_connect(){
		IsConnected = false;
		DoDisconnect = false;
		mWifiP2pManager.requestGroupInfo(mChannel, new GroupInfoListener() {
			   @Override
			   public void onGroupInfoAvailable(WifiP2pGroup group) 
			   {
			       if(group != null)
			       {
			    	   if( group.getNetworkName().equals(SSID) &&
			        			   group.getInterface().contains("p2p"))
				    	   {
			    		   		LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
			        		   SendMessage(Connect_state.CONNECTION_AP_CONNECTED,0);
			        		   net_status = Connect_state.CONNECTION_AP_CONNECTED;
			        		   IsConnected  = true;
				    	   }
			           	   else 
				    	   {
			           		   LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
			        		   IsConnected  = true;
			        		   DoDisconnect = true;
			        		   LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] " + "Need to Disconnect " + group.getNetworkName());
				    	   }
			       }
			   }
			});
		return IsConnected;
	}

	/**
	 * Runs once per 2 s poll and picks one action from the flags: report connected, remove a wrong
	 * group, rediscover, or report the peer as found.
	 */
	public void prepare_connect(){
		LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] " + "prepare connect");

		
		// Wi-Fi is switched back on each pass, which also undoes the off half of turnOnOff if the
		// device left it off.
		if(!mWifiManager.isWifiEnabled()){
			mWifiManager.setWifiEnabled(true);
		}

		if(!ready_p2p){
			LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] " + "ready for use");
			return;
		}

		disconnect_AP();
		if (IsConnected) 
        {
                           	   
     	   // Connected to the right group: CONNECTION_AP_CONNECTED is resent on every pass, and
     	   // each send also holds off the 30 s reset.
     	   if(DoDisconnect == false)
     	   {
     		   LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
    		   LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
     		   SendMessage(Connect_state.CONNECTION_AP_CONNECTED,0);
      		   net_status = Connect_state.CONNECTION_AP_CONNECTED;
     	   }
     	   else 
     	   {
     		   // Wrong group: remove it and clear IsConnected here, so the next pass searches
     		   // instead of removing again.
     		   disconnect();
     		   IsConnected = false;
     		   SendMessage(Connect_state.CONNECT_NEED_RETRY, 0);
     		   LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
     	   }
        } 
        else
        {
	        
	        if(Found_Mac == false)
			{
	        	LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] "+ SSID);
	
				// Example: discoverTime 10000 and now 17001 gives 7001, which starts a discovery;
				// at 17000 the gap is 7000 and the pass waits.
				if(Math.abs(discoverTime - System.currentTimeMillis()) > 7000)
				{
					mWifiP2pManager.discoverPeers(mChannel, new ActionListener() 
					{
			                  public void onSuccess() 
			                  {
			                	   // Peers are read after discovery is accepted, using the same
			                	   // name match as the receiver, so a match can come from either
			                	   // path.
			                	   mWifiP2pManager.requestPeers(mChannel, new PeerListListener() 
			       			{
			       				@Override
			       	              public void onPeersAvailable(WifiP2pDeviceList peers) 
			       				{
			       	            	  //Refresh the peer list.
			       					list.clear();
			       					list.addAll(peers.getDeviceList());
			       	            	  
			       	            	if(Found_Mac == false)
			       	            	{
			       	            		for (int i = 0; i < list.size(); i++) 
			       	            		{
			       	            			BLACKBOX = list.get(i);
			       	            			LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] " + SSID+ "\n" + BLACKBOX.deviceName);
			       	            			if (BLACKBOX.deviceName.equals(SSID)) 
			       	            			{
			       	            				LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
			       	                			Mac_Address = BLACKBOX.deviceAddress;
			       	                			Found_Mac = true;	
			       	                			break;
			       	                		} 
			       	            		}				            		
			       	            	}
			       	            	if (Mac_Address != null)
			       	            	{
			       	            		//Targeted MAC address is among the peers.
			       	            		if(peers.toString().contains(Mac_Address))
			       	            		{
			       	            			LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] " + "Found P2P Device!");
			       	            		}
			       	            	}
			       	            }
			       			});
			                  }
			                  @Override  
			                  public void onFailure(int reason) {  
			                	 
			                  }  
					});
					
					LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] "+ "Discover~!");
					discoverTime = System.currentTimeMillis();
					// Each search message refreshes deadTime, so with a handler set the 30 s reset
					// does not fire while the search runs.
					SendMessage(Connect_state.CONNECTION_AP_SERACHING,0);
					
				}

			}
			else{
                	// Once connected, or once a connect has been accepted (AP_SUCCESS), AP_FOUND
                	// is no longer sent, so the status does not go back to found.
                	if(IsConnected || net_status == Connect_state.CONNECTION_AP_SUCCESS)
                		LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] "+ "block AP_FOUND ");
                	else  {
                		LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");			
						net_status = Connect_state.CONNECTION_AP_FOUND;
						SendMessage(Connect_state.CONNECTION_AP_FOUND,0);
                	}
            	LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
            	
            }
        }
	}

	/**
	 * Removes the current group with no listener; IsConnected is cleared later by the
	 * connection-changed broadcast.
	 */
	public void disconnect(){
		LOGS.d(CLASS_NAME,new Throwable().getStackTrace()[0].getMethodName() + "["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
		mWifiP2pManager.removeGroup(mChannel, null);
	}

	/**
	 * Returns true only when already linked to the right group. A wrong group is removed first,
	 * then a new push-button connect to Mac_Address is issued.
	 */
	public boolean connectWifi_Direct(){

		LOGS.d(CLASS_NAME,new Throwable().getStackTrace()[0].getMethodName() + "["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
		if (IsConnected) 
		{

			if(DoDisconnect == false){
				LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
				LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
				SendMessage(Connect_state.CONNECTION_AP_CONNECTED,0);
				net_status = Connect_state.CONNECTION_AP_CONNECTED;
				return true;
			}
			else 
			{
				LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
				disconnect();
			}
		}
		// Stays true unless net_status already shows a failure.
		boolean connect_ret = true;
		Log.d("WifiDirectManager.class!!!!!","CONNECT GOGO" + net_status);
			if(Found_Mac && IsConnected && !DoDisconnect){
				LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
				SendMessage(Connect_state.CONNECTION_AP_CONNECTED,0);			//quick connect
				net_status = Connect_state.CONNECTION_AP_CONNECTED;
				IsConnected = true;
			}
			else 
			{
				WifiP2pConfig config = new WifiP2pConfig();  
				config.deviceAddress = Mac_Address;  
				config.wps.setup = WpsInfo.PBC;  
				LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] direct gogo "+ config.deviceAddress);
				mWifiP2pManager.connect(mChannel, config, new ActionListener() {  
				    @Override  
				    public void onSuccess() {  
				    	net_status = Connect_state.CONNECTION_AP_SUCCESS;
				    	LOGS.d(CLASS_NAME,"["
				    			+new Throwable().getStackTrace()[0].getLineNumber()+"]" + "connect success");
				    }  

				    @Override  
				    public void onFailure(int reason) {  
				    	LOGS.d(CLASS_NAME,"["
				    			+new Throwable().getStackTrace()[0].getLineNumber()+"]" + "connect failed : " + reason);  
				    	net_status = Connect_state.CONNECTION_AP_FAILED;
				  
				    	// fail_count is only ever 0 before the increment, since it is reset right
				    	// after and by init_params. So every BUSY or ERROR failure restarts
				    	// discovery, while other reasons only mark the status failed.
				    	if(reason == WifiP2pManager.BUSY || reason == WifiP2pManager.ERROR)
				    	{
				    		LOGS.d(CLASS_NAME,"["
				        			+new Throwable().getStackTrace()[0].getLineNumber()+"] " + "cancel connect");
				    		fail_count ++;
				    		if (fail_count >=1) 
				    		{
				    			LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
				    			mWifiP2pManager.discoverPeers(mChannel, null);
				    			fail_count = 0;
				    			
							}
			
				    	}
				    	
				    }
				});	
				LOGS.d(CLASS_NAME,"["
		    			+new Throwable().getStackTrace()[0].getLineNumber()+"] " + "================================");
				// This reads net_status as left by earlier listener calls; the listener of the
				// connect just issued runs later on the main looper.
				if (net_status == Connect_state.CONNECTION_AP_FAILED) {
					LOGS.d(CLASS_NAME,"["
			    			+new Throwable().getStackTrace()[0].getLineNumber()+"] " + "connect failed, retry gogo");
					connect_ret = false;
				
				}
			}
		
		 return connect_ret;
	}
	
/**
 * Does nothing and returns true once net_status is 114. With quick set, returns true as soon as
 * connect is issued, without waiting for its result. Otherwise it waits up to 15 s for the result,
 * which the listener gets on the main looper, so it must not be called there.
 */
public boolean connectWifi_Direct_return(boolean quick){

	boolean connect_ret = true;
	if (net_status != Connect_state.CONNECTION_AP_CONNECTED) 
	{

		// Cleared so a wait that times out before the listener runs returns false.
		_ret = false;
		disconnect_AP();
		Log.d("WifiDirectManager.class!!!!!","CONNECT GOGO");
		try {
			// Reports success while the flags show a link to the right group, without changing
			// net_status.
			if(Found_Mac && IsConnected && !DoDisconnect){
				LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
				_ret = true;
				return true;
			}
			else
			{
				LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] "
						+ Found_Mac + IsConnected + DoDisconnect );
				// The address is not known yet, so this starts a discovery and returns false; the
				// caller is expected to try again later.
				if(!Found_Mac){
					mWifiP2pManager.discoverPeers(mChannel, null);
					return false;
				}
			WifiP2pConfig config = new WifiP2pConfig();  
			config.deviceAddress = Mac_Address;  
			config.wps.setup = WpsInfo.PBC;  
			LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] direct gogo "+ config.deviceAddress);
			final CountDownLatch done = new CountDownLatch(1);
			
			mWifiP2pManager.connect(mChannel, config, new ActionListener() {  
			    @Override  
			    public void onSuccess() {  
			    	net_status = Connect_state.CONNECTION_AP_SUCCESS;
			    	LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"]" + "connect success");
			    	_ret = true;
			    	done.countDown();
			    }  

			    @Override 
			    public void onFailure(int reason) {  
			    	LOGS.d(CLASS_NAME,"["
			    			+new Throwable().getStackTrace()[0].getLineNumber()+"]" + "connect failed : " + reason);  
			    	net_status = -10;
			    	    _ret = false;
			    	done.countDown();
			    }
			});	
			// quick returns before the listener has run, so net_status and _ret still hold their
			// earlier values.
			if(quick) 
				return true;
			// The await result is not checked. A timeout and a failure both leave _ret false, and
			// an interrupt is caught below and gives the same.
			done.await(15, TimeUnit.SECONDS);
			
		}
		} catch (Exception e) {
			e.printStackTrace();
	
		}		
		connect_ret = _ret;
	}

	return connect_ret;
}

	/**
	 * Runs on its own thread. It builds the connection parameters from the selected entry, with
	 * the fixed user id and the entry's password, stores them and both sockets in DataManager, and
	 * saves instance data after the manager connect whatever its result. The stream socket is
	 * tried only after the manager socket returns 0.
	 */
	public void connectBB(){	
			LOGS.d(CLASS_NAME,new Throwable().getStackTrace()[0].getMethodName() + "["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
		new Thread()
		{
			
			@Override
			public void run() 
			{
				int managerSocketConnection = 0;
				int streamSocketConnection = 0;
				int idx;
				try
				{
					idx = dataManager.getSelectBB();
					bblist = dataManager.getBbLists().get(idx);
					LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] " + bblist.bbName + " " + idx);

					DVRPC dvrPC = new DVRPC();
					dvrPC.getParam().setIpaddr(Globals.DVR_HOST);
					dvrPC.getParam().setPort(Globals.DEFAULT_DVR_PORT);
					dvrPC.getParam().setUserid("admin");
					dvrPC.getParam().setPasswd(bblist.bbPassword);
					
					dataManager.setDvrPC(dvrPC);
					
					DVRPC thisDVRPC = dataManager.getDvrPC();
					dataManager.setManagerSocket(new ManagerSocket(thisDVRPC));
					dataManager.setStreamSocket(new StreamSocket(thisDVRPC));
					managerSocketConnection 		= dataManager.getManagerSocket().connect(bblist);
					dataManager.saveInstanceData(mContext);
					LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] " + "managerSocketConnection!!!! :" +managerSocketConnection);
					if (managerSocketConnection == 0)
					{
						streamSocketConnection	= dataManager.getStreamSocket().connect();
						
						if ((managerSocketConnection == 0)
							 && (streamSocketConnection == 0)) {
							//connection success 
							LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
							SendMessage(Connect_state.CONNECTION_RESULT_CONNECTED,0);
							// The 500 ms sleep comes after the connected message has been queued
							// and only delays the end of this thread.
							sleep(500);
						}
						else
						{												
							Message msg = new Message();
							msg.what 	= 0;
							if (managerSocketConnection == -2) {
								msg.arg1 = Connect_state.CONNECTION_RESULT_PASS_FAIL;
							} else if (managerSocketConnection == -30) {
								msg.arg1 = Connect_state.CONNECTION_RESULT_MULTI_ACCESS;
							} else if (managerSocketConnection == -50) {
								msg.arg1 = Connect_state.CONNECT_FAIL;
							} else if (managerSocketConnection == -80) {
								msg.arg1 = Connect_state.CONNECTION_RESULT_LCD_TURNOFF;
							}
							else {
								msg.arg1 = Connect_state.CONNECTION_RESULT_FAIL;
							}
							// Both socket results are packed into arg2
							msg.arg2 = managerSocketConnection * -100;
							// In this branch the manager code is 0, so arg1 falls to
							// CONNECTION_RESULT_FAIL and arg2 is the stream code negated; a stream
							// code of -5 gives arg2 5.
							msg.arg2 += streamSocketConnection * -1;
							LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
							SendMessage(msg.arg1,msg.arg2);
						}
					}
					else
					{					
						Message msg = new Message();
						msg.what 	= 0;
						if (managerSocketConnection == -2) {
							msg.arg1 = Connect_state.CONNECTION_RESULT_PASS_FAIL;
						} else if (managerSocketConnection == -30) {
							msg.arg1 = Connect_state.CONNECTION_RESULT_MULTI_ACCESS;
						} else if (managerSocketConnection == -50) {
							msg.arg1 = Connect_state.CONNECT_FAIL;
						} else if (managerSocketConnection == -80) {
							msg.arg1 = Connect_state.CONNECTION_RESULT_LCD_TURNOFF;
						}
						else {
							msg.arg1 = Connect_state.CONNECTION_RESULT_FAIL;
						}

						// Example: manager code -2 gives 200, and subtracting 1 gives arg2 199
						// with arg1 CONNECTION_RESULT_PASS_FAIL.
						msg.arg2 = managerSocketConnection*-100;
						msg.arg2 = msg.arg2-1;
						LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
						SendMessage(msg.arg1,msg.arg2);
					}
				} catch (Exception e) {
					// Also covers an empty list or a bad selected index from get. arg2 is still 0
					// from the new Message.
					Message msg = new Message();
					msg.what 	= 0;
					msg.arg1 = Connect_state.CONNECTION_RESULT_FAIL;
					LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
					SendMessage(msg.arg1,msg.arg2);
				}
			}
		}.start();
	}
	
	/**
	 * Returns 0 at once. The outcome arrives later as a message whose obj is the list that
	 * connectlist filled. These parameters carry only host and port, with no user or password.
	 */
	public int connectList(final BBSEARCHLIST bsl) {
		LOGS.d(CLASS_NAME,new Throwable().getStackTrace()[0].getMethodName() + "["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
			new Thread(){
			@Override
				public void run()
				{
					LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
					
					DVRPC tmpdvrPC = new DVRPC();
					tmpdvrPC.getParam().setIpaddr(Globals.DVR_HOST);
					tmpdvrPC.getParam().setPort(Globals.DEFAULT_DVR_PORT);
					dataManager.setDvrPC(tmpdvrPC);
					BBSEARCHLIST tmplist = new BBSEARCHLIST();
					dataManager.setManagerSocket(new ManagerSocket(tmpdvrPC));
					int res;
					Message msg = new Message();
					LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
					res = dataManager.getManagerSocket().connectlist(tmplist);
					LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] connect list"+ res);

					// Codes 0 to 3, -1 and -4 are mapped one by one; any other code is reported as
					// CONNECTION_RESULT_LIST_CONNECTED.
					if (res == 0) {
						msg.arg1 = Connect_state.CONNECTION_RESULT_LIST_CONNECTED;
					} else if (res == 1) {
						msg.arg1 = Connect_state.CONNECTION_RESULT_NOT_REGISTERMODE;
					} else if (res == 2) {
						msg.arg1 = Connect_state.CONNECTION_RESULT_ANOTHER_USER;
					} else if (res == 3) {
						msg.arg1 = Connect_state.CONNECTION_RESULT_LCD_TURNOFF;
					} else if (res == -1) {
						msg.arg1 = 51;
					} else if (res == -4) {
						msg.arg1 = Connect_state.CONNECTION_RESULT_FAIL;
					}
					else
					{
						msg.arg1 = Connect_state.CONNECTION_RESULT_LIST_CONNECTED;
					}
					msg.obj = tmplist;
					SendMessage(msg.arg1, msg.arg2, msg.obj);
				}
			}.start();
	
		return 0;
	}
	/**
	 * Same setup as connectBB, but only the manager socket's connectsetup runs. The message goes
	 * out before instance data is saved, and arg2 is always 0.
	 */
	public void connectBB_getSetup()
	{
		new Thread()
		{
			@Override
			public void run() 
			{
				int idx;
				try
				{
					idx = dataManager.getSelectBB();
					bblist = dataManager.getBbLists().get(idx);
					LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] " + bblist.bbName + " " + idx);

					DVRPC dvrPC = new DVRPC();
					dvrPC.getParam().setIpaddr(Globals.DVR_HOST);
					dvrPC.getParam().setPort(Globals.DEFAULT_DVR_PORT);
					dvrPC.getParam().setUserid("admin");
					dvrPC.getParam().setPasswd(bblist.bbPassword);
					
					dataManager.setDvrPC(dvrPC);
					
					DVRPC thisDVRPC = dataManager.getDvrPC();
					dataManager.setManagerSocket(new ManagerSocket(thisDVRPC));
					int managerSocketConnection;
					managerSocketConnection 		= dataManager.getManagerSocket().connectsetup(bblist);
					Message msg = new Message();
					switch(managerSocketConnection){
					case 0:
						msg.arg1 = Connect_state.CONNECTION_RESULT_CONNECTED;
						break;
					case -2:
					msg.arg1 = Connect_state.CONNECTION_RESULT_PASS_FAIL;
					break;
					case -30:
						msg.arg1 =Connect_state.CONNECTION_RESULT_MULTI_ACCESS;
						break;
					case -50:
						msg.arg1 =Connect_state.CONNECT_FAIL ;
						break;
					case -80:
						msg.arg1 =Connect_state.CONNECTION_RESULT_LCD_TURNOFF ;
						break;
						default:
					msg.arg1 = Connect_state.CONNECTION_RESULT_FAIL;
					break;
					}
					LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] " + managerSocketConnection);
					SendMessage(msg.arg1,msg.arg2);
					dataManager.saveInstanceData(mContext);
				} catch (Exception e) {
					Message msg = new Message();
					msg.what 	= 0;
					msg.arg1 = Connect_state.CONNECTION_RESULT_FAIL;
					LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
					SendMessage(msg.arg1,msg.arg2);
				}
			}
		}.start();
	}
	/**
	 * Same code mapping as connectBB_getSetup, using connectcheck on a fresh manager socket.
	 */
	public void connectBB_check()
	{
		new Thread()
		{
			@Override
			public void run() 
			{
				try
				{
				int idx =  dataManager.getSelectBB();
				bblist = dataManager.getBbLists().get(idx);
				
				DVRPC dvrPC = new DVRPC();
				dvrPC.getParam().setIpaddr(Globals.DVR_HOST);
				dvrPC.getParam().setPort(Globals.DEFAULT_DVR_PORT);
				dvrPC.getParam().setUserid("admin");
				dvrPC.getParam().setPasswd(bblist.bbPassword);
				
				dataManager.setDvrPC(dvrPC);
				
				dataManager.setManagerSocket(new ManagerSocket(dvrPC));
				int val;
				val = dataManager.getManagerSocket().connectcheck(bblist);

				Message msg = new Message();
				switch(val){
				case 0:
					msg.arg1 = Connect_state.CONNECTION_RESULT_CONNECTED;
					break;
				case -2:
				msg.arg1 = Connect_state.CONNECTION_RESULT_PASS_FAIL;
				break;
				case -30:
					msg.arg1 =Connect_state.CONNECTION_RESULT_MULTI_ACCESS;
					break;
				case -50:
					msg.arg1 =Connect_state.CONNECT_FAIL ;
					break;
				case -80:
					msg.arg1 =Connect_state.CONNECTION_RESULT_LCD_TURNOFF ;
					break;
					default:
				msg.arg1 = Connect_state.CONNECTION_RESULT_FAIL;
				break;
				}
				
				SendMessage(msg.arg1,msg.arg2);
				dataManager.saveInstanceData(mContext);
				} catch (Exception e) {
					// An empty list or an invalid selection reports 118 with arg2 0, as in
					// connectBB_getSetup.
					SendMessage(Connect_state.CONNECTION_RESULT_FAIL, 0);
				}
			}
		}.start();		
	}

	
	/**
	 * Replaces the handler only when one is already set; with none set the handler stays null, and
	 * ChangeMessageHandler is needed to set the first one.
	 */
	public void SetMessageHandler(Handler handle)
	{
		if(networkManager.os_versionCheck() == false)
			return;
		
		if(mThreadHandler != null)
			 mThreadHandler = handle;
	}
	
	/**
	 * Always installs the given handler, null included, which makes SendMessage drop messages.
	 */
	public void ChangeMessageHandler(Handler handle)
	{
		if(networkManager.os_versionCheck() == false)
			return;
		
		mThreadHandler = null;
		mThreadHandler = handle;
		
		LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] " + "Set Handler");
	}
	
	/**
	 * After this every SendMessage only logs, and deadTime is no longer refreshed, so a running
	 * poller resets and toggles Wi-Fi every 2 s once 30 s have passed.
	 */
	public void deleteHandler(){
		net_status = -1;
		mThreadHandler = null;
	}

	/**
	 * Dropped messages do not refresh deadTime, so the watchdog counts only messages actually
	 * delivered. obtainMessage leaves what at 0.
	 */
	private void SendMessage(int arg1, int arg2)
	{
		if(mThreadHandler == null){
			LOGS.d(CLASS_NAME,"Handler is null");
			return;
		}
		deadTime = System.currentTimeMillis();					
		Message message = mThreadHandler.obtainMessage();
		message.arg1 = arg1;
		message.arg2 = arg2;
		LOGS.d(CLASS_NAME,"Send Message " + message.arg1);
		mThreadHandler.sendMessage(message);
		
	}
	
	/**
	 * Same as the two-argument form, plus obj; connectList uses it to hand over the filled list.
	 */
	private void SendMessage(int arg1, int arg2, Object obj)
	{
		LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
		if(mThreadHandler != null)
		{
			deadTime = System.currentTimeMillis();					
			Message message = mThreadHandler.obtainMessage();
			message.arg1 = arg1;
			message.arg2 = arg2;
			message.obj = obj;
			LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] Send Message " + message.arg1);
			mThreadHandler.sendMessage(message);
			
		}
		else
		{
			LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] Handler is null");
		}
	}
	
	/**
	 * Removes every saved network whose SSID contains "WS_"; the quotes around saved SSIDs do not
	 * affect the substring test.
	 */
	public void deleteWifiAll(){
		WifiManager wfMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> configList = wfMgr.getConfiguredNetworks();
		if(configList != null){
		for(WifiConfiguration wifiConfig:configList) {			
			if(wifiConfig.SSID != null && wifiConfig.SSID.contains("WS_"))
		    	wfMgr.removeNetwork(wifiConfig.networkId);
		}
		}
	}
	
	/**
	 * Runs on its own thread. A non-empty fwprefix is passed to BBUPDATE in place of model. The
	 * manager socket is closed before the result is mapped and sent.
	 */
	public void send_fw_file(final	BBListInfo bblist,final	String model,final String fwprefix,final String fw_file_version,final String fw_file_name)
	{
		new Thread(){
			@Override
			public void run() {
				
				super.run();
				int res;
				DVRPC dvrPC = new DVRPC();
				BBUPDATE bbupdate;
				if(fwprefix != null && fwprefix.length() != 0)
				{
					bbupdate = new  BBUPDATE(fw_file_version,fw_file_name,fwprefix);
				}
				else
				{
					bbupdate = new BBUPDATE(fw_file_version,fw_file_name,model);
				}
				dvrPC.getParam().setIpaddr(Globals.DVR_HOST);
				dvrPC.getParam().setPort(Globals.DEFAULT_DVR_PORT);
				dataManager.setDvrPC(dvrPC);
				dataManager.setManagerSocket(new ManagerSocket(dvrPC));
				res = dataManager.getManagerSocket().connectupdate(bbupdate, bblist);
				dataManager.getManagerSocket().disconnection();
				// As in WifiApManager: -30 maps to 201, any other negative code to 202, and zero or
				// positive to 200.
				if(res < 0)
					res = (res == -30) ? Connect_state.FW_UPLOAD_VERSION_FAIL : Connect_state.FW_UPLOAD_FAIL;
				else
					res = Connect_state.FW_UPLOAD_SUCCESS;
				SendMessage(res, 0);		
			}
		
		}.start();
	}
	/**
	 * Static and uses the Wi-Fi manager from StartManager. The off and on requests are issued back
	 * to back; the next prepare_connect pass re-enables Wi-Fi if it is still off.
	 */
	public static void turnOnOff(){
		mWifiManager.setWifiEnabled(false);
		mWifiManager.setWifiEnabled(true);
	}

}
