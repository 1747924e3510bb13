/*
 * Lets the user set a password and nickname for the most recently found box before it is stored.
 * onCreate takes the last entry off DataManager's box list and keeps a copy in bblistinfo. The Add
 * button starts a worker thread that checks the two password fields, joins the box's Wi-Fi and
 * asks ManagerSocket to change the password. The thread reports each outcome as an arg1 code to
 * addHandler, which runs on the main thread, closes the progress dialog and shows a toast. On
 * success the box is stored through putBb, saved and selected, and the activity closes.
 */
package com.ixderia.welsen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixderia.welsen.network.ManagerSocket;
import com.ixderia.welsen.network.Protocol;

public class AddActivity extends Activity {
	
	/**
	 * Tag passed to every LOGS call in this class.
	 */
	private final String CLASS_NAME = "AddActivity.class";
	
	/**
	 * Codes sent in Message.arg1 from the worker thread to addHandler; they only need to differ
	 * from each other.
	 */
	private final int ADD_FINISH = 0x01;
	private final int ADD_START = 0x02;
	private final int ADD_WRONG_PASS = 0x03;
	private final int ADD_REQUIRED = 0x04;
	private final int ADD_INCORRECT = 0x05;
	private final int ADD_AP_FAIL = 0x06;
	
	private Context context;
	private Button prevButton, addButton;
	/**
	 * tempbli is the entry removed from the list; bblistinfo is the copy that is filled in and
	 * stored on success.
	 */
	ArrayAdapters.BBListInfo bblistinfo, tempbli;
	private DataManager dataManager;
	private EditText pass_edit, pass_edit_old, pass_edit1, nickname;
	private TextView warn_text;
	private ImageView add_pic;
	
	private ProgressDialog addDialog;
	private Handler addHandler;
	
	public AddActivity()
	{
		dataManager = DataManager.getInstance();
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// A fresh Throwable's first stack frame gives the name and line of this call for the log
		// line.
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" +
				new Throwable().getStackTrace()[0].getLineNumber() + "]" + " ");
		
		super.onCreate(savedInstanceState);
		
		context = this;
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// requestWindowFeature must run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); //set no title
		
		setContentView(R.layout.addactivity);
		
		// take the last found device out of the list; it is added back once the password is set
		tempbli = dataManager.getBbLists().get(dataManager.getBbLists().size()-1);
		// The copy keeps name, serial, SSID, changepwd flag, version, prefix and connection type,
		// and gets a fixed password string, OEM 0 and no back camera; the constructor leaves the
		// nickname empty.
		bblistinfo = new ArrayAdapters.BBListInfo(tempbli.bbName, tempbli.bbSerial, "tibet", 0, false, tempbli.bbSSID, tempbli.changepwd, tempbli.ver, tempbli.fwprefix, tempbli.getConnType());
		// The list must hold at least one entry: on an empty list get(size()-1) above throws
		// IndexOutOfBoundsException. Leaving by Back or Prev does not put this entry back.
		dataManager.getBbLists().remove(dataManager.getBbLists().size()-1);
		
		prevButton = (Button)findViewById(R.id.addactivity_prev);
		addButton = (Button)findViewById(R.id.addactivity_add);
		warn_text = (TextView)findViewById(R.id.add_model_passwarn);
		pass_edit_old = (EditText)findViewById(R.id.add_model_password_old);
		add_pic = (ImageView)findViewById(R.id.add_model_Image);
		pass_edit = (EditText)findViewById(R.id.add_model_password);
		pass_edit1 = (EditText)findViewById(R.id.add_model_password1);
		nickname = (EditText)findViewById(R.id.add_model_nickname);
		
		// A changepwd value of 1 enables the current-password field, whose text is passed to
		// connectpass with the flag.
		if(bblistinfo.changepwd == 1)
		{
			warn_text.setText(R.string.Add_Model_ChangeWarn);
			pass_edit_old.setEnabled(true);
		}
		else
		{
			warn_text.setText(R.string.Add_Model_Warn);
			pass_edit_old.setEnabled(false);
		}
		
		if(bblistinfo.bbName.equalsIgnoreCase("WS_6000HD"))
		{
			add_pic.setImageResource(R.drawable.ws_6000hd);
		}
		else add_pic.setImageResource(R.drawable.unknown);
		
		// initadd has to run before the Add listener is set, because the worker thread posts to
		// addHandler.
		initadd();
		
		prevButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		addButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The network steps run on a separate thread, not on the main thread.
				thread_change_password();
			}
		});
	}
	
	/**
	 * Checks run in order: different entries give ADD_INCORRECT, an empty password gives
	 * ADD_REQUIRED, otherwise change_password decides. It returns 0, -5 or -2, so a rejected
	 * change reaches the final else and ADD_WRONG_PASS.
	 */
	private void thread_change_password()
	{
		new Thread()
		{

			@Override
			public void run() {
				Message msg = addHandler.obtainMessage();
				// Sent first so the progress dialog is on screen while the connection is
				// attempted.
				msg.arg1 = ADD_START;
				addHandler.sendMessage(msg);
				
				String edit_pass = pass_edit.getText().toString();
				String edit_pass1 = pass_edit1.getText().toString();
				String edit_pass_old = pass_edit_old.getText().toString();
				
				// Example: "abc" and "abd" differ, giving ADD_INCORRECT; two empty fields are
				// equal and then fail the length check, giving ADD_REQUIRED.
				if(edit_pass.equals(edit_pass1))
				{
					if(edit_pass != null && edit_pass.length() > 0)
					{
						int res = change_password( bblistinfo.changepwd, edit_pass_old, edit_pass);
						if(res == 0)
						{
							// Password and nickname are written to the record only after the box
							// accepted the change.
							bblistinfo.setBbPassword(edit_pass);
							bblistinfo.setNickName(nickname.getText().toString());
							// Appended, or put in the place of the same box already in the list,
							// before saving so the stored data includes it, and before ADD_FINISH,
							// whose arg2 carries its index.
							int index = dataManager.putBb(bblistinfo);
							dataManager.saveInstanceData(context);
							msg = addHandler.obtainMessage();
							msg.arg1 = ADD_FINISH;
							msg.arg2 = index;
							addHandler.sendMessage(msg);
							LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
						}
						else if(res == -1)
						{
							msg = addHandler.obtainMessage();
							msg.arg1 = ADD_INCORRECT;
							addHandler.sendMessage(msg);
						}
						else if(res == -5)
						{
							msg = addHandler.obtainMessage();
							msg.arg1 = ADD_AP_FAIL;
							addHandler.sendMessage(msg);
						}
						else
						{
							msg = addHandler.obtainMessage();
							msg.arg1 = ADD_WRONG_PASS;
							addHandler.sendMessage(msg);
						}
					}
					else
					{
						msg = addHandler.obtainMessage();
						msg.arg1 = ADD_REQUIRED;
						addHandler.sendMessage(msg);
					}
				}
				else {
					msg = addHandler.obtainMessage();
					msg.arg1 = ADD_INCORRECT;
					addHandler.sendMessage(msg);
				}
			}
			
		}.start();
	}
	
	private void initadd()
	{
		addDialog = new ProgressDialog(context);
		addDialog.setMessage(getText(R.string.Add_Model_PassChange));
		// Not cancelable, so it stays up until a result code from the worker thread dismisses it.
		addDialog.setCancelable(false);
		
		// Built on the main thread, so the callback runs there, where the dialog and toasts can be
		// touched.
		addHandler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				switch(msg.arg1)
				{
				case ADD_FINISH:
					if(addDialog != null)
					{
						try
						{
							addDialog.dismiss();
						}
						catch(IllegalArgumentException e){}
					}
					
					Toast.makeText(context, R.string.Add_Model_PassSuccess, Toast.LENGTH_SHORT).show();
					
					// arg2 is the index of the device the worker thread saved just before
					// ADD_FINISH.
					dataManager.setSelectBB(msg.arg2);
					finish();
					break;
					
				case ADD_START:
					addDialog.show();
					break;
					
				case ADD_WRONG_PASS:
					if(addDialog != null)
					{
						try
						{
							addDialog.dismiss();
						}
						catch(IllegalArgumentException e){}
					}
					
					Toast.makeText(context, R.string.Add_Model_PassIncorrect, Toast.LENGTH_SHORT).show();
					break;
					
				case ADD_REQUIRED:
					if(addDialog != null)
					{
						try
						{
							addDialog.dismiss();
						}
						catch(IllegalArgumentException e){}
					}
					
					Toast.makeText(context, R.string.Add_Model_PassRequired, Toast.LENGTH_SHORT).show();
					break;
					
				case ADD_INCORRECT:
					if(addDialog != null)
					{
						try
						{
							addDialog.dismiss();
						}
						catch(IllegalArgumentException e){}
					}
					
					Toast.makeText(context, R.string.Add_Model_PassIncorrect, Toast.LENGTH_SHORT).show();
					break;
					
				case ADD_AP_FAIL:
					if(addDialog != null)
					{
						try
						{
							addDialog.dismiss();
						}
						catch(IllegalArgumentException e){}
					}
					
					Toast.makeText(context, R.string.Ap_NotFound, Toast.LENGTH_SHORT).show();
					break;
					
					
				}
				// Returning false lets Handler.handleMessage run as well after the callback.
				return false;
			}
		});
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(addDialog != null)
		{
			addDialog.dismiss();
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// Closing the dialog in onStop and onDestroy keeps it from outliving the window.
		if(addDialog != null)
		{
			addDialog.dismiss();
		}
	}
	
	/**
	 * Points a DVRPC at the fixed host and port and stores it in DataManager. It turns Wi-Fi on if
	 * needed and returns -5 if no connection is made. Otherwise it opens a ManagerSocket and sends
	 * connectpass; a negative reply gives -2. The socket is disconnected after the attempt. 0
	 * means success.
	 */
	private int change_password(int old_pass_change, String old_pass, String pass)
	{
		Protocol.DVRPC dvrPC = new Protocol.DVRPC();
		dvrPC.getParam().setIpaddr(Globals.DVR_HOST);
		dvrPC.getParam().setPort(Globals.DEFAULT_DVR_PORT);
		dataManager.setDvrPC(dvrPC);
		int val;
		int res = 0;
		
		WifiManager wifiMgr = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);

		if (wifiMgr.isWifiEnabled() == false)
			wifiMgr.setWifiEnabled(true);
		
		if(!connectWifi(bblistinfo.bbSSID))
		{
			res = -5;
		}
		else {
			// Each attempt replaces the socket held by DataManager with a new one.
			dataManager.setManagerSocket(new ManagerSocket(dvrPC));
			val = dataManager.getManagerSocket().connectpass(old_pass_change, old_pass, pass);
			if(val < 0)
			{
				res = -2;
			}
			
			LOGS.e(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " );
			dataManager.getManagerSocket().disconnection();
		}
		return res;
	}
	
	/**
	 * Returns true at once if WifiApManager reports a connection, otherwise the result of its
	 * connectWifi_return.
	 */
	protected boolean connectWifi(String ssid) {
		WifiApManager wifiApManager = WifiApManager.getInstance();

		if (wifiApManager.check_connect() == true)
			return true;

		return wifiApManager.connectWifi_return();
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
}
