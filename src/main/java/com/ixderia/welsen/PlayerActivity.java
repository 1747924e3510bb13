/*
 * Runs a live-view player screen that shows a recorder's video stream on a GL view, with a button
 * overlay for home, screenshot, playback search, camera switch and bookmark. onCreate and the
 * rebuild branch of onResume set up the view and overlay, start the stream socket and start a
 * one-second tick on mTimerHandler. A background thread polls DVR_HOST every 5 seconds and writes
 * ping_state, which the tick reads on the main thread, together with an inactivity count
 * (disconnect_count) that drives auto-disconnect. finish() always closes the manager and stream
 * sockets, and onPause turns Wi-Fi off and finishes unless move_page was set by an in-app
 * navigation.
 */
package com.ixderia.welsen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixderia.welsen.network.Protocol;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerActivity extends Activity implements Globals {
	private final String CLASS_NAME = "PlayerActivity.class";

	private final String ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

	/**
	 * Values of msg.arg1 read by the connection handler built in initPlayer; each selects one step
	 * of the connect dialog or one failure path.
	 */
	private final int CONNECTION_RESULT_CONNECTED = 1;
	private final int CONNECTION_RESULT_GET_CAMERA_INFO = 2;
	private final int CONNECTION_RESULT_READY = 3;
	private final int CONNECTION_RESULT_DO_PLAY = 4;
	private final int CONNECTION_AP_NOT_FOUND= 97;
	private final int CONNECTION_RESULT_PASS_FAIL = 98;
	private final int CONNECTION_RESULT_FAIL = 99;
	private final int LOADING_END = 50;
	private final int CONNECTION_RESULT_MULTI_ACCESS = 30;

	private DataManager dataManager = DataManager.getInstance();
	/**
	 * Static and set in onCreate; the touch listeners, dialogs, timer handler and TimeoutTimerTask
	 * all use it instead of this.
	 */
	private static Context context;
	private ProgressDialog connectDialog;
	private ProgressDialog loadingDialog;
	/**
	 * Currently played camera channel, 0 or 1; the camera button flips it and changeChannel
	 * overwrites it.
	 */
	private int playChannelFlag = 0;
	private LinearLayout layout_home;
	private LinearLayout layout_capture;
	private LinearLayout layout_search;
	private LinearLayout layout_cam;
	private LinearLayout layout_bookmark;
	private LinearLayout buttons;
	private TextView cam_name;
	private TextView rssi_text;
	private TextView player_title;
	private ImageView cam;
	private Protocol.CH_STAT[] cameraInfos;
	private int naviChannel = 0;
	boolean is_alive, is_mView;
	boolean media_scan;
	String media_path;
	private Timer timer;
	/**
	 * Seconds counted by mTimerHandler since the last user activity; touches, button presses and
	 * restarts reset it to 0.
	 */
	private int disconnect_count;
	/**
	 * When true, onPause treats the pause as a move to another screen of the app and keeps Wi-Fi
	 * and the activity alive.
	 */
	private boolean move_page;
	/**
	 * False after the loading dialog is cancelled by the user; while false the overlay stays
	 * hidden even when toggled on.
	 */
	private boolean cancel_visible;
	/**
	 * Tracks whether the overlay is meant to be shown; the display_button methods read and set it.
	 */
	private boolean toggle_ui;
	private boolean run_checkpingthread;
	/**
	 * True only until the first onResume after onCreate, so that resume can reuse the views
	 * onCreate built.
	 */
	private boolean oncreate;
	/**
	 * Written by the polling thread in checkpingthread and read by the timer tick; false makes the
	 * tick finish the activity.
	 */
	private boolean ping_state;
	private GL2JNIView mView;

	ArrayAdapters.BBListInfo bblist = null;
	private Handler connectionHandler;
	private Handler loadingHandler;
	private ImageView fav;
	
	private String ConnectionType;
	PingThread pingthread;
	boolean run_pingthread;
	private boolean mAlive;
	private GeeviewDialog Gdialog;
	/**
	 * Builds the connection parameters for the selected device, creates the GL view with the
	 * overlay layout on top, starts the stream socket and starts the one-second tick before any
	 * listeners exist.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		move_page = false;
		oncreate = true;
		toggle_ui = false;
		is_alive = true;
		is_mView = false;
		media_scan = false;
		
		// A frame kept from before is queued for drawing again so the view is not blank until new
		// video arrives.
		if (dataManager.getBeforeDrawInfo() != null) {
			dataManager.getDrawImages().add(dataManager.getBeforeDrawInfo());
		}
		
		int index = dataManager.getSelectBB();
		bblist = dataManager.getBbLists().get(index);
		
	    // Login uses DVR_HOST, the default port, the fixed user id "admin" and the password saved
	    // for the selected device entry.
	    Protocol.DVRPC dvrPC = new Protocol.DVRPC();
	    dvrPC.getParam().setIpaddr(DVR_HOST);
	    dvrPC.getParam().setPort(Globals.DEFAULT_DVR_PORT);
	    dvrPC.getParam().setUserid("admin");
	    dvrPC.getParam().setPasswd(bblist.bbPassword);
		dataManager.setDvrPC(dvrPC);
		
		Display devDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		dataManager.setDeviceHeight(devDisplay.getHeight());
		dataManager.setDeviceWidth(devDisplay.getWidth());
		run_pingthread = false;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

		mView = new GL2JNIView(this);
		dataManager.setGL2JNIView(mView);
        setContentView(mView);

		mView.init_view();     
	    is_mView = true;
		mView.setPlayMode(true);

		// The socket is started and marked connected here, before the overlay and listeners are in
		// place.
		dataManager.getStreamSocket().start();
		dataManager.setConnected(true);
		
		// The overlay is added as a second content view so it covers the GL view at full size.
		View v = getLayoutInflater().inflate(R.layout.playeractivity, null);
		this.addContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		context = this;
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    
	    layout_home = (LinearLayout)findViewById(R.id.Layout_Home);
		layout_capture = (LinearLayout) findViewById(R.id.Layout_Screen);
		layout_search = (LinearLayout) findViewById(R.id.Layout_Search);
		layout_cam = (LinearLayout) findViewById(R.id.Layout_Cam);
		layout_bookmark = (LinearLayout) findViewById(R.id.Layout_Fav);
		buttons = (LinearLayout) findViewById(R.id.PlayerButtons);
		
		cam = (ImageView) findViewById(R.id.Icon_Cam);
		fav = (ImageView) findViewById(R.id.Icon_Fav);
		cam_name = (TextView) findViewById(R.id.Text_Cam);

		rssi_text = (TextView) findViewById(R.id.player_rssi);
		rssi_text.setText(getText(R.string.Level_Lowest));
		rssi_text.setVisibility(View.INVISIBLE);
		
		player_title = (TextView)findViewById(R.id.player_title);
		
		// A rear-camera value of 0 disables the camera switch and shows the greyed icon.
		if (dataManager.get_rear_camera() == 0) {
			layout_cam.setEnabled(false);
			cam.setImageResource(R.drawable.live_icon_rear_d);
			cam_name.setTextColor(Color.GRAY);
		} else {
			layout_cam.setEnabled(true);
			cam.setBackgroundResource(R.drawable.live_icon_rear);
			cam_name.setTextColor(Color.WHITE);
		}
		
		if (dataManager.isBookmark() && dataManager.getBookmark() == index) {
			fav.setBackgroundResource(R.drawable.live_icon_bookmark_s);
		} else {
			fav.setBackgroundResource(R.drawable.live_icon_bookmark);
		}
		
		disconnect_count = 0;
		playChannelFlag = 0;
		mAlive = true;
		cancel_visible = true;
		// The first message starts the tick chain; each tick schedules the next one 1000 ms later
		// while mAlive holds.
		mTimerHandler.sendEmptyMessage(0);  //init Timer	
		display_button(false);
		// PLAYER_UI_UPDATE is forwarded as LOADING_END to the current loadingHandler, which
		// dismisses the loading dialog; PLAYER_UI_TOUCH counts as user activity and flips the
		// overlay.
		dataManager.setUpdatePlayerHandler(new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				switch(msg.arg1){
				case PLAYER_UI_UPDATE:
					Message msg2 = loadingHandler.obtainMessage();
					msg2.arg1 = LOADING_END;
					loadingHandler.sendMessage(msg2);
					break;
				case PLAYER_UI_TOUCH:
					disconnect_count = 0;
					display_button_toggle();
					break;
				}
				return false;
			}
		}));
		
		setListner();
  	    initLoding();
  	    
  	    run_checkpingthread = true;
  	    ping_state = true;
	}
	
	/**
	 * Shows the low-signal label when the Wi-Fi signal is below -75 dBm; for example -80 shows it
	 * and -70 hides it. Connection type 2 skips the check and leaves the label unchanged.
	 */
	private void check_Rssi(){
		if (bblist.getConnType() != 2) {
			WifiManager wmgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wmgr.getConnectionInfo();
			
			if (info.getRssi() < -75) {
				rssi_text.setVisibility(View.VISIBLE);
			} else {
				rssi_text.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Broadcasts a media-scanner request for the file so that a saved screenshot appears in the
	 * media store.
	 */
	private void refreshPic(String path)
	{
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(path);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		sendBroadcast(mediaScanIntent);
	}
	
	//*********************************************************************************************
	@Override
	protected void onRestart() {
		// The tick chain stopped in onStop when mAlive was cleared, so it is re-armed here with a
		// fresh inactivity count.
		super.onRestart();

		is_alive = true;
		move_page = false;
		mAlive = true;
		mView.setPlayMode(true);			
		mTimerHandler.sendEmptyMessage(0);  //init Timer	
		display_button(false);
		disconnect_count = 0;
	}
	
	/**
	 * Starts a new reachability thread on every resume, resets the channel to 0 and finishes at
	 * once if the DataManager flags a re-initialisation or an auto-disconnect.
	 */
	@Override
	protected void onResume() {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName()
				+ "[" + new Throwable().getStackTrace()[0].getLineNumber()
				+ "] ");
		super.onResume();
		
		dataManager.set_BeforeActivity(0);
		
		run_checkpingthread = true;
  	    checkpingthread();
		
		is_alive = true;
		toggle_ui = false;
		disconnect_count = 0;
		
		mView.setUIUpdate();
		mView.onResume();
		mView.setPlayMode(true);
		// Also arms the 5-second no-video timeout for channel 0.
		changeChannel(0);
		
		if (dataManager.get_InitailizeActivity()) {
			finish();
		}else if(dataManager.get_auto_disconnect()){
			finish();
		} else {
			// The first resume after onCreate reuses the views built there. Every later resume
			// must rebuild the GL view and the overlay, because onPause detached mView through
			// removeView(); the new view is started (init_view) and put in play mode as onCreate
			// does.
			if (oncreate) {
				oncreate = false;
			} else {
				mView = new GL2JNIView(this);
				dataManager.setGL2JNIView(mView);
		        setContentView(mView);

				mView.init_view();     
			    is_mView = true;
				mView.setPlayMode(true);
				View v = getLayoutInflater().inflate(R.layout.playeractivity, null);
				this.addContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				layout_home = (LinearLayout)findViewById(R.id.Layout_Home);
				layout_capture = (LinearLayout) findViewById(R.id.Layout_Screen);
				layout_search = (LinearLayout) findViewById(R.id.Layout_Search);
				layout_cam = (LinearLayout) findViewById(R.id.Layout_Cam);
				layout_bookmark = (LinearLayout) findViewById(R.id.Layout_Fav);
				buttons = (LinearLayout) findViewById(R.id.PlayerButtons);
				
				cam = (ImageView) findViewById(R.id.Icon_Cam);
				fav = (ImageView) findViewById(R.id.Icon_Fav);
				cam_name = (TextView) findViewById(R.id.Text_Cam);
		
				rssi_text = (TextView) findViewById(R.id.player_rssi);
				rssi_text.setText(getText(R.string.Level_Lowest));
				rssi_text.setVisibility(View.INVISIBLE);
				
				player_title = (TextView)findViewById(R.id.player_title);
				
				int index = dataManager.getSelectBB();
				
				if (dataManager.get_rear_camera() == 0) {
					layout_cam.setEnabled(false);
					cam.setImageResource(R.drawable.live_icon_rear_d);
					cam_name.setTextColor(Color.GRAY);
				} else {
					layout_cam.setEnabled(true);
					cam.setBackgroundResource(R.drawable.live_icon_rear);
					cam_name.setTextColor(Color.WHITE);
				}
				
				if (dataManager.isBookmark() && dataManager.getBookmark() == index) {
					fav.setBackgroundResource(R.drawable.live_icon_bookmark_s);
				} else {
					fav.setBackgroundResource(R.drawable.live_icon_bookmark);
				}
				
				setListner();
	  		    initLoding();
			}
		}
	}

	/**
	 * Stops the polling loop, closes dialogs and drops the kept and queued frames so they are not
	 * drawn on a later screen.
	 */
	@Override
	protected void onDestroy() {
		Log.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName()
				+ "[" + new Throwable().getStackTrace()[0].getLineNumber()
				+ "] ");
		super.onDestroy();
		
		run_checkpingthread = false;
		
		is_alive = false;
		if (connectDialog != null && connectDialog.isShowing()) {
			connectDialog.dismiss();
		}
		if (Gdialog != null) {
			Gdialog.dismiss();
		}
		dataManager.setBeforeImage(null);
		dataManager.getDrawImages().clear();
		
		if(connectDialog != null ) {
			connectDialog.dismiss();
		}
	}
	
	/**
	 * Detaches the GL view so the next onResume rebuilds it, and sends the pending media scan for
	 * a screenshot.
	 */
	@Override
	protected void onPause() {
		Log.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName()
				+ "[" + new Throwable().getStackTrace()[0].getLineNumber()
				+ "] ");
		super.onPause();
		
		run_checkpingthread = false;
		is_alive = false;
		mView.onPause();
		// Clears is_mView; the view is removed only if it is still attached.
		removeView(mView);
		if(media_scan) {
			media_scan = false;
			refreshPic(media_path);
		}
		// Leaving the screen other than through an in-app route (home, search, back, timeout)
		// turns Wi-Fi off, deletes the device's saved networks and ends the session.
		if (!move_page) {

			WifiManager wifiMgr = (WifiManager) getSystemService(WIFI_SERVICE);
			if (wifiMgr.isWifiEnabled()) {
				wifiMgr.setWifiEnabled(false);
			}
			deleteWifiAll();
			finish();
		}
		if (Gdialog != null) {
			Gdialog.dismiss();
		}
		if (connectDialog != null) {
			connectDialog.dismiss();
		}
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}
	
	/**
	 * Setting move_page first stops the onPause that follows from turning Wi-Fi off.
	 */
	@Override
	public void onBackPressed() {
		is_alive = false;
		move_page = true;
		disconnect_count = 0;
		finish();
	}

	/**
	 * Clearing mAlive stops the tick from rescheduling itself; onRestart starts it again.
	 */
	@Override
	protected void onStop() {
		Log.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName()
				+ "[" + new Throwable().getStackTrace()[0].getLineNumber()
				+ "] ");
		super.onStop();
		
		run_checkpingthread = false;
		
		is_alive = false;
		mAlive = false;
		if (connectDialog != null) {
			connectDialog.dismiss();
		}
		
		if (Gdialog != null) {
			Gdialog.dismiss();
		}
		
		// Makes sure any later onResume takes the rebuild branch.
		oncreate = false;
	}

	/**
	 * Attaches the overlay handlers; it must run again after each rebuild in onResume because the
	 * inflated views are new. Each handler acts on ACTION_DOWN, highlights the area, and clears
	 * the highlight on ACTION_UP.
	 */
	private void setListner() {

		layout_home.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// move_page is set before finish so the following onPause keeps Wi-Fi on.
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(Color.rgb(239, 110, 101));
					move_page = true;
					disconnect_count = 0;
					finish();
				}else if(event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(Color.TRANSPARENT);
				}
				// Returning false leaves the event unconsumed, so other handlers on the view still
				// receive it.
				return false;
			}
		});

		layout_capture.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(Color.rgb(239, 110, 101));
					disconnect_count = 0;

					// Any storage state but MEDIA_MOUNTED (unmounted, removed, shared, read-only)
					// is rejected.
					if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
						Toast.makeText(
								context,
								R.string.ImageSave_Error_No_SDCARD, Toast.LENGTH_SHORT).show();
					} else {
						String savePath = DCIM;
						File saveDir = new File(savePath);
						if (!saveDir.exists() && !saveDir.mkdir()) {
							Log.e(CLASS_NAME, "Can't make dir" + savePath);
						} else {
							savePath = DCIM_WELSON;
							saveDir = new File(savePath);
							if (!saveDir.exists() && !saveDir.mkdir()) {
								Log.e(CLASS_NAME, "Can't make dir" + savePath);
							} else {
								// The pattern ends with a space, so a name reads like
								// "nick_2024-01-31 " followed by whatever screenshot adds.
								String current_time = DateFormat.format("yyyy-MM-dd ", System.currentTimeMillis()).toString();
								int index = dataManager.getSelectBB();
								ArrayAdapters.BBListInfo bblist = dataManager.getBbLists().get(index);
								String saved;
								// An empty nickname falls back to the device name.
								if(bblist.bbNickname.length()==0) {
									saved = mView.screenshot(savePath+bblist.bbName+"_"+current_time);
								}else {
									saved = mView.screenshot(savePath+bblist.bbNickname+"_"+current_time);
								}
								// The saved file is stored. onPause broadcasts a media scan for it
								// once.
								if (saved != null) {
									media_path = saved;
									media_scan = true;
									Toast.makeText(
										context,
										savePath+getText(R.string.Message_Image_Saved), Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				}else if(event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(Color.TRANSPARENT);
				}
				return false;
			}
		});

		layout_search.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(Color.rgb(239, 110, 101));
					move_page = true;
					// Devices where compVersion(1,0,9) holds and the event folder is 0 go straight
					// to the normal recording list; all others ask first whether to list event or
					// normal recordings.
					if(dataManager.compVersion(1,0,9) && dataManager.getEventFolder() == 0) {
						disconnect_count = 0;
						dataManager.getManagerSocket().set_is_playback(1);
						dataManager.setBeforeImage(null);
						dataManager.getStreamSocket().clearrecvframe();
						dataManager.getManagerSocket().setGetListEvent("normal");
						dataManager.getManagerSocket().setRecStart(true);
						startActivity(new Intent(context, PlayBackListActivity.class));
					} else {
						// Button 1 lists event recordings and button 2 normal ones; both mark
						// playback mode, drop the kept frame and received frames, and start the
						// list request before opening the list screen.
						Gdialog = new GeeviewDialog(context, 2,
								new GeeviewDialog.onClickCustomButton() {
									
									@Override
									public void onClickButton(int button) {
										switch(button) {
									
										case 1:
											disconnect_count = 0;
											dataManager.getManagerSocket().set_is_playback(1);
											dataManager.setBeforeImage(null);
											dataManager.getStreamSocket().clearrecvframe();
											dataManager.getManagerSocket().setGetListEvent("event");
											dataManager.getManagerSocket().setRecStart(true);
											startActivity(new Intent(context, PlayBackListActivity.class));
											break;
										case 2:
											disconnect_count = 0;
											dataManager.getManagerSocket().set_is_playback(1);
											dataManager.setBeforeImage(null);
											dataManager.getStreamSocket().clearrecvframe();
											dataManager.getManagerSocket().setGetListEvent("normal");
											dataManager.getManagerSocket().setRecStart(true);
											startActivity(new Intent(context, PlayBackListActivity.class));
											break;
										}
									}
								});
						Gdialog.set_title((String) getText(R.string.Search_Title));
						Gdialog.set_message((String) getText(R.string.Search_Msg));
						Gdialog.setCancelable(false);
						Gdialog.set_btn1_name((String) getText(R.string.Search_Event));
						Gdialog.set_btn2_name((String) getText(R.string.Search_Normal));
						Gdialog.show();
					}
				}else if(event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(Color.TRANSPARENT);
				}
				return false;
			}
		});
		
		layout_cam.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(Color.rgb(239, 110, 101));
					display_button(false);
					disconnect_count = 0;
					initLoding();	
					
					// Flips between channel 0 and 1; going to 1 shows the front icon and label,
					// going back to 0 restores the rear ones.
					if (playChannelFlag == 0) {
						playChannelFlag =  1;
						cam.setBackgroundResource(R.drawable.live_icon_front);
						cam_name.setText(R.string.playeractivity_cam_front);
						cam_name.setTextColor(Color.WHITE);
					} else {
						playChannelFlag =  0;
						cam.setBackgroundResource(R.drawable.live_icon_rear);
						cam_name.setText(R.string.playeractivity_cam_rear);
						cam_name.setTextColor(Color.WHITE);
					}
					
					// The view, live queue, DataManager and stream socket are all switched to the
					// new channel; a negative result from the socket is only logged.
					mView.setChannel(playChannelFlag);
					dataManager.getManagerSocket().clearLiveQueue();
				    dataManager.setPlayChannel(playChannelFlag);
				    if (dataManager.getStreamSocket().changeChannel(playChannelFlag) < 0) {
				    	Log.e(CLASS_NAME, "Manager Socket ERROR");
				    }
				    
				    mView.init_view();
				    mView.setUIUpdate();
				}else if(event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(Color.TRANSPARENT);
				}
				return false;
			}
		});

		layout_bookmark.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(Color.rgb(239, 110, 101));
					
					Gdialog = new GeeviewDialog(context, 2,
							new GeeviewDialog.onClickCustomButton() {
								
								@Override
								public void onClickButton(int button) {
									switch(button) {
									// Button 1 clears the bookmark and button 2 bookmarks the
									// current entry; either choice is persisted at once.
									case 1:
										dataManager.setBookmark(false, 0);
										fav.setBackgroundResource(R.drawable.live_icon_bookmark);
										dataManager.saveInstanceData(context);
										break;
									case 2:
										dataManager.setBookmark(true, dataManager.getSelectBB());
										fav.setBackgroundResource(R.drawable.live_icon_bookmark_s);
										dataManager.saveInstanceData(context);
										break;
									}
								}
							});
					Gdialog.set_title(
							(String) getText(R.string.Bookmark_Title));
					Gdialog.set_message(
							(String) getText(R.string.Bookmark_Msg));
					Gdialog.setCancelable(false);
					Gdialog.set_btn1_name(
							(String) getText(R.string.Bookmark_Cancel));
					Gdialog.set_btn2_name(
							(String) getText(R.string.Bookmark_OK));
					Gdialog.show();
				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(Color.TRANSPARENT);
				}
				return false;
			}
		});
	}
	
	/**
	 * Writes a bitmap as a quality-100 JPEG into the DCIM_WELSON folder, creating DCIM and that
	 * folder when absent.
	 */
	private void saveImage(Bitmap Image, String name) {
		// Colons become dots, so "12:30" turns into "12.30" in the file name.
		name = name.replace(':', '.');
		
		// Only MEDIA_UNMOUNTED is rejected here; other storage states go on to the directory
		// steps.
		if (Environment.MEDIA_UNMOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(
					context,
					R.string.ImageSave_Error_No_SDCARD, Toast.LENGTH_SHORT).show();
		} else {
			String savePath = DCIM;
			File saveDir = new File(savePath);
			if (!saveDir.exists() && !saveDir.mkdir()) {
				Log.e(CLASS_NAME, "Can't make DCIM dir");
			} else {
				savePath = DCIM_WELSON;
				saveDir = new File(savePath);
				if (saveDir.exists() || saveDir.mkdir()) {
					savePath += "/" + name;
					int seq = 0;
					File newFile = new File(
							savePath + ".jpg");
					// Append a sequence number until the file name is unused
					while (newFile.exists()) {
						// Digits accumulate rather than replace: if name.jpg and name0.jpg exist,
						// the next try is name01.jpg.
						savePath += String.valueOf(seq);
						seq += 1;
						newFile = new File(
								savePath + ".jpg");
					}

					FileOutputStream fos = null;
					try {
						if (!newFile.createNewFile()) {
							Log.e(CLASS_NAME, "Can't make new file!!");
							return;
						}

						fos = new FileOutputStream(newFile);
						Image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					} catch (Exception e) {
						Log.e(CLASS_NAME, e.getMessage());
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (Exception e) {
								Log.e(CLASS_NAME, e.getMessage());
							}
						}
					}
				} else {
					Log.e(CLASS_NAME, "Can't make DCIM/janus");
				}
			}
		}
	}

	/**
	 * Shows a non-cancelable connect dialog and creates the handler that moves it through
	 * connected, camera-info and ready steps, or hides it and finishes on a failure.
	 */
	private void initPlayer() {
		connectDialog = new ProgressDialog(context);
		connectDialog.setMessage(getText(R.string.Connection_Detail_Do_Connecting));
		connectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		connectDialog.setCancelable(false);
		connectDialog.show();

		connectionHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.arg1) {
				case CONNECTION_RESULT_CONNECTED:
					connectDialog
							.setMessage(getText(R.string.Connection_Detail_Connected));
					break;

				case CONNECTION_RESULT_GET_CAMERA_INFO:
					cameraInfos = dataManager.getStreamSocket().getDVRPC()
							.getCh_stat();
					connectDialog
							.setMessage(getText(R.string.Connection_Detail_Get_Camera_Infos));

					break;

				// hide() keeps the dialog object, so later steps may still update it;
				// IllegalArgumentException from hiding is ignored.
				case CONNECTION_RESULT_READY:
					if (connectDialog != null) {
						try {
							connectDialog.hide();
						} catch (IllegalArgumentException e) {
						}
					}
					break;
				case CONNECTION_RESULT_MULTI_ACCESS:
					if (connectDialog != null) {
						try {
							connectDialog.hide();
						} catch (IllegalArgumentException e) {
						}
					}

					Toast.makeText(context,
							getText(R.string.Multi_Access),
							Toast.LENGTH_SHORT).show();
					finish();
					
					break;
					
				case CONNECTION_AP_NOT_FOUND:
					if (connectDialog != null) {
						try {
							connectDialog.hide();
						} catch (IllegalArgumentException e) {
						}
					}

					Toast.makeText(context,
							R.string.Ap_NotFound, Toast.LENGTH_SHORT).show();
					finish();
					
					break;
				// Resets the camera button to the rear state, switches to channel 0 and shows the
				// loading dialog until the first UI update.
				case CONNECTION_RESULT_DO_PLAY:
					if (dataManager.get_rear_camera() == 0) {
						layout_cam.setEnabled(false);
						cam.setImageResource(R.drawable.live_icon_rear_d);
						cam_name.setText(R.string.playeractivity_cam_rear);
						cam_name.setTextColor(Color.GRAY);
					} else {
						layout_cam.setEnabled(true);
						cam.setBackgroundResource(R.drawable.live_icon_rear);
						cam_name.setText(R.string.playeractivity_cam_rear);
						cam_name.setTextColor(Color.WHITE);
					}

					changeChannel(0);
					
					initLoding();
					break;
				case CONNECTION_RESULT_PASS_FAIL:
					if (connectDialog != null) {
						try {
							connectDialog.hide();
						} catch (IllegalArgumentException e) {
						}
					}

					Toast.makeText(
							context,
							getText(R.string.Add_Model_PassIncorrect),
							Toast.LENGTH_SHORT).show();
					finish();					
					
					break;
				case CONNECTION_RESULT_FAIL:
					// arg2 packs the manager and stream socket error codes
					int errorCode = msg.arg2;
					// Integer division truncates, so arg2 = 4 gives manager 0 and stream -4, and
					// arg2 = 400 gives manager -4; either picks the login-failure message.
					int errorSocket_manager = errorCode / -100;
					int errorSocket_stream = (errorCode + errorSocket_manager)
							* -1;
					
					if (connectDialog != null) {
						try {
							connectDialog.hide();
						} catch (IllegalArgumentException e) {
						}
					}
					if (errorSocket_manager == -4 || errorSocket_stream == -4) {
						Toast.makeText(
								context,
								getText(R.string.Connection_Detail_Fail_Login),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context,
								getText(R.string.Connection_Detail_Fail),
								Toast.LENGTH_SHORT).show();
					}

					finish();
					break;
				}
				return false;
			}
		});
	}

	/**
	 * Each call makes a new cancelable loading dialog and a new loadingHandler, so LOADING_END
	 * dismisses only the latest dialog.
	 */
	private void initLoding() {
		loadingDialog = new ProgressDialog(context);
		loadingDialog.setMessage(getText(R.string.Loading_Data));
		loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// A user cancel hides the overlay until LOADING_END sets cancel_visible back.
				cancel_visible = false;
				display_button_nontoggle();
			}
		});

		loadingDialog.setCancelable(true);
		loadingDialog.show();

		loadingHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.arg1) {
					case LOADING_END:
						// Loading finished: the overlay may show again, but only if the user had
						// toggled it on.
						cancel_visible = true;
						display_button_nontoggle();
						loadingDialog.dismiss();
						break;
				}
				return false;
			}
		});
	}

	/**
	 * Runs the system ping once with a 3-second wait and reads all of its output. Output
	 * containing "unreachable" in either case gives false, output with a "time=" reply gives true,
	 * and anything else or an IOException gives false.
	 */
	public boolean ping(String str) {
		try {
			Process process = Runtime.getRuntime().exec("/system/bin/ping -c 1 -W 3 " + str);
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			int i;
			char[] buffer = new char[4096];
			StringBuffer output = new StringBuffer();
			while ((i = in.read(buffer)) > 0) {
				output.append(buffer, 0, i);
			}
			in.close();

			String tmp = output.toString();
			if (tmp.contains("Unreachable") || tmp.contains("unreachable")) {
				return false;
			} else {
				if(tmp.contains("time=")){
					int time_comp =0;
					// The end is one before "ms" to skip the space: "time=1.23 ms" yields "1.23",
					// parsed to 1.
					int index_start = tmp.indexOf("time=") + 5;
					int index_end = tmp.indexOf("ms") - 1;

					if(tmp.substring(index_start,index_end).equals("0")){
						time_comp = Integer.parseInt(tmp.substring(index_start,index_end));
					}else{
						time_comp = (int)Float.parseFloat(tmp.substring(index_start,index_end));
					}
					
					return true;
			}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Starts a new polling thread and returns immediately with false. The thread stops only after
	 * run_checkpingthread is cleared, at the end of its current 5-second sleep.
	 */
	private boolean checkpingthread(){		
		/* Polls the device's reachability every 5 seconds while run_checkpingthread is set */
		Thread ping_thread;
		
		ping_thread = new Thread(){
			@Override
			public void run() {
				while(run_checkpingthread){
					try {
						// Each check waits up to 3000 ms for a reply from DVR_HOST; unknown host
						// and I/O errors count as unreachable.
						if(InetAddress.getByName(DVR_HOST).isReachable(3000)){
	                        ping_state = true;
	                    }
	                    else {
	                    	ping_state = false;
	                    }
	                } catch (UnknownHostException e) {
	                	e.printStackTrace();
	                	ping_state = false;
	                } catch (IOException e) {
	                	e.printStackTrace();
	                	ping_state = false;
	                }
					
					try {
						sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		ping_thread.start();
		
		return false;		
	}

	
	/**
	 * Every route out of the screen comes here: the polling loop is stopped and both sockets are
	 * closed before the activity ends.
	 */
	@Override
	public void finish() {
		Log.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName()
				+ "[" + new Throwable().getStackTrace()[0].getLineNumber()
				+ "] ");
		is_alive = false;
		run_checkpingthread = false;
		
		// Closing the sockets here is why the in-app routes that call finish also end the stream.
		if (dataManager.getManagerSocket() != null) {
			dataManager.getManagerSocket().disconnection();
		}
		if (dataManager.getStreamSocket() != null) {
			dataManager.getStreamSocket().stop();
			dataManager.getStreamSocket().disconnection();
		}
		dataManager.getStreamSocket().clearrecvframe();
		super.finish();
	}
	private void clearNoVideoDatas() {
	}
	/**
	 * Finishes with a failure message when no camera info exists for the current play channel.
	 */
	private void setUISingleChannel() {
		Protocol.CH_STAT thisChStat = cameraInfos[dataManager.getPlayChannel()];
		
		if (thisChStat == null) {
			Toast.makeText(this, R.string.Connection_Detail_Fail, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * Switches the stream to startChannel and arms a 5-second timer that queues a no-video image
	 * unless it is cancelled first.
	 */
	private void changeChannel(int startChannel) {
		// Only one timeout timer is live at a time; the previous one is cancelled before a new one
		// is made.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		
		naviChannel = startChannel;					
		playChannelFlag = startChannel;
		dataManager.setPlayChannel(startChannel);

		if (dataManager.getStreamSocket().changeChannel(startChannel) < 0) {
			Log.e(CLASS_NAME, "Manager Socket ERROR");
		}
		
		timer = new Timer();
		// The task runs on the Timer's own thread after 5000 ms.
		timer.schedule(new TimeoutTimerTask(startChannel, timer,0), 5000);
		dataManager.setCheckCameraTimeout_ch1(new DataManagerStructure.TimeoutTimer(this.timer, startChannel));
	}
	
	/**
	 * Shows or hides the button bar and records the choice in toggle_ui; the title is not touched.
	 */
	private void display_button(boolean display_flag) {	
		if (display_flag) {
			toggle_ui = true;
			buttons.setVisibility(View.VISIBLE);
		} else {
			toggle_ui = false;
			buttons.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Called for each user touch: hides bar and title when shown, otherwise turns them on unless a
	 * cancelled load has set cancel_visible to false.
	 */
	private void display_button_toggle() {	
		if (toggle_ui) {
			toggle_ui = false;
			buttons.setVisibility(View.GONE);
			player_title.setVisibility(View.GONE);
		} else {
			toggle_ui = true;
			// For example, after the loading dialog is cancelled a tap sets toggle_ui but the bar
			// stays hidden until LOADING_END.
			if (cancel_visible) {
				buttons.setVisibility(View.VISIBLE);
				player_title.setVisibility(View.VISIBLE);
			} else {
				buttons.setVisibility(View.GONE);
				player_title.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Reapplies the current toggle_ui and cancel_visible without flipping them; used when loading
	 * ends or is cancelled.
	 */
	private void display_button_nontoggle() {	
		if (toggle_ui) {
			if (cancel_visible) {
				buttons.setVisibility(View.VISIBLE);
				player_title.setVisibility(View.VISIBLE);
			} else {
				buttons.setVisibility(View.GONE);
				player_title.setVisibility(View.GONE);
			}
		} else {
			buttons.setVisibility(View.GONE);
			player_title.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Detaches the view from its parent only once; is_mView records that the GL view is still
	 * attached.
	 */
	private void removeView(View view) {
		if (view != null && is_mView) {
		    View viewThatAlreadyHasAParent = view;
		    ViewGroup parentViewGroup = 
		         (ViewGroup) viewThatAlreadyHasAParent.getParent();
		    parentViewGroup.removeView(view);
			is_mView = false;
		}
	}
	
	// Ticks once per second: watches the connection, pings the device every 30 ticks
	// and disconnects automatically after 300 ticks without user activity.
	Handler mTimerHandler = new Handler() {
        // Runs on the main thread once per second. A lost reachability ends the session, every
        // multiple of 30 ticks while is_alive holds sends a manager-socket ping on a new thread,
        // and more than 300 ticks without activity (about 5 minutes) ends it as well.
        public void handleMessage(Message msg) {
            disconnect_count++;

		    // ping_state is written by the polling thread; false here shows a connection-changed
		    // message and finishes.
		    if(!ping_state){
		    	run_checkpingthread = false;
		    	move_page = true;
				disconnect_count = 0;
		    	Toast.makeText(context, R.string.Connection_Detail_Changed, Toast.LENGTH_LONG).show();
				finish();
		    }
		    
		    // The condition holds on 30, 60, 90 and every later multiple of 30.
		    if((disconnect_count%30 == 0     || disconnect_count%60 == 0   || disconnect_count%90 == 0
		    	|| disconnect_count%120 == 0 || disconnect_count%150 == 0 || disconnect_count%180 == 0
		    	|| disconnect_count%210 == 0 || disconnect_count%240 == 0 || disconnect_count%270 == 0) && is_alive) 
		    {
		    	pingthread = new PingThread();
				pingthread.start();
		    }
		    
            // Without mAlive no next tick is scheduled, so the chain stops until onRestart.
            if(mAlive){
            	if(disconnect_count>300){
            		Toast.makeText(context, R.string.Auto_Disconnect, Toast.LENGTH_SHORT).show();
            		
            		is_alive = false;

            		move_page = true;
    				disconnect_count = 0;
    				finish();
            	}
            	else{
            		if(disconnect_count%5 == 0){
                		check_Rssi();
            		}
            		// The low-signal label blinks: red on even ticks, white on odd ones.
            		if(disconnect_count%2 == 0){
            			rssi_text.setTextColor(Color.parseColor("#FF0000"));
            		}else{
            			rssi_text.setTextColor(Color.parseColor("#FFFFFF"));
            		}
            		mTimerHandler.sendEmptyMessageDelayed(0,1000);
            	}
            }
        }
    };
	
    /**
     * Sends one ping command over the manager socket; run_pingthread is true only while the call
     * runs.
     */
    class PingThread extends Thread {
	    public void run(){
	    	run_pingthread = true;
	    	dataManager.getManagerSocket().sendPingCommand();
	    	run_pingthread = false;
	    }
	}
    
    /**
     * Timer task for changeChannel: when the timeout fires it queues the no-video drawable as a
     * frame for its channel, then cancels its own timer.
     */
    private final class TimeoutTimerTask extends TimerTask {
		private Timer timer;
		private int cameraChannel = 0;
		private int camera;
		
		public TimeoutTimerTask(int cameraChannel, Timer timer, int camera) {
			this.cameraChannel = cameraChannel;
			this.timer = timer;
			this.camera = camera;
		}
		
		@Override
		public void run() {
			Resources res = context.getResources();
			Bitmap bmp = BitmapFactory.decodeResource(res, R.drawable.novideo);
			dataManager.getDrawImages().add(
					new DataManagerStructure.DrawImageInfo(bmp, 0,
							cameraChannel, 0));
			// Cancelling the timer after the run means each timer fires this task at most once.
			timer.cancel();
			timer = null;
		}
	}
    
    /**
     * Removes every saved Wi-Fi network whose SSID contains "WS_"; a null list, as when Wi-Fi is
     * off, removes nothing.
     */
    private void deleteWifiAll(){   
        WifiManager wfMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configList = wfMgr.getConfiguredNetworks();
        if(configList != null){
            for(WifiConfiguration w : configList){
                if(w.SSID != null && w.SSID.contains("WS_")){
                    wfMgr.removeNetwork(w.networkId);
                }
            }
        }
    }
}
