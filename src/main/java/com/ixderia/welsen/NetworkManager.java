/*
 * Process-wide holder of Wi-Fi helpers and flags: getInstance creates one instance lazily,
 * ap_enable switches Wi-Fi on, and ap_scan also starts a scan.
 */
package com.ixderia.welsen;

import android.content.Context;
import android.net.wifi.WifiManager;

public class NetworkManager {


	private static volatile NetworkManager uniqueInstance = null;	
	
		
	public boolean support_wifip2p = false ;
	public boolean os_version = os_versionCheck() ;
	
	public NetworkManager()
	{
		os_version = os_versionCheck() ;
	}
	
	
	public static NetworkManager  getInstance() 
	{
		
		if (uniqueInstance == null)
		{
			// Double-checked creation: the lock is the WifiApManager class object, and the
			// volatile field makes the built instance visible to other threads.
			synchronized (WifiApManager.class) 
			{

				if (uniqueInstance == null) 
				{
					uniqueInstance = new NetworkManager() ; 
				}
			}
		}
		return uniqueInstance;
		
	}
	
	public void ap_scan(Context context)
	{
		
		WifiManager wiffi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE) ;
		if (false == wiffi.isWifiEnabled() ) 
		{
			wiffi.setWifiEnabled(true);
		}
		wiffi.startScan() ;
	}

	public void ap_enable(Context context)
	{
		
		WifiManager wiffi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE) ;
		if (false == wiffi.isWifiEnabled() ) 
		{
			wiffi.setWifiEnabled(true);
		}
		
	}
	
	public boolean os_versionCheck()
	{

        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        // True only above ICE_CREAM_SANDWICH, that is, on API level 15 or later.
        if (  currentapiVersion > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
        	return true ;
        }
        else
        {
        	return false ;
        }
	}
	
	public int get_usep2pInt()
	{
		// Maps support_wifip2p to 1 or 0.
		if( support_wifip2p )
			return 1 ;
		else
			return 0 ;
	}

}
