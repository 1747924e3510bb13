/*
 * Checks at startup, over FTP, whether a newer app version is published, and then sends the user
 * on. onCreate starts a 500 ms polling handler and a background thread. The thread checks network
 * connectivity and logs in. It picks a server directory from the selected device's model name or
 * firmware prefix, downloads a version file and compares it with the installed versionName; it may
 * also fetch a manual for the current locale. The thread sends a result code in msg.arg1 to
 * mThreadHandler, which stores it in update_state on the main thread. The polling handler reads
 * that state after a short delay and opens the next activity or an upgrade dialog.
 */
package com.ixderia.welsen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixderia.welsen.network.Protocol.VERSION_INFO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

@SuppressLint("HandlerLeak")
public class UpdateActivity extends Activity
{
	/**
	 * Static so the anonymous handlers and the dialog callback can start activities; onCreate sets
	 * it, so it holds the most recently created instance.
	 */
	private static Context context;
	private final String CLASS_NAME = "UpdateActivity.class";
	private TextView mainText;
	private ImageView logoImage;
	/**
	 * Tick counter for mTimerHandler. Values of 20 and above stop the polling, and the dialog
	 * buttons and the back key set 30 for the same reason.
	 */
	private int update_count;
	/**
	 * Result code from the check thread. It stays 0 until mThreadHandler receives UPDATE_FAIL,
	 * UPDATE_END, UPDATE or NO_UPDATE.
	 */
	private int update_state;
	/**
	 * When true, the timer ignores update_state and opens GeeView once the counter passes 4;
	 * onCreate sets it false.
	 */
	private boolean auto_finish;
	private GeeviewDialog Gdialog;
	private DataManager dataManager = null;
	private Thread connectAPThread = null;
	/**
	 * Set once the check thread finishes or the activity is destroyed; the thread tests it only
	 * before starting its work.
	 */
	protected boolean exit;
	/**
	 * Server directory chosen by the check thread; download_version_file_new changes back to it to
	 * fetch the model's version file.
	 */
	protected String dir_name;
	private ArrayAdapters.BBListInfo info;
	/**
	 * Host is read from a system property, with a fallback name when the property is unset.
	 */
	public final String AUTO_UPGRADE_SERVER_IP = System.getProperty(Globals.UPDATE_HOST_PROPERTY, "update.example");
	private final String FTP_ID = "<FTP_USER>";
	private final String FTP_PW = "<FTP_PASSWORD>";
	/**
	 * True when the thread confirmed that the model-specific directory exists on the server. This
	 * selects download_version_file_new over download_version_file_old.
	 */
	private boolean use_new_ftp_dir=false;
	/**
	 * Firmware prefix and model name of the selected device entry, both null when DataManager has
	 * no entries; they choose the server directory and the version file name.
	 */
	private String mFwprefix = null;
	private String mModelName = null;
	/**
	 * Result codes sent as msg.arg1 and copied into update_state; 0 is kept free to mean no result
	 * yet.
	 */
	private final int UPDATE_FAIL = 1;
	private final int UPDATE_END = 2;
	private final int UPDATE = 3;	
	private final int NO_UPDATE = 4;	
	/**
	 * Shared by the check thread and the lifecycle methods. It is created only after a connected
	 * mobile or Wi-Fi network is found, so it can still be null when those methods run.
	 */
	public FTPClient mFTP=null;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] OnCreate");

		super.onCreate(savedInstanceState);
		context = this;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		dataManager = DataManager.getInstance(this);
		// Must come before setContentView, because window features cannot be requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.updateactivity);
		mainText = (TextView) findViewById(R.id.Main_Text);
		logoImage = (ImageView) findViewById(R.id.Logo_Image);
		update_count = 0;
		auto_finish = false;
		update_state = 0;
		// The first tick runs as soon as the main looper reaches it, and each tick reschedules
		// itself.
		mTimerHandler.sendEmptyMessage(0);
		mainText.setText(getText(R.string.Update_msg0));
		// The prefix and model are read only when the list is non-empty. Otherwise both stay null
		// and the thread falls back to the default directory.
		if(dataManager.getBbLists().size() > 0) {
			info = dataManager.getBbLists().get(dataManager.getSelectBB());
			mFwprefix = info.fwprefix;
			mModelName = info.bbName;
			LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] found fwprefix " + mFwprefix);
		}
		exit = false;
		// The return value is ignored; the result reaches this activity only through
		// mThreadHandler.
		connectftp_App();
	}

	@Override
	public void onBackPressed() {
		LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		// A counter of 30 is above the polling limit of 20, so a tick that still runs does not
		// schedule another.
		update_count = 30;
		finish();
	}

	@Override
	public void finish() {
		LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] finish");
		// The FTP session is also dropped here, because finish is reached from the timer, the
		// dialog buttons and the back key.
		super.finish();
		if( mFTP != null ) {
			try {
				mFTP.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}

	@Override
	protected void onRestart() {
		LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] onRestart");
		super.onRestart();
	}

	@Override
	protected void onResume()
	{
		LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] onResume");
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] onDestroy");
		exit = true;
		// Removing what==0 messages from both handlers keeps a queued tick or result from being
		// handled after the activity is gone.
		mThreadHandler.removeMessages(0);
		mTimerHandler.removeMessages(0);
		try {
			// Logs out only while still connected, because finish and onStop may already have
			// disconnected the client.
			if( mFTP != null && mFTP.isConnected() ) {
				mFTP.logout();
				mFTP.disconnect();
			}
			mFTP = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		if( connectAPThread != null ) {
			connectAPThread = null;
		}
		super.onDestroy();
		if( Gdialog != null ) {
			Gdialog.dismiss();
		}
	}

	@Override
	protected void onPause() {
		LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] onPause");
		super.onPause();
		if( Gdialog != null ) {
			Gdialog.dismiss();
		}
	}

	@Override
	protected void onStop() {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName()+"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		super.onStop();
		if( Gdialog != null ) {
			Gdialog.dismiss();
		}
		// Disconnects whenever the activity leaves the screen, even if the check thread is still
		// using the client.
		if( mFTP != null ) {
			try {
				mFTP.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// Polls every 500 ms and moves on once the update check has reported a state
	Handler mTimerHandler = new Handler() {

		public void handleMessage(Message msg) {
			if(auto_finish) {
				// With auto_finish set, the counter is only counted up to 5 at 500 ms steps before
				// GeeView opens.
				if(update_count>4) {
					startActivity(new Intent(context, GeeView.class));
					finish();					
				} else {
					update_count++;
					mTimerHandler.sendEmptyMessageDelayed(0, 500);	
				}
			} else {
				// No result is acted on until the counter passes 6, which is the eighth tick,
				// about 3.5 s after the first. Each handled case sets the counter to 20, so the
				// code below does not reschedule.
				if(update_count>6) {
					switch(update_state) {
					case UPDATE_FAIL:
						update_count=20;						
						startActivity(new Intent(context, GeeView.class));
						finish();
						break;
					case UPDATE_END:
						update_count=20;
						// Closes the FTP session before handing over to the download activity.
						try {
							mFTP.disconnect();
						} catch (IOException e) {
							e.printStackTrace();
						}
						startActivity(new Intent(context, UpdateDownActivity.class));
						finish();
						break;
					case UPDATE:
						update_count=20;
						// The dialog has two buttons, and setCancelable(false) below means the
						// user must pick one of them to leave it.
						Gdialog = new GeeviewDialog(context, 2 ,new GeeviewDialog.onClickCustomButton() {
							
							@Override
							public void onClickButton(int buttonIndex) {
								switch(buttonIndex){
								case 1: // 노
									update_count = 30;
									startActivity(new Intent(context, GeeView.class));
									finish();
									break;
								case 2:	// 예
									update_count = 30;
									// Opens the app's store listing through a market: URI and
									// closes this activity.
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse("market://details?id=com.ixderia.geeview"));
									startActivity(intent);
									finish();
									break;
								}
							}
							
						});
						Gdialog.set_title((String) getText(R.string.App_Upgrade_Title));
						Gdialog.set_message((String) getText(R.string.App_Upgrade_Msg));
						Gdialog.setCancelable(false);
						Gdialog.set_btn1_name((String) getText(R.string.App_Upgrade_No));
						Gdialog.set_btn2_name((String) getText(R.string.App_Upgrade_Yes));
						Gdialog.show();
						break;
					case NO_UPDATE:
						update_count=20;
						startActivity(new Intent(context, GeeView.class));
						finish();
						break;
					}
				}
				// Reschedules until the counter reaches 20. If update_state is still 0 on the tick
				// after that, about 10 s after the first, the user goes to GeeView without a
				// result.
				if(update_count<20) {
					update_count++;
					mTimerHandler.sendEmptyMessageDelayed(0, 500);	
				} else {
					if(update_state==0) {
						startActivity(new Intent(context, GeeView.class));
						finish();
					}
				}
			}
		}

	};
	
	/**
	 * Built during activity construction on the main thread, so the check thread's results are
	 * applied on the main thread, where mTimerHandler reads update_state. Codes other than the
	 * four known ones are ignored.
	 */
	Handler mThreadHandler = new Handler() {

		public void handleMessage(Message msg) {
			LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "+ msg.arg1 );
			switch(msg.arg1) {
			case UPDATE_FAIL:
				update_state = UPDATE_FAIL;
				break;
			case UPDATE_END:
				update_state = UPDATE_END;
				break;
			case UPDATE:
				update_state = UPDATE;
				break;
			case NO_UPDATE:
				update_state = NO_UPDATE;				
				break;
			}
		}
	};
	/**
	 * Starts the background check and returns false at once. Failures, including any exception in
	 * the thread, are reported as UPDATE_FAIL through mThreadHandler.
	 */
	private boolean connectftp_App() {		
		connectAPThread = new Thread() {
			public void run() {
				if(!exit){
					try {
						LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName()+"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
						ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo info_mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
						NetworkInfo info_wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						// Connects only if either the mobile or the Wi-Fi network reports itself
						// connected; otherwise UPDATE_FAIL is sent without touching the server.
						if((info_mobile != null && info_mobile.isConnected())|| (info_wifi != null && info_wifi.isConnected())) {
							mFTP = new FTPClient();
							mFTP.connect(AUTO_UPGRADE_SERVER_IP);
							int reply = mFTP.getReplyCode();
							// Default directory, kept when neither branch below sets another.
							dir_name = "/BlackBox/App_Version";
							if (FTPReply.isPositiveCompletion(reply)) {
								mFTP.login(FTP_ID, FTP_PW);
								// Binary transfer type and passive mode apply to the listing and
								// retrievals that follow.
								mFTP.setFileType(FTP.BINARY_FILE_TYPE);
								mFTP.enterLocalPassiveMode();
								if( "Classic Limited".equalsIgnoreCase(mModelName) ) {
									dir_name = "/BlackBox/G3000";
									use_new_ftp_dir = mFTP.changeWorkingDirectory(dir_name);
									// The change is confirmed by reading back the working
									// directory, so a reply that does not move the session leaves
									// use_new_ftp_dir false.
									if( mFTP.printWorkingDirectory().contains(dir_name) ) {
										use_new_ftp_dir = true;
										LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "+ mFTP.printWorkingDirectory());
										LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "+ use_new_ftp_dir);
									} else {
										use_new_ftp_dir = false;
										LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "+ use_new_ftp_dir);
									}
								} else if(mFwprefix != null){
									dir_name = "/BlackBox/" + mFwprefix;
									use_new_ftp_dir = mFTP.changeWorkingDirectory(dir_name);
									LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "+ dir_name +" "+use_new_ftp_dir);
									LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "+ mFTP.printWorkingDirectory());
									if(mFTP.printWorkingDirectory().equalsIgnoreCase(dir_name)) {
										use_new_ftp_dir = true;
										LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "+ mFTP.printWorkingDirectory());
										LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "+ use_new_ftp_dir);
									} else {
										use_new_ftp_dir = false;
										LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "+ use_new_ftp_dir);
									}
									LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "+ mFTP.isAvailable());
								} 
								// Lists the current working directory; a null listing is treated
								// as a failed check.
								FTPFile[] ftpFiles = mFTP.listFiles();
								if (ftpFiles == null) {
									LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "]");
									Message msg2 = new Message();
									msg2.what = 0;
									msg2.arg1 = UPDATE_FAIL;
									mThreadHandler.sendMessage(msg2);
									exit = true;
								} else {
									if(use_new_ftp_dir) {
										// Steps up one level, then download_version_file_new moves
										// by absolute paths and by dir_name itself.
										mFTP.changeWorkingDirectory("../");
										if( download_version_file_new(mModelName, mFwprefix) ) {
											LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
											Message msg2 = new Message();
											msg2.what = 0;
											msg2.arg1 = UPDATE;
											mThreadHandler.sendMessage(msg2);
										} else {
											LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
											Message msg2 = new Message();
											msg2.what = 0;
											msg2.arg1 = NO_UPDATE;
											mThreadHandler.sendMessage(msg2);
										}
									} else {
										// Retrieves version.txt from whatever directory the
										// session is in at this point.
										if( download_version_file_old() ) {
											Message msg2 = new Message();
											msg2.what = 0;
											msg2.arg1 = UPDATE;
											mThreadHandler.sendMessage(msg2);
										} else {
											Message msg2 = new Message();
											msg2.what = 0;
											msg2.arg1 = NO_UPDATE;
											mThreadHandler.sendMessage(msg2);
										}
									} 
									exit = true;
								}
							} else {
								LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
								exit = true;
								Message msg2 = new Message();
								msg2.what = 0;
								msg2.arg1 = UPDATE_FAIL;
								mThreadHandler.sendMessage(msg2);
								mFTP.disconnect();
							}
						} else {
							exit = true;
							Message msg2 = new Message();
							msg2.what = 0;
							msg2.arg1 = UPDATE_FAIL;
							mThreadHandler.sendMessage(msg2);
						} 
					} catch (Exception e) {
						e.printStackTrace();
						LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
						exit = true;
						Message msg2 = new Message();
						msg2.what = 0;
						msg2.arg1 = UPDATE_FAIL;
						mThreadHandler.sendMessage(msg2);
					}
				}
			}
		};
		connectAPThread.start();
		return false;
	}

	/**
	 * Parses the installed versionName at its first dot, so "2.4" gives major 2 and minor 4. A
	 * name without a dot, or one starting with a dot, leaves all four parts 0, and so does a
	 * failed package lookup.
	 */
	private VERSION_INFO getSoftwareVersion() {
		VERSION_INFO ver = new VERSION_INFO(0,0,0,0);
		PackageInfo packageInfo;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String version = packageInfo.versionName;
			int index = version.indexOf(".");
			if(index>0) {
				ver.setMajor(Integer.parseInt(version.substring(0, index)));
				ver.setMinor(Integer.parseInt(version.substring(index+1)));
			}   
		} catch (PackageManager.NameNotFoundException e) {
		}

		return ver;
	}
	/**
	 * Fetches version.txt from the current FTP directory into the download folder, reads the
	 * server version from it and returns true only if that version is newer than the installed
	 * one.
	 */
	private boolean download_version_file_old() {
		File dfile;
		String str, version = null;
		int index;
		FileInputStream fis;
		BufferedReader bufferReader;
		OutputStream output;
		try {
			StringBuffer furl = new StringBuffer(Globals.APP_GET_PATH);
			File path = new File(furl.toString());
			// Creates the download folder and deletes any old copy, so the file read below holds
			// only this download.
			if (!path.isDirectory()) {
				path.mkdirs();
			}
			furl.append("version.txt");
			File local = new File(furl.toString());
			if (local.isFile()) {
				local.delete();
			}
			output = new FileOutputStream(local);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		dfile = new File("version.txt");
		try {
			if( mFTP.retrieveFile("version.txt", output) ) {
				output.close();
				fis = new FileInputStream(Globals.APP_GET_PATH+"version.txt");
				bufferReader = new BufferedReader(new InputStreamReader(fis));
				while ((str = bufferReader.readLine()) != null) {
					// Takes the first line containing "version=". substring(8) drops the first
					// eight characters, the length of that key, so "version=2.5" gives "2.5".
					if (str != null && str.length() > 0 && (index = str.indexOf("version=")) >= 0) {
						version = str.substring(8);
						break;
					}
				}
				bufferReader.close();
				VERSION_INFO newver = make_appversion(version);
				VERSION_INFO appver = getSoftwareVersion();
				return compVersion(newver, appver);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached when the retrieval fails or reading throws; the output stream is closed before
		// returning false.
		if( output != null ) { 
			try {
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	/**
	 * Returns whether the app version published under /BlackBox/App_Version is newer than the
	 * installed one. It also reads the model's version file to find and download a manual, which
	 * does not change the result.
	 */
	private boolean download_version_file_new(String model, String fwprefix) {
		String file_name, version = null;
		boolean ret=false;
		OutputStream output_bb;
		OutputStream output_app;
		try {
			StringBuffer furl = new StringBuffer(Globals.APP_GET_PATH);
			File path = new File(furl.toString());
			if (!path.isDirectory()) {
				path.mkdirs();
			}
			if( "Classic Limited".equalsIgnoreCase(model) ) {
				file_name = "version_G3000.txt";
			} else {
				file_name = "version_"+model+".txt";
			}
			LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "+file_name);
			furl.append(file_name);
			File local = new File(furl.toString());
			if (local.isFile()) {
				local.delete();
			}
			// Both output files are opened up front, and a failure here returns false before any
			// FTP work.
			output_bb = new FileOutputStream(local);
			local = new File(Globals.APP_GET_PATH+"version_app.txt");
			if (local.isFile()) {
				local.delete();
			}
			output_app = new FileOutputStream(local);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		File dfile = new File(file_name);
		try {
			FileInputStream fis;
			String str;
			BufferedReader bufferReader;
			String ftp_manual_filename = null;
			// An absolute path, so this works from whatever directory the thread left the session
			// in.
			mFTP.changeWorkingDirectory("/BlackBox/App_Version");
			LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "+ mFTP.printWorkingDirectory());
			if( mFTP.retrieveFile("version.txt", output_app) ) {
				fis = new FileInputStream(Globals.APP_GET_PATH+"version_app.txt");
				bufferReader = new BufferedReader(new InputStreamReader(fis));
				while ((str = bufferReader.readLine()) != null) {
					// The key may appear anywhere in the line, and the value is everything after
					// it, so "welsen_version=3.1" gives "3.1".
					if (str != null && str.length() > 0 && str.indexOf("welsen_version=") >= 0) {
						version = str.substring(str.indexOf("welsen_version=") + "welsen_version=".length());
						break;
					}
				}
				bufferReader.close();
				VERSION_INFO newver = make_appversion(version);
				VERSION_INFO appver = getSoftwareVersion();
				ret = compVersion(newver, appver);
			}
			output_app.close();
			LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "+ mFTP.changeWorkingDirectory("../../"));
			// dir_name is an absolute path set by the thread, so this change alone decides where
			// the model's version.txt is read from.
			LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] GO TO "+ dir_name + " "+mFTP.changeWorkingDirectory(dir_name));
			if( mFTP.retrieveFile("version.txt", output_bb) ) {
				fis = new FileInputStream(Globals.APP_GET_PATH+file_name);
				bufferReader = new BufferedReader(new InputStreamReader(fis));
				while ((str = bufferReader.readLine()) != null) {
					// Empty lines are skipped, and "version=" lines are handled before the locale
					// checks, so they never count as manual entries.
					if (str == null || str.length() <= 0 ) {
						continue;
					}
					if (str.indexOf("version=") >= 0) {
						version = str.substring(8);
						continue;
					}
					// In ko_KR a manual_ko line always wins. A manual_en line is taken only while
					// nothing is chosen, so manual_en after manual_ko is ignored, while manual_ko
					// after manual_en replaces it. substring(10) drops a 10-character key, so
					// "manual_ko=guide.pdf" gives "guide.pdf".
					if( this.getResources().getConfiguration().locale.toString().equalsIgnoreCase("ko_KR") ) {
						if( str.indexOf("manual_ko")>= 0 ) {
							ftp_manual_filename = str.substring(10);
							LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "+ftp_manual_filename);
						} else if( str.indexOf("manual_en") >= 0 && ftp_manual_filename == null) {
							ftp_manual_filename = str.substring(10);
							LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "+ftp_manual_filename);
						}
					} else if( this.getResources().getConfiguration().locale.toString().equalsIgnoreCase("ja_JP") ) {
						if( str.indexOf("manual_jp")>= 0 ) {
							ftp_manual_filename = str.substring(10);
							LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "+ftp_manual_filename);
						} else if( str.indexOf("manual_en") >= 0 && ftp_manual_filename == null) {
							ftp_manual_filename = str.substring(10);
							LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "+ftp_manual_filename);
						}
					} else {
						// In other locales each manual_en line overwrites the last, so the final
						// one wins.
						if( str.indexOf("manual_en") >= 0 ) {
							ftp_manual_filename = str.substring(10);
							LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "+ftp_manual_filename);
						}
					}
					
				}
				
				if( ftp_manual_filename == null )
				{
					LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
				}
				bufferReader.close();
				output_bb.close();
			}
			if( ftp_manual_filename != null) {
				StringBuffer furl = new StringBuffer(Globals.APP_GET_PATH);
				File path = new File(furl.toString());
				if (!path.isDirectory()) {
					path.mkdirs();
				}
				furl.append(ftp_manual_filename);
				File local = new File(furl.toString());
				// Downloads only when the resolved path stays inside the download folder and no
				// file exists there yet. A manual already on disk is not fetched again, and
				// info.manual_name is then left as it was.
				if (isInsideDirectory(path, local) && !local.isFile()) {
					OutputStream output = new FileOutputStream(local);
					LOGS.w(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] MANUAL DOWNLOAD!!!!!");
					boolean manual_done = mFTP.retrieveFile(ftp_manual_filename, output);
					output.close();
					if (manual_done) {
						info.manual_name= ftp_manual_filename;
					} else {
						// A failed transfer's file is deleted, so the existence check above does
						// not treat it as a finished manual later.
						local.delete();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return ret;
	}
	/**
	 * Compares canonical paths, so "../x" resolves outside the base and is rejected. The appended
	 * separator stops a base of "/d/app" from accepting "/d/apps/x".
	 */
	private static boolean isInsideDirectory(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}
	/**
	 * Compares major, minor, patch and ext in that order, and the first larger part decides. It
	 * returns true only when newver is strictly greater: 2.5 against 2.4 gives true, while equal
	 * versions give false.
	 */
	public boolean compVersion(VERSION_INFO newver, VERSION_INFO appver) {
		if (newver.getMajor() > appver.getMajor())
			return true;
		else if (newver.getMajor() == appver.getMajor()
				&& newver.getMinor() > appver.getMinor())
			return true;
		else if (newver.getMajor() == appver.getMajor()
				&& newver.getMinor() == appver.getMinor()
				&& newver.getPatch() > appver.getPatch())
			return true;
		else if (newver.getMajor() == appver.getMajor()
				&& newver.getMinor() == appver.getMinor()
				&& newver.getPatch() == appver.getPatch()
				&& newver.getExt() > appver.getExt())
			return true;
		else
			return false;
	}

	/**
	 * Reads a "major.minor" string, so "3.10" gives 3, 10, 0, 0. Null or empty input gives all
	 * zeros, which compVersion never reports as newer.
	 */
	private VERSION_INFO make_appversion(String version) {
		VERSION_INFO ver = new VERSION_INFO();
		int major = 0;
		int minor = 0;
		int patch = 0;
		int ext = 0;
		int index = 0, des;

		if( version != null && version.length() > 0) {
			des = version.indexOf('.');
			major = Integer.parseInt(version.substring(index, des));
			index = des+1;
			minor = Integer.parseInt(version.substring(index));
		}
		ver.setMajor(major);
		ver.setMinor(minor);
		ver.setPatch(patch);
		ver.setExt(ext);

		return ver;
	}
	private VERSION_INFO make_version(String version) {
		VERSION_INFO ver = new VERSION_INFO();
		int major = 0;
		int minor = 0;
		int patch = 0;
		int ext = 0;
		int index = 0, des;

		if( version != null && version.length() > 0) {
			des = version.indexOf('.');
			major = Integer.parseInt(version.substring(index, des));
			index = des+1;
			des = version.indexOf('.', index);
			minor = Integer.parseInt(version.substring(index, des));
			index = des+1;
			des = version.indexOf('.', index);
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

}
