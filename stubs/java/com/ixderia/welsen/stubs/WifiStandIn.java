/*
 * STAND-IN, not part of the app: the host phone's Wi-Fi under Robolectric, with the black box's
 * access point in the air. A Robolectric shadow of WifiManager, on with
 * @Config(shadows = WifiStandIn.class); WifiStandIn.reset(phoneSsid) starts it for a test.
 * The air holds the box's access point (BOX_SSID, a strong signal) and the phone's own network.
 * Saved networks, the joined one, its WifiInfo and the Wi-Fi NetworkInfo of Robolectric's
 * ShadowConnectivityManager are kept here, shared by every WifiManager of the test. Enabling a
 * saved network that is in the air joins it; disconnect, removing the joined network, enabling
 * another one or switching Wi-Fi off leaves it (mobile data is then the active network). Each
 * change sends what Android sends: sticky WIFI_STATE_CHANGED, NETWORK_STATE_CHANGED and
 * CONNECTIVITY_ACTION, and SCAN_RESULTS_AVAILABLE after startScan.
 */
package com.ixderia.welsen.stubs;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class WifiStandIn extends ShadowWifiManager {
	/** The black box's access point. */
	public static final String BOX_SSID = "WS_6000HD_0001";
	public static final String BOX_BSSID = "00:0b:6a:60:00:01";
	/** The phone's own network when a test does not name one. */
	public static final String PHONE_SSID = "HomeAP";
	private static final String PHONE_BSSID = "00:24:a5:11:22:33";

	private static final Object LOCK = new Object();
	private static Application app;
	private static boolean enabled;
	private static final Map<String, Ap> air = new LinkedHashMap<String, Ap>();
	private static final Map<Integer, WifiConfiguration> saved = new TreeMap<Integer, WifiConfiguration>();
	private static int nextId;
	private static WifiConfiguration joined;

	private static final class Ap {
		final String ssid, bssid;
		final int level;

		Ap(String ssid, String bssid, int level) {
			this.ssid = ssid;
			this.bssid = bssid;
			this.level = level;
		}
	}

	/**
	 * Starts the host's Wi-Fi again: Wi-Fi on, the box's access point in the air and the phone
	 * joined to its own network phoneSsid (saved, in the air); phoneSsid null = the phone is on
	 * mobile data. Used by each test without it being called, with PHONE_SSID.
	 */
	public static void reset(String phoneSsid) {
		synchronized (LOCK) {
			app = RuntimeEnvironment.getApplication();
			enabled = true;
			air.clear();
			saved.clear();
			nextId = 0;
			joined = null;
			air.put(BOX_SSID, new Ap(BOX_SSID, BOX_BSSID, -40));
			if (phoneSsid == null) {
				publish();
				return;
			}
			air.put(phoneSsid, new Ap(phoneSsid, PHONE_BSSID, -60));
			WifiConfiguration home = new WifiConfiguration();
			home.SSID = "\"" + phoneSsid + "\"";
			home.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			home.networkId = nextId++;
			saved.put(home.networkId, home);
			join(home);
		}
	}

	/** Switches the black box on (its access point in the air) or off (out of the air, which drops a phone joined to it). */
	public static void setBoxInRange(boolean inRange) {
		synchronized (LOCK) {
			ensure();
			if (inRange) {
				air.put(BOX_SSID, new Ap(BOX_SSID, BOX_BSSID, -40));
			} else {
				air.remove(BOX_SSID);
				if (joined != null && ssid(joined).equals(BOX_SSID)) {
					leave();
				}
			}
		}
	}

	@Implementation
	protected boolean setWifiEnabled(boolean on) {
		synchronized (LOCK) {
			ensure();
			if (enabled == on) {
				return true;
			}
			if (!on && joined != null) {
				leave();
			}
			enabled = on;
			Intent intent = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION);
			intent.putExtra(WifiManager.EXTRA_WIFI_STATE, on ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED);
			intent.putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, on ? WifiManager.WIFI_STATE_DISABLED : WifiManager.WIFI_STATE_ENABLED);
			send(intent, true);
			return true;
		}
	}

	@Implementation
	protected boolean isWifiEnabled() {
		synchronized (LOCK) {
			ensure();
			return enabled;
		}
	}

	@Implementation
	protected int getWifiState() {
		synchronized (LOCK) {
			ensure();
			return enabled ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED;
		}
	}

	@Implementation
	protected boolean startScan() {
		synchronized (LOCK) {
			ensure();
			if (!enabled) {
				return false;
			}
			send(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true), false);
			return true;
		}
	}

	@Implementation
	protected List<ScanResult> getScanResults() {
		synchronized (LOCK) {
			ensure();
			List<ScanResult> results = new ArrayList<ScanResult>();
			if (enabled) {
				for (Ap ap : air.values()) {
					results.add(ShadowScanResult.newInstance(ap.ssid, ap.bssid, "[WPA2-PSK-CCMP][ESS]", ap.level, 2437));
				}
			}
			return results;
		}
	}

	@Implementation
	protected WifiInfo getConnectionInfo() {
		synchronized (LOCK) {
			ensure();
			WifiInfo info = ShadowWifiInfo.newInstance();
			ShadowWifiInfo shadow = Shadow.extract(info);
			if (joined == null) {
				shadow.setSupplicantState(SupplicantState.DISCONNECTED);
				return info;
			}
			Ap ap = air.get(ssid(joined));
			shadow.setSSID(ap.ssid);
			shadow.setBSSID(ap.bssid);
			shadow.setRssi(ap.level);
			shadow.setNetworkId(joined.networkId);
			shadow.setSupplicantState(SupplicantState.COMPLETED);
			return info;
		}
	}

	@Implementation
	protected List<WifiConfiguration> getConfiguredNetworks() {
		synchronized (LOCK) {
			ensure();
			List<WifiConfiguration> list = new ArrayList<WifiConfiguration>();
			for (WifiConfiguration c : saved.values()) {
				list.add(new WifiConfiguration(c));
			}
			return list;
		}
	}

	/** A new network is saved DISABLED, as Android does; enableNetwork joins it. */
	@Implementation
	protected int addNetwork(WifiConfiguration config) {
		synchronized (LOCK) {
			ensure();
			if (config == null || config.SSID == null) {
				return -1;
			}
			WifiConfiguration c = new WifiConfiguration(config);
			c.networkId = nextId++;
			c.status = WifiConfiguration.Status.DISABLED;
			saved.put(c.networkId, c);
			return c.networkId;
		}
	}

	@Implementation
	protected boolean removeNetwork(int netId) {
		synchronized (LOCK) {
			ensure();
			WifiConfiguration c = saved.remove(netId);
			if (c != null && c == joined) {
				leave();
			}
			return c != null;
		}
	}

	@Implementation
	protected boolean saveConfiguration() {
		return true;
	}

	/** With attemptConnect the other saved networks are disabled (leaving the joined one) and this one is joined if it is in the air. */
	@Implementation
	protected boolean enableNetwork(int netId, boolean attemptConnect) {
		synchronized (LOCK) {
			ensure();
			WifiConfiguration c = saved.get(netId);
			if (c == null) {
				return false;
			}
			if (attemptConnect) {
				for (WifiConfiguration other : saved.values()) {
					if (other != c) {
						if (other == joined) {
							leave();
						}
						other.status = WifiConfiguration.Status.DISABLED;
					}
				}
			}
			if (c != joined) {
				c.status = WifiConfiguration.Status.ENABLED;
				if (attemptConnect && enabled && air.containsKey(ssid(c))) {
					join(c);
				}
			}
			return true;
		}
	}

	@Implementation
	protected boolean disconnect() {
		synchronized (LOCK) {
			ensure();
			if (joined != null) {
				leave();
			}
			return true;
		}
	}

	/** A test that did not call reset gets the default host. */
	private static void ensure() {
		if (app != RuntimeEnvironment.getApplication()) {
			reset(PHONE_SSID);
		}
	}

	private static String ssid(WifiConfiguration c) {
		return c.SSID.replaceAll("\"", "");
	}

	private static void join(WifiConfiguration c) {
		if (joined != null) {
			leave();
		}
		joined = c;
		c.status = WifiConfiguration.Status.CURRENT;
		publish();
	}

	private static void leave() {
		joined.status = WifiConfiguration.Status.ENABLED;
		joined = null;
		publish();
	}

	/** Puts the Wi-Fi state into ConnectivityManager and sends the state broadcasts. */
	private static void publish() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager shadow = Shadow.extract(cm);
		boolean up = joined != null;
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, up);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo active = up ? wifi : (mobile != null && mobile.isConnected() ? mobile : null);
		// setActiveNetworkInfo(null) empties the per-type table, so both types are put back after it.
		shadow.setActiveNetworkInfo(active);
		shadow.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		if (mobile != null) {
			shadow.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		}

		Intent state = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		state.putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi);
		if (up) {
			state.putExtra(WifiManager.EXTRA_BSSID, air.get(ssid(joined)).bssid);
		}
		send(state, true);
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi);
		change.putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI);
		if (active == null) {
			change.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
		}
		send(change, true);
	}

	/** Broadcasts go out on the main thread, as the system's do; a call from another thread is posted there. */
	private static void send(final Intent intent, final boolean sticky) {
		final Application to = app;
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (sticky) {
					to.sendStickyBroadcast(intent);
				} else {
					to.sendBroadcast(intent);
				}
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}
}
