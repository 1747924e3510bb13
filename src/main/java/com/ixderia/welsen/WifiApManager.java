/*
 * Drives the phone's Wi-Fi toward one target network name and reports progress to one registered
 * Handler as Message codes in arg1. A broadcast receiver from create_ap_receiver and the polling
 * thread from create_Thread share the flags SSID, Found_SSID, IsConnected and net_status. Through
 * prepare_connect and connectWifi they scan, compare the connected name, then add and enable a
 * WPA-PSK configuration. Short-lived threads open manager and stream sockets through DataManager
 * to a device at a fixed host and port, map the integer results to Connect_state codes and send
 * them to the same Handler. SendMessage drops every message while no handler is set.
 */
package com.ixderia.welsen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ixderia.welsen.network.ManagerSocket;
import com.ixderia.welsen.network.Protocol.BBSEARCHLIST;
import com.ixderia.welsen.network.Protocol.BBUPDATE;
import com.ixderia.welsen.network.Protocol.DVRPC;
import com.ixderia.welsen.network.StreamSocket;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * One process-wide instance, reached through getInstance; the static fields below are shared by
 * every instance the constructor makes.
 */
public class WifiApManager {

	private static WifiManager mWifiManager = null;
	private static ConnectivityManager mConnectivityManager = null;
	private static BroadcastReceiver mApReceiver = null;
	private static Handler mThreadHandler = null;
	/**
	 * Holds the DVRPC, manager and stream sockets and the device list that the connect threads
	 * below replace and read.
	 */
	private static DataManager dataManager = DataManager.getInstance();
	private static ArrayAdapters.BBListInfo bblist;
	private static Context mContext;

	/**
	 * Volatile, so a thread that sees a non-null value in the unlocked check of getInstance also
	 * sees a fully built object.
	 */
	private static volatile WifiApManager uniqueInstance = null;
	private final String CLASS_NAME = "WifiApManager.class";
	/**
	 * Latest scan results, written by both the receiver and prepare_connect and handed out by
	 * getWifiList.
	 */
	private List<ScanResult> scanlist;
	/**
	 * Set only by the receiver when scan results arrive; getWifiList uses it to refuse results
	 * older than 10 s.
	 */
	private long update_time = 0;

	private Thread mThread;
	/**
	 * True once a scan result contains the target name; prepare_connect scans while it is false
	 * and reports the network as found while it is true.
	 */
	private boolean Found_SSID = false;
	public boolean IsConnected = false;
	/**
	 * The target network name without quotes; init_params resets it to this placeholder, which is
	 * then matched literally by the scan checks.
	 */
	private String SSID = "empty";
	/**
	 * -1 means no connect attempt since the last reset. connectWifi sets CONNECTION_AP_SUCCESS or
	 * CONNECTION_AP_FAILED and makes no new attempt while either is stored. create_intent,
	 * init_params and prepare_connect's CONNECT_NEED_RETRY clear that block.
	 */
	private int net_status = -1;
	protected boolean thread_run;
	private static boolean Stop_thread = false;
	/**
	 * Armed by connect_oneshot and consumed by the next CONNECTIVITY_ACTION seen while Wi-Fi is
	 * enabled.
	 */
	private boolean try_connect_oneshot = false;

	/**
	 * Time of the last startScan; prepare_connect rescans only when at least 5 s have passed since
	 * then.
	 */
	private long scanTime = 0;

	/**
	 * Result of connectWifi_return kept as a field, so after an interruption the method returns
	 * whatever value was stored last.
	 */
	private boolean _ret = false;

	public WifiApManager(Context context) {
		LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + "Create WifiApManager");
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		mContext = context;
		// A scan starts at once, so results may already exist at the first poll; scanTime makes
		// prepare_connect wait 5 s before its own rescan.
		mWifiManager.startScan();
		scanTime = System.currentTimeMillis();
	}

	public static WifiApManager getInstance(Context context) {
		// Double-checked locking: only the first caller's context is kept, and later contexts are
		// ignored.
		if (uniqueInstance == null) {
			synchronized (WifiApManager.class) {
				if (uniqueInstance == null) {
					uniqueInstance = new WifiApManager(context);
				}
			}
		}
		return uniqueInstance;
	}

	/**
	 * Returns null until getInstance(Context) has run once.
	 */
	public static WifiApManager getInstance() {
		return uniqueInstance;
	}

	/* Broadcast Intent Filter 등록 */
	public IntentFilter create_intent() {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "["
				+ new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		IntentFilter mApIntentFilter = new IntentFilter();
		// Six actions are registered, but the receiver only acts on SCAN_RESULTS_AVAILABLE_ACTION
		// and CONNECTIVITY_ACTION; the others arrive and are ignored.
		mApIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		mApIntentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		mApIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		mApIntentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		mApIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		mApIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Clearing net_status here lets connectWifi attempt a connection again once the receiver
		// is registered anew.
		net_status = -1;
		return mApIntentFilter;
	}

	/* Broadcast Receiver 등록 */
	public BroadcastReceiver create_ap_receiver() {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "["
				+ new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		// The receiver is kept in a static field, replacing any receiver built earlier.
		mApReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {

					scanlist = mWifiManager.getScanResults();
					update_time = System.currentTimeMillis();
					if (scanlist != null) {
						// The whole list goes to the handler before the target search;
						// SCANRESULT_AVAILABLE does not refresh deadTime, so scans alone never
						// postpone the timeout.
						SendMessage(Connect_state.SCANRESULT_AVAILABLE, 0, scanlist);
						for (int i = 0; i < scanlist.size(); i++) {
							final ScanResult ap = scanlist.get(i);

							if (ap != null) {
								// A partial match counts: with target "CAM", a scanned "CAM_01"
								// matches.
								if (ap.SSID.contains(SSID)) {
									Found_SSID = true;
									// As in prepare_connect, a partial target name becomes the full
									// scanned name.
									SSID = ap.SSID.replaceAll("\"", "");

									LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber()
											+ "] " + "Found SSID");
									// Returning ends onReceive at the first match, so later
									// entries are not examined.
									return;
								} else if (i == scanlist.size() + 1) {
									if (!Found_SSID) {
										Found_SSID = true;
									}
								}
							} else {
								// A null entry clears Found_SSID; since a match returns at once,
								// this only happens before any match in this list.
								Found_SSID = false;
							}
						}
					}

				} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
					final NetworkInfo info = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "
							+ "CONNECTIVITY_ACTION" + info.getState());
					WifiInfo mWifiinfo = mWifiManager.getConnectionInfo();

					// The one-shot connect runs only on a connectivity change while Wi-Fi is
					// enabled, and the flag is cleared after connectWifi returns. connectWifi
					// therefore still sees it armed.
					if (try_connect_oneshot) {
						if (mWifiManager.isWifiEnabled()) {
							LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
							connectWifi();
							try_connect_oneshot = false;
						}
					}

					if (info != null) {
						if (info.isConnected()) {

							// The quotes Android puts around the name are stripped and the names
							// compared exactly.
							if (mWifiinfo.getSSID().replaceAll("\"", "").equals(SSID)) {
								IsConnected = true;
								Found_SSID = true;
							} else {
								IsConnected = false;
							}

						} else {
							IsConnected = false;
						}
					}
				}

			}
		};
		return mApReceiver;
	}

	/**
	 * Reads the connection state on the caller's thread. It uses contains on the quoted name, so
	 * "\"CAM_01\"" passes for target "CAM_01" and also for target "CAM". If no Wi-Fi NetworkInfo
	 * is returned, IsConnected keeps its previous value.
	 */
	public boolean check_connect() {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "["
				+ new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		final NetworkInfo info = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		WifiInfo mWifiinfo = mWifiManager.getConnectionInfo();

		if (info != null) {
			if (info.isConnected()) {

				if (mWifiinfo.getSSID().contains(SSID)) {
					IsConnected = true;
					Found_SSID = true;
				} else {
					IsConnected = false;
				}

			} else {
				IsConnected = false;
			}
		}

		return IsConnected;
	}

	public void create_Thread() {
		// Starts a loop only when none is alive. init_params clears the target name, so a name set
		// by setSSID before this call is lost.
		if (mThread == null || !mThread.isAlive()) {
			// The 30 s timeout is measured from the thread's start, then from every non-scan
			// message SendMessage delivers.
			deadTime = System.currentTimeMillis();
			init_params();
			thread_run = true;

			mThread = new Thread() {
				@Override
				public void run() {

					super.run();

					while (thread_run) {
						prepare_connect();

						// Example: if only scan results arrive from t=0, CONNECT_TIMEOVER is sent
						// at about t=30 s. That send resets deadTime, so the next one comes near
						// t=60 s. Cycles that send AP_FOUND or AP_CONNECTED keep pushing the
						// timeout back.
						if (Math.abs(deadTime - System.currentTimeMillis()) >= 30000) {
							SendMessage(Connect_state.CONNECT_TIMEOVER, 0);
						}

						try {
							// Polls every 1.5 s; an interrupt from stop_THread lands here and
							// breaks the loop.
							Thread.sleep(1500);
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

	public void stop_THread() {

		// The interrupt ends the loop at its sleep, so a create_Thread right after this cannot
		// keep the old thread running by setting thread_run again.
		if (mThread != null) {
			thread_run = false;
			mThread.interrupt();
			mThread = null;
		}
	}

	/**
	 * The raw argument is compared before quotes are stripped, so "\"X\"" against a stored X
	 * counts as a change and resets all state. A null argument is ignored.
	 */
	public void setSSID(String ssid) {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "["
				+ new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		if (ssid != null) {
			if (!ssid.equals(SSID)) {
				init_params();
				SSID = ssid.replaceAll("\"", "");
				Found_SSID = false;
			}
		}
	}

	/**
	 * Resets all target state; net_status back to -1 re-enables connectWifi's attempt.
	 */
	public void init_params() {
		Found_SSID = false;
		IsConnected = false;
		net_status = -1;
		SSID = "empty";
	}

	public void SetMessageHandler(Handler handle) {

		LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		// Replaces the handler only when one is already set; with no handler set, it leaves none.
		if (mThreadHandler != null) {
			mThreadHandler = handle;
		}
	}

	public void ChangeMessageHandler(Handler handle) {

		Log.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "["
				+ new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		// Sets the handler even when none is set.
		mThreadHandler = handle;
	}

	public void deleteHandler() {

		LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		// After this, SendMessage drops messages and no longer refreshes deadTime.
		mThreadHandler = null;
	}

	protected long deadTime = 0;

	private void SendMessage(int arg1, int arg2) {

		LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");

		if (mThreadHandler == null) {
			LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + "Handler is null");
			return;
		}

		// 스캔 결과 메시지는 타임아웃 기준 시각을 갱신하지 않음
		if (arg1 != Connect_state.SCANRESULT_AVAILABLE) {
			deadTime = System.currentTimeMillis();
		}

		// obtainMessage binds the message to this handler, and sendMessage queues it for the
		// handler's own thread, so callers on worker threads do not block.
		Message mMessage = mThreadHandler.obtainMessage();
		mMessage.arg1 = arg1;
		mMessage.arg2 = arg2;
		LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + "Send Message "
				+ mMessage.arg1);
		mThreadHandler.sendMessage(mMessage);
	}

	private void SendMessage(int arg1, int arg2, Object arg3) {

		LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");

		if (mThreadHandler == null) {
			LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + "Handler is null");
			return;
		}

		// Same rule as the two-argument form: only non-scan messages move the timeout base.
		if (arg1 != Connect_state.SCANRESULT_AVAILABLE) {
			deadTime = System.currentTimeMillis();
		}

		Message mMessage = mThreadHandler.obtainMessage();
		mMessage.arg1 = arg1;
		mMessage.arg2 = arg2;
		// The object is attached as given; the receiver passes the WifiManager scan list itself.
		mMessage.obj = arg3;
		LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + "Send Message "
				+ mMessage.arg1);
		mThreadHandler.sendMessage(mMessage);
	}

	/* Thread 에서 주기적으로 호출: Wifi 상태, 연결된 SSID, 대상 SSID 검색 여부 체크 */
	public void prepare_connect() {

		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "["
				+ new Throwable().getStackTrace()[0].getLineNumber() + "] " + SSID);

		// A disabled radio is switched back on with a fresh scan, so turnoff or a failed
		// addNetwork is undone on the next poll while the thread runs.
		if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
			Found_SSID = false;
			IsConnected = false;
			mWifiManager.setWifiEnabled(true);
			mWifiManager.startScan();

			scanTime = System.currentTimeMillis();
			LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		}

		final NetworkInfo netinfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// When connected, the connected name decides the step, and the rest of the poll is
		// skipped.
		if (netinfo.getState() == State.CONNECTED) {
			WifiInfo mWifiinfo = mWifiManager.getConnectionInfo();

			if (mWifiinfo.getSSID() != null) {
				String info_ssid = mWifiinfo.getSSID().replaceAll("\"", "");
				LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "
						+ mWifiinfo.getSSID() + " / " + mWifiinfo.getSSID().length());
				LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + info_ssid
						+ " / " + info_ssid.length());

				// Connected to the target: CONNECTION_AP_CONNECTED is sent on every poll, which
				// also keeps the timeout from firing.
				if (SSID.equals(info_ssid)) {
					SendMessage(Connect_state.CONNECTION_AP_CONNECTED, 0);
					LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
					return;
				} else {
					// Connected elsewhere: the link is dropped and net_status becomes
					// CONNECT_NEED_RETRY, which is neither success nor failure, so connectWifi may
					// try again.
					mWifiManager.disconnect();
					LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "
							+ mWifiinfo.getSSID());
					SendMessage(Connect_state.CONNECT_NEED_RETRY, 0);
					net_status = Connect_state.CONNECT_NEED_RETRY;
					return;
				}
			}
		}

		if (!Found_SSID) {
			// Example: with a scan at t=0, polls at 1.5, 3 and 4.5 s only read cached results, and
			// the poll at 6 s starts a new scan.
			if (Math.abs(scanTime - System.currentTimeMillis()) >= 5000) {
				mWifiManager.startScan();

				scanTime = System.currentTimeMillis();
			}

			scanlist = mWifiManager.getScanResults();
			if (scanlist != null) {
				for (int i = 0; i < scanlist.size(); i++) {
					final ScanResult ap = scanlist.get(i);

					if (ap != null) {
						if (ap.SSID.contains(SSID)) {
							Found_SSID = true;
							// A partial target is replaced by the full scanned name, so the exact
							// equals checks later compare against it; target "CAM" with scan
							// "CAM_01" becomes "CAM_01".
							SSID = ap.SSID.replaceAll("\"", "");
							break;
						} else if (i == scanlist.size() + 1) {
							if (!Found_SSID) {
								Found_SSID = true;
							}
						}
					} else {
						Found_SSID = false;
					}
				}
			}
			LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		} else {
			LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + net_status + " "
					+ IsConnected);
			// CONNECTION_AP_FOUND repeats every 1.5 s until connectWifi records success or a
			// connection to the target is seen.
			if (net_status == Connect_state.CONNECTION_AP_SUCCESS || IsConnected) {

				LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
			} else {

				SendMessage(Connect_state.CONNECTION_AP_FOUND, 0);
				LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
			}
		}
	}

	/**
	 * If already on the target it reports connected. If on another network it drops it, reports a
	 * retry and, unless a one-shot is armed, stops. Otherwise it builds a WPA/WPA2-PSK
	 * configuration, reuses a saved entry with the same quoted name or adds one, and enables it.
	 */
	public void connectWifi() {

		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "["
				+ new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + SSID);

		final NetworkInfo netinfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (netinfo.getState() == State.CONNECTED) {
			WifiInfo mWifiinfo = mWifiManager.getConnectionInfo();

			if (mWifiinfo.getSSID() != null) {
				LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "
						+ mWifiinfo.getSSID());
				String info_ssid = mWifiinfo.getSSID().replaceAll("\"", "");
				LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + info_ssid);
				if (SSID.equals(info_ssid)) {
					SendMessage(Connect_state.CONNECTION_AP_CONNECTED, 0);
					LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
					return;
				} else {
					mWifiManager.disconnect();
					LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
					SendMessage(Connect_state.CONNECT_NEED_RETRY, 0);
					// With a one-shot armed, execution continues past the disconnect into the
					// configuration steps.
					if (!try_connect_oneshot) {
						return;
					}
				}
			}
		}

		// At most one attempt per reset: after success or failure, each call only reports
		// CONNECT_NEED_RETRY.
		if (net_status != Connect_state.CONNECTION_AP_SUCCESS && net_status != Connect_state.CONNECTION_AP_FAILED) {
			final WifiConfiguration wfc = new WifiConfiguration();
			boolean isConfigured = false;
			int networkId = -1;

			// Saved configurations hold plain names inside double quotes, so the target is wrapped
			// to match that form.
			wfc.SSID = "\"".concat(SSID).concat("\"");
			wfc.status = WifiConfiguration.Status.DISABLED;
			wfc.priority = 40;

			// WPA and RSN with both TKIP and CCMP let one configuration join either WPA or WPA2
			// access points.
			wfc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

			wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

			wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

			wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

			// The passphrase is also given in quoted form, which marks it as ASCII text rather
			// than a raw hex key.
			wfc.preSharedKey = "\"".concat("qwertyuiop").concat("\"");

			// 설정된 와이파이 체크
			List<WifiConfiguration> configList = mWifiManager.getConfiguredNetworks();
			// When no configured list is returned, net_status is left unchanged and a retry is
			// reported, so the next call tries again.
			if (configList != null) {
				Iterator<WifiConfiguration> iterator = configList.iterator();
				while (iterator.hasNext()) {
					WifiConfiguration wifiConfig = iterator.next();
					LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "
							+ wifiConfig.SSID + " / " + wifiConfig.networkId);
					if (wifiConfig.SSID == null)
						continue;
					else {
						// Example: a saved "\"CAM_01\"" equals wfc.SSID for target CAM_01, and its
						// networkId is reused instead of adding a duplicate.
						if (wifiConfig.SSID.equals(wfc.SSID)) {
							isConfigured = true;
							networkId = wifiConfig.networkId;
							break;
						} else if (wifiConfig.SSID.replaceAll("\"", "").equals(wfc.SSID)) {
							isConfigured = true;
							networkId = wifiConfig.networkId;
							break;
						}
					}
				}

				if (!isConfigured) {
					LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
					// addNetwork returns -1 on failure. Wi-Fi is then switched off with net_status
					// unchanged, and the next poll of prepare_connect switches it back on.
					networkId = mWifiManager.addNetwork(wfc);
					if (networkId == -1) {
						LOGS.e(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber()
								+ "] " + "~~~~~FAILED TO ADD NETWORK");
						mWifiManager.setWifiEnabled(false);
						return;
					} else {
						LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "
								+ networkId);
					}
					// Persists the new entry so it survives a Wi-Fi restart.
					mWifiManager.saveConfiguration();
				}

				// Passing true disables the other saved networks so the device joins this one.
				// true only means the request was accepted; the link itself shows up later in
				// prepare_connect or the receiver.
				boolean ret = mWifiManager.enableNetwork(networkId, true);
				LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber()
						+ "] " + "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~Enable Network" + ret);
				if (ret) {
					net_status = Connect_state.CONNECTION_AP_SUCCESS;
				} else {
					net_status = Connect_state.CONNECTION_AP_FAILED;
				}

			} else {
				LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
				SendMessage(Connect_state.CONNECT_NEED_RETRY, 0);
			}
		} else {
			SendMessage(Connect_state.CONNECT_NEED_RETRY, 0);
		}
	}

	/**
	 * Blocking form of connectWifi that ignores net_status and always makes an attempt. It sleeps
	 * up to 15 s, so it belongs on a worker thread; it returns true at once when already on the
	 * target.
	 */
	public boolean connectWifi_return() {

		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "["
				+ new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		try {
			LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + SSID);

			final NetworkInfo netinfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (netinfo.isConnected()) {
				WifiInfo mWifiinfo = mWifiManager.getConnectionInfo();

				if (mWifiinfo.getSSID() != null) {
					LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "
							+ mWifiinfo.getSSID());
					String info_ssid = mWifiinfo.getSSID().replaceAll("\"", "");
					LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + info_ssid);
					if (SSID.equals(info_ssid)) {
						_ret = true;
						return true;
					}
				}
			}

			final WifiConfiguration wfc = new WifiConfiguration();
			boolean isConfigured = false;
			int networkId = -1;

			wfc.SSID = "\"".concat(SSID).concat("\"");
			wfc.status = WifiConfiguration.Status.DISABLED;
			wfc.priority = 40;

			wfc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

			wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

			wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

			wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

			wfc.preSharedKey = "\"".concat("qwertyuiop").concat("\"");

			// 설정된 와이파이 체크
			List<WifiConfiguration> configList = mWifiManager.getConfiguredNetworks();

			// No configured list means no attempt, and false is returned without waiting.
			if (configList == null) {
				LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
				return false;
			}
			Iterator<WifiConfiguration> iterator = configList.iterator();
			while (iterator.hasNext()) {
				WifiConfiguration wifiConfig = iterator.next();
				if (wifiConfig.SSID == null)
					continue;
				else {
					if (wifiConfig.SSID.equals(wfc.SSID)) {
						isConfigured = true;
						networkId = wifiConfig.networkId;
						break;
					} else if (wifiConfig.SSID.replaceAll("\"", "").equals(wfc.SSID)) {
						isConfigured = true;
						networkId = wifiConfig.networkId;
						break;
					}
				}
			}

			if (!isConfigured) {
				// A missing entry is added and saved before enableNetwork is called.
				networkId = mWifiManager.addNetwork(wfc);
				mWifiManager.saveConfiguration();
			}
			mWifiManager.enableNetwork(networkId, true);
			// This blocks for up to about 15 s (15 × 1000 ms). check_connect reads the connection
			// itself, so no receiver needs to be registered.
			for (int i = 0; i < 15; i++) {
				// check_connect also updates IsConnected and Found_SSID for the polling thread.
				if (check_connect()) {
					_ret = true;
					break;
				} else {
					_ret = false;
				}
				Thread.sleep(1000);
			}
		} catch (InterruptedException e) {
			LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
			e.printStackTrace();
		}
		return _ret;
	}

	/**
	 * Returns 0 at once; the real outcome reaches the handler from the worker thread. The
	 * BBSEARCHLIST created inside the thread, not the argument, goes to connectlist and is sent as
	 * the message object.
	 */
	public int connectBB_getInfo(BBSEARCHLIST bsl) {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "["
				+ new Throwable().getStackTrace()[0].getLineNumber() + "] ");

		new Thread() {
			@Override
			public void run() {

				DVRPC dvrPC = new DVRPC();
				dvrPC.getParam().setIpaddr(Globals.DVR_HOST);
				dvrPC.getParam().setPort(Globals.DEFAULT_DVR_PORT);

				dataManager.setDvrPC(dvrPC);
				BBSEARCHLIST bsl = new BBSEARCHLIST();
				dataManager.setManagerSocket(new ManagerSocket(dvrPC));

				Message mMessage = new Message();

				// Up to three tries; any listed result code ends the loop, and other codes cause
				// another try. If all three give unlisted codes, arg1 stays 0.
				for (int i = 0; i < 3; i++) {
					int res = dataManager.getManagerSocket().connectlist(bsl);
					LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + res);
					if (res == 0) {
						mMessage.arg1 = Connect_state.CONNECTION_RESULT_LIST_CONNECTED;
						break;
					} else if (res == 1) {
						mMessage.arg1 = Connect_state.CONNECTION_RESULT_NOT_REGISTERMODE;
						break;
					} else if (res == 2) {
						mMessage.arg1 = Connect_state.CONNECTION_RESULT_ANOTHER_USER;
						break;
					} else if (res == 3) {
						mMessage.arg1 = Connect_state.CONNECTION_RESULT_LCD_TURNOFF;
						break;
					} else if (res == -1) {
						mMessage.arg1 = 51;
						break;
					} else if (res == -4) {
						mMessage.arg1 = Connect_state.CONNECTION_RESULT_FAIL;
						break;
					} 
				}

				mMessage.obj = bsl;

				SendMessage(mMessage.arg1, mMessage.arg2, mMessage.obj);
			}

		}.start();

		return 0;

	}

	/**
	 * Uses the list entry at the selected index for the password, with user "admin", and replaces
	 * the shared DVRPC, manager socket and stream socket before connecting. Any exception, such as
	 * an index outside the list, is reported as CONNECTION_RESULT_FAIL.
	 */
	public void connectBB() {

		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "["
				+ new Throwable().getStackTrace()[0].getLineNumber() + "] ");

		new Thread() {
			@Override
			public void run() {

				try {
					Message mMessage = null;
					int index = dataManager.getSelectBB();
					bblist = dataManager.getBbLists().get(index);

					DVRPC dvrPC = new DVRPC();
					dvrPC.getParam().setIpaddr(Globals.DVR_HOST);
					dvrPC.getParam().setPort(Globals.DEFAULT_DVR_PORT);
					dvrPC.getParam().setUserid("admin");
					dvrPC.getParam().setPasswd(bblist.bbPassword);

					dataManager.setDvrPC(dvrPC);

					DVRPC thisDVRPC = dataManager.getDvrPC();
					dataManager.setManagerSocket(new ManagerSocket(thisDVRPC));
					dataManager.setStreamSocket(new StreamSocket(thisDVRPC));

					// The stream socket is tried only after the manager socket returns 0, and
					// instance data is saved whatever the result.
					int managerSocketConnection = dataManager.getManagerSocket().connect(bblist);
					dataManager.saveInstanceData(mContext);
					LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber()
							+ "] " + "managerSocketConnection!!!!" + " :" + managerSocketConnection);
					if (managerSocketConnection == 0) {
						int streamSocketConnection = dataManager.getStreamSocket().connect();
						if (managerSocketConnection == 0 && streamSocketConnection == 0) {
							LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber()
									+ "] ");
							SendMessage(Connect_state.CONNECTION_RESULT_CONNECTED, 0);
							Thread.sleep(500);
						} else {
							mMessage = new Message();
							mMessage.what = 0;
							if (managerSocketConnection == -2) {
								mMessage.arg1 = Connect_state.CONNECTION_RESULT_PASS_FAIL;
							} else if (managerSocketConnection == -30) {
								mMessage.arg1 = Connect_state.CONNECTION_RESULT_MULTI_ACCESS;
							} else if (managerSocketConnection == -50) {
								mMessage.arg1 = Connect_state.CONNECT_FAIL;
							} else if (managerSocketConnection == -80) {
								mMessage.arg1 = Connect_state.CONNECTION_RESULT_LCD_TURNOFF;
							} else {
								mMessage.arg1 = Connect_state.CONNECTION_RESULT_FAIL;
							}
							// Packs both codes into arg2 as manager × -100 plus stream × -1. Here
							// manager is 0, so a stream result of -3 gives arg2 = 3; none of the
							// manager cases match, so arg1 is CONNECTION_RESULT_FAIL.
							mMessage.arg2 = (managerSocketConnection * -100);
							mMessage.arg2 += (streamSocketConnection * -1);
							LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber()
									+ "] ");
							SendMessage(mMessage.arg1, mMessage.arg2);
						}
					} else {
						mMessage = new Message();
						mMessage.what = 0;
						if (managerSocketConnection == -2) {
							mMessage.arg1 = Connect_state.CONNECTION_RESULT_PASS_FAIL;
						} else if (managerSocketConnection == -30) {
							mMessage.arg1 = Connect_state.CONNECTION_RESULT_MULTI_ACCESS;
						} else if (managerSocketConnection == -50) {
							mMessage.arg1 = Connect_state.CONNECT_FAIL;
						} else if (managerSocketConnection == -80) {
							mMessage.arg1 = Connect_state.CONNECTION_RESULT_LCD_TURNOFF;
						} else {
							mMessage.arg1 = Connect_state.CONNECTION_RESULT_FAIL;
						}
						// Example: manager -30 gives 3000, minus 1 gives arg2 = 2999, with arg1
						// CONNECTION_RESULT_MULTI_ACCESS.
						mMessage.arg2 = (managerSocketConnection * -100);
						mMessage.arg2 -= 1;
						
						LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
						SendMessage(mMessage.arg1, mMessage.arg2);
					}

				} catch (Exception e) {
					// A fresh Message has arg2 0, so the failure is sent with no packed code.
					Message mMessage = new Message();
					mMessage.what = 0;
					mMessage.arg1 = Connect_state.CONNECTION_RESULT_FAIL;
					
					LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
					SendMessage(mMessage.arg1, mMessage.arg2);

				}

			}
		}.start();
	}

	/**
	 * Same device setup as connectBB, but only the manager socket's connectsetup is used; the
	 * result is sent first and instance data saved after.
	 */
	public void connectBB_getSetup() {
		LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		new Thread() {
			@Override
			public void run() {
				int index = dataManager.getSelectBB();
				bblist = dataManager.getBbLists().get(index);

				DVRPC dvrPC = new DVRPC();
				dvrPC.getParam().setIpaddr(Globals.DVR_HOST);
				dvrPC.getParam().setPort(Globals.DEFAULT_DVR_PORT);
				dvrPC.getParam().setUserid("admin");
				dvrPC.getParam().setPasswd(bblist.bbPassword);

				dataManager.setDvrPC(dvrPC);

				dataManager.setManagerSocket(new ManagerSocket(dvrPC));

				Message mMessage = new Message();

				// 소켓 접속
				int res = dataManager.getManagerSocket().connectsetup(bblist);
				switch (res) {
				case 0:
					mMessage.arg1 = Connect_state.CONNECTION_RESULT_CONNECTED;
					break;
				case -2:
					mMessage.arg1 = Connect_state.CONNECTION_RESULT_PASS_FAIL;
					break;
				case -30:
					mMessage.arg1 = Connect_state.CONNECTION_RESULT_MULTI_ACCESS;
					break;
				case -50:
					mMessage.arg1 = Connect_state.CONNECT_FAIL;
					break;
				case -80:
					mMessage.arg1 = Connect_state.CONNECTION_RESULT_LCD_TURNOFF;
					break;
				case -1:
					mMessage.arg1 = 51;
					break;
				default:
					mMessage.arg1 = Connect_state.CONNECTION_RESULT_FAIL;
					break;
				}

				LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + res);
				SendMessage(mMessage.arg1, mMessage.arg2);

				dataManager.saveInstanceData(mContext);
			}

		}.start();
	}

	/**
	 * Same setup using connectcheck; unlike connectBB_getSetup there is no -1 case, so -1 maps to
	 * CONNECTION_RESULT_FAIL.
	 */
	public void connectBB_check() {
		new Thread() {
			@Override
			public void run() {

				super.run();

				int index = dataManager.getSelectBB();
				bblist = dataManager.getBbLists().get(index);

				DVRPC dvrPC = new DVRPC();
				dvrPC.getParam().setIpaddr(Globals.DVR_HOST);
				dvrPC.getParam().setPort(Globals.DEFAULT_DVR_PORT);
				dvrPC.getParam().setUserid("admin");
				dvrPC.getParam().setPasswd(bblist.bbPassword);

				dataManager.setDvrPC(dvrPC);

				dataManager.setManagerSocket(new ManagerSocket(dvrPC));

				int val = dataManager.getManagerSocket().connectcheck(bblist);

				Message mMessage = new Message();

				switch (val) {
				case 0:
					mMessage.arg1 = Connect_state.CONNECTION_RESULT_CONNECTED;
					break;
				case -30:
					mMessage.arg1 = Connect_state.CONNECTION_RESULT_MULTI_ACCESS;
					break;
				case -50:
					mMessage.arg1 = Connect_state.CONNECT_FAIL;
					break;
				case -2:
					mMessage.arg1 = Connect_state.CONNECTION_RESULT_PASS_FAIL;
					break;
				case -80:
					mMessage.arg1 = Connect_state.CONNECTION_RESULT_LCD_TURNOFF;
					break;
				default:
					mMessage.arg1 = Connect_state.CONNECTION_RESULT_FAIL;
					break;
				}
				SendMessage(mMessage.arg1, mMessage.arg2);

				dataManager.saveInstanceData(mContext);
			}

		}.start();
	}

	public void send_fw_file(ArrayAdapters.BBListInfo bblist, final String model, final String fwprefix,
			final String fw_file_version, final String fw_file_name) {

		final ArrayAdapters.BBListInfo _info = bblist;
		final String _fw_file_version = fw_file_version;
		final String _fw_file_name = fw_file_name;

		new Thread() {
			@Override
			public void run() {
				super.run();
				DVRPC dvrPC = new DVRPC();

				// Version, file name and model travel in one BBUPDATE; the manager socket is
				// closed right after the single update attempt.
				BBUPDATE bbupdate = new BBUPDATE(_fw_file_version, _fw_file_name, model);

				dvrPC.getParam().setIpaddr(Globals.DVR_HOST);
				dvrPC.getParam().setPort(Globals.DEFAULT_DVR_PORT);
				dataManager.setDvrPC(dvrPC);
				dataManager.setManagerSocket(new ManagerSocket(dvrPC));

				int res = dataManager.getManagerSocket().connectupdate(bbupdate, _info);
				Log.v("test", "update test = " + res);
				dataManager.getManagerSocket().disconnection();

				boolean file_delete = false;
				// -30 maps to FW_UPLOAD_VERSION_FAIL and deletes the files, other negatives map to
				// FW_UPLOAD_FAIL and keep them, and any result of 0 or more is FW_UPLOAD_SUCCESS
				// and deletes them.
				if (res < 0) {
					if (res == -30) {
						res = Connect_state.FW_UPLOAD_VERSION_FAIL;
						file_delete = true;
					} else {
						res = Connect_state.FW_UPLOAD_FAIL;
					}
				} else {
					res = Connect_state.FW_UPLOAD_SUCCESS;
					file_delete = true;
				}

				LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + res);
				if (file_delete) {
					// Example: name "fw.bin" targets APP_GET_PATH + "fw.bin" and APP_GET_PATH +
					// "fw.bin.txt"; each is deleted only if it exists as a regular file.
					StringBuffer furl = new StringBuffer(Globals.APP_GET_PATH);
					furl.append(_fw_file_name);
					File fw = new File(furl.toString());
					furl.append(".txt");
					File fwmd5 = new File(furl.toString());
					LOGS.d(CLASS_NAME,
							"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + fw.getName() + "\n"
									+ fwmd5.getName());
					if (fw.isFile()) {
						// file 삭제
						fw.delete();
					}
					if (fwmd5.isFile()) {
						fwmd5.delete();
					}
				}

				// The mapped Connect_state code, not the raw socket result, is sent as arg1.
				SendMessage(res, 0);
			}

		}.start();
	}

	/* ScanResult 업데이트 후 10초 이내만 리턴 */
	public List<ScanResult> getWifiList(long currtime) {
		// Example: results received at 100000 ms are returned for currtime 109999 and refused at
		// 110000. The absolute value also refuses a currtime 10 s or more before update_time.
		if (Math.abs(currtime - update_time) >= 10000) {
			LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "
					+ Math.abs(currtime - update_time));
			return null;
		} else {
			return scanlist;
		}
	}

	public void turnoff() {

		// If the polling thread is still running, its next prepare_connect turns Wi-Fi back on.
		mWifiManager.setWifiEnabled(false);
	}

	public void connect_oneshot() {
		// Takes effect at the next CONNECTIVITY_ACTION seen by the receiver while Wi-Fi is
		// enabled.
		try_connect_oneshot = true;
	}

	/* SSID 에 "WS_" 가 포함된 Wifi 설정 전체 지우기 */
	public void deleteWifiAll() {

		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "["
				+ new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		// The current link is dropped even when no configured list can be read. The name flags and
		// net_status are left as they were.
		mWifiManager.disconnect();
		List<WifiConfiguration> configList = mWifiManager.getConfiguredNetworks();
		if (configList != null) {
			Iterator<WifiConfiguration> iterator = configList.iterator();
			while (iterator.hasNext()) {
				WifiConfiguration wifiConfig = iterator.next();
				if (wifiConfig.SSID == null)
					continue;
				else {
					// contains matches the code anywhere in the quoted saved name.
					if (wifiConfig.SSID.contains("WS_")) {
						mWifiManager.removeNetwork(wifiConfig.networkId);
					}
				}
			}
			// Saved once after all removals, so the deletions persist.
			mWifiManager.saveConfiguration();
		} else {
			LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "
					+ "Failed delete Wifi!!");
		}
	}

}
