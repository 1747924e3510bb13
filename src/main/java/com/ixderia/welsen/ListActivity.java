/*
 * Scans for Wi-Fi access points, keeps those whose SSID contains "WS_", sorts them by signal
 * strength and shows them three per page so the user can pick one to hand to InitAddActivity.
 * onCreate loads thumbnails, shows a progress dialog, registers scanReceiver and starts a scan. A
 * cached list from WifiApManager or a scan-results broadcast then triggers searchWifi, which
 * filters and sorts arbbList on a worker thread. The worker posts to mTimerHandler, whose
 * list_update computes the page count and calls draw_list on the main thread, and to
 * searchHandler, which closes the dialog or shows a no-device toast. Paging changes item_index and
 * redraws, and tapping a slot adds the chosen device to DataManager's shared list before the
 * screen closes.
 */
package com.ixderia.welsen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixderia.welsen.network.Protocol;

import java.util.ArrayList;
import java.util.List;

public class ListActivity extends Activity {
	
	private final String CLASS_NAME = "ListActivity.class";
	/**
	 * Set to the activity itself in onCreate so the anonymous listeners and initSearch can build
	 * dialogs, intents and toasts.
	 */
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Obtained in onCreate; starts scans and supplies the latest scan results when the cached list
	 * is missing.
	 */
	WifiManager wifiMgr;
	/**
	 * Last access-point list read, either from WifiApManager's cache or from WifiManager; the
	 * search thread reassigns it.
	 */
	protected List<ScanResult>  Aplist;
	/**
	 * scan_once lets only the first scan-results broadcast after a startScan call run a search;
	 * quick_onece, set in onCreate, makes searchWifi prefer WifiApManager's cached list.
	 */
	private boolean scan_once, quick_onece;

	/** Dialog **/
	private final int SEARCH_FINISH = 1;
	/**
	 * These codes travel in Message.arg1 to searchHandler: SEARCH_FINISH closes the dialog,
	 * SEARCH_INDEX updates its progress text and SEARCH_NOBB shows a toast.
	 */
	private final int SEARCH_INDEX = 2;
	private final int SEARCH_NOBB = 3;
	/**
	 * Built in initSearch on the main thread, so messages sent from the search thread are handled
	 * there.
	 */
	private Handler searchHandler;
	/**
	 * Shown by initSearch; dismissed on SEARCH_FINISH, and dismissed and nulled by onStop and
	 * onDestroy.
	 */
	private ProgressDialog searchDialog;
	
	/** UI **/
	private final int LIST_ITEM_COUNT = 3;
	/**
	 * Three page slots: index k holds the views of the (k+1)th item layout, and draw_list fills
	 * slots 0 up to current_item - 1 from arbbList.
	 */
	private RelativeLayout[] item_layout ;
	private ImageView[] item_image;
	private TextView[] item_text1;
	private TextView[] item_text2;
	private TextView[] item_text3;
	/**
	 * The enabled state of both paging buttons is set by draw_list from the current page.
	 */
	private ImageButton prevButton;
	private ImageButton nextButton;
	private Button searchButton, cancelButton;
	
	/** Device display information **/
	private int dev_width, dev_height;
	/**
	 * Parent of the three slot layouts. draw_list removes every slot and re-adds only those used
	 * on the current page.
	 */
	private LinearLayout total_layout;
	
	/** Data manager **/
	private DataManager dataManager = DataManager.getInstance();
	
	/** BB item **/
	ArrayList<BbItem> arbbList;
	
	/** index for show list **/
	private int item_index = 0;
	/**
	 * A page count, not a page index: the item count divided by three, rounded up, so 7 items give
	 * 3.
	 */
	private int item_max_index = 0;
	/**
	 * Item count at the last list_update; draw_list uses it to size the last page.
	 */
	private int item_size = 1;
	
	/** BB list Init Flag **/
	boolean m_list_update = false;
	
	/** list image **/
	ArrayList<Bitmap> BBPic = new ArrayList<Bitmap>();
	
	/**
	 * Supplies a cached access-point list, which may be null or empty; onCreate and searchWifi
	 * both check for that.
	 */
	private WifiApManager apManager = WifiApManager.getInstance();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this; 
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Must come before setContentView, because Android only accepts window features before the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.listactivity);
        // Runs first because it creates arbbList and BBPic, which searchWifi and the click
        // handlers read.
        set_model_image();
        
		// Shows the searching dialog at once and creates searchHandler before any search can post
		// to it.
		initSearch();
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display device_display = wm.getDefaultDisplay();
        // Up to API 13 the deprecated width and height getters are used, and later versions fill a
        // Point via getSize. Either way, the size scales the slot images in draw_list.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2)
    	{
    		dev_height = device_display.getHeight();
    		dev_width = device_display.getWidth();
    	}
    	else
    	{
    		Point size = new Point();
    		device_display.getSize(size);
        	dev_height = size.y;
        	dev_width = size.x;
    	}
    	
    	
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		item_layout = new RelativeLayout[LIST_ITEM_COUNT];
		item_image = new ImageView[LIST_ITEM_COUNT];
		item_text1 = new TextView[LIST_ITEM_COUNT];
		item_text2 = new TextView[LIST_ITEM_COUNT];
		item_text3 = new TextView[LIST_ITEM_COUNT];
		item_layout[0] = (RelativeLayout) findViewById(R.id.listactivity_item1_layout);
		item_layout[1] = (RelativeLayout) findViewById(R.id.listactivity_item2_layout);
		item_layout[2] = (RelativeLayout) findViewById(R.id.listactivity_item3_layout);
		item_image[0] = (ImageView) findViewById(R.id.listactivity_item1_image);
		item_image[1] = (ImageView) findViewById(R.id.listactivity_item2_image);
		item_image[2] = (ImageView) findViewById(R.id.listactivity_item3_image);
		item_text1[0] = (TextView) findViewById(R.id.listactivity_item1_text1);
		item_text1[1] = (TextView) findViewById(R.id.listactivity_item2_text1);
		item_text1[2] = (TextView) findViewById(R.id.listactivity_item3_text1);
		item_text2[0] = (TextView) findViewById(R.id.listactivity_item1_text2);
		item_text2[1] = (TextView) findViewById(R.id.listactivity_item2_text2);
		item_text2[2] = (TextView) findViewById(R.id.listactivity_item3_text2);
		item_text3[0] = (TextView) findViewById(R.id.listactivity_item1_text3);
		item_text3[1] = (TextView) findViewById(R.id.listactivity_item2_text3);
		item_text3[2] = (TextView) findViewById(R.id.listactivity_item3_text3);
		total_layout = (LinearLayout) findViewById(R.id.listactivity_layout);
		prevButton = (ImageButton) findViewById(R.id.listactivity_prev);
		nextButton = (ImageButton) findViewById(R.id.listactivity_next);
		searchButton = (Button) findViewById(R.id.listactivity_search);
		cancelButton = (Button) findViewById(R.id.listactivity_cancel);
		
		// Lets the first searchWifi run use WifiApManager's cached list instead of waiting for
		// fresh scan results.
		quick_onece = true;
		// Stays hidden until draw_list has items to show.
		total_layout.setVisibility(View.INVISIBLE);
		
		/** Broadcasting receiver **/
		wifiMgr = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		// Listens for finished scans and network-state changes; scanReceiver handles both.
		IntentFilter wifiFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(mReceiver, wifiFilter);
		// A cached list lets results appear before this scan finishes; with none, the search waits
		// for the scan-results broadcast.
		Aplist = apManager.getWifiList(System.currentTimeMillis());
		if(Aplist == null || Aplist.size() == 0)
		{
			
		}
		else
		{
			searchWifi();
		}
		// Set before startScan so the first results broadcast runs searchWifi; if the cached list
		// already started a search, this leads to a second one.
		scan_once = true;
		wifiMgr.startScan();
        
        /** Button Listener **/
        item_layout[0].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Slot 0 of the current page maps to arbbList index item_index * 3, and slots 1
				// and 2 add one and two, so page 1 slot 2 is index 5.
				BbItem temp_item = arbbList.get(item_index*LIST_ITEM_COUNT+0);
				Protocol.VERSION_INFO version = new Protocol.VERSION_INFO(0, 0, 0, 0);
				// Builds the device entry from the scanned model, BSSID, SSID and level with a
				// zero version, then adds it to DataManager's shared list, the same list
				// check_registerSSID searches.
				ArrayAdapters.BBListInfo temp_adapter = new ArrayAdapters.BBListInfo(temp_item.model, temp_item.Mac, "tibet", 0, false, temp_item.SSID, temp_item.level, version, null, 0);
				LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + temp_item.SSID);
				dataManager.getBbLists().add(temp_adapter);
	        	Intent intent = new Intent(context, InitAddActivity.class);
	        	intent.putExtra("EX", false);
	        	startActivity(intent);
				// finish also unregisters the receiver and drops queued list updates.
				finish();
			}
        });
        item_layout[1].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same as slot 0, offset by one item.
				BbItem temp_item = arbbList.get(item_index*LIST_ITEM_COUNT+1);
				Protocol.VERSION_INFO version = new Protocol.VERSION_INFO(0, 0, 0, 0);
				ArrayAdapters.BBListInfo temp_adapter = new ArrayAdapters.BBListInfo(temp_item.model, temp_item.Mac, "tibet", 0, false, temp_item.SSID, temp_item.level, version, null, 0);
				LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + temp_item.SSID);
				dataManager.getBbLists().add(temp_adapter);
	        	Intent intent = new Intent(context, InitAddActivity.class);
	        	intent.putExtra("EX", false);
	        	startActivity(intent);
				finish();
			}
        });
        item_layout[2].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same as slot 0, offset by two items.
				BbItem temp_item = arbbList.get(item_index*LIST_ITEM_COUNT+2);
				Protocol.VERSION_INFO version = new Protocol.VERSION_INFO(0, 0, 0, 0);
				ArrayAdapters.BBListInfo temp_adapter = new ArrayAdapters.BBListInfo(temp_item.model, temp_item.Mac, "tibet", 0, false, temp_item.SSID, temp_item.level, version, null, 0);
				LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + temp_item.SSID);
				dataManager.getBbLists().add(temp_adapter);
	        	Intent intent = new Intent(context, InitAddActivity.class);
	        	intent.putExtra("EX", false);
	        	startActivity(intent);
				finish();
			}
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Page 0 is the first page, so the index never goes below zero.
				if(item_index != 0)
				{
					item_index--;
					draw_list();
				}
			}
		});
        nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Paging forward relies on draw_list, which disables this button once item_index +
				// 1 equals the page count.
				if(item_index <= item_max_index)
				{
					item_index++;
					draw_list();
				}
			}
		});
        searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens a new searching dialog and builds a new searchHandler for this scan.
				initSearch();
				IntentFilter mIntentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
				mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
				// onStop released the receiver; it listens again for this scan.
				if(mReceiver == null)
				{
					mReceiver = scanReceiver;
					registerReceiver(mReceiver, mIntentFilter);
				}
				// Re-arms the receiver so the next scan-results broadcast runs searchWifi once
				// more.
				scan_once = true;
				wifiMgr.startScan();
			}
		});
        cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
    
    /**
     * Creates an empty arbbList and fills BBPic with twelve 90 by 90 pixel thumbnails in a fixed
     * order. get_model_image returns a position in this list, so the order must stay in step with
     * it.
     */
    private void set_model_image()
    {
    	arbbList = new ArrayList<ListActivity.BbItem>();
    	Bitmap image, resizedbitmap;
    	image = BitmapFactory.decodeResource(getResources(), R.drawable.unknown);
    	resizedbitmap = Bitmap.createScaledBitmap(image, 90, 90, true);
    	BBPic.add(resizedbitmap);
    	image = BitmapFactory.decodeResource(getResources(), R.drawable.ws_6000hd);
    	resizedbitmap = Bitmap.createScaledBitmap(image, 90, 90, true);
    	BBPic.add(resizedbitmap);
    	image = BitmapFactory.decodeResource(getResources(), R.drawable.g3000);
    	resizedbitmap = Bitmap.createScaledBitmap(image, 90, 90, true);
    	BBPic.add(resizedbitmap);
    	image = BitmapFactory.decodeResource(getResources(), R.drawable.jch);
    	resizedbitmap = Bitmap.createScaledBitmap(image, 90, 90, true);
    	BBPic.add(resizedbitmap);
    	image = BitmapFactory.decodeResource(getResources(), R.drawable.echo);
    	resizedbitmap = Bitmap.createScaledBitmap(image, 90, 90, true);
    	BBPic.add(resizedbitmap);
    	image = BitmapFactory.decodeResource(getResources(), R.drawable.gn100);
    	resizedbitmap = Bitmap.createScaledBitmap(image, 90, 90, true);
    	BBPic.add(resizedbitmap);
    	image = BitmapFactory.decodeResource(getResources(), R.drawable.gn200);
    	resizedbitmap = Bitmap.createScaledBitmap(image, 90, 90, true);
    	BBPic.add(resizedbitmap);
    	image = BitmapFactory.decodeResource(getResources(), R.drawable.gw200);
    	resizedbitmap = Bitmap.createScaledBitmap(image, 90, 90, true);
    	BBPic.add(resizedbitmap);
    	image = BitmapFactory.decodeResource(getResources(), R.drawable.gl200);
    	resizedbitmap = Bitmap.createScaledBitmap(image, 90, 90, true);
    	BBPic.add(resizedbitmap);
    	image = BitmapFactory.decodeResource(getResources(), R.drawable.dn200);
    	resizedbitmap = Bitmap.createScaledBitmap(image, 90, 90, true);
    	BBPic.add(resizedbitmap);
    	image = BitmapFactory.decodeResource(getResources(), R.drawable.v3);
    	resizedbitmap = Bitmap.createScaledBitmap(image, 90, 90, true);
    	BBPic.add(resizedbitmap);
    	image = BitmapFactory.decodeResource(getResources(), R.drawable.v3);
    	resizedbitmap = Bitmap.createScaledBitmap(image, 90, 90, true);
    	BBPic.add(resizedbitmap);
    }
    
    /**
     * Returns index 11 of BBPic, the last of the twelve thumbnails, whatever the SSID is. The
     * picked bitmap is stored in BbItem.Pic and shown by BbListAdapter.
     */
    private int get_model_image(String ssid)
    {
    	int result = 11;
    	int index = -1;
    	
		if(ssid.indexOf("DIRECT-janus") >= 0 )
		{
			index = ssid.indexOf("_",16);
		}
		else if(ssid.indexOf("WS_") >= 0 )
		{
			index = ssid.indexOf("_",4);
		}
		return result;
    }
    
    /**
     * Returns WS_6000HD when the SSID contains that text and Unknown otherwise, so an SSID of
     * WS_6000HD_A1 gives WS_6000HD. draw_list compares this name case-insensitively to pick the
     * slot image.
     */
    private String get_model_name(String ssid)
    {
    	String result = "Unknown";
    	int index = -1;
    	
		if(ssid.indexOf("DIRECT-janus") >= 0 )
		{
			index = ssid.indexOf("_",16);
		}
		else if(ssid.indexOf("WS_") >= 0 )
		{
			index = ssid.indexOf("_",4);
		}
		if(ssid.indexOf("WS_6000HD") >= 0)
		{
			result = "WS_6000HD";
		}
		return result;
    }
    
    /**
     * Runs on the main thread through mTimerHandler after each search: it turns the item count
     * into a page count, resets to the first page and redraws.
     */
    protected void list_update()
	{
		new BbListAdapter(this, R.layout.listadapter, arbbList);
		// Rounds up: 6 items give 2 pages, 7 give 3, and an empty list gives 0.
		if((arbbList.size() % LIST_ITEM_COUNT) == 0)
		{
			item_max_index = (arbbList.size() / LIST_ITEM_COUNT);
		}
		else
		{
			item_max_index = (arbbList.size() / LIST_ITEM_COUNT) + 1;
		}
		item_size = arbbList.size();
		item_index = 0;
		draw_list();
	}
    
    /**
     * Shows page item_index. It sets the paging buttons, works out how many slots this page fills,
     * then rebuilds those slots from arbbList entries item_index * 3 onward, each with an image,
     * SSID, model and signal tier.
     */
    protected void draw_list()
    {
		if(item_index == 0)
		{
			prevButton.setEnabled(false);
		}
		else
		{
			prevButton.setEnabled(true);
		}
		
		if((item_index+1) == item_max_index)
		{
			nextButton.setEnabled(false);
		}
		else
		{
			nextButton.setEnabled(true);
		}
		int current_item;
		// Only the last page can be partial: with 7 items and 3 pages, page 2 shows 7 % 3 = 1
		// slot, while a multiple of three fills all three slots.
		if(item_index == item_max_index-1)
		{
			if(item_size % LIST_ITEM_COUNT == 0)
			{
				current_item = LIST_ITEM_COUNT;
			}
			else
			{
				current_item = item_size % LIST_ITEM_COUNT;
			}
		}
		else
		{
			current_item = LIST_ITEM_COUNT;
		}
		
		// Every slot is disabled and detached first, so a shorter last page leaves no stale items
		// behind; the loop then re-adds the needed slots in order.
		total_layout.setVisibility(View.INVISIBLE);
		item_layout[0].setEnabled(false);
		item_layout[1].setEnabled(false);
		item_layout[2].setEnabled(false);
		total_layout.removeView(item_layout[0]);
		total_layout.removeView(item_layout[1]);
		total_layout.removeView(item_layout[2]);
		LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] [itemindex " + item_index + " / " + item_max_index + " [current item " + current_item + "] [item_index_size " + item_size + "]");
		for(int i=0; i<current_item; i++)
		{
			total_layout.setVisibility(View.VISIBLE);
			item_layout[i].setEnabled(true);
			// With an empty list the loop stops on its first pass, so no slot is re-added.
			if(arbbList.size() == 0)
			{
				break;
			}
			// The model name decides the image: WS_6000HD gets its own drawable and every other
			// model gets the g3000 one.
			if(arbbList.get(item_index*LIST_ITEM_COUNT+i).model.equalsIgnoreCase("WS_6000HD"))
			{
				item_image[i].setImageResource(R.drawable.ws_6000hd);
			}
			else
			{
				item_image[i].setImageResource(R.drawable.g3000);
			}
			
			// Sizes scale with the screen. On a 1080 by 1920 screen the image is 240 by 505
			// pixels, with two slots each slot is 1080 / 3.3 = 327 wide, and a lone slot gets a
			// larger 360 by 768 image.
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) item_image[i].getLayoutParams();
			param.width = (int)(dev_width / 4.5);
			param.height = (int)(dev_height / 3.8);
			LinearLayout.LayoutParams layout_param = (LinearLayout.LayoutParams) item_layout[i].getLayoutParams();
			if(current_item == 2)
			{
				layout_param.width = (int)(dev_width / 3.3);
			}
			else if(current_item == 1)
			{
				param.width = (dev_width / 3);
				param.height = (int)(dev_height / 2.5);
			}
			else
			{
				layout_param.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			}
			LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + i + " | " + layout_param.width);
			item_image[i].setLayoutParams(param);
			item_layout[i].setLayoutParams(layout_param);
			item_text1[i].setText(arbbList.get(item_index*LIST_ITEM_COUNT+i).SSID);
			item_text2[i].setText("Model : " + arbbList.get(item_index*LIST_ITEM_COUNT+i).model);
			String strColor;
			// Signal level in dBm picks the tier: above -50 is highest, above -70 higher, above
			// -80 lower, and anything else lowest, so -65 reads as higher. Devices already in
			// DataManager's list get the registered label and a blue color.
			if (arbbList.get(item_index*LIST_ITEM_COUNT+i).level > -50) {
				if(check_registerSSID(arbbList.get(item_index*LIST_ITEM_COUNT+i).SSID))
				{
					item_text3[i].setText(getText(R.string.Level_Highest) + "\t" + getText(R.string.SSID_Register));
					strColor = "#0085BD";
				}
				else
				{
					item_text3[i].setText(getText(R.string.Level_Highest));
					strColor = "#000000";
				}
			} else if (arbbList.get(item_index*LIST_ITEM_COUNT+i).level > -70) {
				if(check_registerSSID(arbbList.get(item_index*LIST_ITEM_COUNT+i).SSID))
				{
					item_text3[i].setText(getText(R.string.Level_Higher) + "\t" + getText(R.string.SSID_Register));
					strColor = "#00b2ff";
				}
				else
				{
					item_text3[i].setText(getText(R.string.Level_Higher));
					strColor = "#616161";
				}
			} else if (arbbList.get(item_index*LIST_ITEM_COUNT+i).level > -80) {
				if(check_registerSSID(arbbList.get(item_index*LIST_ITEM_COUNT+i).SSID))
				{
					item_text3[i].setText(getText(R.string.Level_Lower) + "\t" + getText(R.string.SSID_Register));
					strColor = "#00b2ff";
				}
				else
				{
					item_text3[i].setText(getText(R.string.Level_Lower));
					strColor = "#FF8000";
				}
			} else {
				if(check_registerSSID(arbbList.get(item_index*LIST_ITEM_COUNT+i).SSID))
				{
					item_text3[i].setText(getText(R.string.Level_Lowest) + "\t" + getText(R.string.SSID_Register));
					strColor = "#00b2ff";
				}
				else
				{
					item_text3[i].setText(getText(R.string.Level_Lowest));
					strColor = "#FF0000";
				}
			}
			item_text3[i].setTextColor(Color.parseColor(strColor));
			
			// Adding the slots in order keeps the on-screen order equal to the sorted list order.
			total_layout.addView(item_layout[i]);
		}
    }
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
 
	}
	
	/**
	 * Repeats onStop's cleanup. The null checks prevent a second unregisterReceiver call, which
	 * Android rejects with an exception.
	 */
	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		if(mReceiver != null){
			unregisterReceiver(mReceiver); 
			mReceiver = null;
		}
		
		if(searchDialog != null)
		{
			searchDialog.dismiss();
			searchDialog = null;
		}
	}
	@Override
	protected void onPause(){
	
		super.onPause();	
		
	}

	/**
	 * Stops listening and closes the dialog whenever the screen leaves view; the search button
	 * registers scanReceiver again later.
	 */
	@Override
	protected void onStop(){
	
		super.onStop();	
		if(mReceiver != null){
			unregisterReceiver(mReceiver); 
			mReceiver = null;
		}
		
		if(searchDialog != null)
		{
			searchDialog.dismiss();
			searchDialog = null;
		}
	}
	
	
	/**
	 * Releases the receiver and removes queued what-0 messages, the ones searchWifi posts to
	 * mTimerHandler, so list_update does not run on a finishing screen.
	 */
	@Override
	public void finish() {
		/**
		 * Broadcast Receiver release
		 */
		if(mReceiver != null)
		{
			unregisterReceiver(mReceiver); 
			mReceiver = null;
			
		}
		mTimerHandler.removeMessages(0);
		super.finish();

	}
	
	/**
	 * Shows a cancelable searching dialog and builds searchHandler, whose callback runs on the
	 * calling thread; both callers run on the main thread.
	 */
	private void initSearch() {
		searchDialog = new ProgressDialog(context);
		searchDialog.setMessage(getText(R.string.Dialog_Searching));
		searchDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		searchDialog.setCancelable(true);
		searchDialog.show();

		searchHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// The message code is read from arg1, not from what.
				switch (msg.arg1) {
				case SEARCH_FINISH:
					if(searchDialog != null)
					{
						try{
							// dismiss can throw IllegalArgumentException when the dialog's window
							// is already gone, and that case is ignored.
							searchDialog.dismiss();
						} catch (IllegalArgumentException e){
							
						} 
					}
					break;
				case SEARCH_INDEX:
					// arg2 packs the total in the thousands and the current index below
					int stotal = msg.arg2 / 1000;
					int sindex = msg.arg2 % 1000;
					// For example, arg2 = 12005 shows 5 / 12, and an index larger than the total
					// is clamped to the total.
					if(stotal < sindex)
					{
						sindex = stotal;
					}
					String search_index = "   " + sindex + " / " + stotal;
					searchDialog.setMessage(getText(R.string.Dialog_Searching) + search_index); 
					break;
				case SEARCH_NOBB:
					Toast.makeText(context, getText(R.string.Search_NO_BB), Toast.LENGTH_SHORT).show();
					break;
				}
				// Returning false passes the message on to the Handler's own handleMessage, which
				// by default does nothing.
				return false;
			}
		});
	}
	
	/**
	 * Filters and sorts on a new thread, then hands the results to the main thread through
	 * mTimerHandler and searchHandler.
	 */
	private void searchWifi() {
		new Thread() {
			@Override
			public void run() {
				Aplist = apManager.getWifiList(System.currentTimeMillis());
				// With quick_onece set, WifiApManager's cache is used and WifiManager's latest
				// scan results are the fallback when it is null; otherwise the scan results are
				// read directly.
				if(quick_onece)
				{
					if(Aplist == null)
					{
						Aplist = wifiMgr.getScanResults();
						LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + Aplist.size());
					}
					else
					{
						LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] Quick List!");
					}
				}
				else
				{
					Aplist = wifiMgr.getScanResults();
				}
				// The toast path below runs only when no access point was seen at all. If some
				// were seen but none match, an empty list is drawn and the dialog closes.
				if(Aplist.size() != 0)
				{
					// arbbList is rebuilt from scratch on each search.
					arbbList.clear();
					
					/** Filter of Wifi List **/
					for(int i = 0; i < Aplist.size(); i++)	{
						ScanResult ap = Aplist.get(i);
					    // Only SSIDs containing WS_ are kept, and each becomes a BbItem with its
					    // thumbnail, model name, BSSID and level.
					    if((ap.SSID.indexOf("WS_") >= 0))
					    {
					    	BbItem bi = new BbItem(BBPic.get(get_model_image(ap.SSID)), ap.SSID, get_model_name(ap.SSID), ap.BSSID, ap.level);
							arbbList.add(bi);
							LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + ap.SSID);
					    }
					}
					
					/** Sorting of level in List **/
					int listsize = arbbList.size();
					// Bubble sort by level, strongest first: each inner pass walks from the end
					// and swaps neighbours when the earlier one is weaker. Levels -80, -40, -60
					// become -40, -80, -60 after the first pass and -40, -60, -80 after the
					// second.
					for(int i = 0; i < listsize-1; i++)	{
						for(int j = listsize-1; j > 0; j--)	{
							LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + i + " | " + j);
							ListActivity.BbItem object1 = arbbList.get(j-1);
							ListActivity.BbItem object2 = arbbList.get(j);
							if(object1.level < object2.level)	{
								arbbList.set(j-1, object2);
								arbbList.set(j, object1);
							}
						}
					}
					m_list_update = true;
					// Message what 0 makes list_update redraw, and it is the same code that finish
					// removes.
					mTimerHandler.sendEmptyMessage(0);
					Message msg = searchHandler.obtainMessage();
					msg.arg1 = SEARCH_FINISH;
					searchHandler.sendMessage(msg);
				}
				else
				{
					// The dialog is not dismissed on this path; only the no-device toast appears.
					Message msg = searchHandler.obtainMessage();
					msg.arg1 = SEARCH_NOBB;
					searchHandler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	/**
	 * Created with the activity on the main thread, so list_update and its view changes run there.
	 */
	Handler mTimerHandler = new Handler() {
   	 	@Override
   	 	public void handleMessage(Message msg) {
   	 		list_update();
   	 	}
   	 };
	
	/**
	 * On scan results it runs searchWifi once per arming of scan_once. Network-state changes are
	 * re-sent as the app broadcast wifi.ON_NETWORK_STATE_CHANGED.
	 */
	private final BroadcastReceiver scanReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context c, Intent intent){
			String action = intent.getAction();
			if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				if(scan_once)
				{
					searchWifi();
					scan_once = false;
				}
			} 
			else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				sendBroadcast(new Intent("wifi.ON_NETWORK_STATE_CHANGED"));
			}
		}
	};
	/**
	 * Must stay below scanReceiver, because field initializers run in text order and moving this
	 * line up would store null. The lifecycle methods null it after unregistering, and the search
	 * button restores it.
	 */
	private BroadcastReceiver mReceiver = scanReceiver;
	
	/**
	 * Case-insensitive linear search of DataManager's list by SSID that returns on the first
	 * match; an empty list gives false.
	 */
	private boolean check_registerSSID(String ssid)
	{
		boolean result = false;
		ArrayAdapters.BBListInfo bblist;
		int listsize = dataManager.getBbLists().size();
		if(listsize > 0)
		{
			for(int i = 0; i < listsize; i++)
			{
				bblist = dataManager.getBbLists().get(i);
				if(bblist.bbSSID.equalsIgnoreCase(ssid))
				{
					result = true;
					return result;
				}
			}
		}
		return result;
	}
	
	/**
	 * One filtered access point: thumbnail, SSID, BSSID in Mac, model name, and signal level in
	 * dBm from ScanResult.
	 */
	class BbItem
	{
		Bitmap Pic;
		String SSID,Mac, model;
		int level;
		
		/**
		 * Arguments come in the order picture, SSID, model, BSSID, level, which differs from the
		 * field declaration; searchWifi passes them in this order.
		 */
		BbItem(Bitmap aPic, String aSSID, String amodel, String aMac, int level)
		{
			Pic = aPic;
			SSID = aSSID;
			model = amodel;
			Mac = aMac;
			this.level = level;
		}
	}
    
    /**
     * List adapter over the same arbbList that draws each row as a thumbnail plus one text line of
     * SSID, model, signal tier and registered flag.
     */
    class BbListAdapter extends BaseAdapter
    {
    	Context adaptercontext;
    	LayoutInflater Inflater;
    	ArrayList<BbItem> arSrc;
    	int layout;
    	
    	public BbListAdapter(Context context, int alayout, ArrayList<BbItem> aarSrc)
    	{
    		adaptercontext = context;
    		Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		arSrc = aarSrc;
    		layout = alayout;
    	}
    	
    	@Override
    	public int getCount() {
    		return arSrc.size();
    	}

    	public String getSSID(int position)	{
    		return arSrc.get(position).SSID;
    	}

    	public String getmodel(int position)	{
    		return arSrc.get(position).model;
    	}
    	
    	@Override
    	public String getItem(int position)	{
    		return arSrc.get(position).SSID + "  Model : " + arSrc.get(position).model;
    	}

    	@Override
    	public long getItemId(int position)	{
    		return position;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent)	{
    		// Inflates a new row only when no recycled row is given; a recycled row just gets a
    		// new image and text.
    		if(convertView == null)	{
    			convertView = Inflater.inflate(layout, parent, false);
    		}
    		ImageView img = (ImageView) convertView.findViewById(R.id.listimg);
    		img.setImageBitmap(arSrc.get(position).Pic);
    		TextView txt = (TextView) convertView.findViewById(R.id.text);

    		String strColor;
			// Uses the same thresholds as draw_list with a different palette: an unregistered
			// strong signal is white here and black in draw_list.
			if (arSrc.get(position).level > -50) {
				if(check_registerSSID(arSrc.get(position).SSID))
				{
					txt.setText(arSrc.get(position).SSID + "  Model : " + arSrc.get(position).model + "     " + getText(R.string.Level_Highest) + "     " + getText(R.string.SSID_Register));
					strColor = "#00b2ff";
				}
				else
				{
					txt.setText(arSrc.get(position).SSID + "  Model : " + arSrc.get(position).model + "     " + getText(R.string.Level_Highest));
					strColor = "#FFFFFF";
				}
			} else if (arSrc.get(position).level > -70) {
				if(check_registerSSID(arSrc.get(position).SSID))
				{
					txt.setText(arSrc.get(position).SSID + "  Model : " + arSrc.get(position).model + "     " + getText(R.string.Level_Higher) + "     " + getText(R.string.SSID_Register));
					strColor = "#00b2ff";
				}
				else
				{
					txt.setText(arSrc.get(position).SSID + "  Model : " + arSrc.get(position).model + "     " + getText(R.string.Level_Higher));
					strColor = "#919071";
				}

			} else if (arSrc.get(position).level > -80) {
				if(check_registerSSID(arSrc.get(position).SSID))
				{
					txt.setText(arSrc.get(position).SSID + "  Model : " + arSrc.get(position).model + "     " + getText(R.string.Level_Lower) + "     " + getText(R.string.SSID_Register));
					strColor = "#00b2ff";
				}
				else
				{
					txt.setText(arSrc.get(position).SSID + "  Model : " + arSrc.get(position).model + "     " + getText(R.string.Level_Lower));
					strColor = "#FF8000";
				}

			} else {
				if(check_registerSSID(arSrc.get(position).SSID))
				{
					txt.setText(arSrc.get(position).SSID + "  Model : " + arSrc.get(position).model + "     " + getText(R.string.Level_Lowest) + "     " + getText(R.string.SSID_Register));
					strColor = "#00b2ff";
				}
				else
				{
					txt.setText(arSrc.get(position).SSID + "  Model : " + arSrc.get(position).model + "     " + getText(R.string.Level_Lowest));
					strColor = "#FF0000";
				}
			}
			txt.setTextColor(Color.parseColor(strColor));
    		
    		return convertView;
    	}
    }
}
