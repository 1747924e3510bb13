/*
 * Downloads recorder firmware and a matching ".txt" companion file from an FTP server into local
 * storage and, unless started in download-only mode, joins the recorder's Wi-Fi access point and
 * hands the cached file to WifiApManager for upload. onCreate starts thread_shutdown, which
 * restores the saved phone network on a background thread and then posts LOADING_END, which leads
 * to fw_download on another worker thread. Worker threads and WifiApManager report progress only
 * by posting messages whose arg1 is a status code (arg2 a detail) to mThreadHandler, which runs on
 * the main thread and owns every dialog and text change. The fields fw_file_name, fw_file_version,
 * fwSize, download_only, download_complete, cancel_available and bTimer are shared between those
 * threads and the handlers. Two polling handlers drive the progress bar: mDownloadHandler watches
 * the local file grow during download, and mTimerHandler reads the socket's send count during
 * upload.
 */
package com.ixderia.welsen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixderia.welsen.network.ManagerSocket;
import com.ixderia.welsen.network.Protocol;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class UpdateDownActivity extends Activity implements Globals {
	private final String ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";	//wifi change
	/**
	 * FTP host name, read from a system property when the activity object is constructed, with a
	 * built-in default when the property is unset.
	 */
	public final String AUTO_UPGRADE_SERVER_IP = System.getProperty(UPDATE_HOST_PROPERTY, "ftp.update.example");   		// FTP server
	
	private final String CLASS_NAME = "UpdateDownActivity.class";
	/**
	 * Login name and password handed to mFTP.login in fw_download.
	 */
	private final String FTP_ID 	= "FTP_USER";
	private final String FTP_PW 	= "FTP_PASSWORD";
	
	// Filter 1
	private final String filter1 = "janus_";
	
	// Filter 2
	private final String filter2 = "_bb";

	// NetworkManager NetType
	private final int NET_TYPE_NONE 			= 0;
	/**
	 * Saved network types returned by dataManager.get_save_network(); thread_shutdown turns Wi-Fi
	 * on only for NET_TYPE_WIFI and turns it off for the other two.
	 */
	private final int NET_TYPE_WIFI 			= 1;
	private final int NET_TYPE_3G 				= 2;
	
	// message arg1
	private final int FW_DOWNLOADING 			= 3;	// FW file downloading
	/**
	 * These codes share one switch in mThreadHandler with Connect_state constants, so any new code
	 * must differ from every case label there or the switch will not compile.
	 */
	private final int FW_DOWNLOAD_FAIL 			= 4;	// FW file download failed
	private final int FW_DOWNLOAD_SUCCESS 		= 5;	// FW file download success
	private final int FW_UPLOADING 				= 6;	// FW file upload
	private final int FW_UPLOAD_SUCCESS 		= 7;	// FW file upload
	private final int FW_UPLOAD_FAIL 			= 8;	// FW file upload failed
	private final int FW_CANCEL 				= 9;	// FW upload cancel
	private final int UPDATE_FAIL 				= 10;	// FW update failed
	private final int FW_DOWNLOAD_LOGING 		= 12;	// connecting  while Download fw file
	private final int FW_DOWNLOAD_SEARCH 		= 13;	// FW file searching
	private final int FW_DOWNLOAD_START 		= 14;	// FW file download start
	private final int FW_BB_CONNECTING			= 15;	// blackbox connecting "192.168.1.*"
	private final int FW_BB_CONNECTED			= 16;	// blackbox connected (Upload Ready)
	private final int FW_UPLOAD_VERSION_FAIL					= 17;	// FW file upload failed
	
	
	/**
	 * Posted by thread_shutdown: on mThreadHandler it starts fw_download directly, while on
	 * loadingHandler (after initLoading) it first shows the BEFORE_WIFI_CONNECT confirmation.
	 */
	private final int LOADING_END 				= 50;	// loading finished
	private final int BEFORE_WIFI_CONNECT		= -10;	// before connect wifi
	
	/**
	 * Both failure details travel in arg2 of an UPDATE_FAIL message and select which dialog
	 * mThreadHandler builds.
	 */
	private final int FAILED_CHECKFILESIZE		= -20;	// failed checkfilesize
	private final int FAILED_CONNECT_FTP		= -30;	// failed connect ftp

	private Context context;
	private DataManager dataManager;
	private WifiManager wifiMgr;
	/**
	 * Obtained lazily in initManager, so it stays null during download-only runs; every use checks
	 * for null first.
	 */
	private WifiApManager wifiApManager = null;
	private NetworkManager networkManager = null;
	/**
	 * Created once by wifiApManager and registered in initManager; finish, onDestroy and onStop
	 * unregister it and set it to null so it is never unregistered twice.
	 */
	private BroadcastReceiver receiver = null;

	/**
	 * Stays null unless initLoading or initLoding has run; thread_shutdown sends LOADING_END here
	 * when set and to mThreadHandler otherwise.
	 */
	private Handler loadingHandler;
	private ProgressDialog loadingDialog;
	/**
	 * The dialog currently shown; several branches dismiss the old one before assigning a new one
	 * so only one stays on screen.
	 */
	private GeeviewDialog Gdialog;
	
	private TextView update_text, update_progress_text;

	/**
	 * Entry of the recorder chosen in DataManager by getSelectBB; fw_download reloads it from the
	 * same index before using its name and prefix.
	 */
	private ArrayAdapters.BBListInfo bblist;

	/**
	 * Lets CONNECTION_AP_CONNECTED call connectBB_check once per attempt; initManager and
	 * CONNECTION_RESULT_FAIL set it back to true.
	 */
	private boolean try_connect_bb = true;
	private boolean connect_run;
	/**
	 * Keeps mTimerHandler rescheduling itself; set on FW_BB_CONNECTED and cleared by each upload
	 * outcome.
	 */
	private boolean bTimer;
	/**
	 * mReceiver is unregistered only while this is true.
	 */
	private boolean breceiver;
	/**
	 * True when an upload may start: set in onCreate for the upload path or after a successful
	 * download; CONNECTION_RESULT_CONNECTED sends the file only when it is true and otherwise
	 * posts a retry.
	 */
	private boolean download_complete = false;
	/**
	 * From the "EX" intent extra: true means fetch and save the firmware only, false means verify
	 * the cached files and upload them; it also decides which handler owns the progress bar.
	 */
	private boolean download_only = false;
	/**
	 * onBackPressed finishes only while this is true; it is cleared while an FTP transfer or the
	 * upload runs and set again on most failures.
	 */
	private boolean cancel_available = true;
	
	/**
	 * Filled by get_filename or download_fw_file from the version text file; each local path is
	 * Globals.APP_GET_PATH plus this name, and the companion file adds ".txt".
	 */
	String fw_file_name;
	String fw_file_version;

	private String mFwprefix = null;
	private String mModelName = null;

	/**
	 * Counts search and retry messages; the fifth in a row resets it and posts code 51.
	 */
	protected int searching_count;
	/**
	 * Starts false; connectWifi reads scan results only while it is false, and the scan-results
	 * broadcast in mReceiver clears it.
	 */
	private boolean scan_once;
	/**
	 * A new client is created by every fw_download run; check_FileSize and download_fw_file use it
	 * on that worker thread, so it must be logged in and inside the firmware directory first.
	 */
	public	FTPClient mFTP = null;

	private ProgressBar progress;
	/**
	 * Server size of the firmware, written by check_FileSize for names without "txt" (-1 when the
	 * server has no such file); it stays 0 until then, which makes mDownloadHandler skip the
	 * percentage.
	 */
	private long fwSize;

	private long read_size;
	private String mmodel_ver;

	/**
	 * Repeats every 500 ms while bTimer is true, reading the manager socket's send counter and
	 * showing that value directly as a percentage.
	 */
	Handler mTimerHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(bTimer){ //bTimer에 따라서 실행 종료를 결정한다
				int i = dataManager.getManagerSocket().getSendByte();
				// In download-only mode mDownloadHandler owns the bar, so this handler leaves it
				// alone.
				if(download_only != true){
					progress.setProgress(i);
					update_progress_text.setText(i + "%");
				}
				// Rescheduling happens only inside the bTimer check, so clearing bTimer stops the
				// loop at the next tick.
				mTimerHandler.sendEmptyMessageDelayed(0, 500);
			}
		}
	};	


	// FW File download check
	Handler mDownloadHandler = new Handler(){
		
		// Created on the first message and reused for every later tick of this handler.
		File fw = null;
		double value;
		@Override
		public void handleMessage(Message msg) {
			// new File never returns null, so this retries in 300 ms only while the file does not
			// yet exist on disk.
			if(fw == null){
				fw = new File(Globals.APP_GET_PATH + fw_file_name);
				if(fw == null || !fw.exists()){
					mDownloadHandler.sendEmptyMessageDelayed(0, 300);
				}
			}
			if(fw != null && fw.exists()){
				if(fw.length() != 0 && fwSize != 0){
					// Example: 3,000,000 bytes on disk of a 12,000,000-byte fwSize gives 0.25,
					// shown as 25%.
					value = fw.length() / (double)fwSize;
					if(download_only == true){
						progress.setProgress((int)(value * 100));
						update_progress_text.setText((int)(value * 100) + "%");
					}
				}
				// Polling stops once the local length equals the server size; until then it checks
				// again every 200 ms.
				if(fw.length() == fwSize){
					Log.e(CLASS_NAME,"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
				}else {
					mDownloadHandler.sendEmptyMessageDelayed(0, 200);
				}

			}else{
				Log.e(CLASS_NAME,"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
			}
		}
	};


	/**
	 * Main-thread dispatcher for every status code; every message sent to it in this class has
	 * what 0, which is what onDestroy's removeMessages(0) relies on to drop pending ones.
	 */
	Handler mThreadHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			LOGS.d(CLASS_NAME,"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "+ msg.arg1);
			switch(msg.arg1){
			// Confirmation dialog: button 1 closes the screen; button 2 closes any recorder
			// sockets held by DataManager and then starts the FTP download.
			case BEFORE_WIFI_CONNECT:
				Gdialog = new GeeviewDialog(UpdateDownActivity.this.context, 2, new GeeviewDialog.onClickCustomButton(){
					@Override
					public void onClickButton(int buttonIndex) {
						switch(buttonIndex){
						case 1:
							finish();
							break;
						case 2:
							if(dataManager.getManagerSocket() != null) {
								dataManager.getManagerSocket().disconnection();
							}
							if(dataManager.getStreamSocket()  != null) {
								dataManager.getStreamSocket().disconnection();
							}
							fw_download();
						}
					}
				});
				Gdialog.set_title((String) UpdateDownActivity.this.getText(R.string.Upgrade_Title));
				Gdialog.set_message((String) UpdateDownActivity.this.getText(R.string.Upgrade_Msg));
				Gdialog.setCancelable(false);
				Gdialog.set_btn1_name((String) UpdateDownActivity.this.getText(R.string.Upgrade_No)); 
				Gdialog.set_btn2_name((String) UpdateDownActivity.this.getText(R.string.Upgrade_Yes));
				Gdialog.show();
				break;
			// Reached when thread_shutdown found no loadingHandler, so the download starts without
			// asking the user.
			case LOADING_END:
				fw_download();
				break;
			case FW_DOWNLOADING:
				update_text.setText(getText(R.string.Update_FW_Downloading));
				break;
			// arg2 is 0 when the server listing or model prefix is unusable and 1 when the file
			// transfer failed; the dialog only offers closing the screen.
			case FW_DOWNLOAD_FAIL:
				cancel_available = true;
				update_text.setText(getText(R.string.Update_FW_Download_Fail));
				int download_fail_type = msg.arg2;
				Gdialog = new GeeviewDialog(UpdateDownActivity.this.context, 1, new GeeviewDialog.onClickCustomButton(){
					@Override
					public void onClickButton(int buttonIndex) {
						switch(buttonIndex){
						case 1:
							finish();
							break;
						}
					}
				});
				Gdialog.set_title((String) UpdateDownActivity.this.getText(R.string.Update_FW_Fail_Title));
				Gdialog.set_message((String) UpdateDownActivity.this.getText(R.string.Update_FW_Fail_Msg));
				Gdialog.setCancelable(false);
				Gdialog.set_btn1_name((String) UpdateDownActivity.this.getText(R.string.Update_FW_Fail_OK));
				Gdialog.show();
				break;
			// A finished download-only run ends the activity right after showing the status text.
			case FW_DOWNLOAD_SUCCESS:
				update_text.setText(getText(R.string.Update_FW_Download_Success));
				finish();
				break;
			case FW_UPLOADING:
				update_text.setText(getText(R.string.Update_FW_Uploading));
				break;
			case FW_CANCEL:
				finish();
				break;
			// FAILED_CHECKFILESIZE offers a retry; any other arg2 stops the access-point thread
			// and shows a dialog that can only close the screen.
			case UPDATE_FAIL:
				cancel_available = true;
				
				if(Gdialog != null) {
					Gdialog.dismiss();
				}
				if(msg.arg2 == FAILED_CHECKFILESIZE){
					Gdialog = new GeeviewDialog(UpdateDownActivity.this.context, 2, new GeeviewDialog.onClickCustomButton(){
						@Override
						public void onClickButton(int buttonIndex) {
							switch(buttonIndex){
							case 1:
								connect_wifi(false);
								finish();
								break;
							case 2:
								if(dataManager.getManagerSocket() != null) {
									dataManager.getManagerSocket().disconnection();
								}
								if(dataManager.getStreamSocket()  != null) { 
									dataManager.getStreamSocket().disconnection();
								}
								// Switching to download-only makes the retry fetch the files again
								// instead of only comparing sizes; its FW_DOWNLOAD_SUCCESS then
								// finishes the activity without uploading.
								download_only = true;
								fw_download();
								break;
							}
						}
					});
					Gdialog.set_title((String) UpdateDownActivity.this.getText(R.string.Update_FW_Fail_Title));
					Gdialog.set_message((String) UpdateDownActivity.this.getText(R.string.Update_FW_Fail_Msg) + "\n" + UpdateDownActivity.this.getText(R.string.Invalid_File));
					Gdialog.setCancelable(false);
					Gdialog.set_btn1_name((String) UpdateDownActivity.this.getText(R.string.listactivity_cancel)); 
					Gdialog.set_btn2_name((String) UpdateDownActivity.this.getText(R.string.Connect_Retry)); 
					Gdialog.show();
					break;
				}else{
					connect_wifi(false);
					Gdialog = new GeeviewDialog(UpdateDownActivity.this.context, 1, new GeeviewDialog.onClickCustomButton(){
						@Override
						public void onClickButton(int buttonIndex) {
							switch(buttonIndex){
							case 1:
								finish();
								break;
							}
						}
					});
					// Title and text follow the mode, and an FTP connection failure appends one
					// more line below.
					if(download_only == true){
						Gdialog.set_title((String) UpdateDownActivity.this.getText(R.string.Download_FW_Fail_Title));
						Gdialog.set_message((String) UpdateDownActivity.this.getText(R.string.Download_FW_Fail_Msg));
					}else{
						Gdialog.set_title((String) UpdateDownActivity.this.getText(R.string.Update_FW_Fail_Title));
						Gdialog.set_message((String) UpdateDownActivity.this.getText(R.string.Update_FW_Fail_Msg));
					}
					if(msg.arg2 == FAILED_CONNECT_FTP){
						Gdialog.set_message(Gdialog.get_message() + "\n" + UpdateDownActivity.this.getText(R.string.Connect_FTPserver_Failed));
					}
					Gdialog.setCancelable(false);
					Gdialog.set_btn1_name((String) UpdateDownActivity.this.getText(R.string.Update_FW_Fail_OK)); 
					Gdialog.show();
					break;
				}

			// Shows the login text in download-only mode and the file-check text otherwise.
			case FW_DOWNLOAD_LOGING:
				if(download_only == true){
					update_text.setText(getText(R.string.Update_FW_Download_Loging));
				}else{
					update_text.setText(getText(R.string.Update_FW_FileCheck));
				}
				break;			
			case FW_DOWNLOAD_SEARCH:				
				if(download_only == true){
					update_text.setText(R.string.Save_Msg);
				}else{
					update_text.setText(getText(R.string.Update_FW_FileCheck));
				}
				break;
				
			// Starts mDownloadHandler polling; download_fw_file has already created the local file
			// before posting this.
			case FW_DOWNLOAD_START:				
				update_text.setText(getText(R.string.Update_FW_Download_Start));
				mDownloadHandler.sendEmptyMessage(0);
				break;
			case FW_BB_CONNECTING:				
				update_text.setText(getText(R.string.Update_FW_BB_Connecting));
				break;
				
			// The second setText replaces the first, so Upload_Msg is the text left on screen
			// while the send timer runs.
			case FW_BB_CONNECTED:
				update_text.setText(getText(R.string.Update_FW_BB_Connected));
				update_text.setText(R.string.Upload_Msg);
				bTimer = true;
				mTimerHandler.sendEmptyMessage(0);
				break;
			// Sent by WifiApManager once the recorder answers: recorder sockets and the search
			// thread are stopped before the file transfer begins.
			case Connect_state.CONNECTION_RESULT_CONNECTED:
				if(dataManager.getManagerSocket() != null) dataManager.getManagerSocket().disconnection();
				if(dataManager.getStreamSocket() != null) dataManager.getStreamSocket().disconnection();
				
				connect_wifi(false);
				Message msg6 = new Message();
				msg6.what = 0;
				msg6.arg1 = FW_BB_CONNECTED;
				mThreadHandler.sendMessage(msg6);
				
				if(download_complete){
					Log.d(CLASS_NAME,"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + fw_file_name);
					// The upload cannot be cancelled with Back once it has started.
					cancel_available = false;
					// Only this one model name is sent the file; any other model gets UPDATE_FAIL
					// with the FTP-failure detail.
					if(bblist.bbName.equals("WS_6000HD")){
						
						// WifiApManager reports the outcome back here through Connect_state upload
						// codes.
						wifiApManager.send_fw_file(bblist, bblist.fwprefix, bblist.fwprefix, fw_file_version, fw_file_name);
					}else{		
						Message msg8 = new Message();
						msg8.what = 0;
						msg8.arg1 = UPDATE_FAIL;
						msg8.arg2 = FAILED_CONNECT_FTP;
						mThreadHandler.sendMessage(msg8);
					}    
				}else{
					LOGS.d(CLASS_NAME,"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
					
					// Without a finished download the connection counts as a retry and goes
					// through the searching_count limit.
					Message msg7 = new Message();
					msg7.what = 0;
					msg7.arg1 = Connect_state.CONNECT_NEED_RETRY;
					mThreadHandler.sendMessage(msg7);
				}
				
				break;
			case Connect_state.FW_UPLOAD_SUCCESS://version up
				
				int selse = dataManager.getSelectBB();
				dataManager.getBbLists().get(selse).setVersion(fw_file_version);
				// fw_file_version must hold four dot-separated numbers here, otherwise
				// make_version throws on the main thread.
				if(!compVersion1(make_version(fw_file_version), make_version("2.0.0.0"))){
					dataManager.getBbLists().get(selse).setVersion("2.0.0.0");
				}
				dataManager.saveInstanceData(context);
				
				Protocol.VERSION_INFO my = dataManager.getBbLists().get(selse).getVersion();
				Log.i(CLASS_NAME,"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + my.getVersion());
				
				update_text.setText(getText(R.string.Update_FW_Upload_Success));
				bTimer = false;
				Gdialog = new GeeviewDialog(UpdateDownActivity.this.context, 1, new GeeviewDialog.onClickCustomButton(){
					@Override
					public void onClickButton(int buttonIndex) {
						switch(buttonIndex){
						case 1:
							finish();
							break;
						}
					}
				});
				Gdialog.set_title((String) UpdateDownActivity.this.getText(R.string.Update_FW_Success_Title));
				Gdialog.set_message((String) UpdateDownActivity.this.getText(R.string.Update_FW_Success_Msg));
				Gdialog.setCancelable(false);
				Gdialog.set_btn1_name((String) UpdateDownActivity.this.getText(R.string.Update_FW_Success_OK)); 
				Gdialog.show();
				break;
			// Version rejected by the recorder: cancel is enabled again and the send timer stops.
			case Connect_state.FW_UPLOAD_VERSION_FAIL:
				// version check failed
				cancel_available = true;
				bTimer = false;
				update_text.setText(getText(R.string.Update_FW_Version_Fail));
				Gdialog = new GeeviewDialog(UpdateDownActivity.this.context, 1, new GeeviewDialog.onClickCustomButton(){
					@Override
					public void onClickButton(int buttonIndex) {
						switch(buttonIndex){
						case 1:
							finish();
							break;
						}
					}
				});
				Gdialog.set_title((String) UpdateDownActivity.this.getText(R.string.Update_FW_Fail_Title));
				Gdialog.set_message((String) UpdateDownActivity.this.getText(R.string.Update_FW_Fail_Msg));
				Gdialog.setCancelable(false);
				Gdialog.set_btn1_name((String) UpdateDownActivity.this.getText(R.string.Update_FW_Fail_OK)); 
				Gdialog.show();
				break;
			// Upload failure stops the send timer and leaves only the close button.
			case Connect_state.FW_UPLOAD_FAIL:
				// upload failed
				bTimer = false;
				update_text.setText(getText(R.string.Update_FW_Upload_Fail));
				Gdialog = new GeeviewDialog(UpdateDownActivity.this.context, 1, new GeeviewDialog.onClickCustomButton(){
					@Override
					public void onClickButton(int buttonIndex) {
						switch(buttonIndex){
						case 1:
							finish();
							break;
						}
					}
				});
				Gdialog.set_title((String) UpdateDownActivity.this.getText(R.string.Update_FW_Fail_Title));
				Gdialog.set_message((String) UpdateDownActivity.this.getText(R.string.Update_FW_Fail_Msg));
				Gdialog.setCancelable(false);
				Gdialog.set_btn1_name((String) UpdateDownActivity.this.getText(R.string.Update_FW_Fail_OK)); 
				Gdialog.show();
				break;
			// Stops the access-point search thread and asks WifiApManager to check the recorder
			// only once per attempt, guarded by try_connect_bb.
			case Connect_state.CONNECTION_AP_CONNECTED:	
				LOGS.d(CLASS_NAME,"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
				connect_wifi(false);
				if((wifiApManager != null) && try_connect_bb){
					wifiApManager.connectBB_check();
					try_connect_bb = false;
				}
				break;
			case Connect_state.CONNECTION_AP_FOUND:
				if(wifiApManager != null){
					wifiApManager.connectWifi();
				}
				break;
			// These failures share one dialog; the message text is chosen from arg1, and the retry
			// button wipes saved Wi-Fi entries through WifiApManager before restarting the search
			// thread.
			case Connect_state.CONNECTION_RESULT_LCD_TURNOFF:
			case Connect_state.CONNECTION_RESULT_MULTI_ACCESS:
			case 51:
			case Connect_state.CONNECT_TIMEOVER:
				cancel_available = true;
				
				connect_wifi(false);
				String init_msg;
				if(msg.arg1 == Connect_state.CONNECTION_RESULT_FAIL){
					init_msg = getResources().getString(R.string.Init_Fail_Msg_LoginFail);
				}else if(msg.arg1 == Connect_state.CONNECTION_RESULT_MULTI_ACCESS){
					init_msg = getResources().getString(R.string.Init_Fail_Msg_MultiAccess);
				}else if(msg.arg1 == Connect_state.CONNECTION_RESULT_PASS_FAIL){
					init_msg = getResources().getString(R.string.Init_Fail_Msg_PassFail);
				}else if(msg.arg1 == Connect_state.CONNECTION_RESULT_LCD_TURNOFF){
					init_msg = getResources().getString(R.string.LCD_Turnoff);
				}else if(msg.arg1 == Connect_state.CONNECT_TIMEOVER){
					init_msg = getResources().getString(R.string.Connect_Timeout);
				}else{
					init_msg = getResources().getString(R.string.Init_Fail_Msg_Unknown);
				}
				if(Gdialog != null) Gdialog.dismiss();
				Gdialog = new GeeviewDialog(UpdateDownActivity.this.context, 2, new GeeviewDialog.onClickCustomButton(){
					@Override
					public void onClickButton(int buttonIndex) {

						switch(buttonIndex){
						case 1:
							finish();
							break;
						case 2:
							if(wifiApManager != null){
								wifiApManager.deleteWifiAll();
							}
							// connect_wifi(true) restarts the search thread, sets the SSID and
							// deletes the saved entries again.
							connect_wifi(true);
							break;
						}
					}
				});
				Gdialog.set_title((String)getText(R.string.Init_Fail_Title));
				Gdialog.set_message(init_msg);
				Gdialog.setCancelable(false);
				Gdialog.set_btn1_name((String)getText(R.string.Init_Fail_No));
				Gdialog.set_btn2_name((String)getText(R.string.Init_Fail_Yes));
				Gdialog.show();
				break;
			// Each search or retry message increments the counter until it is 4; trace 0→1→2→3→4,
			// then the fifth message resets it to 0, stops the search thread and posts code 51 to
			// show the failure dialog.
			case Connect_state.CONNECTION_AP_SERACHING:
			case Connect_state.CONNECTION_AP_NOT_FOUND:
			case Connect_state.CONNECT_NEED_RETRY:
				LOGS.d(CLASS_NAME,"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "+ "retry" + searching_count);
				if(searching_count < 4){
					searching_count++;
				}else{
					LOGS.d(CLASS_NAME,"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
					searching_count = 0;
					connect_wifi(false);
					// obtainMessage leaves what at 0, like every other message sent here.
					Message msg_ = mThreadHandler.obtainMessage();
					msg_.arg1 = 51;
					mThreadHandler.sendMessage(msg_);
				}
				break;
			// arg2 packs two error codes: error / -100 gives managerSocketError and (error +
			// managerSocketError) * -1 gives streamSocketError; e.g. 420 gives -4 for the first
			// and 4 gives 0 and then -4 for the second, and either -4 posts CONNECT_FAIL.
			case Connect_state.CONNECTION_RESULT_FAIL:
				cancel_available = true;
				
				int error = msg.arg2;
				int managerSocketError = error / -100;
				int streamSocketError = (error + managerSocketError) * -1;
				if((managerSocketError == -4) || (streamSocketError == -4)){
					Message msg_ = mThreadHandler.obtainMessage();
					msg_.arg1 = Connect_state.CONNECT_FAIL;
					mThreadHandler.sendMessage(msg_);
					LOGS.d(CLASS_NAME,"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
				}
				
				// Re-arms the one-time recorder check for the next access-point connection.
				try_connect_bb = true;
				break;
			// Offers registering the network in InitAddActivity (opened with "EX" true) or
			// closing; either choice finishes this screen.
			case Connect_state.CONNECT_FAIL:
				if(Gdialog != null) Gdialog.dismiss();
				connect_wifi(false);
				Gdialog = new GeeviewDialog(UpdateDownActivity.this.context, 2, new GeeviewDialog.onClickCustomButton(){
					@Override
					public void onClickButton(int buttonIndex) {

						switch(buttonIndex){
						case 1:
							finish();
							break;
						case 2:
							Intent intent = new Intent(context, InitAddActivity.class);
							intent.putExtra("EX", true);
							startActivity(intent);
							finish();
							break;
						}
					}
				});
				Gdialog.set_title((String) UpdateDownActivity.this.getText(R.string.Retry_title));
				Gdialog.set_message((String) UpdateDownActivity.this.getText(R.string.Update_Non_Registered));
				Gdialog.setCancelable(false);
				Gdialog.set_btn1_name((String) UpdateDownActivity.this.getText(R.string.Init_Fail_No)); 
				Gdialog.set_btn2_name((String) UpdateDownActivity.this.getText(R.string.SSID_Register));
				Gdialog.show();
				break;
			}
		}
	};


	/**
	 * scan_once is cleared when new scan results arrive; network state changes are rebroadcast
	 * under an app-defined action name.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override 
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				if(scan_once){
					scan_once = false;
				}
			}
			else if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
				sendBroadcast(new Intent("wifi.ON_NETWORK_STATE_CHANGED"));
			}
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	//화면 안 꺼지게	
		
		// requestWindowFeature has to run before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);										
		setContentView(R.layout.updatedownactivity);

		context = this;
		// The same "EX" key is used when this screen starts InitAddActivity.
		download_only = getIntent().getBooleanExtra("EX", false);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		
		dataManager = DataManager.getInstance();
		bblist = dataManager.getBbLists().get(dataManager.getSelectBB());
		
		mFwprefix = bblist.getFWPreFix();
		mModelName = bblist.bbName;
		mFTP = null;
		fw_file_version = null;
		fw_file_name = null;

		progress  = (ProgressBar) findViewById(R.id.Update_Progress);
		progress.setIndeterminate(false);

		update_text = (TextView)findViewById(R.id.Update_Text);
		update_progress_text = (TextView)findViewById(R.id.Update_Progress_Text);

		connect_run = true;
		bTimer = false;
		breceiver = false;
		
		// thread_shutdown starts fw_download once the saved network is back.
		if(download_only){
			// A download-only run must not try an upload, so download_complete starts false.
			download_complete = false;
			thread_shutdown();
		}else{
			download_complete = true;
			// Fills fw_file_name and fw_file_version from the locally saved version file so
			// fw_download can compare the cached files; when nothing matches, both stay null.
			get_filename(bblist.bbName, bblist.fwprefix);
			thread_shutdown();
		}
		networkManager = NetworkManager.getInstance();
	}


	/**
	 * Called from the fw_download worker thread once the cached files match the server: it takes
	 * the WifiApManager singleton (using the context overload if the plain one returns null), sets
	 * the recorder SSID, registers its receiver, routes its messages to mThreadHandler, and starts
	 * the search.
	 */
	protected void initManager() {		
		if(wifiApManager == null){
			wifiApManager = WifiApManager.getInstance();
		}
		if(wifiApManager == null){
			wifiApManager = WifiApManager.getInstance(context);
		}
		if((wifiApManager != null) && (bblist.getBbSSID() != null)){			
			wifiApManager.setSSID(bblist.getBbSSID());//ssid Access Point Name
			LOGS.d(CLASS_NAME,"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		}

		if(wifiApManager != null){
			if(receiver == null) receiver = wifiApManager.create_ap_receiver();
			// The receiver object is reused, but it is registered again on every call.
			registerReceiver(receiver, wifiApManager.create_intent());
			wifiApManager.ChangeMessageHandler(mThreadHandler);
			LOGS.d(CLASS_NAME,"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		}
	
		try_connect_bb = true;
		connect_wifi(true);
	}

	/**
	 * true starts WifiApManager's search thread for the recorder SSID after deleting saved Wi-Fi
	 * entries; false stops that thread; with no manager it does nothing.
	 */
	private void connect_wifi(boolean connect) {		

		if(connect){
			if(wifiApManager != null){
				LOGS.d(CLASS_NAME,"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
				wifiApManager.create_Thread();
				wifiApManager.setSSID(bblist.getBbSSID());
				wifiApManager.deleteWifiAll();
			}
		}else{
			if(wifiApManager != null){
				LOGS.d(CLASS_NAME,"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
				wifiApManager.stop_THread();
			}
		}
	  
	}

	/**
	 * Connects to the recorder with the stored password and maps connectcheck's result: -1 becomes
	 * -2, -50 becomes -3, -30 becomes -4, any other negative becomes -1, and zero or above gives
	 * 0; the new socket and parameters stay in DataManager and are saved in every case.
	 */
	private int connectBB(){		
		int res = 0;
		Protocol.DVRPC dvrPC = new Protocol.DVRPC();
		dvrPC.getParam().setIpaddr(DVR_HOST);
		dvrPC.getParam().setPort(Globals.DEFAULT_DVR_PORT);
		dvrPC.getParam().setUserid("admin");
		dvrPC.getParam().setPasswd(bblist.bbPassword);
		dataManager.setDvrPC(dvrPC);
		dataManager.setManagerSocket(new ManagerSocket(dvrPC));
		int val = dataManager.getManagerSocket().connectcheck(bblist);
		if(val < 0){
			if(val == -1){
				res = -2;
			}else if(val == -50){
				res = -3;
			}else if(val == -30){
				res = -4;
			}else
				res = -1;
		}
		dataManager.saveInstanceData(context);	

		return res;
	}

	/**
	 * Finds the firmware file name and version for a model in the local version file, trying
	 * version_<model>.txt first and version.txt when that file is empty; it returns true when
	 * nothing matched, and any exception, such as a missing file, is caught and also gives true.
	 */
	private boolean get_filename(String _name, String _fwprefix){

		int ret = 0;
		try{
			String txt_name_new;
			String fwprefix = _fwprefix;

			String txt_name_old 	= "version.txt";
			String model_name;
			String model_ver;
			String compare_str1, compare_str2;

			// Without a prefix only the special-cased model is supported; any other such model
			// returns false before a file is opened.
			if((fwprefix == null) || (fwprefix.length() == 0)){

				if("Classic Limited".equalsIgnoreCase(_name)){
					model_name = "g3000_name=";
					model_ver = "g3000_ver=";
					txt_name_new = "version_G3000.txt";
				}else{
					
					return false;
				}

			}else{
				model_name = "name=";
				model_ver = "ver=";
				txt_name_new = "version_" + _name + ".txt";
			}
 		
			FileInputStream fis = new FileInputStream(Globals.APP_GET_PATH + txt_name_new);
			LOGS.d(CLASS_NAME,"["+ new Throwable().getStackTrace()[0].getLineNumber() + "] new Version File! " + Globals.APP_GET_PATH + txt_name_new);
			boolean new_txt_type = true;

			// available() of 0 or less counts as an empty new-format file and switches to the old
			// file and format.
			if(fis.available() <= 0){
				LOGS.d(CLASS_NAME,"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] new Version File!");

				fis.close();
				fis = new FileInputStream(Globals.APP_GET_PATH + txt_name_old);
				LOGS.d(CLASS_NAME,"["+ new Throwable().getStackTrace()[0].getLineNumber() + "] old Version File!" + Globals.APP_GET_PATH + txt_name_old);

				new_txt_type = false;
			}			
			
			compare_str1 = "name=";
			compare_str2 = "[" + fwprefix +"]";

			if(new_txt_type == true){
				if("Classic Limited".equalsIgnoreCase(_name)){
					model_name = "g3000_name";
					model_ver = "g3000_ver";
					compare_str2 = "[FW_G3000]";
				}else{
					model_name = "file=";
					model_ver = "version=";
					compare_str2 = "[FIRMWARE]";
				}

			}

			BufferedReader bufferReader = new BufferedReader(new InputStreamReader(fis));
			String str;

			// A flat key search is used only for the special-cased model; every other model reads
			// the block under a header line: [FIRMWARE] in the new format or [prefix] in the old
			// one.
			if((!model_name.equalsIgnoreCase(compare_str1) && new_txt_type == false) || ("Classic Limited".equalsIgnoreCase(_name))){
				while((str = bufferReader.readLine()) != null){

					if(str != null && str.length()>0){

						if(str.indexOf(model_name) >= 0){
							ret++;
							// Fixed offsets skip the key: "g3000_name=" is 11 characters and
							// "g3000_ver=" is 10, so each key must start its line.
							fw_file_name = str.substring(11);
							LOGS.d(CLASS_NAME,"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + fw_file_name);
						}
						if(str.indexOf(model_ver) >= 0){
							ret++;
							fw_file_version = str.substring(10);
							LOGS.d(CLASS_NAME,"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + fw_file_version);
						}
					}
				}

			}else{

						while((str = bufferReader.readLine()) != null){ 

							if(str != null && str.length()>0){
								// The header must match a whole line, ignoring case.
								if(compare_str2.equalsIgnoreCase(str)){
									while((str = bufferReader.readLine()) != null){ 

										// The line holding the next header ends the block and is
										// consumed here, so the outer loop does not compare it as
										// a header.
										if(str.indexOf("[") >= 0)
											break;

										if(str.indexOf(model_name) >= 0){
											ret++;
											fw_file_name = str.substring(model_name.length());
											LOGS.d(CLASS_NAME,"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + fw_file_name);
										}
										if(str.indexOf(model_ver) >= 0){
											ret++;
											fw_file_version = str.substring(model_ver.length());
											LOGS.d(CLASS_NAME,"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + fw_file_version);
										}
									}
								}
							}
						}

			}
			bufferReader.close();
			fis.close();
		} 
		catch (Exception e){
			e.printStackTrace();
		} 

		return (ret == 0); 
	}


	/**
	 * Looks up the file's base name, ignoring case, in the current FTP directory and returns true
	 * only when the local file exists with exactly the server size; a local file of a different
	 * size is deleted, e.g. 4,096 bytes against 5,000 on the server removes it.
	 */
	private boolean check_FileSize(String file_name) {

		if(file_name != null){
			File checkFile = new File(file_name);
			FTPFile[] allFiles;
			long fileSize = -1;	

			try {

				// Requires mFTP to be logged in and inside the model's directory; an IOException
				// here returns false.
				allFiles = mFTP.listFiles();
				for(int j=0; j < allFiles.length; j++)
				{
					FTPFile file = allFiles[j];
					if(file.getName().equalsIgnoreCase(checkFile.getName())){
						fileSize = file.getSize();
						break;
					}
				}

			} catch (IOException e) {

				e.printStackTrace();
				return false;
			}

			// The firmware path sets fwSize, while ".txt" companion paths leave it alone.
			if (!file_name.contains("txt")){
				LOGS.d(CLASS_NAME,"["+ new Throwable().getStackTrace()[0].getLineNumber() +"] ");
				fwSize = fileSize;
			}

			if (checkFile.exists())
			{
				if (fileSize != -1){

					LOGS.d(CLASS_NAME,"["+ new Throwable().getStackTrace()[0].getLineNumber() +"] " + file_name + " / "+"\nserver file size : "+ fileSize +"\ndownloaded file size : "+ checkFile.length());
					if(checkFile.length() != fileSize)  
						checkFile.delete();
					else 
						return true;
				}
			}
		}		
		return false;
	}

	/**
	 * Re-reads the version file with the same rules as get_filename (the key parameters are
	 * replaced in the new format), then makes sure the firmware and its ".txt" companion are local
	 * and match the server sizes, downloading whichever is missing or wrong; true only when both
	 * end up verified.
	 */
	private boolean download_fw_file(String name, String version, String fwprefix) {


		String compare_str1, compare_str2;
		String txt_name_new;
		String txt_name_old 	= "version.txt";

		if("Classic Limited".equalsIgnoreCase(mModelName)){
			txt_name_new = "version_G3000.txt";

		}else{
			txt_name_new = "version_" + mModelName + ".txt";
		}

		try{
			FileInputStream fis = new FileInputStream(Globals.APP_GET_PATH + txt_name_new);
			LOGS.d(CLASS_NAME,"["+ new Throwable().getStackTrace()[0].getLineNumber() +"] new Version File! " + Globals.APP_GET_PATH + txt_name_new);
			boolean new_txt_type = true;

			if(fis.available() <= 0){
				LOGS.d(CLASS_NAME,"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] new Version File!");

				fis.close();
				fis = new FileInputStream(Globals.APP_GET_PATH + txt_name_old);
				LOGS.d(CLASS_NAME,"["+ new Throwable().getStackTrace()[0].getLineNumber() +"] old Version File!" + Globals.APP_GET_PATH + txt_name_old);

				new_txt_type = false;
			}			

			BufferedReader bufferReader = new BufferedReader(new InputStreamReader(fis));
			String str;

			compare_str1 = "name=";
			compare_str2 = "[" + fwprefix +"]";

			if(new_txt_type == true){
				if("Classic Limited".equalsIgnoreCase(mModelName)){

					compare_str2 = "[FW_G3000]";
				}else{
					name = "file=";
					compare_str2 = "[FIRMWARE]";
					version = "version=";
				}

			}

			if((!name.equalsIgnoreCase(compare_str1) && new_txt_type == false) || ("Classic Limited".equalsIgnoreCase(mModelName))){

				while((str = bufferReader.readLine()) != null){

					if(str != null && str.length()>0){

						if(str.indexOf(name) >= 0){
							fw_file_name = str.substring(11);
							LOGS.d(CLASS_NAME,"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + fw_file_name);
						}
						if(str.indexOf(version) >= 0){
							fw_file_version = str.substring(10);
							LOGS.d(CLASS_NAME,"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + fw_file_version);
						}
					}
				}

			}else{

				while((str = bufferReader.readLine()) != null){ 

					if(str != null && str.length()>0){
						if(compare_str2.equalsIgnoreCase(str)){
							while(((str = bufferReader.readLine()) != null)){ 

								LOGS.d(CLASS_NAME,"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + str.toString());

								if(str.indexOf("[") >= 0)
									break;


								if(str.indexOf(name) >= 0){
									fw_file_name = str.substring(name.length());
									LOGS.d(CLASS_NAME,"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + fw_file_name);
								}
								if(str.indexOf(version) >= 0){
									fw_file_version = str.substring(version.length());
									LOGS.d(CLASS_NAME,"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + fw_file_version);
								}
							}
						}
					}
				}

			}
			bufferReader.close();
			fis.close();

			File fw = new File(Globals.APP_GET_PATH + fw_file_name);
			File md5 = new File(Globals.APP_GET_PATH + fw_file_name + ".txt");

			// A verified firmware leads to checking the companion and fetching it only when
			// needed.
			if(check_FileSize(Globals.APP_GET_PATH + fw_file_name)){
				if(check_FileSize(Globals.APP_GET_PATH + fw_file_name + ".txt")){
					return true;
				}else{
					OutputStream md5_output = new FileOutputStream(md5);
					cancel_available = false;
					LOGS.d(CLASS_NAME,"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] md5 down");
					if(mFTP.retrieveFile(fw_file_name+".txt", md5_output)){

						md5_output.close();
						return check_FileSize(Globals.APP_GET_PATH + fw_file_name + ".txt");
					}
				}
			}else{

				// Opening the output creates or truncates the local file before FW_DOWNLOAD_START,
				// so mDownloadHandler finds it at once and watches it grow.
				OutputStream fw_output = new FileOutputStream(fw);

				Message msg = new Message();
				msg.what = 0;
				msg.arg1 = FW_DOWNLOAD_START;
				mThreadHandler.sendMessage(msg);

				cancel_available = false;
				if(mFTP.retrieveFile(fw_file_name, fw_output))
				{
					fw_output.close();

					OutputStream md5_output = new FileOutputStream(md5);
					cancel_available = false;

					// The companion is fetched only after the firmware passes its size check,
					// which also records fwSize.
					if(check_FileSize(Globals.APP_GET_PATH + fw_file_name)){

						if(mFTP.retrieveFile(fw_file_name+".txt", md5_output)){

							md5_output.close();
							return check_FileSize(Globals.APP_GET_PATH + fw_file_name + ".txt");
						}
					}
				}
			}

		} catch (IOException  e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Runs the FTP session on a worker thread: connect, log in, check the server listing, enter
	 * the model's prefix directory, and then either download the files (download-only) or verify
	 * the cached ones and start the recorder connection; any exception is reported as UPDATE_FAIL
	 * with FAILED_CONNECT_FTP.
	 */
	private void fw_download() {

		new Thread() {
			public void run(){

				try {

					int index = dataManager.getSelectBB();
					bblist = dataManager.getBbLists().get(index);

					mFTP = new FTPClient();
					mFTP.connect(AUTO_UPGRADE_SERVER_IP);
					int reply = mFTP.getReplyCode();

					if (FTPReply.isPositiveCompletion(reply))
					{
						Message msg = new Message();
						msg.what = 0;
						msg.arg1 = FW_DOWNLOAD_LOGING;
						mThreadHandler.sendMessage(msg);

						mFTP.login(FTP_ID, FTP_PW);

						// Binary mode keeps firmware bytes unchanged, and passive mode has the
						// device open the data connections.
						mFTP.setFileType(FTP.BINARY_FILE_TYPE);
						mFTP.enterLocalPassiveMode();

						String _model_name;
						String _model_ver;
						mFTP.changeWorkingDirectory("/BlackBox//BlackBox/App_Version");

						FTPFile[] allFiles = mFTP.listFiles();

						// A null listing ends the session with FW_DOWNLOAD_FAIL and arg2 0.
						if(allFiles == null){
							mFTP.logout();
							mFTP.disconnect();
							Message msg_ = new Message();
							msg_.what = 0;
							msg_.arg1 = FW_DOWNLOAD_FAIL;
							msg_.arg2 = 0;
							mThreadHandler.sendMessage(msg_);
							Log.i(CLASS_NAME,"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
							return;
						}

						String model = bblist.bbName;
						String fwprefix = bblist.fwprefix;

						// Same prefix rule as get_filename: without a prefix only the
						// special-cased model may continue.
						if((fwprefix == null) || (fwprefix.length() == 0)){
							if("Classic Limited".equalsIgnoreCase(model)){
								_model_name = "g3000_name=";
								_model_ver = "g3000_ver=";
							}else{
								mFTP.logout();
								mFTP.disconnect();
								Message msg_ = new Message();
								msg_.what = 0;
								msg_.arg1 = FW_DOWNLOAD_FAIL;
								msg_.arg2 = 0;
								mThreadHandler.sendMessage(msg_);
								Log.i(CLASS_NAME,"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
								return;
							}
							
						}else{
							_model_name = "name=";
							_model_ver = "ver=";
						}
						
						Message msg2 = new Message();
						msg2.what = 0;
						msg2.arg1 = FW_DOWNLOAD_SEARCH;
						mThreadHandler.sendMessage(msg2);
						mFTP.changeWorkingDirectory("/BlackBox/"+fwprefix);

						if(download_only == true){

							// On success FW_DOWNLOAD_SUCCESS finishes the activity; on failure
							// FW_DOWNLOAD_FAIL with arg2 1 is posted.
							if(download_fw_file(_model_name, _model_ver, fwprefix)){
								mFTP.logout();
								mFTP.disconnect();
								Message msg_ = new Message();
								msg_.what = 0;
								msg_.arg1 = FW_DOWNLOAD_SUCCESS;
								mThreadHandler.sendMessage(msg_);
								download_complete = true;


							}

							else{
								Message msg_ = new Message();
								msg_.what = 0;
								msg_.arg1 = FW_DOWNLOAD_FAIL;
								msg_.arg2 = 1;
								mThreadHandler.sendMessage(msg_);
								Log.i(CLASS_NAME,"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
								mFTP.logout();
								mFTP.disconnect();
								download_complete = false;
								return;
							}

						}else{


							// Both cached files must match the server sizes before the recorder
							// connection starts; otherwise FAILED_CHECKFILESIZE brings up the
							// retry dialog.
							if(check_FileSize(Globals.APP_GET_PATH + fw_file_name) && check_FileSize(Globals.APP_GET_PATH + fw_file_name + ".txt")){
								mFTP.logout();
								mFTP.disconnect();
								initManager();
								connect_wifi(true);
								Message msg_ = new Message();
								msg_.what = 0;
								msg_.arg1 = FW_BB_CONNECTING;
								mThreadHandler.sendMessage(msg_);
								return;
							}
							else
							{
								LOGS.d(CLASS_NAME,"["+ new Throwable().getStackTrace()[0].getLineNumber() +"] File Size Error");
								mFTP.logout();
								mFTP.disconnect();
								Message msg_ = new Message();
								msg_.what = 0;
								msg_.arg1 = UPDATE_FAIL;
								msg_.arg2 = FAILED_CHECKFILESIZE;
								mThreadHandler.sendMessage(msg_);
								return;
							}
						}

					}
				} 
				catch (Exception e) {

					e.printStackTrace();
					LOGS.d(CLASS_NAME,"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
					Message msg = new Message();
					msg.what = 0;
					msg.arg1 = UPDATE_FAIL;
					msg.arg2 = FAILED_CONNECT_FTP;
					mThreadHandler.sendMessage(msg);
				}


			} 
		}.start();
	}

	/**
	 * Shows a cancellable progress dialog; cancelling turns Wi-Fi off and posts FW_CANCEL, which
	 * closes the screen. While loadingHandler is set, thread_shutdown's LOADING_END is routed
	 * here, so the user confirms before the download starts.
	 */
	private void initLoading() {


		loadingDialog = new ProgressDialog(context);
		loadingDialog.setMessage(getText(R.string.End_Application));
		loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				if(wifiMgr.isWifiEnabled()) wifiMgr.setWifiEnabled(false);

				Message msg = new Message();
				msg.what = 0;
				msg.arg1 = FW_CANCEL;
				mThreadHandler.sendMessage(msg);
			}
		});
		loadingDialog.setCancelable(true);
		loadingDialog.show();

		loadingHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch(msg.arg1)
				{
				case LOADING_END:
					Message msg_1 = new Message();
					msg_1.what = 0;
					msg_1.arg1 = BEFORE_WIFI_CONNECT;
					mThreadHandler.sendMessage(msg_1);
					loadingDialog.dismiss();
					break;
				}
				return false;
			}
		});
	}
	
	/**
	 * Reuses the loadingDialog field, so a dialog must already exist from initLoading; the dialog
	 * cannot be cancelled by the user and closes when LOADING_END arrives.
	 */
	private void initLoding() {
		new ProgressDialog(context);
		loadingDialog.setMessage(getText(R.string.Init_Cancel));
		loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){										
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		loadingDialog.setCancelable(false);
		loadingDialog.show();
		
		loadingHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch(msg.arg1)
				{
				case LOADING_END:
					loadingDialog.cancel();
					break;
				}
				return false;
			}
		});
	}
	
	/**
	 * Restores the phone's saved network on a worker thread, because connectWifi_simple sleeps for
	 * up to 20 seconds, and then posts LOADING_END to whichever handler exists.
	 */
	private void thread_shutdown() {			
		
		new Thread(){
			public void run(){
			switch(dataManager.get_save_network()){
			case NET_TYPE_NONE:
			case NET_TYPE_3G: 
				WifiManager wifiMgr3G = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				if(wifiMgr3G.isWifiEnabled()) wifiMgr3G.setWifiEnabled(false);
				break;
			case NET_TYPE_WIFI:
				WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				if(!wifiMgr.isWifiEnabled()) wifiMgr.setWifiEnabled(true);

				WifiInfo info1 = wifiMgr.getConnectionInfo();
				// When the phone is on a recorder access point, it switches back to the saved SSID
				// first.
				if(info1.getSSID().contains("WS_")){

					String ssid = dataManager.get_save_networkSSID();
					connectWifi_simple(ssid);

					WifiInfo info2 = wifiMgr.getConnectionInfo();
					if(info2.getSSID() != null){
						// If the phone is still on an SSID that contains either filter string,
						// Wi-Fi is turned off.
						if((info2.getSSID().indexOf(filter1) >= 0) || (info2.getSSID().indexOf(filter2) >= 0)){
							LOGS.d(CLASS_NAME,"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "+info2.getSSID());
							wifiMgr.setWifiEnabled(false);
						}
					}
				}
				break;
			}
			
			if(loadingHandler != null){
				Message msg = loadingHandler.obtainMessage();
				msg.arg1 = LOADING_END;
				loadingHandler.sendMessage(msg);
			}else{
				Message msg = mThreadHandler.obtainMessage();
				msg.arg1 = LOADING_END;
				mThreadHandler.sendMessage(msg);
			}
			}			
		}.start();
	}

	/**
	 * Joins the recorder's access point and logs in, returning 1 on success, -1 or -2 from
	 * connectBB's -3 or -4, 2 when Wi-Fi did not connect within 60 polls (30 s), and 0 otherwise;
	 * the fast attempt runs first, and its -1 or 1 is returned at once.
	 */
	protected int connectWifi(ArrayAdapters.BBListInfo bblist) {

		int fastmode = connectWifi_fast(bblist.bbSSID);
		if(fastmode == -1 || fastmode == 1){
			return fastmode;
		}

		WifiConfiguration wfc = new WifiConfiguration();
		wfc.SSID = "\"".concat(bblist.bbSSID).concat("\"");
		wfc.status = WifiConfiguration.Status.DISABLED;
		wfc.priority = 40;
		wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);        //just for allowed
		wfc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);        //just for allowed
		wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP); 

		wfc.preSharedKey = "\"".concat("WIFI_PASSWORD").concat("\"");


		WifiManager wfMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		WifiInfo info = wfMgr.getConnectionInfo();	


		if(info.getSSID() == null){
			if(bblist.bbSSID.equals(info.getSSID())){				
				// connectBB is tried at most three times; only its -2 result leads to another try,
				// and three such results end with 0.
				for(int i =0; i < 3 ; i++){
					if(!connect_run) return 0;					
					int res = connectBB();

					if(res == 0){
						return 1;
					}
					if(res == -3){
						return -1;
					}
					if(res == -1){
						return 0;
					}
					if(res == -4){
						return -2;
					}
				}
				return 0;								
			}
		}else{	
			if(bblist.bbSSID.equals((info.getSSID()).replaceAll("\"", ""))){				
				for(int i =0; i < 3 ; i++){					
					if(!connect_run) return 0;					
					int res = connectBB();

					if(res == 0){
						return 1;
					}
					if(res == -3){
						return -1;
					}
					if(res == -1){
						return 0;
					}
					if(res == -4){
						return -2;
					}
				}
				return 0;				
			}
		}
	
		/* Scan Results */
		int retry_scan = 21; 

		// While scan_once is false, the latest results are read once: a match sets 30 and leaves
		// the loop, and no match sets 0, so the loop test leaves -1 and the method returns 0.
		// While it is true, the loop sleeps 500 ms per pass for up to 21 passes.
		while(retry_scan-- >0){
			if(!scan_once){

				List<ScanResult> Aplist = null;
				Aplist = wfMgr.getScanResults();
				for(int i=0; i< Aplist.size(); i++){
					ScanResult ap = Aplist.get(i);
					if(ap.SSID != null){
						if(bblist.bbSSID.equals(ap.SSID.replaceAll("\"", ""))){
							retry_scan = 30;
							break;
						}
					}
				}
				// target AP found: stop scanning, otherwise give up
				if(retry_scan == 30){
					break;
				}
				retry_scan = 0;
				continue;
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e){
				e.printStackTrace();
			}
		}
		int netId = -1;
		boolean isConfigured = false;

		if(retry_scan > 0){

			List<WifiConfiguration> configList = wfMgr.getConfiguredNetworks();

			if (configList == null) {
				return 0;				
			}
	
			// Looks for an existing saved entry by comparing the stored SSID, with and without its
			// quotes, to the quoted wfc.SSID; otherwise a new entry is added and saved.
			for (WifiConfiguration wifiConfig : configList) {
				if(wifiConfig.SSID == null){
					continue;

				}
				else if(wifiConfig.SSID.replaceAll("\"", "").equals(wfc.SSID)){
					netId = wifiConfig.networkId;
					isConfigured = true;
					break;
				}
				else if(wifiConfig.SSID.equals(wfc.SSID)){
					netId = wifiConfig.networkId;
					isConfigured = true;
					break;
				}
			}

			if (!isConfigured) {
				netId = wfMgr.addNetwork(wfc);

				wfMgr.saveConfiguration();
			}

			wfMgr.enableNetwork(netId, true);		
			int count = 0;

			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if(connMgr == null){
				return 0;
			}
			while(connect_run){

				if(++count > 60){
					return  2;
				}	

				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

				// Counts CONNECTING as well as CONNECTED, so the SSID check and login can start
				// before the link is fully up.
				if((networkInfo != null) && networkInfo.isAvailable() && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) && ((networkInfo.getState() == NetworkInfo.State.CONNECTED) || (networkInfo.getState() == NetworkInfo.State.CONNECTING))){	

					info = wfMgr.getConnectionInfo();
					if(info.getSSID() != null){


						if(bblist.bbSSID.equals((info.getSSID()).replaceAll("\"", "")) || bblist.bbSSID.equals(info.getSSID())){

							for(int i =0; i < 3 ; i++){

								if(!connect_run) return 0;
								int res = connectBB();

								if(res == 0){
									return 1;
								}
								if(res == -3){
									return -1;
								}
								if(res == -1){
									return 0;
								}
								if(res == -4){
									return -2;
								}

							}
							return 0;
						}
					}
				}

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		return 0;           

	}

	/**
	 * Same as connectWifi without the scan step and with only 8 polls (about 4 s) before returning
	 * 2, so a lost access point is given up quickly.
	 */
	protected int connectWifi_fast(String ssid) {

		WifiConfiguration wfc = new WifiConfiguration();
		wfc.SSID = "\"".concat(ssid).concat("\"");
		wfc.status = WifiConfiguration.Status.DISABLED;
		wfc.priority = 40;
		wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);        //just for allowed
		wfc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);        //just for allowed
		wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP); 

		wfc.preSharedKey = "\"".concat("WIFI_PASSWORD").concat("\"");


		WifiManager wfMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		WifiInfo info = wfMgr.getConnectionInfo();	


		if(info.getSSID() == null){
			if(ssid.equals(info.getSSID())){				
				for(int i =0; i < 3 ; i++){
					if(!connect_run) return 0;					
					int res = connectBB();

					if(res == 0){
						return 1;
					}
					if(res == -3){
						return -1;
					}
					if(res == -1){
						return 0;
					}
					if(res == -4){
						return -2;
					}
				}
				return 0;								
			}
		}else{	
			if(ssid.equals((info.getSSID()).replaceAll("\"", ""))){				
				for(int i =0; i < 3 ; i++){					
					if(!connect_run) return 0;					
					int res = connectBB();

					if(res == 0){
						return 1;
					}
					if(res == -3){
						return -1;
					}
					if(res == -1){
						return 0;
					}
					if(res == -4){
						return -2;
					}
				}
				return 0;				
			}
		}
		

		int netId = -1;
		boolean isConfigured = false;

		List<WifiConfiguration> configList = wfMgr.getConfiguredNetworks();

		if (configList == null) {		
			return 0;	
		}

		for (WifiConfiguration wifiConfig : configList) {
			if(wifiConfig.SSID == null){
				continue;
			}
			else if(wifiConfig.SSID.replaceAll("\"", "").equals(wfc.SSID)){
				netId = wifiConfig.networkId;
				isConfigured = true;
				break;
			}
			else if(wifiConfig.SSID.equals(wfc.SSID)){
				netId = wifiConfig.networkId;
				isConfigured = true;
				break;
			}
		}

		if (!isConfigured) {
			netId = wfMgr.addNetwork(wfc);
			wfMgr.saveConfiguration();
		}

		wfMgr.enableNetwork(netId, true);

		int count = 0;
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connMgr == null){
			return 0;
		}
		while(connect_run){
			if(++count > 8){
				return  2;
			}	


			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if((networkInfo != null) && networkInfo.isAvailable() && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) && ((networkInfo.getState() == NetworkInfo.State.CONNECTED) || (networkInfo.getState() == NetworkInfo.State.CONNECTING))){	

				info = wfMgr.getConnectionInfo();
				if(info.getSSID() != null){

					if(ssid.equals((info.getSSID()).replaceAll("\"", "")) || ssid.equals(info.getSSID())){

						for(int i =0; i < 3 ; i++){
							if(!connect_run) return 0;
							int res = connectBB();

							if(res == 0){
								return 1;
							}
							if(res == -3){
								return -1;
							}
							if(res == -1){
								return 0;
							}
							if(res == -4){
								return -2;
							}
						}
						return 0;
					}
				}
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return 0;           
	}
	/**
	 * Joins the given SSID without logging in to a recorder and returns true at once if it is
	 * already the current network. A newly added entry carries no key, and success needs four
	 * polls that see that SSID with no poll showing another SSID in between, within 40 polls of
	 * 500 ms.
	 */
	protected boolean connectWifi_simple(String ssid) {
		WifiConfiguration wfc = new WifiConfiguration();

		wfc.SSID = "\"".concat(ssid).concat("\"");
		wfc.status = WifiConfiguration.Status.DISABLED;
		wfc.priority = 40;
		wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);        //just for allowed
		wfc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);        //just for allowed
		wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP); 

		WifiManager wfMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wfMgr.getConnectionInfo();

		if(info.getSSID() == null){
			if(ssid.equals(info.getSSID())){				
				return true;
			}
		}else{
			if(ssid.equals(info.getSSID().replaceAll("\"", ""))){				
				return true;
			}
		}
		int netId = -1;
		boolean isConfigured = false;

		List<WifiConfiguration> configList = wfMgr.getConfiguredNetworks();

		if (configList == null) {
			return false;			
		}

		for (WifiConfiguration wifiConfig : configList) {
			if(wifiConfig.SSID == null){
				continue;
			}
			else if(wfc.SSID.equals(wifiConfig.SSID)){
				netId = wifiConfig.networkId;
				isConfigured = true;
				break;
			}
			else if(wfc.SSID.equals(wifiConfig.SSID.replaceAll("\"", ""))){
				netId = wifiConfig.networkId;
				isConfigured = true;
				break;
			}
		}

		if (!isConfigured) {
			netId = wfMgr.addNetwork(wfc);
			wfMgr.saveConfiguration();
		}
		wfMgr.enableNetwork(netId, true);
		int retry = 40;
		int ssid_retry = 3;

		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connMgr == null){
			return false;
		}

		for(; retry > 0; retry--){
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if((networkInfo != null) && networkInfo.isAvailable() && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) && ((networkInfo.getState() == NetworkInfo.State.CONNECTED) || (networkInfo.getState() == NetworkInfo.State.CONNECTING))){
				info = wfMgr.getConnectionInfo();

				if(info.getSSID() != null){
					if(ssid.equals(info.getSSID().replaceAll("\"", "")) || ssid.equals(info.getSSID())){
						// ssid_retry starts at 3 and the break comes when it drops below 0, i.e.
						// on the fourth match; e.g. 3→2→1→0→-1.
						if(--ssid_retry < 0) break;
					}else{
						ssid_retry = 3;
					}
				}
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return (retry > 0)? true : false;
	}


	/**
	 * Removes every saved Wi-Fi entry whose SSID, with quotes stripped, equals the given name.
	 */
	private void deleteWifi(String ssid) {

		WifiManager wfMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		List<WifiConfiguration> configList = wfMgr.getConfiguredNetworks();

		if (configList != null) {
			for (WifiConfiguration wifiConfig : configList) {
				if(wifiConfig.SSID == null){
					continue;
				}
				else if(wifiConfig.SSID.replaceAll("\"", "").equals(ssid)){
					wfMgr.removeNetwork(wifiConfig.networkId);
				}
			}
		}
	}

	private Protocol.VERSION_INFO make_version(String version){

		Protocol.VERSION_INFO ver  = new Protocol.VERSION_INFO();
		int des, major=0,minor=0,patch=0,ext=0;
		int index = 0;

		if((version != null) && (version.length() > 0)){
			des = version.indexOf('.');
			major = Integer.parseInt(version.substring(index, des));
			index = des+1;
			des = version.indexOf('.',index);
			minor = Integer.parseInt(version.substring(index, des));
			index = des+1;
			des = version.indexOf('.',index);
			patch = Integer.parseInt(version.substring(index, des));
			index = des+1;
			ext = Integer.parseInt(version.substring(index));
		}

		ver.setMajor(major);
		ver.setMinor(minor);
		ver.setPatch(patch);
		ver.setExt(ext);

		return ver;
	}

	public boolean compVersion1(Protocol.VERSION_INFO newver, Protocol.VERSION_INFO oldver){

		return( newver.getMajor() > oldver.getMajor() || (newver.getMajor() == oldver.getMajor() && newver.getMinor() > oldver.getMinor()) || 
				(newver.getMajor() == oldver.getMajor() && newver.getMinor() == oldver.getMinor() && newver.getPatch() > oldver.getPatch()) || 
				(newver.getMajor() == oldver.getMajor() && newver.getMinor() == oldver.getMinor() && newver.getPatch() == oldver.getPatch() && newver.getExt() > oldver.getExt()) || 
				(newver.getMajor() == oldver.getMajor() && newver.getMinor() == oldver.getMinor() && newver.getPatch() == oldver.getPatch() && newver.getExt() == oldver.getExt()));
	}


	public void finish() {

		// Receivers are unregistered before finishing and their references cleared, so onStop and
		// onDestroy skip them; unregistering a receiver twice would throw.
		if(mReceiver != null && breceiver){			
			
			unregisterReceiver(mReceiver);
			mReceiver = null;
			breceiver = false;
		}

		if(receiver != null){
			unregisterReceiver(receiver);
			receiver = null;

			if(wifiApManager != null) wifiApManager.deleteHandler();
		} 

		super.finish();
	}

	
	/**
	 * Back does nothing but show a notice while a transfer or upload is in progress.
	 */
	@Override
	public void onBackPressed() {
		
		if(!cancel_available){
			
			Toast.makeText(context, R.string.updatedownactivity_cancel_not_available, Toast.LENGTH_LONG).show();
		}else{
			finish();
		}
	}
	
	protected void onDestroy() {

		if(mReceiver !=null && breceiver){
			unregisterReceiver(mReceiver);
			mReceiver = null;
			breceiver = false;
		}
		if(receiver != null){
			unregisterReceiver(receiver);
			receiver = null;

			if(wifiApManager != null) wifiApManager.deleteHandler();
		}

		// Dismisses the open dialog so it does not outlive the window, stops the search thread,
		// and drops every queued mThreadHandler message.
		if(Gdialog != null){
			Gdialog.dismiss();
		}

		connect_wifi(false);
		if(mThreadHandler != null){
			mThreadHandler.removeMessages(0);
		}


		super.onDestroy();
	}

	protected void onPause() {

		super.onPause();
	}

	protected void onRestart() {

		super.onRestart();
	}

	protected void onResume() {

		super.onResume();
		// Sets the shared try_once_wificheck flag back to true each time this screen comes back to
		// the front.
		GeeView.try_once_wificheck =true;
		LOGS.d(CLASS_NAME,"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
	}


	/**
	 * Unregisters both receivers and detaches the WifiApManager handler even during an upload;
	 * neither onRestart nor onResume registers them again.
	 */
	protected void onStop() {

		if(mReceiver !=null && breceiver){
			unregisterReceiver(mReceiver);
			mReceiver = null;
			breceiver = false;
		}		
		if(receiver != null){
			unregisterReceiver(receiver);
			receiver = null;
		}
		if(wifiApManager != null){
			wifiApManager.deleteHandler();
		}		

		super.onStop();
	}



}
