/*
 * Lists user manuals for the selected black box and opens the chosen one. It also offers a support
 * call and an FAQ page, and keeps a notice-retry option. onCreate starts SearchThread, which reads
 * the [Manual] section of a version file under APP_GET_PATH into two parallel lists of display
 * names and links and then sets the volatile list_update flag. mTimerHandler checks that flag
 * every 500 ms on the main thread and binds the names to the ListView only then, so the adapter is
 * built after the thread has finished. On Back, the checkbox state is written to DataManager and
 * saved.
 */
package com.ixderia.welsen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class HelpActivity extends Activity {

	private final DataManager dataManager = DataManager.getInstance();
	private Context context;
	public static final String CLASS_NAME = "HelpActivity";
	
	private ListView List;
	private ArrayAdapter<String> Adapter;
	private ArrayList <String> manuallink;
	private ArrayList <String> modelname;
	private Button call, faq;
	private CheckBox retry_chbox;
	/**
	 * SearchThread sets this when reading ends and the handler clears it. It is volatile so the
	 * main thread sees the write.
	 */
	volatile boolean list_update = false;
	private String mModelName = null;
	
	// Polls until the search thread has finished reading the manual list
	Handler mTimerHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (list_update == true) {
				list_update = false;
				list_update();
			} else {
				// The list is not ready yet, so the handler checks again in 500 ms. The loop
				// continues until the flag is seen or finish() removes the pending message.
				mTimerHandler.sendEmptyMessageDelayed(0, 500);
			}
		}
	};

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.helpactivity);
        
        searchthread = new SearchThread();
        
        manuallink = new ArrayList<String>();
        modelname = new ArrayList<String>();
        manuallink.clear();
        modelname.clear();
        
        List = (ListView) findViewById(R.id.manual_list);
        call = (Button) findViewById(R.id.call_center);
        faq = (Button) findViewById(R.id.faq);
        retry_chbox = (CheckBox) findViewById(R.id.help_retry_chbox);
        
        if (dataManager.getNoticeRetry() == true) {
			retry_chbox.setChecked(true);
		} else {
			retry_chbox.setChecked(false);
		}
        
        
        String language = getResources().getConfiguration().locale.toString();
        // Locales other than ko_KR, such as en_US, hide the call button and the checkbox. The
        // checkbox still holds the loaded value, so onBackPressed saves the setting unchanged.
        if(!language.equalsIgnoreCase("ko_KR")){
        	call.setVisibility(View.GONE);
        	retry_chbox.setVisibility(View.GONE);
        }
        
        // The model name names the version file that UpdateActivity saves. With no entry for the
        // selected device, mModelName stays null and only version.txt is read.
        ArrayAdapters.BBListInfo bblist = dataManager.getBbLists().get(dataManager.getSelectBB());
		if(bblist != null) {
			mModelName = bblist.bbName;
		}
        
        list_update = false;
        // Must start after mModelName is set, because run() reads it to choose the file.
        searchthread.start();
        // Starts the polling loop, and the first check runs on a later pass of the main looper.
        mTimerHandler.sendEmptyMessage(0);
        
        List.setOnItemClickListener(new OnItemClickListener() {
        	
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes manuallink directly because SearchThread appends each name and
				// its link together, keeping the two lists aligned.
				dataManager.setManualLink(manuallink.get(position));
				startActivity(new Intent(context, WebViewActivity.class));
			}
		});
        
        call.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Uri phoneuri = Uri.parse("tel:1800-0000");
				Intent intent = new Intent(Intent.ACTION_DIAL, phoneuri);
				startActivity(intent);
			}
		});
        
        faq.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent eintent = new Intent();
				eintent.setClass(context, FaqActivity.class);
				eintent.putExtra("url", "http://www.vendor.example/HyAdmin/view.php?&bbs_id=bo04&page=&doc_num=8");
				// FaqActivity loads only http or https URLs, so this extra must keep one of those
				// schemes.
				eintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(eintent);
			}
		});
	}
	
	/**
	 * Builds a new adapter over modelname each time it runs. The handler calls it once
	 * SearchThread is done.
	 */
	protected void list_update(){
		
		Adapter = new ArrayAdapter<String>(HelpActivity.this, android.R.layout.simple_list_item_1, modelname);
		List.setAdapter(Adapter);
	}
	
	SearchThread searchthread;
    class SearchThread extends Thread {
    	public void run() {
    		
    		FileInputStream fis;
    		String line;
    		
    		try {
    			
				if (mModelName != null) {

					// E.g. model "WS_6000HD" opens APP_GET_PATH + "version_WS_6000HD.txt".
					fis = new FileInputStream(Globals.APP_GET_PATH+"version_"+mModelName+".txt");
					LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] new Version File! " + Globals.APP_GET_PATH+"version_"+mModelName+".txt");
					
					// A model file that exists but is empty falls back to version.txt. A model
					// file that does not exist throws instead and goes to the catch with no
					// entries.
					if (fis.available() <= 0) {
						
						LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] new Version File!");
						fis.close();
						fis = new FileInputStream(Globals.APP_GET_PATH+"version.txt");
						LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] old Version File!" + Globals.APP_GET_PATH+"version.txt");
					}
				} else {

					fis = new FileInputStream(Globals.APP_GET_PATH+"version.txt");
					LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] old Version File!" + Globals.APP_GET_PATH+"version.txt");
				}
    		
    		
				BufferedReader bufferReader = new BufferedReader(new InputStreamReader(fis));

				// Skips lines until one equals "[Manual]", ignoring case.
				while ((line = bufferReader.readLine()) != null) {
					if (line != null && line.length() > 0
							&& "[Manual]".equalsIgnoreCase(line)) {
						// Entries run until a line containing "[" or the end of the file.
						while ((line = bufferReader.readLine()) != null
								&& line.indexOf("[") < 0) {

							int index = line.indexOf("=");
							// index > 0 skips lines without "=" or starting with it, so every
							// entry has a name. For example, "WS600=m.pdf" gives the name "
							// WS600" and the link "m.pdf".
							if (index > 0) {
								String val = "  " + line.substring(0, index);
								
								// "Janus" in the name is replaced by the R.string.Janus text, and
								// the rest is uppercased. E.g. "Janusab=x" gives "  " + that text
								// + "AB". A name without "Janus" is shown as it is.
								int name_index = val.indexOf("Janus");
								String name = val;
								if (name_index >= 0) {
									name = val.substring(0, name_index);
									name = name + getResources().getString(R.string.Janus);
									name = name + val.substring(name_index+5,val.length()).toUpperCase();
								}

								modelname.add(name);
								manuallink.add(line.substring(index + 1,
										line.length()));
								LOGS.d("", "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + line.substring(index + 1,
										line.length()));
							}
						}
					}
				}
				fis.close();
				bufferReader.close();
				
			} catch (IOException e) {
			}
        	
    		// The flag is set after success and after an IOException alike, so the handler shows
    		// whatever entries were collected, possibly none.
    		list_update = true;
    	}
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
    @Override
    public void onBackPressed() {
    	// Copies the checkbox state into DataManager and persists it before the activity closes.
    	if (retry_chbox.isChecked() == true) {
    		dataManager.setNoticeRetry(true);
    	} else {
    		dataManager.setNoticeRetry(false);
    	}
    	dataManager.saveInstanceData(context);
    	finish();
    }
    
    public void finish() {
    	// Removing pending what=0 messages ends the polling loop, so the handler stops
    	// rescheduling after the activity finishes.
    	mTimerHandler.removeMessages(0, null);
    	super.finish();
    }
}
