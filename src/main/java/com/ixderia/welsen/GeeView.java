/*
 * Start screen activity that lets the user browse the registered BB entries kept in the
 * DataManager singleton. For each entry it decides whether to offer a firmware upgrade or
 * download, and it hands off to the connection, setup, list and help screens. onCreate measures
 * the device and tunes frame rate and queue levels from total RAM. It also records the network the
 * phone was on, removes saved Wi-Fi configurations whose SSID contains "WS_", and may jump
 * straight into a bookmarked entry. Version checks read text files under Globals.APP_GET_PATH,
 * parse them with make_version and compare them with compVersion or compVersion1. Leaving goes
 * through load_network_stat, which shows a progress dialog, restores the recorded network on a
 * background thread and finishes once a LOADING_END message reaches loadingHandler.
 */
package com.ixderia.welsen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixderia.welsen.ArrayAdapters.BBListInfo;
import com.ixderia.welsen.GeeviewDialog.onClickCustomButton;
import com.ixderia.welsen.network.Protocol;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.List;

@SuppressLint("HandlerLeak")
public class GeeView extends Activity {
	/**
	 * Process-wide singleton; the BB list, selected index, bookmark, saved network and notice
	 * flags read and written here are shared with the other activities and persisted by
	 * saveInstanceData.
	 */
	private static DataManager dataManager = DataManager.getInstance();
	private LinearLayout add_layout, con_layout, del_layout, set_layout, help_layout;
	private ImageButton prevButton, nextButton;
	private ImageView selectImage;
	private TextView text_selected_item, text_total_num, text_version, text_date;
	private Context context;
	private GeeviewDialog Gdialog;
	private CheckBox checkbox_popup;
	private final String CLASS_NAME = "GeeView.class";
	/**
	 * Codes returned by getNetType and stored with set_save_network; thread_shutdown and
	 * thread_loadwifi switch on the stored value, so the three must stay distinct.
	 */
	private final int NET_TYPE_NONE = 0;
	private final int NET_TYPE_WIFI = 1;
	private final int NET_TYPE_3G = 2;
	/**
	 * Value placed in Message.arg1 to tell loadingHandler or loadingHelpHandler that the network
	 * has been restored; both handlers react to this value only.
	 */
	private final int LOADING_END = 50;
	/**
	 * Language tags searched for inside manual PDF file names by check_manual_file.
	 */
	private final String MANUAL_KO = "ko";
	private final String MANUAL_JP = "jp";
	private final String MANUAL_EN = "en";

	private Handler GeeviewHandler;
	private WifiApManager wifiApManager = null;
	private BroadcastReceiver apreceiver = null;
	private NetworkManager networkManager = NetworkManager.getInstance();
	private ProgressDialog loadingDialog, loadingDialogHelp;
	private Handler loadingHandler, loadingHelpHandler;
	boolean m_list_update = false;

	/**
	 * Firmware version of the entry being connected, stored before a dialog opens so the dialog
	 * callback can later pass it to check_fw_version.
	 */
	private Protocol.VERSION_INFO g_fw_version;
	/**
	 * A new instance is built with GeeviewHandler in each onResume and stopped in onPause, onStop
	 * and onDestroy.
	 */
	private Limit_timer limit_timer;

	private File manual_file = null;
	/**
	 * Static, so the value outlives a single instance; set true in onCreate and onPause, cleared
	 * once checkWifiSetting or get_bb_wifiStatus has acted, or on a CONNECT_TIMEOVER whose arg2 is
	 * 10.
	 */
	public static boolean try_once_wificheck;
	protected BroadcastReceiver check = null;
	protected ConnectivityManager con = null;
	/**
	 * Guards delete_conCheck_broadcast so check is unregistered at most once per registration.
	 */
	protected boolean conCheck_registered = false;
	/**
	 * Set by get_bb_wifiStatus from the status of the saved configuration matching the selected
	 * entry's SSID; keeps its previous value when no configuration matches.
	 */
	public static boolean bb_disabled;
	/**
	 * True when load_version reports newer firmware for the current entry; the second half of
	 * onCreate recomputes it with the opposite file test to choose the download dialog.
	 */
	private boolean visible_upgButton;

	/**
	 * onCreate 초기화
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		super.onCreate(savedInstanceState);
		context = this;
		// Keeps the display on while this screen is in front.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try_once_wificheck = true;
		bb_disabled = false;

		setContentView(R.layout.startactivity);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display devDisplay = wm.getDefaultDisplay();

		// The older getHeight and getWidth calls are used at or below HONEYCOMB_MR2, and
		// Display.getSize above it; both paths store the same height and width in dataManager.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
			dataManager.setDeviceHeight(devDisplay.getHeight());
			dataManager.setDeviceWidth(devDisplay.getWidth());
		}
		else {
			Point size = new Point();
			devDisplay.getSize(size);

			dataManager.setDeviceHeight(size.y);
			dataManager.setDeviceWidth(size.x);
		}
		Log.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] "+ dataManager.getDeviceHeight() +" * "+ dataManager.getDeviceWidth());

		add_layout = (LinearLayout) findViewById(R.id.Layout_Add);
		con_layout = (LinearLayout) findViewById(R.id.Layout_Connnect);
		del_layout = (LinearLayout) findViewById(R.id.Layout_Delete);
		set_layout = (LinearLayout) findViewById(R.id.Layout_Setup);
		help_layout = (LinearLayout) findViewById(R.id.Layout_Help);

		prevButton = (ImageButton) findViewById(R.id.Prev_Button);
		nextButton = (ImageButton) findViewById(R.id.Next_Button);
		selectImage = (ImageView) findViewById(R.id.Select_Image);
		text_selected_item = (TextView) findViewById(R.id.Select_Text);
		text_total_num = (TextView) findViewById(R.id.Total_Text);

		text_version = (TextView) findViewById(R.id.Version_Text);
		text_date = (TextView) findViewById(R.id.Date_Text);

		checkbox_popup = (CheckBox) findViewById(R.id.use_popup);

		// The help area is shown only for the ko_KR locale.
		if (!getResources().getConfiguration().locale.toString().equalsIgnoreCase("ko_KR")) {
			help_layout.setVisibility(View.GONE);
		}

		// Makes sure a VERSION_INFO exists before load_version and check_fw_version read major,
		// minor, patch and ext from it; the loop below does the same for every stored entry.
		if (dataManager.getVersion() == null) {
			dataManager.initVersion();
		}

		BBListInfo bblist = null;
		if (dataManager.getBbLists().size() > 0) {
			for (int i = 0; i < dataManager.getBbLists().size(); i++) {
				dataManager.getSelectBB();
				bblist = dataManager.getBbLists().get(i);
				if (bblist.getVersion() == null) {
					bblist.initVersion();
				}
			}
		}

		// Manual paths are rebuilt on every creation, so each entry points at a PDF that is
		// present under Globals.APP_GET_PATH now.
		check_manual_file();

		// Removes WS_ configurations left from earlier sessions before the access point scan
		// starts.
		deleteWifiAll();

		visible_upgButton = false;

		networkManager.ap_scan(this);

		// 디바이스 성능을 측정해서 1080p지원을 결정하자.
		boolean use_neon = GetSupportNeon();
		int g_ram = GetTotalRAM();

		// os starts at 2 and becomes 4 when SDK_INT is above 10; enable1080p is always 4 here, and
		// both go to set_os_1080p with the NEON result.
		int os = 2;
		int enable1080p = 4;
		if (Build.VERSION.SDK_INT > 10) {
			os = 4;
		}

		// Compared against the MemTotal figure in kB parsed by GetTotalRAM: 1885312 exceeds
		// 1800000 and selects 1520 with queue levels 30 and 15, 512000 falls in the middle tier
		// with 1020, 20 and 10, and anything up to 400000 gets 325, 10 and 5.
		if (g_ram > 1800000) {
			dataManager.set_frame_rate(1520);
			dataManager.set_queue_level(30, 15);
		}
		else if (g_ram > 400000) {
			dataManager.set_frame_rate(1020);
			dataManager.set_queue_level(20, 10);
		}
		else {
			dataManager.set_frame_rate(325);
			dataManager.set_queue_level(10, 5);
		}
		dataManager.set_os_1080p(os, enable1080p, use_neon);
		setLayout();
		setListener();

		// Recorded only on a fresh start, so a recreated activity keeps the network the phone used
		// before this screen switched Wi-Fi on; thread_shutdown restores it later.
		if (savedInstanceState == null) {
			save_network_stat();
		}

		// Wi-Fi is switched on only after the previous state was saved, so save_network_stat still
		// sees the original connection type.
		WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		if (wifi.isWifiEnabled() == false) {
			wifi.setWifiEnabled(true);
		}

		// bblist defaults to the selected entry and is replaced below by the bookmarked one on a
		// fresh start; the final choice supplies the SSID given to wifiApManager.
		if (dataManager.getBbLists().size() != 0) {
			int temp = dataManager.getSelectBB();
			bblist = dataManager.getBbLists().get(temp);
		}

		// On a fresh start with a bookmark set, this goes straight to the bookmarked entry. If its
		// version file lists newer firmware and the firmware file is already under APP_GET_PATH,
		// the upgrade dialog is offered. Otherwise InitActivity opens when the firmware is at
		// least 2.0.0.0.
		if (savedInstanceState == null) {
			if (dataManager.isBookmark() == true) {
				int index = dataManager.getBookmark();
				bblist = dataManager.getBbLists().get(index);

				g_fw_version = bblist.getVersion();

				if (load_version(bblist.getVersion(),bblist.bbName,bblist.fwprefix) && check_fw_file_exsist(bblist.bbName,bblist.fwprefix))
					visible_upgButton = true;
				else
					visible_upgButton = false;

				if (visible_upgButton) {
					// Button 1 declines the upgrade but still connects if check_fw_version passes;
					// button 2 removes WS_ configurations and opens UpdateDownActivity with EX
					// false.
					Gdialog = new GeeviewDialog(this, 2, new onClickCustomButton(){
						@Override
						public void onClickButton(int bindex) {
							switch(bindex){
							case 1:
								if (check_fw_version(g_fw_version)) {
									startActivity(new Intent(context, InitActivity.class));
								}
								break;
							case 2:
								deleteWifiAll();
								Intent intent = new Intent(context, UpdateDownActivity.class);
								intent.putExtra("EX", false);
								startActivity(intent);
								break;
							}
						}
					});
					Gdialog.set_title((String)getText(R.string.Fw_Upgrade_Title));
					Gdialog.set_message((String)getText(R.string.Fw_Upgrade_Msg));
					Gdialog.setCancelable(false);
					Gdialog.set_btn1_name((String)getText(R.string.App_Upgrade_No));
					Gdialog.set_btn2_name((String)getText(R.string.App_Upgrade_Yes));
					Gdialog.show();
				}
				else {
					if (check_fw_version(g_fw_version)) {
						startActivity(new Intent(context, InitActivity.class));
					}
				}
			}
			else if (dataManager.getNoticeRetry() == false && getResources().getConfiguration().locale.toString().equalsIgnoreCase("ko_KR")) {
				startActivity(new Intent(context, NoticeActivity.class));
			}
		}

		wifiApManager = WifiApManager.getInstance(this);
		// register the SSID of the selected (or bookmarked) BB
		if (bblist != null && bblist.bbSSID != null) {
			wifiApManager.setSSID(bblist.bbSSID);
		}

		// GeeviewHandler must exist before onResume hands it to Limit_timer and wifiApManager.
		create_handler();

		if( bblist != null ) {
			Log.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] "+ bblist.getVersion().getVersion());
			// Unlike the other checks, this one wants the firmware file to be absent: a newer
			// version listed with no local file leads to the download dialog below.
			if (load_version(bblist.getVersion(),bblist.bbName,bblist.fwprefix)  && !check_fw_file_exsist(bblist.bbName,bblist.fwprefix))
				visible_upgButton = true;
			else
				visible_upgButton = false;
		}

		if (visible_upgButton) {
			Protocol.VERSION_INFO my = dataManager.getBbLists().get(dataManager.getSelectBB()).getVersion();
			Log.i(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] "+ my.getVersion());

			// Button 1 only closes the dialog; button 2 removes WS_ configurations and opens
			// UpdateDownActivity with EX true.
			Gdialog = new GeeviewDialog(this, 2, new onClickCustomButton(){
				public void onClickButton(int index) {
					Log.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] "+ index);

					switch(index){
					case 1:
						Gdialog.dismiss();
						break;
					case 2:
						deleteWifiAll();
						Intent intent = new Intent(context, UpdateDownActivity.class);
						intent.putExtra("EX", true);
						startActivity(intent);
						break;
					}
				}
			});
			Gdialog.set_title((String)getText(R.string.Fw_Download_Title));
			Gdialog.set_message((String)getText(R.string.Fw_Download_Msg));
			Gdialog.set_btn1_name((String)getText(R.string.App_Upgrade_No));
			Gdialog.set_btn2_name((String)getText(R.string.App_Download_Yes));
			Gdialog.show();
		}
		else {
			// With nothing to download, the one-shot connect attempt and the Wi-Fi setting check
			// run at once.
			wifiApManager.connect_oneshot();
			checkWifiSetting();
		}
	}

	/**
	 * 메뉴얼 파일 체크해서 각 BB의 매뉴얼 이름에 넣어주자.
	 */
	private void check_manual_file() {
		final StringBuffer furl = new StringBuffer(Globals.APP_GET_PATH);
		// Accepts any name ending in "pdf", with or without a dot before it.
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				if( filename.endsWith("pdf") ) {
					return true;
				}
				else {
					return false;
				}
			}
		};

		File path = new File( furl.toString() );
		File[] files = path.listFiles( filter );
		if( files != null ) {
			// The locale string maps to a tag: ko_KR gives "ko", ja_JP gives "jp", anything else
			// gives "en".
			String str_language = String.valueOf(getResources().getConfiguration().locale.toString());
			String language = null;
			if (str_language.equalsIgnoreCase("ko_KR")) language = MANUAL_KO;
			else if(str_language.equalsIgnoreCase("ja_JP")) language = MANUAL_JP;
			else language = MANUAL_EN;

			if (dataManager.getBbLists().size() > 0) {
				for (int i = 0; i < dataManager.getBbLists().size(); i++) {

					BBListInfo bblist = dataManager.getBbLists().get(i);

					String model = null;
					String sub_locale = null;
					// Entries without a firmware prefix are matched against file names containing
					// "G3000".
					if (bblist.getFWPreFix() == null) model = "G3000";
					else model = bblist.getFWPreFix();
					LOGS.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] "+ model);

					// Cleared first, so an entry whose manual file has disappeared does not keep a
					// stale path.
					bblist.cleanManualName();
					for (int z = 0; z < files.length; z++) {
						// When the locale string contains "en", the first PDF whose name contains
						// the model wins, with no language test.
						if (getResources().getConfiguration().locale.toString().contains("en")) {
							if( files[z].getName().contains(model) ) {
								LOGS.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] "+ files[z].getName()+" available");
								bblist.setManualName(path + "/" + files[z].getName());
								break;
							}
						}
						else {
							// For other locales, a file naming both the model and the language
							// wins at once. A model file containing "en" is kept as a fallback and
							// applied only on the last file. With ja_JP and files G3000_en.pdf
							// then G3000_jp.pdf, the first becomes the fallback and the second is
							// chosen; with only G3000_en.pdf, the fallback is applied on that
							// single pass.
							if (files[z].getName().contains(model) && files[z].getName().contains(language)) {
								LOGS.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] "+ files[z].getName()+" available");
								bblist.setManualName(path + "/" + files[z].getName());
								break;
							}
							else if(files[z].getName().contains(model) && files[z].getName().contains("en")) {
								sub_locale = path + "/" + files[z].getName();
							}
							if(z == files.length -1 && sub_locale != null) {
								bblist.setManualName(sub_locale);
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 펌웨어 버전이 2.0.0.0 미만이면 안내 대화상자를 띄우고 false를 돌려준다.
	 */
	private boolean check_fw_version(Protocol.VERSION_INFO fw_ver) {
		boolean ret = true;

		Protocol.VERSION_INFO app_ver = make_version("2.0.0.0");
		if (!compVersion1(fw_ver, app_ver)) {
			// Both buttons carry the same label and the callback takes no action, so the dialog
			// only informs; callers skip InitActivity when this returns false.
			Gdialog = new GeeviewDialog(this, 1, new onClickCustomButton(){
				@Override
				public void onClickButton(int index) {
					Log.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] "+ index);
					switch(index){
					case 1:
						break;
					case 2:
						break;
					}
				}
			});
			Gdialog.set_title((String)getText(R.string.Check_FW_Title));
			Gdialog.set_message((String)getText(R.string.Check_FW_Msg));
			Gdialog.set_btn1_name((String)getText(R.string.Check_FW_OK));
			Gdialog.set_btn2_name((String)getText(R.string.Check_FW_OK));
			Gdialog.show();

			ret = false;
		}

		return ret;
	}

	/**
	 * Cpu가 NEON을 지원하는 지 테스트 하기 위해서.
	 * 처음 20줄 중 neon이 들어간 줄이 있으면 true를 돌려준다.
	 * @return
	 */
	public static boolean GetSupportNeon() {
		RandomAccessFile reader = null;
		// A "neon" mention past the twentieth line, such as one in a later processor block, is not
		// seen.
		int retry = 20;

		try {
			reader = new RandomAccessFile("/proc/cpuinfo", "r");

			// Returns false when the file is empty, cannot be opened or names no neon.
			while (retry-- > 0) {
				String load = reader.readLine();

				if (load == null) {
					break;
				}
				if (load.contains("neon")) {
					reader.close();
					return true;
				}
			}
			reader.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		} 

		return false;
	}

	/**
	 * /proc/cpuinfo의 BogoMIPS 항목 수로 코어 수를 센다.
	 * @return
	 */
	public static int GetCoreCount() {
		RandomAccessFile reader = null;
		int coreCount = 0;
		// Processors whose BogoMIPS lines lie beyond the twentieth line are not counted, and an
		// IOException returns whatever count was reached.
		int retry = 20;

		try {
			reader = new RandomAccessFile("/proc/cpuinfo", "r");

			// 최대 20줄까지 읽자.
			while (retry-- > 0) {
				String load = reader.readLine();

				if (load == null) {
					break;
				}
				// Count the number of keys "BogoMIPS"
				if (load.contains("BogoMIPS")) {
					coreCount++;
				}
			}
			reader.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		} 

		return coreCount;
	}

	/**
	 * get total RAM size from the first line of /proc/meminfo
	 * @return
	 */
	public static int GetTotalRAM() {
		RandomAccessFile reader = null;
		String load = null;
		int i, idx, start, end;
		String s_temp;

		try {
			reader = new RandomAccessFile("/proc/meminfo", "r");
			load = reader.readLine();
			reader.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		} 

		// The number is located by digit positions. start is the smallest index above 0 of any
		// digit 1 to 9, and end is the largest index of any digit 0 to 9. For "MemTotal:
		// 1885312 kB", start lands on the first 1 and end on the final 2.
		start = load.length();
		for (i = 1; i < 10; i ++) {
			s_temp = Integer.toString(i);
			idx = load.indexOf(s_temp);
			// idx > 0 skips both position 0 and the -1 that indexOf returns for an absent digit.
			if (idx > 0 && start > idx)
				start = idx;
		}		
		end = start;		
		for (i = 0; i < 10; i ++) {
			s_temp = Integer.toString(i);
			idx = load.lastIndexOf(s_temp);
			if (idx > 0 && end < idx)
				end = idx;
		}
		// substring's end bound is exclusive, hence end+1; the example above yields "1885312", and
		// parseInt throws NumberFormatException if a non-digit lies between start and end.
		load = load.substring(start, end+1);
		return Integer.parseInt(load);
	}

	/**
	 * Records the current network type, plus the SSID from getConnectionInfo when on Wi-Fi; that
	 * SSID may carry surrounding quotes, which connectWifi strips before comparing.
	 */
	private void save_network_stat() {
		switch (getNetType(context)) {
		case NET_TYPE_NONE:
			Log.w(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] none");
			dataManager.set_save_network(NET_TYPE_NONE);
			break;
		case NET_TYPE_WIFI:
			Log.w(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] wifi");
			WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiinfo = wifi.getConnectionInfo();
			dataManager.set_save_networkSSID(wifiinfo.getSSID());
			dataManager.set_save_network(NET_TYPE_WIFI);
			break;
		case NET_TYPE_3G:
			Log.w(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] 3g");
			dataManager.set_save_network(NET_TYPE_3G);
			break;
		}
	}

	/**
	 * initLoading must run first, because the thread started by thread_shutdown posts to
	 * loadingHandler, which initLoading creates.
	 */
	private void load_network_stat() {
		initLoading();
		thread_shutdown();
	}

	/**
	 * 
	 * @param mContext
	 * @return true or false
	 */
	private boolean getWifiState(Context mContext){
		// A null NetworkInfo, as on a device without that network type, counts as disconnected.
		NetworkInfo mWifi = ((ConnectivityManager)mContext.getSystemService(mContext.CONNECTIVITY_SERVICE))
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(mWifi == null)
			return false;
		return(mWifi.isConnected());
	}

	/**
	 * 
	 * @param mContext
	 * @return true or false
	 */
	private boolean get3GState(Context mContext){
		ConnectivityManager cm = ((ConnectivityManager)mContext.getSystemService (mContext.CONNECTIVITY_SERVICE));
		NetworkInfo mMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mMobile != null)
			return mMobile.isConnected();
		else
			return false;
	}

	/**
	 * get current network type
	 * @param mContext
	 * @return NetType
	 */
	public int getNetType(Context mContext){
		// Wi-Fi takes precedence when both Wi-Fi and mobile report connected.
		int nNetType = NET_TYPE_NONE;
		if(getWifiState(mContext)) {
			nNetType = NET_TYPE_WIFI;
		}
		else if(get3GState(mContext)) {
			nNetType = NET_TYPE_3G;
		}
		return nNetType;
	}

	@Override
	public void onBackPressed() {
		LOGS.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] ");

		deleteWifiAll();
		load_network_stat();
	}

	@Override
	public void finish() {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		super.finish();

		// Cleanup runs after super.finish: WS_ configurations are removed, the dialog is dismissed
		// and both dataManager sockets are disconnected if present.
		deleteWifiAll();

		if ( Gdialog != null ) {
			Gdialog.dismiss();
		}
		if (dataManager.getManagerSocket() != null) {
			dataManager.getManagerSocket().disconnection();
		}
		if (dataManager.getStreamSocket() != null) {
			dataManager.getStreamSocket().disconnection();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.startactivity, menu);
		return true;
	}

	@Override
	protected void onRestart() {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Log.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");

		// Access point enable and scan run on every resume, and a new Limit_timer replaces the one
		// stopped in onPause.
		networkManager.ap_enable(this);
		networkManager.ap_scan(this);

		limit_timer = new Limit_timer(GeeviewHandler, 300);
		limit_timer.execute();

		dataManager.set_auto_disconnect(false);
		dataManager.set_InitailizeActivity(false);

		// The checkbox mirrors the notice retry flag: retry true shows it unchecked, retry false
		// checks and hides it, and onPause writes the flag back from the checkbox. Outside ko_KR
		// it stays hidden.
		if (dataManager.getNoticeRetry()) {
			checkbox_popup.setChecked(false);
			checkbox_popup.setVisibility(View.VISIBLE);
		}
		else {
			checkbox_popup.setChecked(true);
			checkbox_popup.setVisibility(View.GONE);
		}
		if (!getResources().getConfiguration().locale.toString().equalsIgnoreCase("ko_KR")) {
			checkbox_popup.setVisibility(View.GONE);
		}

		// The counter is one-based, so selected index 1 of three entries shows "2/3".
		if (dataManager.getBbLists().size() > 0) {
			int index = dataManager.getSelectBB();
			BBListInfo bblist = dataManager.getBbLists().get(index);
			if (load_version(bblist.getVersion(),bblist.bbName,bblist.fwprefix)  && check_fw_file_exsist(bblist.bbName,bblist.fwprefix))
				visible_upgButton = true;
			else
				visible_upgButton = false;

			prevButton.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.VISIBLE);

			text_selected_item.setText(getText(R.string.Start_modelname) + " " + bblist.bbName + "   " + bblist.bbNickname);
			text_total_num.setText(String.valueOf(index + 1) + "/" + dataManager.getBbLists().size());

			selectImage.setImageResource(getModelImageResource(bblist.bbName));
			dataManager.setSelectBB(index);
		}
		else {
			prevButton.setVisibility(View.INVISIBLE);
			nextButton.setVisibility(View.INVISIBLE);

			// Both locale branches show the same no-list dialog: button 1 restores the saved
			// network and exits through load_network_stat, and button 2 opens ListActivity; only
			// the ko_KR branch dismisses an earlier dialog first.
			if (getResources().getConfiguration().locale.toString().equalsIgnoreCase("ko_KR")) {
				if ( Gdialog != null ) {
					Gdialog.dismiss();
				}
				Gdialog = new GeeviewDialog(this, 2, new onClickCustomButton(){
					public void onClickButton(int index) {
						Log.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] "+ index);

						switch(index){
						case 1:
							load_network_stat();
							break;
						case 2:
							startActivity(new Intent(context, ListActivity.class));
							break;
						}
					}
				});
				Log.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] ");
				Gdialog.set_title((String)getText(R.string.Dialog_No_List_Title));
				Gdialog.set_message((String)getText(R.string.Dialog_No_List_Msg));
				Gdialog.set_btn1_name((String)getText(R.string.Dialog_No_List_No));
				Gdialog.set_btn2_name((String)getText(R.string.Dialog_No_List_Yes));
				Gdialog.show();
			}
			else {
				Gdialog = new GeeviewDialog(this, 2, new onClickCustomButton(){
					public void onClickButton(int index) {
						Log.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] "+ index);

						switch(index){
						case 1:
							load_network_stat();
							break;
						case 2:
							startActivity(new Intent(context, ListActivity.class));
							break;
						}
					}
				});
				Log.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] ");
				Gdialog.set_title((String)getText(R.string.Dialog_No_List_Title));
				Gdialog.set_message((String)getText(R.string.Dialog_No_List_Msg));
				Gdialog.set_btn1_name((String)getText(R.string.Dialog_No_List_No));
				Gdialog.set_btn2_name((String)getText(R.string.Dialog_No_List_Yes));
				Gdialog.show();
			}
		}

		super.onResume();
		// The receiver object is created once and reused; each resume registers it, and whichever
		// of onPause, onStop or onDestroy unregisters it also nulls apreceiver, so the others skip
		// it.
		if (wifiApManager != null) {
			if (apreceiver == null) {
				apreceiver = wifiApManager.create_ap_receiver();
			}
			registerReceiver(apreceiver, wifiApManager.create_intent());
			wifiApManager.ChangeMessageHandler(GeeviewHandler);
		}
	}

	@Override
	protected void onDestroy() {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		super.onDestroy();
		if ( Gdialog != null ) {
			Gdialog.dismiss();
		}
		if(wifiApManager != null && apreceiver != null) {
			unregisterReceiver(apreceiver);
			apreceiver = null;
		}
		if (limit_timer != null) {
			limit_timer.quit();
		}
		// Unregisters check only while conCheck_registered is still set.
		delete_conCheck_broadcast();
	}

	@Override
	protected void onPause() {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		// Re-arms the one-time Wi-Fi setting check for the next visit.
		try_once_wificheck = true;

		// A checked box stores retry false and an unchecked one true; saveInstanceData then
		// persists it with the rest of dataManager.
		if (checkbox_popup.isChecked()) {
			dataManager.setNoticeRetry(false);
		}
		else {
			dataManager.setNoticeRetry(true);
		}
		dataManager.saveInstanceData(context);

		super.onPause();
		if ( Gdialog != null ) {
			Gdialog.dismiss();
		}
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		if (loadingDialogHelp != null) {
			loadingDialogHelp.dismiss();
		}
		if(wifiApManager != null && apreceiver != null) {
			unregisterReceiver(apreceiver);
			apreceiver = null;
		}
		if (limit_timer != null) {
			limit_timer.quit();
		}
	}

	@Override
	protected void onStop() {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		super.onStop();
		if ( Gdialog != null ) {
			Gdialog.dismiss();
		}
		if(wifiApManager != null && apreceiver != null) {
			unregisterReceiver(apreceiver);
			apreceiver = null;
			GeeviewHandler = null;
		}
		if (limit_timer != null) {
			limit_timer.quit();
		}
	}

	private void setListener() {
		// Each area acts on ACTION_DOWN, tinting itself and running its action, and clears the
		// tint on ACTION_UP.
		add_layout.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(Color.rgb(239, 110, 101));

					// checkWifiSetting may open Notice1Activity instead and return false, in which
					// case the list screen is not opened.
					if (checkWifiSetting())
						startActivity(new Intent(context, ListActivity.class));

				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(Color.TRANSPARENT);
				}
				return false;
			}
		});

		con_layout.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(Color.rgb(239, 110, 101));

					// Connecting needs at least one entry and a passing Wi-Fi setting check; the
					// state is saved before InitActivity or a dialog takes over.
					if (dataManager.getBbLists().size() > 0 && checkWifiSetting()) {
						dataManager.saveInstanceData( context );
						int index = dataManager.getSelectBB();
						BBListInfo bblist = dataManager.getBbLists().get(index);

						g_fw_version = bblist.getVersion();
						if (load_version(bblist.getVersion(),bblist.bbName,bblist.fwprefix)  && check_fw_file_exsist(bblist.bbName,bblist.fwprefix))
							visible_upgButton = true;
						else
							visible_upgButton = false;

						if (visible_upgButton) {
							Gdialog = new GeeviewDialog(context, 2, new onClickCustomButton(){
								@Override
								public void onClickButton(int index) {
									Log.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] "+ index);
									switch(index){
									case 1:
										if (check_fw_version(g_fw_version))
											startActivity(new Intent(context, InitActivity.class));
										break;
									case 2:
										deleteWifiAll();
										Intent intent = new Intent(context, UpdateDownActivity.class);
										intent.putExtra("EX", false);
										startActivity(intent);
										break;
									}
								}
							});
							Gdialog.set_title((String)getText(R.string.Fw_Upgrade_Title));
							Gdialog.set_message((String)getText(R.string.Fw_Upgrade_Msg));
							Gdialog.set_btn1_name((String)getText(R.string.App_Upgrade_No));
							Gdialog.set_btn2_name((String)getText(R.string.App_Upgrade_Yes));
							Gdialog.setCancelable(false);
							Gdialog.show();
						}
						else {
							if (check_fw_version(g_fw_version))
								startActivity(new Intent(context, InitActivity.class));
						}
					}
				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(Color.TRANSPARENT);
				}
				return false;
			}
		});

		// Asks for confirmation in a non-cancelable dialog before removing the selected entry.
		del_layout.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(Color.rgb(239, 110, 101));

					limit_timer.timeinit();
					Gdialog = new GeeviewDialog(context, 2, new onClickCustomButton(){
						public void onClickButton(int index) {
							switch(index){
							case 1:
								Gdialog.dismiss();
								break;
							case 2:
								// The bookmark index is adjusted before removal: a bookmark on the
								// selected entry is cleared, and one after it shifts down by one.
								// Bookmark 3 with selection 1 becomes bookmark 2 once entry 1 is
								// removed.
								if (dataManager.getBbLists().size() > 0) {
									if (dataManager.isBookmark() == true) {
										int temp = dataManager.getBookmark();
										if( temp == dataManager.getSelectBB()) {
											dataManager.setBookmark(false, 0);
										}
										if( dataManager.getSelectBB() < temp) {
											dataManager.setBookmark(true, temp - 1);
										}
									}

									// Removing the only entry hides the arrows and replaces the
									// confirmation with the non-cancelable no-list dialog.
									if (dataManager.getBbLists().size() == 1) {
										prevButton.setVisibility(View.INVISIBLE);
										nextButton.setVisibility(View.INVISIBLE);

										dataManager.getBbLists().remove(0);
										dataManager.saveInstanceData( context );

										if (getResources().getConfiguration().locale.toString().equalsIgnoreCase("ko_KR")) {
											Gdialog.dismiss();
											Gdialog = new GeeviewDialog(context, 2, new onClickCustomButton(){
												public void onClickButton(int index) {
													switch(index){
													case 1:
														load_network_stat();
														break;
													case 2:
														startActivity(new Intent(context, ListActivity.class));
														break;
													}
												}
											});
											Log.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] ");
											Gdialog.set_title((String)getText(R.string.Dialog_No_List_Title));
											Gdialog.set_message((String)getText(R.string.Dialog_No_List_Msg));
											Gdialog.setCancelable(false);
											Gdialog.set_btn1_name((String)getText(R.string.Dialog_No_List_No));
											Gdialog.set_btn2_name((String)getText(R.string.Dialog_No_List_Yes));
											Gdialog.show();
										}
										else {
											Gdialog.dismiss();
											Gdialog = new GeeviewDialog(context, 2, new onClickCustomButton(){
												public void onClickButton(int index) {
													switch(index){
													case 1:
														load_network_stat();
														break;
													case 2:
														startActivity(new Intent(context, ListActivity.class));
														break;
													}
												}
											});
											Log.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] ");
											Gdialog.set_title((String)getText(R.string.Dialog_No_List_Title));
											Gdialog.set_message((String)getText(R.string.Dialog_No_List_Msg));
											Gdialog.setCancelable(false);
											Gdialog.set_btn1_name((String)getText(R.string.Dialog_No_List_No));
											Gdialog.set_btn2_name((String)getText(R.string.Dialog_No_List_Yes));
											Gdialog.show();
										}
									}
									else {
										// After the selected entry is removed, the selection
										// resets to the first entry and the counter shows one over
										// the new size, such as "1/2" after deleting from three.
										int index2 = dataManager.getSelectBB();
										dataManager.getBbLists().remove(index2);
										dataManager.saveInstanceData( context );

										dataManager.setSelectBB(0);
										BBListInfo bblist = dataManager.getBbLists().get(0);

										if (load_version(bblist.getVersion(),bblist.bbName,bblist.fwprefix)  && check_fw_file_exsist(bblist.bbName, bblist.fwprefix))
											visible_upgButton = true;
										else
											visible_upgButton = false;

										text_selected_item.setText(getText(R.string.Start_modelname) + " " + bblist.bbName + "   " + bblist.bbNickname);
										text_total_num.setText(String.valueOf(1) + "/" + dataManager.getBbLists().size());

										selectImage.setImageResource(getModelImageResource(bblist.bbName));
										dataManager.saveInstanceData( context );
									}
								}
								break;
							}
						}
					});
					Gdialog.set_title((String)getText(R.string.Dialog_Delete_Title));
					Gdialog.set_message((String)getText(R.string.Dialog_Delete_Msg));
					Gdialog.set_btn1_name((String)getText(R.string.Dialog_No_List_No));
					Gdialog.set_btn2_name((String)getText(R.string.Dialog_No_List_Yes));
					Gdialog.setCancelable(false);
					Gdialog.show();
				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(Color.TRANSPARENT);
				}
				return false;
			}
		});

		// Opens InitSetupActivity under the same conditions as the connect area.
		set_layout.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(Color.rgb(239, 110, 101));

					if (dataManager.getBbLists().size() > 0 && checkWifiSetting()) {
						dataManager.saveInstanceData( context );
						startActivity(new Intent(context, InitSetupActivity.class));
					}
				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(Color.TRANSPARENT);
				}
				return false;
			}
		});

		help_layout.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(Color.rgb(239, 110, 101));

					String filename;
					// With an empty list, manual_file keeps whatever path an earlier touch set.
					if (dataManager.getBbLists().size() > 0) {
						if (dataManager.getBbLists().get(dataManager.getSelectBB()).getManualName() != null) {
							filename = dataManager.getBbLists().get(dataManager.getSelectBB()).getManualName();
							manual_file = new File( filename );
							LOGS.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] "+ manual_file);
							LOGS.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] "+ dataManager.getBbLists().get(dataManager.getSelectBB()).getFWPreFix());
						}
						else manual_file = null;
					}

					// isFile fails for a path that no longer exists, so the dialog falls back to
					// the variant without the manual button.
					if(manual_file != null && manual_file.isFile()) {
						// Button 1 opens the PDF through ACTION_VIEW with type application/pdf;
						// button 2 opens the dialer.
						Gdialog = new GeeviewDialog(context, 2, new onClickCustomButton(){
							public void onClickButton(int index) {
								Log.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] "+ index);
								switch(index){
								case 1:
									Intent intent = new Intent();
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.setAction(android.content.Intent.ACTION_VIEW);
									intent.setDataAndType(Uri.fromFile(manual_file), "application/pdf");
									LOGS.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] /------------------------------");
									// A device with no PDF viewer raises
									// ActivityNotFoundException, which is only logged.
									try {
										startActivity(intent);
									} catch (ActivityNotFoundException e) {
										e.printStackTrace();
									}
									break;
								case 2:
									Uri phoneuri = Uri.parse("tel:555-0100"); 
									Intent intent2 = new Intent(Intent.ACTION_DIAL, phoneuri);
									startActivity(intent2);
									break;
								}
							}
						});

						Gdialog.set_title((String)getText(R.string.startactivity_icon_help));
						Gdialog.set_message((String)getText(R.string.startactivity_help_button_long));
						Gdialog.set_btn1_name((String)getText(R.string.startactivity_show_manual));
						Gdialog.set_btn2_name((String)getText(R.string.helpactivity_btn1));
						Gdialog.setCancelable(true);
						Gdialog.show();
					}
					else {
						Gdialog = new GeeviewDialog(context, 2, new onClickCustomButton(){
							public void onClickButton(int index) {
								Log.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] "+ index);
								switch(index){
								case 1:
									Gdialog.dismiss();
									break;
								case 2:
									Uri phoneuri = Uri.parse("tel:555-0100"); 
									Intent intent2 = new Intent(Intent.ACTION_DIAL, phoneuri);
									startActivity(intent2);
									break;
								}
							}
						});

						Gdialog.set_title((String)getText(R.string.startactivity_icon_help));
						Gdialog.set_message((String)getText(R.string.startactivity_help_button_short));
						Gdialog.set_btn1_name((String)getText(R.string.Upgrade_No));
						Gdialog.set_btn2_name((String)getText(R.string.Upgrade_Yes));
						Gdialog.setCancelable(true);
						Gdialog.show();
					}


				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(Color.TRANSPARENT);
				}
				return false;
			}
		});

		prevButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				limit_timer.timeinit();

				// DELETE_BB serves as a count here: the arrows act only when two or more entries
				// exist.
				final int DELETE_BB = 2;
				if (dataManager.getBbLists().size() >= DELETE_BB) {
					int index = dataManager.getSelectBB();
					// Moving back from index 0 wraps to the last entry; with three entries the
					// counter goes from "1/3" to "3/3".
					if (index == 0) {
						index = dataManager.getBbLists().size() - 1;

						BBListInfo bblist = dataManager.getBbLists().get(index);
						if (load_version(bblist.getVersion(),bblist.bbName,bblist.fwprefix)  && check_fw_file_exsist(bblist.bbName,bblist.fwprefix))
							visible_upgButton = true;
						else
							visible_upgButton = false;

						text_selected_item.setText(getText(R.string.Start_modelname) + " " + bblist.bbName + "   " + bblist.bbNickname);
						int temp_index = index + 1;
						text_total_num.setText(String.valueOf(temp_index) + "/" + dataManager.getBbLists().size());

						selectImage.setImageResource(getModelImageResource(bblist.bbName));
						dataManager.setSelectBB(index);
					}
					else {
						index = index - 1;
						BBListInfo bblist = dataManager.getBbLists().get(index);

						if (load_version(bblist.getVersion(),bblist.bbName,bblist.fwprefix)  && check_fw_file_exsist(bblist.bbName,bblist.fwprefix))
							visible_upgButton = true;
						else
							visible_upgButton = false;

						text_selected_item.setText(getText(R.string.Start_modelname) + " " + bblist.bbName + "   " + bblist.bbNickname);
						int temp_index = index + 1;
						text_total_num.setText(String.valueOf(temp_index) + "/" + dataManager.getBbLists().size());

						selectImage.setImageResource(getModelImageResource(bblist.bbName));
						dataManager.setSelectBB(index);
					}
				}
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				limit_timer.timeinit();

				final int DELETE_BB = 2;
				if (dataManager.getBbLists().size() >= DELETE_BB) {
					int index = dataManager.getSelectBB();
					// index + 2 > size holds only for the last index, so the selection wraps to 0.
					// With three entries, index 2 gives 4 > 3 and wraps, while index 1 gives 3 and
					// advances to 2.
					if ((index + DELETE_BB) > dataManager.getBbLists().size()) {
						index = 0;
						BBListInfo bblist = dataManager.getBbLists().get(index);

						if (load_version(bblist.getVersion(),bblist.bbName,bblist.fwprefix)  && check_fw_file_exsist(bblist.bbName,bblist.fwprefix))
							visible_upgButton = true;
						else
							visible_upgButton = false;

						text_selected_item.setText(getText(R.string.Start_modelname) + " " + bblist.bbName + "   " + bblist.bbNickname);
						int temp_index = index + 1;
						text_total_num.setText(String.valueOf(temp_index) + "/" + dataManager.getBbLists().size());

						selectImage.setImageResource(getModelImageResource(bblist.bbName));
						dataManager.setSelectBB(index);
					}
					else {
						index = index + 1;
						BBListInfo bblist = dataManager.getBbLists().get(index);
						if (load_version(bblist.getVersion(),bblist.bbName,bblist.fwprefix)  && check_fw_file_exsist(bblist.bbName,bblist.fwprefix))
							visible_upgButton = true;
						else
							visible_upgButton = false;

						text_selected_item.setText(getText(R.string.Start_modelname) + " " + bblist.bbName + "   " + bblist.bbNickname);
						int temp_index = index + 1;
						text_total_num.setText(String.valueOf(temp_index) + "/" + dataManager.getBbLists().size());

						selectImage.setImageResource(getModelImageResource(bblist.bbName));
						dataManager.setSelectBB(index);
					}
				}
			}
		});

		// Behaves like the connect area but does not save instance data first.
		selectImage.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// With no bb registered there is nothing to connect to.
				if (dataManager.getBbLists().size() == 0) {
					return;
				}
				int index = dataManager.getSelectBB();
				BBListInfo bblist = dataManager.getBbLists().get(index);

				g_fw_version = bblist.getVersion();

				// A failed check leaves the user on Notice1Activity and connects nothing.
				if (!checkWifiSetting()) {
					LOGS.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] ");
				}
				else {
					if (load_version(bblist.getVersion(),bblist.bbName,bblist.fwprefix) 
							&& check_fw_file_exsist(bblist.bbName,bblist.fwprefix)) { 
						visible_upgButton = true;
						LOGS.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] ");
					}
					else {
						visible_upgButton = false;
						LOGS.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] ");
					}

					LOGS.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] ");
					if (visible_upgButton) {
						LOGS.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] ");
						Gdialog = new GeeviewDialog(context, 2, new onClickCustomButton(){
							@Override
							public void onClickButton(int index) {
								Log.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] "+ index);
								switch(index){
								case 1:
									if (check_fw_version(g_fw_version))
										startActivity(new Intent(context, InitActivity.class));
									break;
								case 2:
									deleteWifiAll();
									Intent intent = new Intent(context, UpdateDownActivity.class);
									intent.putExtra("EX", false);
									startActivity(intent);
									break;
								}
							}
						});
						Gdialog.set_title((String)getText(R.string.Fw_Upgrade_Title));
						Gdialog.set_message((String)getText(R.string.Fw_Upgrade_Msg));
						Gdialog.setCancelable(false);
						Gdialog.set_btn1_name((String)getText(R.string.App_Upgrade_No));
						Gdialog.set_btn2_name((String)getText(R.string.App_Upgrade_Yes));
						Gdialog.show();
					}
					else {
						LOGS.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] ");
						if (check_fw_version(g_fw_version))
							startActivity(new Intent(context, InitActivity.class));
					}
				}
			}
		});
	}

	private void setLayout() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display devDisplay = wm.getDefaultDisplay();

		int height, width;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
			height = devDisplay.getHeight();
			width = devDisplay.getWidth();
		}
		else {
			Point size = new Point();
			devDisplay.getSize(size);

			height = size.y;
			width = size.x;
		}

		LinearLayout layout = (LinearLayout) findViewById(R.id.Center_layout);

		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) selectImage.getLayoutParams();

		// Sizes the image to half the width and 45 percent of the height: a 1080 by 1920 display
		// gives 540 by 864.
		param.width = (int) (width * 0.50);
		param.height = (int) (height * 0.45);
		LOGS.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] Set " + param.width + " * " + param.height);

		selectImage.setLayoutParams(param);
	}

	/*
	 * 저장해 둔 Wi-Fi에 다시 연결되면 로딩을 끝내도록 리시버를 등록한다.
	 */
	protected void create_conCheck_broadcast() {
		// Flag set before registration so delete_conCheck_broadcast knows to unregister.
		conCheck_registered = true;    
		con = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// Ends the loading state when Wi-Fi reconnects to an SSID that contains the saved one, by
		// posting LOADING_END to loadingHandler.
		check = new BroadcastReceiver() {
			WifiManager wifi;

			{
				// WifiManager is looked up once, when the receiver is built.
				wifi = (WifiManager) getSystemService(WIFI_SERVICE);
			}
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				String action = arg1.getAction();
				if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
					NetworkInfo wifiNetwork = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if (wifiNetwork.isConnected()) {
						WifiInfo info = wifi.getConnectionInfo();
						if (info.getSSID().contains(dataManager.get_save_networkSSID())) {
							if (loadingHandler != null) {
								Message msg = loadingHandler.obtainMessage();
								msg.arg1 = LOADING_END;
								loadingHandler.sendMessage(msg);
							}
						}
					}
				}
			}

		};
		Log.w(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] register receiver");
		registerReceiver(check, intentFilter);
	}

	protected void delete_conCheck_broadcast() {
		if (check != null && conCheck_registered == true) {
			conCheck_registered = false;
			unregisterReceiver(check);
		}
	}

	/**
	 * Reconnects to the SSID saved by save_network_stat, read from dataManager.
	 */
	protected boolean connectWifi(String ssid) {
		boolean ret = false;

		Log.w(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");

		WifiManager wfMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wfMgr.getConnectionInfo();
		if (info != null) {
			if (info.getSSID() != null && dataManager.get_save_networkSSID() != null) {
				// Disconnects only when the phone is on a different network.
				if (!info.getSSID().equals(dataManager.get_save_networkSSID())) {
					wfMgr.disconnect();
				}
				// -100 marks that no configured network matched.
				int netid = -100;		
				List<WifiConfiguration> configList = wfMgr.getConfiguredNetworks();
				if (configList != null) {
					for (WifiConfiguration wifiConfig : configList)
					{
						// Quotes are stripped on both sides, since configured SSIDs are stored
						// inside double quotes.
						if (wifiConfig.SSID.replaceAll("\"", "").equals(dataManager.get_save_networkSSID().replaceAll("\"", "")))
						{
							netid = wifiConfig.networkId; 
							break; 
						}
					}
					if (netid != -100)
						wfMgr.enableNetwork(netid, true);
					// ret becomes true once the configuration list was read, whether or not a
					// match was found.
					ret = true;
				}
			}
		}

		return ret;
	}

	/**
	 * 저장해 둔 네트워크 상태로 되돌린다.
	 */
	private void thread_shutdown() {
		// Runs off the main thread; messages reach loadingHandler, whose Looper is the one of the
		// thread that called initLoading.
		new Thread() {
			public void run() {
				LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + dataManager.get_save_network());
				switch (dataManager.get_save_network()) {
				// Without a saved Wi-Fi network, Wi-Fi is turned off and loading ends immediately.
				case NET_TYPE_NONE:
				case NET_TYPE_3G:
					WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
					if (wifi.isWifiEnabled() == true) {
						wifi.setWifiEnabled(false);
					}
					Message msg = loadingHandler.obtainMessage();
					msg.arg1 = LOADING_END;
					loadingHandler.sendMessage(msg);
					break;
				case NET_TYPE_WIFI:
					WifiManager wifi2 = (WifiManager)getSystemService(Context.WIFI_SERVICE);
					if (wifi2.isWifiEnabled() == false) {
						wifi2.setWifiEnabled(true);
					}
					// The receiver is registered before connectWifi so the connectivity change
					// from the reconnection is not missed; LOADING_END then comes from the
					// receiver.
					create_conCheck_broadcast();
					connectWifi(dataManager.get_save_networkSSID());	
					LOGS.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] " + dataManager.get_save_networkSSID());
					break;
				}
			}
		}.start();
	}

	/**
	 * Same restore as thread_shutdown but without the receiver: LOADING_END is posted right after
	 * the request and HelpActivity starts, so initLoading_help must have created
	 * loadingHelpHandler first.
	 */
	private void thread_loadwifi() {
		new Thread() {
			public void run() {
				LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
				switch (dataManager.get_save_network()) {
				case NET_TYPE_NONE:
				case NET_TYPE_3G:
					WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
					if (wifi.isWifiEnabled() == true) {
						wifi.setWifiEnabled(false);
					}
					break;
				case NET_TYPE_WIFI:
					WifiManager wifi2 = (WifiManager)getSystemService(Context.WIFI_SERVICE);
					if (wifi2.isWifiEnabled() == false) {
						wifi2.setWifiEnabled(true);
					}
					connectWifi(dataManager.get_save_networkSSID());
					break;
				}


				Message msg = loadingHelpHandler.obtainMessage();
				msg.arg1 = LOADING_END;
				loadingHelpHandler.sendMessage(msg);
				startActivity(new Intent(context, HelpActivity.class));
			}
		}.start();
	}

	private void initLoading() {
		loadingDialog = new ProgressDialog(context);
		loadingDialog.setMessage(getText(R.string.End_Application));
		// Cancelling, whether by the user or through LOADING_END below, finishes the activity.
		loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		loadingDialog.setCancelable(true);
		loadingDialog.show();

		// Handler(Callback) binds to the calling thread's Looper, so handleMessage runs there even
		// though the messages are posted from other threads.
		loadingHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.arg1) {
				case LOADING_END :
					loadingDialog.cancel();
					// The connectivity receiver is registered only on the Wi-Fi path of
					// thread_shutdown, so it is removed only then.
					if (dataManager.get_save_network() == NET_TYPE_WIFI) {
						delete_conCheck_broadcast();
					}
					break;
				}

				return false;
			}
		});
	}

	private void initLoading_help() {
		loadingDialogHelp = new ProgressDialog(context);
		loadingDialogHelp.setMessage(getText(R.string.End_Application));
		// Cancelling this dialog does nothing else, unlike the one in initLoading.
		loadingDialogHelp.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});
		loadingDialogHelp.setCancelable(true);
		loadingDialogHelp.show();

		loadingHelpHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.arg1) {
				case LOADING_END :
					loadingDialogHelp.cancel();
					break;
				}

				return false;
			}
		});
	}

	/**
	 * get image for model
	 * @param model_name
	 * @return ImageResource
	 */
	private int getModelImageResource(String model_name) {
		// Every model name maps to the same drawable.
		int imageRes = 0;

		imageRes = R.drawable.ws_6000hd;

		return imageRes;
	}

	/**
	 * check current version 
	 * @param oldVersion
	 * @return true or false
	 */
	private boolean load_version(Protocol.VERSION_INFO oldVersion, String bbName, String fwprefix) {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		LOGS.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] "+ bbName +" "+ fwprefix);
		if( !compVersion1( oldVersion, make_version("1.3.0.0") ) ) {
			Log.w("!!!!!!", new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + oldVersion.getVersion());
			return false;
		}
		String version = null;
		BufferedReader bufferReader;
		String txt_old_name = "version.txt";
		String txt_new_name = null;
		boolean new_txt_type = false;

		// "Classic Limited" uses version_G3000.txt with a flat g3000_ver= key, falling back to
		// version.txt when that file is empty.
		if ("Classic Limited".equalsIgnoreCase(bbName)) {
			String model_ver =  "g3000_ver=";
			txt_new_name = "version_G3000.txt";
			try {
				FileInputStream fis = new FileInputStream(Globals.APP_GET_PATH + txt_new_name);
				LOGS.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] new Version File! "+ Globals.APP_GET_PATH + txt_new_name);

				if (fis.available() <= 0) {
					LOGS.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] new Version File!");
					// 구 버전의 버전파일을 체크하자.
					fis = new FileInputStream(Globals.APP_GET_PATH + txt_old_name);
					LOGS.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] old Version File!" + Globals.APP_GET_PATH + txt_old_name);
				}
				bufferReader = new BufferedReader(new InputStreamReader(fis));

				String str;
				// Every line is scanned and the last line containing the key wins; the value is
				// cut at the key's length, so the key is expected at the start of the line.
				while (true) {
					str = bufferReader.readLine();
					if (str == null) {
						break;
					}
					if (str.length() > 0 && str.indexOf(model_ver) >= 0) {
						version = str.substring(model_ver.length());
					}
				}
				bufferReader.close();

				Protocol.VERSION_INFO new_version = make_version(version);

				return compVersion(new_version, oldVersion);
			} catch (IOException e) {
				// no version file: no upgrade
			}
			return false;
		}

		if (fwprefix == null || fwprefix.length() == 0 ) {
			return false;
		}

		try {
			FileInputStream fis;
			if (fwprefix != null) {
				// get the model's version file.
				txt_new_name = "version_" + bbName +".txt";
				// Opens version_<bbName>.txt; an empty file falls back to version.txt in the old
				// layout.
				fis = new FileInputStream(Globals.APP_GET_PATH + txt_new_name);
				LOGS.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] new Version File! "+ Globals.APP_GET_PATH + "version_"+fwprefix+".txt");
				new_txt_type = true;

				if (fis.available() <= 0) {
					LOGS.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] new Version File!");
					// 구 버전의 버전파일을 체크하자.
					fis = new FileInputStream(Globals.APP_GET_PATH + txt_old_name);
					LOGS.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] old Version File!" + Globals.APP_GET_PATH + txt_old_name);
					new_txt_type = false;
				}
			}
			else {
				// 구 버전의 버전파일을 체크하자.
				fis = new FileInputStream(Globals.APP_GET_PATH + txt_old_name);
				LOGS.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] old Version File!" + Globals.APP_GET_PATH + txt_old_name);
			}
			bufferReader= new BufferedReader(new InputStreamReader(fis));

			// get a version for firmware. 
			if (new_txt_type) {
				// The new layout reads version= from the [FIRMWARE] section, the old layout reads
				// ver= from the entry's own [bbName] section.
				version = read_iniFormat(bufferReader, "FIRMWARE", "version=");
			}
			else {
				version = read_iniFormat(bufferReader, bbName, "ver=");
			}
			LOGS.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] "+ version);
			LOGS.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] "+ oldVersion.getVersion());

			Protocol.VERSION_INFO new_version = make_version(version);

			return compVersion(new_version, oldVersion);

		} catch (IOException e){
			e.printStackTrace();
		} 
		return false;
	}

	private String read_iniFormat(BufferedReader bufferReader, String compare_str, String model_ver) {
		String str;
		String compare_str2 = "["+compare_str+"]";
		String model_str = model_ver;
		String version = null;
		try {
			// The outer loop keeps reading after a match, so a later section with the same header
			// replaces the earlier value.
			while (true) {
				str = bufferReader.readLine();
				if (str == null) {
					break;
				}
				if (str != null && str.length() > 0){
					if (compare_str2.equalsIgnoreCase(str)) {
						while (true) {
							str = bufferReader.readLine();
							if (str == null) {
								break;
							}
							// Any line containing "[" ends the section; that header line is
							// consumed here and is not itself tested by the outer loop.
							if (str.indexOf("[") >= 0){
								break;
							}

							if (str.indexOf(model_str) >= 0) {
								version = str.substring(model_str.length());
								break;
							}
						}
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return version;
	}

	/*
	 * compare new and old system version
	 * true : new > old
	 * false : new <= old
	 */
	public boolean compVersion(Protocol.VERSION_INFO newver, Protocol.VERSION_INFO oldver) {
		return((newver.getMajor() > oldver.getMajor()) || (newver.getMajor() == oldver.getMajor() && newver.getMinor() > oldver.getMinor())
				|| ((newver.getMajor() == oldver.getMajor()) && (newver.getMinor() == oldver.getMinor()) && newver.getPatch() > oldver.getPatch())
				|| ((newver.getMajor() == oldver.getMajor()) && (newver.getMinor() == oldver.getMinor()) && (newver.getPatch() == oldver.getPatch()) && (newver.getExt() > oldver.getExt())));
	}

	public boolean compVersion1(Protocol.VERSION_INFO newver, Protocol.VERSION_INFO oldver) {
		// Same order as compVersion, but the last clause also accepts full equality, which makes
		// it a greater-or-equal test.
		return((newver.getMajor() > oldver.getMajor()) || ((newver.getMajor() == oldver.getMajor()) && (newver.getMinor() > oldver.getMinor()))
				|| ((newver.getMajor() == oldver.getMajor()) && (newver.getMinor() == oldver.getMinor()) && newver.getPatch() > oldver.getPatch())
				|| ((newver.getMajor() == oldver.getMajor()) && (newver.getMinor() == oldver.getMinor()) && (newver.getPatch() == oldver.getPatch()) && (newver.getExt() > oldver.getExt()))
				|| ((newver.getMajor() == oldver.getMajor()) && (newver.getMinor() == oldver.getMinor()) && (newver.getPatch() == oldver.getPatch()) && (newver.getExt() == oldver.getExt())));
	}

	private Protocol.VERSION_INFO make_version(String version) {
		Protocol.VERSION_INFO temp_ver = new Protocol.VERSION_INFO() ; 
		int major = 0;
		int minor = 0;
		int patch = 0;
		int ext = 0;
		int index = 0;
		int des = 0;

		if (version != null && version.length() > 0) {
			des = version.indexOf('.');
			major = Integer.parseInt(version.substring(index, des));
			index = des + 1;
			des = version.indexOf('.', index);
			minor = Integer.parseInt(version.substring(index, des));
			index = des + 1;
			des = version.indexOf('.', index);
			patch = Integer.parseInt(version.substring(index, des));
			index = des + 1;
			ext = Integer.parseInt(version.substring(index));
		}

		temp_ver.setMajor(major);
		temp_ver.setMinor(minor);
		temp_ver.setPatch(patch);
		temp_ver.setExt(ext);

		return temp_ver;
	}

	/**
	 * delete all saved BB wifi configurations
	 */
	private void deleteWifiAll () {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		WifiManager wfMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> configList = wfMgr.getConfiguredNetworks();
		if (configList != null) {
			for (WifiConfiguration wifiConfig : configList) { 
				if (wifiConfig.SSID != null) {
					// Matches "WS_" anywhere in the stored SSID, quotes included.
					if (wifiConfig.SSID.contains("WS_")) {
						wfMgr.removeNetwork(wifiConfig.networkId); 
					}
				}
			}
			// saveConfiguration persists the removals.
			wfMgr.saveConfiguration();
		}
		else {
			LOGS.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] Failed delete Wifi!!");
		}
	}

	private void create_handler() {
		GeeviewHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.arg1) {
				case Connect_state.CONNECT_TIMEOVER:
					LOGS.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] " + msg.arg2);
					// An arg2 of 10 only stops further Wi-Fi checks and shows a toast; any other
					// value restores the network and finishes through load_network_stat.
					if (msg.arg2 == 10) {
						try_once_wificheck = false;
						Toast.makeText(context, R.string.Auto_Exit, Toast.LENGTH_LONG).show();
					}
					else {
						load_network_stat();
					}
					break;
				case Connect_state.SCANRESULT_AVAILABLE:
					get_bb_wifiStatus(msg.obj);
					break;
				}
				return false;
			}
		});
	}

	private void get_bb_wifiStatus(Object obj) {
		// Acts only until a check has already fired since the last re-arm.
		if (try_once_wificheck) {
			List<ScanResult> list = (List<ScanResult>) obj;
			ScanResult ap;
			boolean found_ssid = false;
			WifiManager wfMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			List<WifiConfiguration> configList = wfMgr.getConfiguredNetworks();

			if (dataManager != null) {
				if (dataManager.getBbLists().size() > 0) {
					BBListInfo info = dataManager.getBbLists().get(dataManager.getSelectBB());
					for (int i=0; i< list.size(); i++) {
						ap = list.get(i);
						if( ap != null ){
							// A scan result qualifies when its SSID merely contains the entry's
							// SSID.
							if(ap.SSID.contains(info.getBbSSID())){
								found_ssid = true;
								break;
							}
						}
					}

					if (configList != null && found_ssid == true) {
						for (WifiConfiguration wifiConfig : configList) { 
							if (wifiConfig.SSID != null) {
								// Configured SSIDs carry quotes, which are stripped here for an
								// exact comparison.
								if (wifiConfig.SSID.replaceAll("\"", "").equals(info.getBbSSID()))
								{
									if (wifiConfig.status == WifiConfiguration.Status.DISABLED)
										bb_disabled = true;
									else
										bb_disabled = false;
									break;
								}
							}
						}

						// Only ko_KR with a disabled configuration leads to Notice1Activity with
						// EX false; later scan results are then ignored.
						if (getResources().getConfiguration().locale.toString().equalsIgnoreCase("ko_KR")) {
							if (bb_disabled) {
								Intent intent = new Intent(context, Notice1Activity.class);
								intent.putExtra("EX", false);
								startActivity(intent);
								try_once_wificheck = false;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns true and shows a three-button dialog when settingRead reports a match; button 1 sets
	 * the retry flag, button 2 clears it, and each choice is saved at once.
	 */
	private boolean check_olleh_wifi() {
		boolean ret = false;

		Log.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] ");
		boolean find_ollehwifi = settingRead.find_olleh_wifi( context );
		Log.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] ");

		if (find_ollehwifi) {
			ret = true;
			Gdialog = new GeeviewDialog(context, 3, new onClickCustomButton(){
				public void onClickButton(int index) {
					Log.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] "+ index);
					switch(index){
					case 1:
						dataManager.setNoticeOllehRetry(true);
						dataManager.saveInstanceData( context );
						break;
					case 2:
						dataManager.setNoticeOllehRetry(false);
						dataManager.saveInstanceData( context );
						break;
					}
				}
			});
			Gdialog.set_title((String)getText(R.string.Notice_Olleh));
			Gdialog.set_message((String)getText(R.string.Notice_warning2));
			Gdialog.setCancelable(false);
			Gdialog.set_btn1_name((String)getText(R.string.Notice_Retry2));
			Gdialog.set_btn2_name((String)getText(R.string.Upgrade_Yes));
			Gdialog.show();

		}

		return ret;
	}

	private boolean checkWifiSetting() {
		boolean ret = true;
		Log.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");

		// Acts once per arming of try_once_wificheck and only in ko_KR; otherwise, or after that
		// first call, it returns true.
		if (try_once_wificheck && getResources().getConfiguration().locale.toString().equalsIgnoreCase("ko_KR")) {
			try_once_wificheck = false;

			int type = settingRead.isPoorNetworkAvoidanceEnabled( this );
			// A result of 1 from isPoorNetworkAvoidanceEnabled sends the user to Notice1Activity
			// with EX true and returns false, so the caller does not proceed.
			if (type == 1) {
				Intent intent = new Intent(context, Notice1Activity.class);
				intent.putExtra("EX", true);
				startActivity(intent);
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Returns true when the firmware file named in the version text exists under APP_GET_PATH; an
	 * entry without a prefix is handled only when its model is "Classic Limited".
	 */
	private boolean check_fw_file_exsist(String _name, String _fwprefix) {
		int ok = 0;
		try {
			String model = _name;
			String fwprefix = _fwprefix;

			String model_name = "name=";
			String model_ver = "ver=";
			boolean new_txt_type = false;

			String txt_old_name = "version.txt";
			String txt_new_name = null;
			if (fwprefix == null || fwprefix.length() == 0) {
				if ("Classic Limited".equalsIgnoreCase(model)) {
					model_name =  "g3000_name=";
					model_ver =  "g3000_ver=";
					txt_new_name = "version_G3000.txt";
				}
				else {
					return false;
				}
			}
			else {
				// get new version text file. 
				txt_new_name = "version_" + model +".txt";
			}

			// An empty version file falls back to version.txt, the old layout.
			FileInputStream fis= new FileInputStream(Globals.APP_GET_PATH + txt_new_name);
			LOGS.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] new Version File! "+ Globals.APP_GET_PATH + txt_new_name);
			new_txt_type = true;

			if (fis.available() <= 0) {
				LOGS.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] new Version File!");
				// 구 버전의 버전파일을 체크하자.
				fis = new FileInputStream(Globals.APP_GET_PATH + txt_old_name);
				LOGS.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] old Version File!" + Globals.APP_GET_PATH + txt_old_name);
				new_txt_type = false;
			}
			BufferedReader bufferReader= new BufferedReader(new InputStreamReader(fis));
			String str, compare_str1 = null;
			String compare_str2 = "";
			String fw_file_version = null;
			String fw_file_name = null;

			// get a name for firmware. 
			compare_str1 = "name=";
			compare_str2 = "["+ fwprefix +"]";
			// Keys depend on the layout. New non-Classic files use the [FIRMWARE] section with
			// file= and version=. Classic keeps the flat g3000_name and g3000_ver keys. Old files
			// use "[fwprefix]" with name= and ver=.
			if (new_txt_type) {
				if ("Classic Limited".equalsIgnoreCase(model)) {
					model_name =  "g3000_name";
					model_ver =  "g3000_ver";
				}
				else {
					model_name =  "file=";
					model_ver =  "version=";
					compare_str2 = "[FIRMWARE]";
				}
			}

			// && binds tighter than ||, so the flat scan runs for "Classic Limited" or for an
			// old-layout file whose key is not name=; every other case takes the section scan.
			if (!model_name.equalsIgnoreCase(compare_str1) && !new_txt_type || "Classic Limited".equalsIgnoreCase(model)) {
				while (true) {
					str = bufferReader.readLine();
					if (str == null) {
						break;
					}
					if (str != null && str.length() > 0){
						if (str.indexOf(model_name) >= 0) {
							ok ++;
							// The fixed offsets 11 and 10 equal the lengths of "g3000_name=" and
							// "g3000_ver=", so the value is cut right after a key that starts the
							// line.
							fw_file_name = str.substring(11);
						}
						if (str.indexOf(model_ver) >= 0) {
							ok ++;
							fw_file_version = str.substring(10);
							LOGS.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] "+ fw_file_version);
						}
					}
				}
			}
			else {
				while (true) {
					str = bufferReader.readLine();
					if (str == null) {
						break;
					}
					if (str != null && str.length() > 0){
						if (compare_str2.equalsIgnoreCase(str)) {
							while (true) {
								str = bufferReader.readLine();
								if (str == null) {
									break;
								}
								if (str.indexOf("[") >= 0){
									break;
								}

								if (str.indexOf(model_name) >= 0) {
									ok ++;
									fw_file_name = str.substring(model_name.length());
								}
								if (str.indexOf(model_ver) >= 0) {
									ok ++;
									fw_file_version = str.substring(model_ver.length());
									LOGS.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] "+ fw_file_version);
								}
							}
						}
					}
				}
			}
			bufferReader.close();

			// Only the file name decides the result; version lines only raise ok.
			if( fw_file_name != null ) {
				final StringBuffer furl = new StringBuffer(Globals.APP_GET_PATH);
				furl.append( fw_file_name );

				File fw = new File( furl.toString() );
				LOGS.d(CLASS_NAME, "["+ new Throwable().getStackTrace()[0].getLineNumber() +"] "+ fw.getName());

				if( fw != null ) { return fw.exists(); }
			}
			return false;

		} catch (Exception e) {
			e.printStackTrace();
			// A missing version file throws before any key matches, leaving ok at 0, so the method
			// returns true; an exception after a match returns false.
			return ok == 0;
		}
	}
}
