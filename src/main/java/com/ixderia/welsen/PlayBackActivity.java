/*
 * Plays recordings from a connected recorder on screen. onCreate sets a GL2JNIView as content,
 * lays the control overlay above it, registers a message handler in the shared DataManager,
 * selects channel 0 on the manager socket and starts a background reachability check of DVR_HOST.
 * mTimerHandler ticks about once a second: it moves the seek bar from the socket's frame counts,
 * steps to the next list entry when a file ends, and closes the screen when the host stops
 * answering or after 300 ticks without user action. The buttons pause, switch channel, step
 * through the list or save the file as AVI, and mTimerHandler1 drives the save progress. Playback
 * state is shared with other code through the DataManager singleton and its manager socket.
 */
package com.ixderia.welsen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixderia.welsen.network.Protocol;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements Globals and Protocol, so constants used here such as DVR_HOST, DCIM, DCIM_WELSON,
 * PLAYER_UI_UPDATE and PLAYER_UI_TOUCH are taken unqualified from those interfaces.
 */
public class PlayBackActivity extends Activity implements Globals, Protocol {

    private final String CLASS_NAME = "PlayBackActivity.class"; 
    
    private final String ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

    /**
     * Static and set to this activity in onCreate. The listeners, dialogs, toasts and
     * TimeoutTimerTask take it as their Context, so it holds the most recently created instance.
     */
    private static Context context;
    /**
     * Singleton shared with other code. It holds the sockets, the draw queue, the play flag, the
     * selected list entry and the recording mode that this activity reads and changes.
     */
    private DataManager dataManager = DataManager.getInstance();
    
    private LinearLayout bottom_layout;
    private LinearLayout play_layout;
    private LinearLayout save_layout;
    private LinearLayout ff_layout;
    private LinearLayout rew_layout;
    private LinearLayout channel_layout;

    private ImageView play_image;
    private TextView playback_title;

    /**
     * Renders the frames. It is set as the content view before the inflated overlay is added, so
     * the buttons and seek bar are drawn over it.
     */
    private GL2JNIView mView;
    
    /**
     * When true, onPause neither disconnects nor finishes. It is set by the back key, by stepping
     * past either end of the list, at the end of the last file, when a save completes and on the
     * teardown paths of the tick.
     */
    private boolean move_page;
    /**
     * Set to false when the user cancels the loading dialog. While it is false,
     * display_button_toggle and display_button_nontoggle keep the controls hidden even when
     * toggle_ui says they should show. LOADING_END and a paused tick set it back to true.
     */
    private boolean cancel_visible;
    /**
     * Controls whether mTimerHandler reposts itself. onStop clears it, so the one-second tick ends
     * after the message already queued has run.
     */
    private boolean mAlive;
    /**
     * Records whether the controls are meant to be shown. The display_button methods read it and
     * set it.
     */
    private boolean toggle_ui;
    
    private Timer timer;
    /**
     * Number of mTimerHandler1 polls to let pass before the save progress bar moves. A save resets
     * it to 0, so the bar stays still for the first 21 polls counted while getRecordingFile() is
     * false, about 2.1 s at 100 ms each.
     */
    private int wait_count;
    
    private boolean first_clear = true;
    private int clear_count = 0 ; 
    private int zoomType = -1;
    /**
     * Folder the AVI is written to. The save listener leaves it at DCIM_WELSON, and file paths are
     * built by appending the title directly to this string.
     */
    private String savePath;

    /**
     * Counts mTimerHandler ticks since the last user action. Touches reset it to 0, a value above
     * 300 triggers the auto-disconnect, and its remainders choose the every-fifth-tick RSSI check
     * and the two-tick blink.
     */
    private int disconnect_count;

    /**
     * Written by the reachability thread and read by each mTimerHandler tick. A false value makes
     * the tick tear down both sockets and finish.
     */
    private boolean ping_state;
    /**
     * Loop condition of the reachability thread. It is checked only at the top of each pass, so
     * after it is cleared the thread can still finish its current check and its 5 s sleep.
     */
    private boolean run_checkpingthread;
    /**
     * Path of the last AVI saved. onPause hands it to the media scanner when media_scan is set.
     */
    String media_path;
    boolean media_scan;
    
    private Timer playback_timer;

    private boolean pushOnce;

    private final int CONNECTION_RESULT_CONNECTED = 1;
    private final int CONNECTION_RESULT_GET_CAMERA_INFO = 2;
    private final int CONNECTION_RESULT_READY = 3;
    private final int CONNECTION_RESULT_DO_PLAY = 4;
    private final int CONNECTION_RESULT_FAIL = 99;

    /**
     * arg1 value that makes loadingHandler mark the controls usable and dismiss the loading
     * dialog. It is sent by the DataManager update handler, by a tick after a seek or file change,
     * and when the list is finished.
     */
    private final int LOADING_END = 50;

    private ProgressDialog connectDialog;
    /**
     * Horizontal progress dialog shown during a save. mTimerHandler1 updates it, and the OK button
     * of the backup dialog dismisses it.
     */
    private ProgressDialog saveDialog;    
    /**
     * Built in initLoding. It is shown again on a channel switch, a seek or a list step, and
     * dismissed through LOADING_END.
     */
    private ProgressDialog loadingDialog;    
    
    private Handler connectionHandler;
    /**
     * Created in initLoding. It runs on the main thread, so the dialog and the control views can
     * be changed from its callback.
     */
    private Handler loadingHandler;    
    
    /**
     * Set when a user seek is sent and cleared at the start of every mTimerHandler tick. While the
     * bar is being dragged, at most one seek per tick reaches the socket.
     */
    private boolean bpush;
    
    /**
     * Channel index passed to the view, to DataManager and to changeChannel. The channel button
     * toggles it between 0 and 1, and a value other than 0 adds the Save_Rear suffix to saved file
     * names.
     */
    private int playChannelFlag = 0;

    private TextView channel_text;       
    private ImageView channel_image;
    
    /**
     * Holds the most recent GeeviewDialog, either the save choice or the backup-done notice, so
     * finish can dismiss it.
     */
    private GeeviewDialog Gdialog;    

    private Protocol.CH_STAT[] cameraInfos;

    private int naviChannel = 0;

    /**
     * Weak-signal label. check_Rssi shows it and the tick alternates its colour between red and
     * white.
     */
    private TextView rssi_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display awake for the whole playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        move_page = false;
        bpush = false;        
        // Clears the shared draw queue; the only entry put back is the stored before-draw info,
        // when DataManager has one.
        dataManager.setBeforeImage(null);
        dataManager.getDrawImages().clear();
        loadingDialog = null;
        if (dataManager.getBeforeDrawInfo() != null) {
            dataManager.getDrawImages().add(dataManager.getBeforeDrawInfo());
        }
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display devDisplay = wm.getDefaultDisplay();

        int index = dataManager.getSelectBB();
        // Recorder entry currently selected. check_Rssi reads its connection type.
        bblist = dataManager.getBbLists().get(index);
                
        dataManager.setDeviceHeight(devDisplay.getHeight());
        dataManager.setDeviceWidth(devDisplay.getWidth());
        // Turns off any AVI recording left active before playback starts.
        dataManager.setRecordingMode(false, null, false);

        // Android requires requestWindowFeature before setContentView. The content view is set
        // further down, so the title bar is removed here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        context = this;
        toggle_ui = false;

        savePath = null;
        wait_count = 20;
        pushOnce = false;
        media_scan = false;
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Creates the GL view first and makes it the content view. The overlay added with
        // addContentView then stacks above it at full size.
        mView = new GL2JNIView(this);

        dataManager.setGL2JNIView(mView);
        
        mView.init_view();        
        
        setContentView(mView);

        mView.setPlayMode(false);
        
        // Starts playback on the manager socket only when it is not already running.
        if (!dataManager.getManagerSocket().isStarted()) {
            Log.w(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
            dataManager.getManagerSocket().playback_start();
        }
        
        View v = getLayoutInflater().inflate(R.layout.playbackactivity, null);
        addContentView(v, new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        
        bottom_layout = (LinearLayout) findViewById(R.id.PlayBackButtons);
        play_layout = (LinearLayout) findViewById(R.id.Layout_Play);
        save_layout = (LinearLayout) findViewById(R.id.Layout_Save);
        channel_layout = (LinearLayout) findViewById(R.id.Layout_Cam);         
        rew_layout = (LinearLayout) findViewById(R.id.Layout_Rew);
        ff_layout = (LinearLayout) findViewById(R.id.Layout_FF);

        channel_image = (ImageView) findViewById(R.id.Icon_Cam);
        play_image = (ImageView) findViewById(R.id.Icon_Play);
        channel_text = (TextView) findViewById(R.id.Text_Cam);       
        rssi_text = (TextView) findViewById(R.id.playback_rssi);
        rssi_text.setText(getText(R.string.Level_Lowest));
        // Hidden until check_Rssi finds a weak signal.
        rssi_text.setVisibility(View.INVISIBLE);
        
        // A recording with only one channel greys out the channel button and disables it. Any
        // other channel count enables it.
        if (dataManager.getManagerSocket().bb_GetRecMaxCh() == 1) {
            channel_image.setBackgroundResource(R.drawable.search_icon_rear_d);
            channel_text.setTextColor(Color.GRAY);
            channel_layout.setEnabled(false);
        } else {
            channel_image.setBackgroundResource(R.drawable.search_icon_rear);
            channel_text.setTextColor(Color.WHITE);
            channel_layout.setEnabled(true);            
        }
        
        playback_title = (TextView) findViewById(R.id.playback_title);
        playback_title.setText(dataManager.getPlayBackTitle());
        // The bar runs from 0 to 100, and mTimerHandler sets it to the percent of frames played,
        // index*100/total.
        m_TimeBar = (SeekBar) findViewById(R.id.timeline);
        m_TimeBar.setOnSeekBarChangeListener(onTimeBarSkip);

        // Shows the pause icon, because playback starts in the playing state.
        play_image.setBackgroundResource(R.drawable.search_icon_pause);
        
        setListener();
        
        m_TimeBar.setMax(100);
        m_TimeBar.setProgress(0);
        
        mAlive = true;     
        cancel_visible = true;        
        disconnect_count = 0;
       
        playChannelFlag = 0;       
        TimeBar_time = 0; 
        initMsg = false;
        // Starts the one-second tick. Messages on this handler run on the main looper only after
        // onCreate returns, by which time initLoding below has created loadingHandler.
        mTimerHandler.sendEmptyMessage(0);   
        // Controls start hidden. A touch toggles them later through PLAYER_UI_TOUCH.
        display_button(false);        

       
        TimeBar_change = false;
        TimeBar_move = false;
        // Handler that DataManager keeps for messages on this screen, dispatched on arg1.
        // PLAYER_UI_UPDATE ends loading through loadingHandler. PLAYER_UI_TOUCH resets the
        // inactivity count and toggles the controls.
        dataManager.setUpdatePlayBackHandler(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.arg1) {
                case PLAYER_UI_UPDATE:
                    Log.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] UI UPDATE");
                    Message msg1 = loadingHandler.obtainMessage();
                    msg1.arg1 = LOADING_END;
                    loadingHandler.sendMessage(msg1);
                    break;
                case PLAYER_UI_TOUCH:
                    disconnect_count = 0;
                    display_button_toggle();
                    break;
                }
                return false;
            }
        }));
        
        // Marks playback as playing and clears the socket's stop flag before selecting the
        // channel.
        dataManager.set_playback_play(true);        
        dataManager.getManagerSocket().set_playstop(false);
        
        mView.setChannel(playChannelFlag);
        dataManager.setPlayChannel(playChannelFlag);
        
        // Connect Server : Manager
        if (dataManager.getManagerSocket().changeChannel(playChannelFlag) < 0) {
            Log.e(CLASS_NAME, "Manager Socket ERROR");
        }
        // Shows the loading dialog. It is dismissed when LOADING_END arrives from the update
        // handler or the tick.
        initLoding();

        run_checkpingthread = true;
        ping_state = true;
        // Starts the background thread that keeps ping_state current for the tick.
        checkpingthread();
    }

    /**
     * Switches playback to list entry selectList and returns 0. It returns -1 when the index is
     * below 0, at or past the list size, or points at an entry whose fid and eid are both -1, and
     * the button callers then finish. For example, with 5 entries and entry 4 selected, the rew
     * button asks for 5 and gets -1.
     */
    private int moveVideoList(int selectList) {

        if (selectList < 0) {
            return -1;
        }
        
        ArrayList<PlayBackListActivity.BbItem> arbbList = dataManager.getarbbList();        
        if (selectList >= (arbbList.size())) {
            return -1;            
        }
        
        PlayBackListActivity.BbItem bbitem = arbbList.get(selectList);
        // The entry is marked selected before the fid/eid check below, so a rejected entry still
        // carries the mark.
        arbbList.get(selectList).select = true;

        if (bbitem.fid == -1 && bbitem.eid == -1) {
            return -1;
        }
        
        // Points the socket at the file and event of the entry, with the entry's channel count.
        dataManager.getManagerSocket().bb_SetRecSelect(bbitem.fid, bbitem.eid, bbitem.maxch);
        LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + dataManager.getManagerSocket().get_total_frame() + " / " + dataManager.getManagerSocket().get_frame_index());
        
        // Title built from the file name and event label of the entry; see getFileName.
        String dataText = getFileName(selectList);
        playback_title.setText(dataText);
        dataManager.setPlayBackTitle(dataText);

        dataManager.setSelectList(selectList);
        
        // Resets the same play, timer and seek state that onCreate sets up, this time for the new
        // file.
        mAlive = true;
        cancel_visible = true;
        disconnect_count = 0;
        TimeBar_time = 0;
        initMsg = false;
        
        // Shows the controls, where onCreate starts with them hidden.
        display_button(true);
        dataManager.getManagerSocket().setFileChange(true);
        
        TimeBar_change = false;
        TimeBar_move = false;
                
        dataManager.set_playback_play(true);        
        // Restarts at frame 0 with false as the second argument; the save path passes true
        // instead.
        dataManager.getManagerSocket().set_frame_index(0, false);
        dataManager.getManagerSocket().set_playstop(false);
        
        LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + bbitem.Info_datetime + " " + selectList);

        // A one-channel file greys out the channel button. A two-channel file keeps the current
        // playChannelFlag and labels the button to match it.
        if (dataManager.getManagerSocket().bb_GetRecMaxCh() == 1) {
            channel_image.setBackgroundResource(R.drawable.search_icon_rear_d);
            channel_text.setTextColor(Color.GRAY);
            channel_text.setText(R.string.playeractivity_cam_rear);
            channel_layout.setEnabled(false); 
            
        } else {

            channel_layout.setEnabled(true);
            
            if (playChannelFlag == 0) {
                channel_image.setBackgroundResource(R.drawable.search_icon_rear);
                channel_text.setTextColor(Color.WHITE);
                channel_text.setText(R.string.playeractivity_cam_rear);
                
            } else {
                channel_image.setBackgroundResource(R.drawable.search_icon_front);
                channel_text.setTextColor(Color.WHITE);
                channel_text.setText(R.string.playeractivity_cam_front);
            }
            
        }

        mView.setChannel(playChannelFlag);
        dataManager.setPlayChannel(playChannelFlag);
        
        // Connect Server : Manager
        if (dataManager.getManagerSocket().changeChannel(playChannelFlag) < 0) {
            Log.e(CLASS_NAME, "Manager Socket ERROR");
        }

        // Shows the loading dialog again only if it exists and is not already on screen.
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        
        run_checkpingthread = true;
        ping_state = true;
        
        // Asks the view to refresh for the new file.
        mView.setUIUpdate();
        
        return 0;
    }
    
    /**
     * Runs the system ping binary once, with a 3 s wait, against url. It returns true when the
     * output contains "time=" and no "unreachable" in either casing, and false when the host is
     * unreachable, no reply arrives or an IOException is thrown.
     */
    public boolean ping(String url)
    {
        final String ping = "/system/bin/ping -c 1 -W 3 " + url;

        boolean connect_state = false;

        try {

            final Process process = Runtime.getRuntime().exec(ping);

            final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            final char buffer[] = new char[4096];

            final StringBuffer output = new StringBuffer();

            // Reads the process output in 4096-character chunks until read reports end of stream.
            while (true) {
                int read = reader.read(buffer);
                if (read <= 0) {
                    break;
                }
                output.append(buffer, 0, read);
            }

            reader.close();

            final String ping_temp = output.toString();

            if (ping_temp.contains("Unreachable") || ping_temp.contains("unreachable")) {
            	// unreachable: connect_state stays false
            } else {

            	if (ping_temp.contains("time=")) {
            		// The start index skips the five characters of "time=". The end index stops
            		// one character before the first "ms", so output such as "time=12.3 ms" yields
            		// "12.3".
            		final int index_start = ping_temp.indexOf("time=") + 5;
            		final int index_end = ping_temp.indexOf("ms") - 1;

            		int ping_value = 0;
                
            		// A lone "0" is parsed as an int. Other values are parsed as floats and
            		// truncated, so "12.3" becomes 12.
            		if (ping_temp.substring(index_start, index_end).equals("0")) {
                
            			ping_value = Integer.parseInt(ping_temp.substring(index_start, index_end));
            		} else {
                
            			final float ping_temp_value = Float.parseFloat(ping_temp.substring(index_start, index_end));
            			ping_value = (int)ping_temp_value;
            		}

            		connect_state = true;
            	} else {
            		connect_state = false;
            	}
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return connect_state;
    }
    
   
    /**
     * Starts a thread that tests DVR_HOST with InetAddress.isReachable(3000), stores the result in
     * ping_state and sleeps 5 s, repeating while run_checkpingthread holds. A failed lookup or an
     * I/O error counts as unreachable. The method returns false.
     */
    private boolean checkpingthread() {
        new Thread() {
            public void run() {
                while (run_checkpingthread) {
                    try {
                        final InetAddress client_address = InetAddress.getByName(DVR_HOST);
                        if (client_address.isReachable(3000) == true) {
                            ping_state = true;
                        } else {
                            ping_state = false;
                        }
                    } catch (UnknownHostException e2) {
                        e2.printStackTrace();
                        ping_state = false;
                    } catch (IOException e2) {
                        e2.printStackTrace();
                        ping_state = false;
                    }

                    try {
                        sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
        }.start();

        return false;
    }

    /**
     * Builds the cancellable loading dialog, shows it, and creates the handler that closes it. It
     * relies on context, which onCreate sets to this activity before calling it.
     */
    private void initLoding() {
        
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage(getText(R.string.Loading_Data));
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            // When the user cancels, the controls stay hidden until LOADING_END sets
            // cancel_visible again.
            public void onCancel(DialogInterface dialog) {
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
     * Resets move_page, so a later pause that is not this activity's own navigation disconnects.
     * It also resumes the GL view and clears the inactivity count.
     */
    @Override
    protected void onResume() {

        move_page = false;

        super.onResume();
        dataManager.set_BeforeActivity(1);
                
        mView.setUIUpdate();
        mView.onResume();
        mView.setPlayMode(false);
        
        toggle_ui = false;
        disconnect_count = 0;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the reachability thread on every pause.
        run_checkpingthread = false;

        mView.onPause();
        // Detaches the GL view from its parent after pausing it.
        removeView(mView);

        // Hands the AVI saved during this screen to the media scanner once, then clears the flag.
        if (media_scan) {
            media_scan = false;
            refreshPic(media_path);
        }        
        
        // A pause that this activity did not start on purpose (move_page false) disconnects both
        // sockets, switches Wi-Fi off and finishes the screen.
        if (!move_page) {
            // Disconnect
            dataManager.set_InitailizeActivity(true);
            if (dataManager.getManagerSocket() != null) {
                LOGS.e(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
                dataManager.getManagerSocket().disconnection();
            }
            if (dataManager.getStreamSocket() != null) {
                LOGS.e(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
                dataManager.getStreamSocket().disconnection();
            }

            WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);

            if (wifiMgr.isWifiEnabled()) {
                wifiMgr.setWifiEnabled(false);
            }
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        run_checkpingthread = false;
        // Clearing mAlive stops mTimerHandler from rescheduling after its next run.
        mAlive = false;
        dataManager.setRecordingMode(false, null, false);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mView.setPlayMode(false);
        mAlive = true;
        move_page = false;
        disconnect_count = 0;
        finish();
    }

    @Override
    protected void onDestroy() {
        run_checkpingthread = false;
        dataManager.setRecordingMode(false, null, false);
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        // Removes any pending tick, so the handler does not touch views after destruction.
        if (mTimerHandler != null) {
            mTimerHandler.removeMessages(0);
        }
        dataManager.setBeforeImage(null);
        dataManager.getDrawImages().clear();
        
        super.onDestroy();
    }

    /**
     * Broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE for the file at path, so the media store picks up
     * the saved AVI.
     */
    private void refreshPic(String path) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(path);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    /**
     * Each button acts on ACTION_DOWN and paints its highlight, and clears the highlight on
     * ACTION_UP. Every listener returns false, leaving the event to the view's own handling.
     */
    private void setListener() {
        play_layout.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    v.setBackgroundColor(Color.rgb(239, 110, 101));
                    // Any recording in progress is stopped when play or pause is pressed.
                    dataManager.setRecordingMode(false, null, false);
                    disconnect_count = 0;

                    // Toggles the shared play flag. Pausing sends set_playpause(0) and shows the
                    // play icon. Resuming sends 1, shows the pause icon and clears the stop flag.
                    if (dataManager.is_playback_play()) {
                        play_image.setBackgroundResource(R.drawable.search_icon_play);
                        dataManager.set_playback_play(false);
                        dataManager.getManagerSocket().set_playpause(0);
                    } else {
                        play_image.setBackgroundResource(R.drawable.search_icon_pause);
                        dataManager.set_playback_play(true);
                        dataManager.getManagerSocket().set_playpause(1);
                        dataManager.getManagerSocket().set_playstop(false);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundColor(Color.TRANSPARENT);
                }
                return false;
            }
        });
        
        channel_layout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Switching is ignored, highlight included, when fewer than 75 frames remain. For
                // example, total 300 and index 240 leave 60, so nothing happens.
                int total = dataManager.getManagerSocket().get_total_frame();
                int index = dataManager.getManagerSocket().get_frame_index();

                if ((total - index) >= 75) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                            	
                    	// A switch is refused while the loading dialog is on screen, so only one
                    	// change runs at a time.
                    	if (loadingDialog == null || !loadingDialog.isShowing()) {
                    		v.setBackgroundColor(Color.rgb(239, 110, 101));
                    		disconnect_count = 0;
                    		loadingDialog.show();
                    		if (playChannelFlag == 0) {
                    			playChannelFlag = 1;
                    			channel_image.setBackgroundResource(R.drawable.search_icon_front);
                    			channel_text.setTextColor(Color.WHITE);
                    			channel_text.setText(R.string.playeractivity_cam_front);
                    		} else {
                    			playChannelFlag = 0;
                    			channel_image.setBackgroundResource(R.drawable.search_icon_rear);
                    			channel_text.setTextColor(Color.WHITE);
                    			channel_text.setText(R.string.playeractivity_cam_rear);
                    		}

                    		// Drops frames queued for the old channel before the view and socket
                    		// move to the new one.
                    		dataManager.getDrawImages().clear();
                            
                    		mView.setChannel(playChannelFlag);
                    		dataManager.setPlayChannel(playChannelFlag);

                    		// Change Server : Manager
                    		if (dataManager.getManagerSocket().changeChannel(playChannelFlag) < 0) {
                    			Log.e(CLASS_NAME, "Manager Socket ERROR");
                    		}
                		
                    		// set_playpause(3) is sent after the channel change, and the view is
                    		// then rebuilt and refreshed.
                    		dataManager.getManagerSocket().set_playpause(3);
                             
                    		mView.init_view();
                    		mView.setUIUpdate();
                    	}

                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
                return false;
            }
        });
        
        save_layout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundColor(Color.rgb(239, 110, 101));
                    // Without mounted external storage, only a toast is shown and playback is left
                    // as it was.
                    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        Toast.makeText(context, R.string.ImageSave_Error_No_SDCARD, Toast.LENGTH_SHORT).show();
                    } else {
                        // Playback is paused while the user chooses how to save.
                        dataManager.getManagerSocket().set_playpause(0);
                        
                        savePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                        // mkdir creates one level only, so DCIM is made before DCIM_WELSON. If
                        // either fails, the error is logged and playback stays paused.
                        savePath = DCIM;
                        File dir = new File(savePath);
                        if (dir.exists() || dir.mkdir()) {
                            savePath = DCIM_WELSON;

                            dir = new File(savePath);
                            if (dir.exists() || dir.mkdir()) {
                                // Two-button dialog. Index 2 (the Yes button) records with true as
                                // the third argument of setRecordingMode, index 1 (No) records
                                // with false, and 0 does nothing.
                                Gdialog = new GeeviewDialog(context, 2, new GeeviewDialog.onClickCustomButton() {
                                    
                                    @Override
                                    public void onClickButton(int buttonIndex) {

                                        switch (buttonIndex) {
                                        // Start Save : Audio and Icon
                                        case 2:
                                            // Restarts the file from frame 0, with true as the
                                            // second argument, and sets the play flag so the
                                            // recording runs through the file.
                                            dataManager.getManagerSocket().set_playstop(false);
                                            dataManager.getManagerSocket().set_frame_index(0, true);

                                            dataManager.set_playback_play(true);

                                            File file = null;
                                            // Channel 0 saves as title plus ".avi". Other channels
                                            // insert "_" and the Save_Rear text, so the title
                                            // "ABC" becomes "ABC_" plus that text plus ".avi".
                                            if (playChannelFlag == 0) {
                                                file = new File(savePath + dataManager.getPlayBackTitle() + ".avi");
                                            } else {
                                                file = new File(savePath + dataManager.getPlayBackTitle() + "_" + getText(R.string.Save_Rear) + ".avi");
                                            }
                                            
                                            // An existing file with the same name is deleted
                                            // before recording starts.
                                            if (file.isFile()) {
                                                file.delete();
                                            }

                                            if (playChannelFlag == 0) {
                                                dataManager.setRecordingMode(true, savePath + dataManager.getPlayBackTitle() + ".avi", true);
                                            } else {
                                                dataManager.setRecordingMode(true, savePath + dataManager.getPlayBackTitle() + "_" + getText(R.string.Save_Rear) + ".avi", true);
                                            }
                                            
                                            // The progress dialog cannot be cancelled. It is
                                            // closed only from the OK button of the backup-done
                                            // dialog.
                                            saveDialog = new ProgressDialog(context);
                                            saveDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                            saveDialog.setMessage(getText(R.string.Save_Msg));
                                            saveDialog.setCancelable(false);
                                            saveDialog.show();

                                            // Resets the poll delay and the socket's AVI dialog
                                            // state, then starts mTimerHandler1 polling.
                                            wait_count = 0;
                                            dataManager.getManagerSocket().setAviDialog();

                                            mTimerHandler1.sendEmptyMessage(0);

                                            // The file is stored, and onPause scans it later.
                                            media_path = file.getPath();
                                            media_scan = true;
                                            break;
                                        // Start Save : Only Icon
                                        case 1:
                                            // Same steps as option 2, except that setRecordingMode
                                            // gets false as its third argument.
                                            dataManager.getManagerSocket().set_playstop(false);
                                            dataManager.getManagerSocket().set_frame_index(0, true);

                                            dataManager.set_playback_play(true);

                                            File file1 = null;
                                            if (playChannelFlag == 0) {
                                                file1 = new File(savePath + dataManager.getPlayBackTitle() + ".avi");
                                            } else {
                                                file1 = new File(savePath + dataManager.getPlayBackTitle() + "_" + getText(R.string.Save_Rear) + ".avi");
                                            }
                                            
                                            if (file1.isFile()) {
                                                file1.delete();
                                            }

                                            if (playChannelFlag == 0) {
                                                dataManager.setRecordingMode(true, savePath + dataManager.getPlayBackTitle() + ".avi", false);
                                            } else {
                                                dataManager.setRecordingMode(true, savePath + dataManager.getPlayBackTitle() + "_" + getText(R.string.Save_Rear) + ".avi", false);
                                            }
                                            
                                            saveDialog = new ProgressDialog(context);
                                            saveDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                            saveDialog.setMessage(getText(R.string.Save_Msg));
                                            saveDialog.setCancelable(false);
                                            saveDialog.show();

                                            wait_count = 0;
                                            dataManager.getManagerSocket().setAviDialog();

                                            mTimerHandler1.sendEmptyMessage(0);

                                            media_path = file1.getPath();
                                            media_scan = true;
                                            break;
                                        case 0:
                                            break;
                                        default:
                                        }
                                    }
                                });

                                Gdialog.set_title((String) getText(R.string.Save_Include_Audio_Title));
                                Gdialog.set_message((String) getText(R.string.Save_Include_Audio_Msg));
                                Gdialog.setCancelable(true);
                                // Cancelling the save goes on with the playback it paused.
                                Gdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        // Resumes only when the shared play flag still says
                                        // playing.
                                        if (dataManager.is_playback_play()) {
                                            dataManager.getManagerSocket().set_playpause(1);
                                        }
                                    }
                                });
                                Gdialog.set_btn1_name(((String) getText(R.string.Save_Include_Audio_No)));
                                Gdialog.set_btn2_name(((String) getText(R.string.Save_Include_Audio_Yes)));                                
                                Gdialog.show();
                            } else {
                                Log.e(CLASS_NAME, "Can't make dir" + savePath);
                            }
                        } else {
                            Log.e(CLASS_NAME, "Can't make dir" + savePath);
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundColor(Color.TRANSPARENT);
                }
                    
                return false;
            }
        });
        
        rew_layout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundColor(Color.rgb(239, 110, 101));
                    disconnect_count = 0;
                    
                    // Rew asks for the next higher list index. moveVideoList returning -1 past the
                    // end makes the screen finish with move_page set, so onPause leaves the
                    // connection up.
                    int selectList = dataManager.getSelectList() + 1;
                    play_image.setBackgroundResource(R.drawable.search_icon_pause);
                    dataManager.set_playback_play(true);
                    int update = moveVideoList(selectList);
                    if (update < 0) {
                        move_page = true;
                        disconnect_count = 0;
                        finish();
                    }

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundColor(Color.TRANSPARENT);
                }
                	
                return false;
            }
        });
        
        ff_layout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundColor(Color.rgb(239, 110, 101));
                    disconnect_count = 0;
                    
                    // FF asks for the next lower list index. From index 0 this is -1, which
                    // moveVideoList rejects, so the screen finishes with move_page set.
                    int selectList = dataManager.getSelectList() - 1;
                    play_image.setBackgroundResource(R.drawable.search_icon_pause);
                    dataManager.set_playback_play(true);
                    int update = moveVideoList(selectList);
                    if (update < 0) {
                        move_page = true;
                        disconnect_count = 0;
                        finish();
                    }

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundColor(Color.TRANSPARENT);
                }
                
                return false;
            }
        });

    }
    
    /**
     * Does nothing when the entry's connection type is 2. Otherwise it shows the weak-signal label
     * when the Wi-Fi RSSI is below -75 dBm, so -80 shows it and -70 hides it.
     */
    private void check_Rssi() {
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

    private void clearNoVideoDatas() {
    }

    @Override
    public void finish() {
        run_checkpingthread = false;
        dataManager.setRecordingMode(false, null, false);
        dataManager.set_playback_play(false);
        dataManager.getManagerSocket().playback_stop();
        if (Gdialog != null) {
            Gdialog.dismiss();
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.finish();
    }
    
    /**
     * Only stores the flag. The view, DataManager and socket take it up at the next moveVideoList
     * call or channel switch.
     */
    public void set_playback_playchannel(int ch) {
        playChannelFlag = ch;
    }
    
    @Override
    public void onBackPressed() {

        // Setting move_page first makes the onPause that follows skip the disconnect and the Wi-Fi
        // shutdown.
        move_page = true;
        finish();

    }    
    
    /**
     * Shows or hides the bottom buttons, seek bar and title together, and sets toggle_ui to match.
     */
    private void display_button(boolean visible) {
        if (visible) {
            toggle_ui = true;
            bottom_layout.setVisibility(View.VISIBLE);
            m_TimeBar.setVisibility(View.VISIBLE);
            playback_title.setVisibility(View.VISIBLE);
        } else {
            toggle_ui = false;
            bottom_layout.setVisibility(View.GONE);
            m_TimeBar.setVisibility(View.GONE);
            playback_title.setVisibility(View.GONE);
        }
    }
    
    /**
     * Flips toggle_ui. When it becomes true, the controls are shown only if cancel_visible also
     * holds.
     */
    private void display_button_toggle() {        
        if (toggle_ui) {
            toggle_ui = false;
            bottom_layout.setVisibility(View.GONE);
            m_TimeBar.setVisibility(View.GONE);
            playback_title.setVisibility(View.GONE);
        } else {
            toggle_ui = true;
            
            if (cancel_visible) {
                bottom_layout.setVisibility(View.VISIBLE);
                m_TimeBar.setVisibility(View.VISIBLE);
                playback_title.setVisibility(View.VISIBLE);
            } else {
                bottom_layout.setVisibility(View.GONE);
                m_TimeBar.setVisibility(View.GONE);
                playback_title.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Re-applies the current state without flipping it. The controls are visible only when
     * toggle_ui and cancel_visible are both true.
     */
    private void display_button_nontoggle() {
        if (toggle_ui) {
            if (cancel_visible) {
                bottom_layout.setVisibility(View.VISIBLE);
                m_TimeBar.setVisibility(View.VISIBLE);
                playback_title.setVisibility(View.VISIBLE);
            } else {
                bottom_layout.setVisibility(View.GONE);
                m_TimeBar.setVisibility(View.GONE);
                playback_title.setVisibility(View.GONE);
            }
        } else {
            bottom_layout.setVisibility(View.GONE);
            m_TimeBar.setVisibility(View.GONE);
            playback_title.setVisibility(View.GONE);
        }        
    }

    /**
     * Timer task that, when run, adds the novideo drawable to the shared draw queue for
     * cameraChannel and cancels the Timer it was given.
     */
    private final class TimeoutTimerTask extends TimerTask {
        private int cameraChannel = 0;
        private Timer timer;
        private int camera = 0;

        public TimeoutTimerTask(int cameraChannel, Timer timer, int camera) {
            this.cameraChannel = cameraChannel;
            this.timer = timer;
            this.camera = camera;
        }

        @Override
        public void run() {

            Bitmap image = BitmapFactory.decodeResource(context.getResources(), R.drawable.novideo);
            dataManager.getDrawImages().add(new DataManagerStructure.DrawImageInfo(image, 0L, cameraChannel, 0));
            // Cancelling the Timer from inside its own task stops any further runs. Only the
            // task's own field is cleared, not the activity's timer.
            timer.cancel();
            timer = null;
        }
    };

    /**
     * Takes the view out of its parent ViewGroup. onPause uses it for the GL view.
     */
    private void removeView(View view) {
        View viewThatAlreadyHasAParent = view;
        ViewGroup parentViewGroup = (ViewGroup) viewThatAlreadyHasAParent.getParent();

        parentViewGroup.removeView(view);
    }

    private SeekBar m_TimeBar = null;
    /**
     * Last seek bar percent set by the tick, from 0 to 100.
     */
    private int TimeBar_time = 0;
    /**
     * Set with TimeBar_move by a user seek. It is cleared on the first tick after the seek where
     * get_chagetime() is false and TimeBar_move has already been consumed, and that tick then
     * updates the bar.
     */
    private boolean TimeBar_change;
    private boolean TimeBar_move;
    /**
     * Marks that a seek is pending or finished. The next tick that reads the frame counts sends
     * LOADING_END once and clears it.
     */
    private boolean initMsg;
 
    ArrayAdapters.BBListInfo bblist = null;
    
    // Title text: AVI file name followed by the label of the recording event id
    private String getFileName(int index) {
        String dataText = null;
        // Event ids -1 to 12 each add their label after the file name. Any other id leaves
        // dataText null.
        switch (dataManager.getManagerSocket().bb_GetRecEventId(index)) {
        case -1: 
            dataText = dataManager.getManagerSocket().bb_GetAviFileName(index) + "-" + getText(R.string.Event_Unknown); 
            break; 
        case 0: 
            dataText = dataManager.getManagerSocket().bb_GetAviFileName(index) + "-" + getText(R.string.Event_Normal); 
            break;
        case 1: 
            dataText = dataManager.getManagerSocket().bb_GetAviFileName(index) + "-" + getText(R.string.Event_Emergency); 
            break;
        case 2: 
            dataText = dataManager.getManagerSocket().bb_GetAviFileName(index) + "-" + getText(R.string.Event_Impact); 
            break;
        case 3: 
            dataText = dataManager.getManagerSocket().bb_GetAviFileName(index) + "-" + getText(R.string.Event_OverSpeed); 
            break;
        case 4: 
            dataText = dataManager.getManagerSocket().bb_GetAviFileName(index) + "-" + getText(R.string.Event_SuddenStop); 
            break;
        case 5: 
            dataText = dataManager.getManagerSocket().bb_GetAviFileName(index) + "-" + getText(R.string.Event_AccelateFast); 
            break;
        case 6: 
            dataText = dataManager.getManagerSocket().bb_GetAviFileName(index) + "-" + getText(R.string.Event_ParkingModeEnter); 
            break;
        case 7:
            dataText = dataManager.getManagerSocket().bb_GetAviFileName(index) + "-" + getText(R.string.Event_ParkingModeLeave); 
            break;
        case 8: 
            dataText = dataManager.getManagerSocket().bb_GetAviFileName(index) + "-" + getText(R.string.Event_Motion); 
            break;
        case 9: 
            dataText = dataManager.getManagerSocket().bb_GetAviFileName(index) + "-" + getText(R.string.Event_Parking); 
            break;
        case 10: 
            dataText = dataManager.getManagerSocket().bb_GetAviFileName(index) + "-" + getText(R.string.Event_WifiStart); 
            break;
        case 11: 
            dataText = dataManager.getManagerSocket().bb_GetAviFileName(index) + "-" + getText(R.string.Event_WifiConnection); 
            break;
        case 12: 
            dataText = dataManager.getManagerSocket().bb_GetAviFileName(index) + "-" + getText(R.string.Event_WifiEnd); 
            break;
        }  
        
        return dataText;
    }
        
    /**
     * One-second tick on the main looper, started in onCreate. It handles a pending seek or
     * updates the bar and checks for the end of the file, then checks reachability and inactivity,
     * and finally reposts itself while mAlive holds. Paths that finish do not repost.
     */
    Handler mTimerHandler = new Handler() {
        
        public void handleMessage(Message msg) {
            
            // Re-opens the seek bar to one user seek for the coming second.
            bpush = false;
            
            if (TimeBar_change) {
                
                // While get_chagetime() reports true, the tick only sets initMsg and waits.
                if (dataManager.getManagerSocket().get_chagetime() == false) {
                    
                    // The first tick after a seek only consumes TimeBar_move. The bar is updated
                    // from the socket one tick later.
                    if (TimeBar_move) {
                        TimeBar_move = false;
                        initMsg = true;
                    } else {                        
                        TimeBar_change = false;
                        
                        int total = dataManager.getManagerSocket().get_total_frame();
                        int index = dataManager.getManagerSocket().get_frame_index();
                        
                        Log.v("test", "TimeBar Change = true  total = " + total + "  index = " + index);
                        
                        if (initMsg) {
                            initMsg = false;
                            Log.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] TimerHandle");
                            Message msg1 = loadingHandler.obtainMessage();
                            msg1.arg1 = LOADING_END;
                            loadingHandler.sendMessage(msg1);
                        }
                        
                        if ((total > 0) && (index > 0)) {
                            // Percent of the file played, multiplied before the division: total
                            // 150, index 75 gives 7500/150 = 50. The total > 0 check keeps this
                            // from dividing by zero.
                            TimeBar_time = index * 100 / total;
                        } else {
                            TimeBar_time = 0;
                        }
                        
                        // The index can run past total. For example, total 150 and index 160 give
                        // 106, which is capped at 100.
                        if (TimeBar_time > 100) {
                            TimeBar_time = 100;
                        }
                        m_TimeBar.setProgress(TimeBar_time);
                    }
                } else {
                    initMsg = true; 
                }

            } else {
                
                if (TimeBar_move) {
                    TimeBar_move = false;
                    initMsg = true; 
                } else {
                    
                    int total = dataManager.getManagerSocket().get_total_frame();
                    int index = dataManager.getManagerSocket().get_frame_index();
                                        
                    if (initMsg) {
                        initMsg = false;
                        Log.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] TimerHandle");
                        Message msg1 = loadingHandler.obtainMessage();
                        msg1.arg1 = LOADING_END;
                        loadingHandler.sendMessage(msg1);
                    }
                    
                    if ((total > 0) && (index > 0)) {
                        
                        TimeBar_time = index * 100 / total;
                        
                    } else {
                        TimeBar_time = 0;
                    }
                    
                    if (TimeBar_time > 100) {
                        TimeBar_time = 100;
                    }
                    
                    m_TimeBar.setProgress(TimeBar_time);
                    
                    // total == index marks the end of the current file. A total of 0 is excluded
                    // so a file that has not loaded yet is not treated as finished. While its
                    // received frames are still being shown the tick waits and keeps running.
                    if ((total != 0) && (total == index) && !mView.getbpushFrame()) {
                         
                        // When a file ends, the lower list index plays next, so after entry 3
                        // comes entry 2. After entry 0 there is no next file: the controls are
                        // shown, the channel button is disabled, play stops, the bar is set to 100
                        // and loading ends.
                        int selectList = dataManager.getSelectList() - 1;
                        if (selectList < 0) {
                            display_button(true);
                            channel_layout.setEnabled(false);
                            channel_image.setBackgroundResource(R.drawable.search_icon_rear_d);
                            channel_text.setTextColor(Color.GRAY);
                            play_image.setBackgroundResource(R.drawable.search_icon_play);
                            channel_text.setText(R.string.playeractivity_cam_rear);

                            dataManager.set_playback_play(false);
                            move_page = true;
                            m_TimeBar.setProgress(100);
                            
                            Message msg1 = loadingHandler.obtainMessage();
                            Log.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] TimerHandle");
                            msg1.arg1 = LOADING_END;
                            loadingHandler.sendMessage(msg1);

                        } else { // moveVideoList
                            moveVideoList(selectList);
                        }
                    }
                }
            }

            // Counts one more idle second. Touch handlers reset it.
            disconnect_count ++;
            
            // Losing the host disconnects both sockets, shows a toast and finishes. The return
            // skips the repost at the end.
            if (ping_state == false) {
                run_checkpingthread = false;
                disconnect_count = 0;
                move_page = true;
                dataManager.set_InitailizeActivity(true);
                // Disconnect : Manager
                if (dataManager.getManagerSocket() != null) {
                    LOGS.e(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
                    dataManager.getManagerSocket().disconnection();
                }
                // Disconnect : Stream
                if (dataManager.getStreamSocket() != null) {
                    LOGS.e(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
                    dataManager.getStreamSocket().disconnection();
                }
                Toast.makeText(context, R.string.Connection_Detail_Changed, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            
            // While paused, the play icon is shown and the controls are allowed to appear.
            if (dataManager.is_playback_play() == false) {
                cancel_visible = true;
                play_image.setBackgroundResource(R.drawable.search_icon_play);
            }
            
            if (mAlive) {
                
                // After more than 300 ticks without a reset (about five minutes), the screen
                // auto-disconnects. It flags this in DataManager, unpauses the view thread if
                // there is one, and finishes without reposting.
                if (disconnect_count > 300) {
                    move_page = true;                    
                    dataManager.set_auto_disconnect(true);
                    Toast.makeText(context, R.string.Auto_Disconnect, Toast.LENGTH_SHORT).show();
                    if (dataManager.getViewThread() != null) {
                        dataManager.getViewThread().setPauseThread(false);
                    }
                    finish();
                    
                } else {
                    
                    // Checks the Wi-Fi signal on every fifth tick and alternates the warning
                    // colour every tick.
                    if (disconnect_count % 5 == 0) {
                        check_Rssi(); 
                    }

                    if (disconnect_count % 2 == 0) {
                        rssi_text.setTextColor(Color.parseColor("#FF0000"));
                    } else {    
                        rssi_text.setTextColor(Color.parseColor("#FFFFFF"));
                    }
                    
                    sendEmptyMessageDelayed(0, 1000);
                }
            }         
        }
    };
    
    /**
     * Save poll, first sent when a save starts and then reposted every 100 ms. When getAviDialog()
     * reports true, it shows the one-button backup-done dialog and stops polling. Otherwise it
     * moves saveDialog and reposts.
     */
    Handler mTimerHandler1 = new Handler() {
                
        public void handleMessage(Message msg) {
            
            final int total = dataManager.getManagerSocket().get_total_frame();
            final int index = dataManager.getManagerSocket().get_frame_index();            
            
            if (dataManager.getManagerSocket().getAviDialog()) {
                
                // The notice names the save folder and then the Backup_Msg text.
                final String backup_msg = savePath + "  " + getText(R.string.Backup_Msg);
                
                Gdialog = new GeeviewDialog(context, 1, new GeeviewDialog.onClickCustomButton() {
                    
                    @Override
                    public void onClickButton(int buttonIndex) {

                        switch (buttonIndex) {
                        // OK ends the recording, stops the view's AVI output, closes the progress
                        // dialog, tells the socket the save is finished and leaves the screen with
                        // move_page set.
                        case 1:
                            dataManager.setRecordingMode(false, null, false);
                            mView.setAviStop();
                            saveDialog.dismiss();
                            
                            move_page = true;
                            disconnect_count = 0;
                            dataManager.getManagerSocket().saveFinish();
                            
                            finish();
                            break;
                        case 0:
                            break;
                        default:
                        }
                    }
                });

                Gdialog.set_title((String) getText(R.string.Backup_Title));
                Gdialog.set_message(backup_msg);
                Gdialog.setCancelable(false);
                Gdialog.set_btn1_name(((String) getText(R.string.Backup_OK)));
                Gdialog.show();
                
            } else {
                
                // For files under 100 frames, the frame index is used directly as the percent, so
                // index 50 shows 50 and anything above 100 shows 100.
                if (total < 100) {
                    if (index > 100) {
                        if (dataManager.getRecordingFile() == false) {
                            saveDialog.setProgress(100);
                        }
                    } else {                        
                        if (dataManager.getRecordingFile() == false) { 
                            if (wait_count > 20) {
                                saveDialog.setProgress(index);
                            } else {
                                wait_count ++;
                            }
                        }
                    }
                } else {
                    // Here total is at least 100, and the index is multiplied before the division.
                    // For example, total 150 and index 75 gives 7500/150 = 50 percent.
                    if ((index * 100 / total) > 100) {
                        // The bar moves only while getRecordingFile() is false, and only after the
                        // wait_count delay.
                        if (dataManager.getRecordingFile() == false) {
                            saveDialog.setProgress(100);
                        }
                    } else {                        
                        if (dataManager.getRecordingFile() == false) {
                            if (wait_count > 20) {
                                saveDialog.setProgress(index * 100 / total);
                            } else {
                                wait_count ++;
                            }
                        }
                    }
                }
                    
                    
                mTimerHandler1.sendEmptyMessageDelayed(0, 100);            
            }            
        }
    };    
    
    /**
     * Handles user moves of the seek bar only, and at most one per tick because of bpush. Each
     * seek stops any recording, shows loading, resets the channel button to the rear icon and
     * label, and passes the bar's 0 to 100 value to set_frame_index with false.
     */
    private SeekBar.OnSeekBarChangeListener onTimeBarSkip = new SeekBar.OnSeekBarChangeListener() {
        
        @Override
        public void onStopTrackingTouch(SeekBar seekbar) {
        }
        
        @Override
        public void onStartTrackingTouch(SeekBar seekbar) {
        }
        
        @Override
        public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {            
            if (fromUser == true) {
                if (bpush != true) {                    
                    bpush = true;     
                    // Both flags make the next ticks wait for the socket before reading frame
                    // counts again.
                    TimeBar_change = true;
                    TimeBar_move = true;
                    dataManager.setRecordingMode(false, null, false);
                    
                    loadingDialog.show();
                    
                    if (dataManager.getManagerSocket().bb_GetRecMaxCh() == 1) {
                        channel_layout.setEnabled(false);
                        channel_image.setBackgroundResource(R.drawable.search_icon_rear_d);
                        channel_text.setText(R.string.playeractivity_cam_rear);
                        channel_text.setTextColor(Color.GRAY);
                        
                    } else {

                        channel_layout.setEnabled(true);
                        channel_image.setBackgroundResource(R.drawable.search_icon_rear);
                        channel_text.setTextColor(Color.WHITE);
                        channel_text.setText(R.string.playeractivity_cam_rear);
                    }

                    dataManager.getManagerSocket().set_playstop(false);
                    dataManager.getManagerSocket().set_frame_index(progress, false);
                    // Hides the controls and sets the play flag so playback continues from the new
                    // position.
                    display_button(false);
                    dataManager.set_playback_play(true);
                }
            }

        }
    };
}
