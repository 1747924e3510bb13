/*
 * Lists the recordings held by a remote device in a grid, fetched page by page through
 * DataManager's manager socket, and opens PlayBackActivity for the row the user taps. ScanThread
 * fetches one page on a background thread and builds a copy of the list. It posts LIST_* codes to
 * listHandler, which shows or dismisses the progress dialog and toasts, and then swaps the copy
 * into arbbList on the main thread. A reachability thread refreshes ping_state about every 5 s,
 * and mTimerHandler ticks every 500 ms to send periodic ping commands and to tear the connection
 * down when ping_state is false or the screen has been idle too long. The move_page flag tells
 * onPause whether leaving is deliberate; if it is not, the connection and Wi-Fi are dropped.
 */
package com.ixderia.welsen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class PlayBackListActivity extends Activity {
	/**
	 * Saved first visible grid position, applied once by list_update when moveFirstPosition is set
	 * after recreation.
	 */
	private int FirstPosition;
	private boolean moveFirstPosition;

	/**
	 * Cleared in onStop so the timer stops rescheduling itself; onRestart sets it again and
	 * restarts the timer chain.
	 */
	private boolean mAlive;
	/**
	 * True while a ScanThread pass runs; the timer sends no ping command during a fetch.
	 */
	boolean run_scanthread;
	boolean run_pingthread;
	private GridView BbList;
	/**
	 * Loop condition of the reachability thread, which checks it only between rounds, so one more
	 * check can still run after it is cleared.
	 */
	private boolean run_checkpingthread;
	private Context context;
	/**
	 * Codes carried in Message.arg1 from ScanThread to listHandler.
	 */
	private final int LIST_FINISH=1;
	private final int LIST_START=2;
	private final int LIST_ERROR=3;

	private final int LIST_END=4;
	/**
	 * Number of "more" pages requested so far; 0 means the first page, and page k reads device
	 * indexes from k*100.
	 */
	private int madd_count;

	/**
	 * Count of 500 ms timer ticks since the last tap or resume; above 600 (about 300 s) the screen
	 * closes.
	 */
	private int disconnect_count;
	private boolean ping_state;
	/**
	 * Set when the activity is left on purpose (opening playback, back key, lost link) so onPause
	 * keeps the sockets and Wi-Fi.
	 */
	private boolean move_page;

	private ProgressDialog listDialog;
	private Handler listHandler;
	private GridView pbList;
	private BbListAdapter BbAdapter;
	boolean m_list_update=false;
	/**
	 * True only while the screen is in the foreground; the timer sends ping commands only then.
	 */
	boolean is_pblist;
	private DataManager dataManager=DataManager.getInstance();

	PingThread pingthread;
	ScanThread scanthread;
	ArrayList<BbItem> tempList;
	/**
	 * Same list object the adapter renders; replaced only on the main thread, then announced with
	 * notifyDataSetChanged.
	 */
	ArrayList<BbItem> arbbList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOGS.d(CLASS_NAME,new Throwable().getStackTrace()[0].getMethodName() +
				"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The no-title feature must be requested before setContentView, or the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.playbacklistactivity);
		context=this;
		mAlive=true;
		run_scanthread=false;
		run_pingthread=false;
		is_pblist=true;
		move_page=false;
		arbbList = new ArrayList<BbItem>();
		madd_count = 0;
		// Created here but started only when there is no saved state to restore.
		scanthread = new ScanThread();
		BbAdapter = new BbListAdapter(this, R.layout.playbacklistadapter, arbbList);
		BbList = (GridView)findViewById(R.id.playbacklist);
		BbList.setAdapter(BbAdapter);
		// Must run before any ScanThread starts, because the thread posts to listHandler at once.
		initlist();
		disconnect_count=0;
		ping_state=true;
		if (dataManager == null) {
			dataManager = DataManager.getInstance();
		}

		// After recreation the rows come from the bundle instead of a new fetch; m_list_update
		// makes the first timer tick refresh the grid, and moveFirstPosition scrolls back to the
		// saved row.
		if(savedInstanceState != null){
			moveFirstPosition=true;
			arbbList.clear();
			tempList= new ArrayList<BbItem>();
			tempList = savedInstanceState.getParcelableArrayList("arbbList");
			for(int i =0 ;i<tempList.size();i++){
				BbItem bi =tempList.get(i);
				arbbList.add(bi);
			}
			madd_count=savedInstanceState.getInt("madd_count");
			FirstPosition=savedInstanceState.getInt("first");
			m_list_update = true;
		}
		else {
			moveFirstPosition=false;
			scanthread.start();
		}

		run_checkpingthread=true;
		checkpingthread();

		// First tick of the 500 ms timer; each tick schedules the next while mAlive holds.
		mTimerHandler.sendEmptyMessage(0);
		pbList = (GridView)findViewById(R.id.playbacklist);
		pbList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// A tap counts as activity and restarts the idle countdown.
				disconnect_count=0;
				BbItem bbitem = arbbList.get(position);

				// fid/eid of -2 marks the "no data" entry, -1 the "more" entry
				if(arbbList.size()!=1 || bbitem.fid!=-2 || bbitem.eid!=-2 ){
					// Tapping the "more" row fetches the next page of 100 into the same list.
					if( bbitem.fid==-1 && bbitem.eid==-1 ){
						madd_count++;
						scanthread = new ScanThread();
						scanthread.start();
					}else{
						// Highlights the cell at once and sets select so getView keeps the colour
						// when the cell is rebound.
						RelativeLayout layout = (RelativeLayout) arg1.findViewById(R.id.pblist_layout);
						layout.setBackgroundColor(Color.parseColor("#ee6e65"));
						arbbList.get(position).select=true;
						// Keeps onPause, which runs when PlayBackActivity opens, from tearing the
						// connection down.
						move_page=true;
						dataManager.getManagerSocket().bb_SetRecSelect(bbitem.fid, bbitem.eid, bbitem.maxch);
						// Grid position doubles as the device record index: page k rows start at
						// k*100 and the "more" row is dropped before each next page, so after one
						// "more" tap row 100 is record 100.
						String dataText=getFileName(position);
						dataManager.setPlayBackTitle(dataText);
						dataManager.setarbbList(arbbList);
						dataManager.setSelectList(position);
						startActivity(new Intent(context, PlayBackActivity.class));				
					}
				}
			}
		});	
	}

	/**
	 * Runs the system ping once with a 3 s wait, reads all of its output, and returns true only
	 * when the output has "time=" and no "unreachable"; an IOException gives false.
	 */
	public boolean ping(String url) {
		boolean success = false;
		try {
			Process process = Runtime.getRuntime().exec("/system/bin/ping -c 1 -W 3 "+url);
			BufferedReader reader = new BufferedReader(new InputStreamReader	( process.getInputStream()));
			int buffer_max = 4096;
			char[] buffer = new char[buffer_max];
			StringBuffer output = new StringBuffer();
			int read = 0;

			// Reads until the stream reports no more characters.
			while (true) {
				int i =reader.read(buffer);
				if ( i > 0) {
					read=i;
					output.append(buffer,0,read);
				} else {
					break;
				}       
			}

			reader.close();
			String str=output.toString();
			LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + str );

			if (str.contains("Unreachable") || str.contains("unreachable")) {
				return false;
			} else if (str.contains("time=")) {
				// For "time=12.3 ms" the start points past "time=" and the end at the space before
				// "ms", so the substring is "12.3", which becomes 12.
				int index_start=str.indexOf("time=")+5;
				int index_end=str.indexOf("ms")-1;
				int latency;
				String latency_res =str.substring(index_start, index_end);
				if(latency_res.equals("0"))
					latency=Integer.parseInt(str.substring(index_start, index_end));
				else{
					float lat=Float.parseFloat(str.substring(index_start, index_end));
					latency=(int)lat;
				}
				success = true;
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return success;
	}	

	/**
	 * Starts a thread that tests Globals.DVR_HOST with a 3 s reachability check and then sleeps 5
	 * s, repeating while run_checkpingthread is true. Every exception counts as unreachable.
	 * ping_state is the only result, read by mTimerHandler; the return value is always false.
	 */
	private boolean checkpingthread()
	{
		Thread  PingReceiveThread = new Thread()
		{
			public void run()
			{
				while(run_checkpingthread)
				{
					try {
						InetAddress addr = InetAddress.getByName(Globals.DVR_HOST);
						if(addr.isReachable(3000)){
							ping_state=true;
						}else{
							ping_state=false;
						}
					} catch (UnknownHostException e) {
						e.printStackTrace();
						ping_state=false;
					} catch (IOException e) {
						e.printStackTrace();
						ping_state=false;
					}

					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};

		PingReceiveThread.start();
		return false;
	}

	/**
	 * Must run on the main thread; it redraws the grid and, once after a restore, scrolls to the
	 * saved first row.
	 */
	protected void list_update()
	{
		BbAdapter.notifyDataSetChanged();
		if(moveFirstPosition){
			moveFirstPosition=false;
			pbList.setSelection(FirstPosition);
		}
	}

	/**
	 * Stores the page count, the rows (BbItem is Parcelable) and the first visible row under the
	 * keys that onCreate reads back.
	 */
	public void onSaveInstanceState(Bundle outState){
		outState.putInt("madd_count", madd_count);
		outState.putParcelableArrayList("arbbList", arbbList);
		int firstposition=pbList.getFirstVisiblePosition();
		outState.putInt("first",firstposition);		

	}

	/**
	 * Each start does one fetch pass, because run_scanthread is cleared at the end of the loop
	 * body.
	 */
	class ScanThread extends Thread 
	{
		public void run () 
		{			
			run_scanthread=true;
			while(run_scanthread){
				// The pass works on a copy; the main thread puts it into the adapter's list and
				// tells the grid at once.
				final ArrayList<BbItem> list = new ArrayList<BbItem>(arbbList);
				Message msg;
				// LIST_START shows the progress dialog on the main thread.
				msg=listHandler.obtainMessage();
				msg.arg1=LIST_START;
				listHandler.sendMessage(msg);

				// A pending record-start flag is consumed and bb_SetRec(true) is sent before the
				// list request.
				if(dataManager.getManagerSocket().getRecStart()){
					dataManager.getManagerSocket().setRecStart(false);
					dataManager.getManagerSocket().bb_SetRec(true);
				}


				int res;

				if(madd_count==0)
					res=dataManager.getManagerSocket().bb_GetFirstRecList();
				else{
					// On a later page the copy's last row is the "more" entry added by the
					// previous pass, so it is removed before new rows are appended.
					list.remove(list.size() - 1);
					res=dataManager.getManagerSocket().bb_GetNextRecList();
				}

				// A negative result replaces every row with one "no data" entry (fid/eid -2),
				// which the click handler ignores.
				if(res<0){
					list.clear();
					BbItem bi =new BbItem( 0, getText(R.string.Search_List_NoData).toString(),"",-2,-2);
					list.add(bi);

					msg=listHandler.obtainMessage();
					msg.arg1=LIST_ERROR;
					listHandler.sendMessage(msg);
				}
				else if(res!=0){	
					String dtext;
					String etext;
					// Reads device indexes madd_count*100 up to madd_count*100+res-1; with
					// madd_count 2 and res 37 that is 200 to 236.
					for(int i =0+madd_count*100;i<res+madd_count*100;i++){
						dtext = dataManager.getManagerSocket().bb_GetRecData(i);
						etext = getEventText(i);
						BbItem bi =new BbItem(0, dtext, etext,dataManager.getManagerSocket().bb_GetRecfid(i),dataManager.getManagerSocket().bb_GetReceid(i), dataManager.getManagerSocket().bb_GetRecmaxch(i));
						bi.setEventId(dataManager.getManagerSocket().bb_GetRecEventId(i));
						list.add(bi);
						LOGS.d(CLASS_NAME,"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " +  dtext + " " + i);
					}
					// Only a full page of 100 adds a "more" row; a shorter page means the list is
					// complete.
					if(res==100){
						BbItem bi =new BbItem( 0, getText(R.string.Search_List_More).toString(),  "",-1,-1);
						list.add(bi);

					}

					msg=listHandler.obtainMessage();
					msg.arg1=LIST_FINISH;
					listHandler.sendMessage(msg);						
				}
				else {
					msg=listHandler.obtainMessage();
					msg.arg1=LIST_END;
					listHandler.sendMessage(msg);
				}
				// The copy replaces the adapter's list on the main thread, so the grid never sees
				// a half-built list.
				runOnUiThread(new Runnable() {
					public void run() {
						arbbList.clear();
						arbbList.addAll(list);
						list_update();
					}
				});
				run_scanthread=false;
			}
		}
	};

	/**
	 * Every tick is 500 ms. Each listed divisor is a multiple of 60, so the ping test is true on
	 * every 60th tick (about 30 s), and only when no fetch is running and the screen is in front.
	 */
	Handler mTimerHandler = new Handler()	{ 
		public void handleMessage(Message msg) { 
			if(m_list_update){
				m_list_update = false;
				list_update();
			}
			disconnect_count++;
			
			if( (disconnect_count%60 == 0 ||disconnect_count%120 == 0 || disconnect_count%180 == 0 ||disconnect_count%240 == 0 || disconnect_count%300 == 0
					|| disconnect_count%360 == 0 || disconnect_count%420 == 0 ||disconnect_count%480 == 0 || disconnect_count%540 == 0 )
					&& !run_scanthread && is_pblist){
					pingthread=new PingThread();
					pingthread.start();
			}
			
						
			// Once the host is reported unreachable: stop the check thread, set move_page so the
			// onPause caused by finish does not repeat the teardown, flag DataManager for
			// re-initialisation, close both sockets and leave. The return stops the timer chain.
			if(ping_state==false){
				run_checkpingthread=false;
				disconnect_count=0;
				move_page=true;
				dataManager.set_InitailizeActivity(true);
				LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + "discon!!" );
				if(dataManager.getManagerSocket()!=null) {
						LOGS.e(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " );
						dataManager.getManagerSocket().disconnection();
					}
					if(dataManager.getStreamSocket()!=null) {
						LOGS.e(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " );
						dataManager.getStreamSocket().disconnection();
					}
				Toast.makeText(context, R.string.Connection_Detail_Changed, Toast.LENGTH_LONG).show();
				finish();
				return;
			}

			if(mAlive){
				// With no tap or resume for 600 ticks (about 300 s), auto_disconnect is flagged
				// before finishing; onResume also finishes when this flag is set.
				if(disconnect_count>600){
					dataManager.set_auto_disconnect(true);
					finish();
				}else{
					mTimerHandler.sendEmptyMessageDelayed(0, 500);	
				}
			}
		} 

	};

	public String CLASS_NAME = "PlayBackList";

	/**
	 * Sends one ping command over the manager socket off the main thread; run_pingthread is true
	 * while it runs.
	 */
	class PingThread extends Thread 
	{
		public void run () 
		{			
			run_pingthread=true;
			dataManager.getManagerSocket().sendPingCommand();
		
			run_pingthread=false;
		}
	};

	/**
	 * Sets move_page so onPause keeps the connection, and clears the playback mode and saved
	 * image. It then sends bb_SetRec(false) on a worker thread and blocks on join until that call
	 * returns before finishing.
	 */
	@Override
	public void onBackPressed() {
		move_page=true; 
		is_pblist=false;
		dataManager.getManagerSocket().set_is_playback(0);
		dataManager.setBeforeImage(null);
		RecStartThread recstart =new RecStartThread();
		recstart.start();
		try {
			recstart.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		finish();

	};

	class RecStartThread extends Thread 
	{
		public void run () 
		{	
			dataManager.getManagerSocket().bb_SetRec(false);

		}
	};

	/**
	 * One grid row. fid/eid -1 marks the "more" row and -2 the "no data" row. writeToParcel and
	 * CREATOR must keep the same field order. eventID is not written, so rows read back from a
	 * parcel have eventID 0.
	 */
	public static class BbItem implements Parcelable{
		BbItem(int aPic, String aInfo_datetime, String aInfo_eventname,int afid,int aeid) {
			Pic=aPic;
			Info_datetime=aInfo_datetime;
			Info_eventname=aInfo_eventname;
			fid=afid;
			eid=aeid;
			// Marker rows carry no channel count, so they default to 1.
			maxch=1;
			select=false;
		}
		BbItem(int aPic, String aInfo_datetime, String aInfo_eventname,int afid,int aeid,int amaxch) {
			Pic=aPic;
			Info_datetime=aInfo_datetime;
			Info_eventname=aInfo_eventname;
			fid=afid;
			eid=aeid;
			maxch=amaxch;
			select=false;
		}
		BbItem(int aPic, String aInfo_datetime, String aInfo_eventname,int afid,int aeid,int amaxch,boolean aselect) {
			Pic=aPic;
			Info_datetime=aInfo_datetime;
			Info_eventname=aInfo_eventname;
			fid=afid;
			eid=aeid;
			maxch=amaxch;
			select=aselect;
		}

		int Pic;
		String Info_datetime;
		String Info_eventname;
		int fid;
		int eid;
		int maxch;
		boolean select;
		int eventID;
		public void setEventId(int id){
			eventID = id;
		}

		public int getEventId(){
			return eventID;
		}

		public int describeContents() {
			return 0;
		}

		public static final Parcelable.Creator<BbItem> CREATOR = new Parcelable.Creator<BbItem>() {
			@Override
			public BbItem createFromParcel(Parcel source) {
				int Pic=source.readInt();
				String Info_datetime=source.readString();
				String Info_eventname=source.readString();
				int fid=source.readInt();
				int eid=source.readInt();
				int maxch=source.readInt();
				// select travels as a one-element boolean array, written and read with the same
				// length.
				boolean select[] = new boolean[1];
				source.readBooleanArray(select);
				return new BbItem(Pic, Info_datetime,Info_eventname, fid, eid,maxch,select[0]) ;
			}
			public BbItem[] newArray(int size) {
				return new BbItem[size] ;
			}
		};


		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(Pic);
			dest.writeString(Info_datetime);
			dest.writeString(Info_eventname);
			dest.writeInt(fid);
			dest.writeInt(eid);
			dest.writeInt(maxch);
			boolean select_array[]={select};
			dest.writeBooleanArray(select_array);
		}
	}

	/**
	 * Renders arSrc, which is the activity's arbbList object, so changes made there appear after
	 * notifyDataSetChanged. getView styles each row from that row's own select flag.
	 */
	class BbListAdapter extends BaseAdapter 
	{
		private String CLASS_NAME="PlayBackListActivity.class";
		Context adaptercontext;  
		LayoutInflater Inflater;
		ArrayList<BbItem> arSrc;
		int layout;
		int select_item;

		public BbListAdapter(Context context, int alayout, ArrayList<BbItem> aarSrc) {
			adaptercontext = context;
			// "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
			Inflater = (LayoutInflater)context.getSystemService("layout_inflater"); 
			arSrc = aarSrc;
			layout = alayout;
			select_item=0;
		}
		public int getCount() {
			return arSrc.size();
		}

		public String getItem(int position) {
			return arSrc.get(position).Info_datetime+arSrc.get(position).Info_eventname;
		}

		public String getItem_datetime(int position){
			return arSrc.get(position).Info_datetime;
		}

		public String getItem_eventname(int position){
			return arSrc.get(position).Info_eventname;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses the recycled cell when the grid supplies one and inflates a new cell only
			// otherwise.
			if (v == null) {
				v = Inflater.inflate(layout, parent, false);
			}

			final TextView datetime = (TextView)v.findViewById(R.id.pbtext_datetime); 
			final TextView eventname = (TextView)v.findViewById(R.id.pbtext_event); 
			RelativeLayout layout = (RelativeLayout)v.findViewById(R.id.pblist_layout);

			// The "more" row is recognised by its text matching the Search_List_More resource, not
			// by its fid/eid.
			if (arSrc.get(position).Info_datetime.equals(adaptercontext.getString(R.string.Search_List_More)))
			{
				datetime.setTypeface(datetime.getTypeface(), Typeface.BOLD);			
				datetime.setGravity(Gravity.CENTER_HORIZONTAL);
			}
			else
			{
				// a recycled "more" cell is put back as the other rows are
				datetime.setTypeface(null, Typeface.NORMAL);
				datetime.setGravity(Gravity.TOP | Gravity.START);
			}

			datetime.setText(arSrc.get(position).Info_datetime);
			eventname.setText(arSrc.get(position).Info_eventname);

			LOGS.d(CLASS_NAME,"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + datetime.getText().toString() + " " + position);


			// Event ids 0, 6, 7, 9, 10, 11 and 12 get the first text colour; every other id,
			// including -1 and 1 to 5 and 8, gets the second.
			if(arSrc.get(position).getEventId() == 0 ||arSrc.get(position).getEventId() == 6 ||arSrc.get(position).getEventId() == 7 ||arSrc.get(position).getEventId() == 9 || arSrc.get(position).getEventId() == 10 ||arSrc.get(position).getEventId() == 11 ||arSrc.get(position).getEventId() == 12){
				eventname.setTextColor(Color.parseColor("#FFFFFF"));
			}else{
				eventname.setTextColor(Color.parseColor("#FFF200"));
			}

			// Colour comes from the row's select flag, so a tapped row stays highlighted when its
			// cell is rebound; onItemClick sets the same colour.
			if(arSrc.get(position).select){				
				layout.setBackgroundColor(Color.parseColor("#ee6e65"));
			}
			else{
				layout.setBackgroundColor(Color.parseColor("#5D626F"));
			}
			return v;
		}

		public void selectItem(int select){
			select_item=select;
		}
	};

	/**
	 * Maps the event id of device record index to its localised label; ids outside -1 to 12 leave
	 * the result null.
	 */
	private String getEventText(int index)
	{	
		String dataText = null;

		int tmpeventid = dataManager.getManagerSocket().bb_GetRecEventId(index);

		switch(tmpeventid)
		{	
		case -1:
			dataText = (String) getText(R.string.Event_Unknown);
			break;						
		case 0:
			dataText = (String) getText(R.string.Event_Normal);					
			break;						
		case 1:
			dataText = (String) getText(R.string.Event_Emergency);					
			break;	
		case 2:
			dataText = (String) getText(R.string.Event_Impact);					
			break;
		case 3:
			dataText = (String) getText(R.string.Event_OverSpeed);					
			break;
		case 4:
			dataText = (String) getText(R.string.Event_SuddenStop);					
			break;
		case 5:
			dataText = (String) getText(R.string.Event_AccelateFast);					
			break;
		case 6:
			dataText = (String) getText(R.string.Event_ParkingModeEnter);					
			break;
		case 7:
			dataText = (String) getText(R.string.Event_ParkingModeLeave);					
			break;
		case 8:
			dataText = (String) getText(R.string.Event_Motion);					
			break;
		case 9:
			dataText = (String) getText(R.string.Event_Parking);					
			break;
		case 10:
			dataText = (String) getText(R.string.Event_WifiStart);					
			break;
		case 11:
			dataText = (String) getText(R.string.Event_WifiConnection);					
			break;
		case 12:
			dataText = (String) getText(R.string.Event_WifiEnd);					
			break;

		}

		return dataText;		
	};

	/**
	 * Builds the playback title as the record's AVI file name, a '-', then the same event label as
	 * getEventText; an event id outside -1 to 12 gives null.
	 */
	private String getFileName(int index)
	{	
		String dataText = null;

		int tmpeventid = dataManager.getManagerSocket().bb_GetRecEventId(index);
		switch(tmpeventid)
		{	
		case -1:
			dataText= dataManager.getManagerSocket().bb_GetAviFileName(index) + "-" + getText(R.string.Event_Unknown);
			break;						
		case 0:
			dataText=dataManager.getManagerSocket().bb_GetAviFileName(index)+"-"+getText(R.string.Event_Normal);					
			break;						
		case 1:
			dataText=dataManager.getManagerSocket().bb_GetAviFileName(index)+"-"+getText(R.string.Event_Emergency);					
			break;	
		case 2:
			dataText=dataManager.getManagerSocket().bb_GetAviFileName(index)+"-"+getText(R.string.Event_Impact);					
			break;
		case 3:
			dataText=dataManager.getManagerSocket().bb_GetAviFileName(index)+"-"+getText(R.string.Event_OverSpeed);					
			break;
		case 4:
			dataText=dataManager.getManagerSocket().bb_GetAviFileName(index)+"-"+getText(R.string.Event_SuddenStop);					
			break;
		case 5:
			dataText=dataManager.getManagerSocket().bb_GetAviFileName(index)+"-"+getText(R.string.Event_AccelateFast);					
			break;
		case 6:
			dataText=dataManager.getManagerSocket().bb_GetAviFileName(index)+"-"+getText(R.string.Event_ParkingModeEnter);					
			break;
		case 7:
			dataText=dataManager.getManagerSocket().bb_GetAviFileName(index)+"-"+getText(R.string.Event_ParkingModeLeave);					
			break;
		case 8:
			dataText=dataManager.getManagerSocket().bb_GetAviFileName(index)+"-"+getText(R.string.Event_Motion);					
			break;
		case 9:
			dataText=dataManager.getManagerSocket().bb_GetAviFileName(index)+"-"+getText(R.string.Event_Parking);					
			break;
		case 10:
			dataText=dataManager.getManagerSocket().bb_GetAviFileName(index)+"-"+getText(R.string.Event_WifiStart);					
			break;
		case 11:
			dataText=dataManager.getManagerSocket().bb_GetAviFileName(index)+"-"+getText(R.string.Event_WifiConnection);					
			break;
		case 12:
			dataText=dataManager.getManagerSocket().bb_GetAviFileName(index)+"-"+getText(R.string.Event_WifiEnd);					
			break;


		}	
		return dataText;		
	};


	/**
	 * onStop cleared mAlive, which ended the timer chain; this restarts it with a fresh idle count
	 * and redraws the grid.
	 */
	protected void onRestart() {
		mAlive=true;
		is_pblist=true;
		move_page=false;		
		super.onRestart();
		disconnect_count=0;
		mTimerHandler.sendEmptyMessage(0);
		list_update();
	}

	protected void onResume() {
		LOGS.d(CLASS_NAME,new Throwable().getStackTrace()[0].getMethodName() +
				"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		// Resets the idle count and finishes at once if DataManager was flagged for
		// re-initialisation or auto-disconnect.
		dataManager.setRecordingStop(false);
		is_pblist=true;
		move_page=false;				
		super.onResume();
		disconnect_count=0;
		// onPause stopped the connection check; onCreate has started the first one.
		if(!run_checkpingthread){
			run_checkpingthread=true;
			checkpingthread();
		}
		if (dataManager.get_InitailizeActivity()) {
			finish();
		}else if (dataManager.get_auto_disconnect()) {
			finish();
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		run_checkpingthread=false;
		is_pblist=false;
		if(listDialog != null) {
			listDialog.dismiss();
		}		
	}

	/**
	 * Unless move_page marks a deliberate exit, leaving this screen flags DataManager for
	 * re-initialisation, closes both sockets, switches Wi-Fi off and finishes.
	 */
	@Override
	protected void onPause() {
		is_pblist=false;
		super.onPause();
		run_checkpingthread=false;
		if(!move_page){
			dataManager.set_InitailizeActivity(true);
			if(dataManager.getManagerSocket()!=null) {
				LOGS.e(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " );
				dataManager.getManagerSocket().disconnection();
			}
			if(dataManager.getStreamSocket()!=null) {
				LOGS.e(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " );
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
		// Clearing mAlive stops the timer from scheduling further ticks.
		mAlive=false;
		is_pblist=false;	
		super.onStop();
		run_checkpingthread=false;
		if (listDialog != null) {
			listDialog.dismiss();
		}

	}

	/**
	 * Removes every pending timer tick, since a null object matches them all, so no tick runs
	 * after the activity finishes.
	 */
	public void finish() 
	{
		run_checkpingthread=false;
		is_pblist=false;
		mTimerHandler.removeMessages(0, null);
		super.finish();
	}

	/**
	 * Creates the cancelable progress dialog and listHandler. The handler is built on the main
	 * thread in onCreate, so its callback runs there even though ScanThread posts to it. dismiss
	 * is wrapped because it can throw IllegalArgumentException once the dialog's window is
	 * detached.
	 */
	private void initlist() {		
		listDialog = new ProgressDialog(context);
		listDialog.setMessage(getText(R.string.Search_List_Start));
		listDialog.setCancelable(true);

		listHandler = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {	

				switch(msg.arg1)
				{
				case LIST_FINISH:
					if (listDialog != null) {
						try{
							listDialog.dismiss();
						}catch (IllegalArgumentException e) {
						}
					}
					break;
				// Shown at the start of every fetch pass and dismissed by whichever result code
				// follows.
				case LIST_START:
					listDialog.show();		
					break;
				case LIST_ERROR:
					if (listDialog != null) {
						try{
							listDialog.dismiss();
						}catch (IllegalArgumentException e) {
						}
					}
					Toast.makeText(context, R.string.Search_List_Error, Toast.LENGTH_SHORT).show();
					break;
				case LIST_END:
					if (listDialog != null) {
						try{
							listDialog.dismiss();
						}catch (IllegalArgumentException e) {
						}
					}

					Toast.makeText(context, R.string.Search_List_End, Toast.LENGTH_SHORT).show();
					break;
				}
				return false;
			}
		});
	}

};
