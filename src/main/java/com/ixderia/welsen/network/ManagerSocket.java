/*
 * Drives a recorder's management connection. Each connect* method opens the socket through
 * connection(), runs a login handshake and then one exchange (device info, settings, password
 * change, firmware upload or recording list), returning 0 or a negative code. Every handshake
 * first reads the device's sync packet, answers with an operation code and then sends ID and
 * password strings, each framed as a 4-byte little-endian length plus bytes. After connecting, the
 * bb_* methods list and select recordings, filling the shared arbrl list and the
 * bbfid/bbeid/bbmaxch selection. Playback runs on the inner PlayBackStreamThread, which pushes
 * received frames into a DataManager queue and is steered from other threads through plain fields
 * such as user_pause, pause_thread, changeDateTime and stop_thread.
 */
package com.ixderia.welsen.network;

import android.os.SystemClock;
import android.util.Log;

import com.ixderia.welsen.ArrayAdapters;
import com.ixderia.welsen.DataManager;
import com.ixderia.welsen.DataManagerStructure;
import com.ixderia.welsen.Globals;
import com.ixderia.welsen.LOGS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;

public class ManagerSocket extends SocketClient implements Protocol, Globals
{
	/**
	 * Wraps an existing DVRPC, so its connection parameters and Nscp state are shared with whoever
	 * built it.
	 */
	public ManagerSocket(DVRPC _dvrPC)
	{
		dvrPC = _dvrPC;
	}
	/**
	 * Builds a fresh DVRPC holding the address and credentials that login() sends on its path for
	 * firmware older than 1.2.0.
	 */
	public ManagerSocket(String ip, String port, String id, String passwd)
	{
		dvrPC = new DVRPC();
		dvrPC.getParam().setIpaddr(ip);
		dvrPC.getParam().setPort(port);
		dvrPC.getParam().setUserid(id);
		dvrPC.getParam().setPasswd(passwd);
	}
	private final String CLASS_NAME = "ManagerSocket.class";
	private DVRPC dvrPC;

	/**
	 * True from the start of the playback thread's run() until its cleanup has finished;
	 * playback_stop polls it to know when the thread is done.
	 */
	boolean isthreadstop;
	/**
	 * Set by threadStop and read at the top of each playback loop pass, which then clears the run
	 * flag; run() resets it to false when it begins.
	 */
	boolean stop_thread;

	/**
	 * At most one playback thread is held; playback_stop drops it so the next playback_start
	 * builds a new one.
	 */
	private PlayBackStreamThread pbthread;
	private final int FRAME_BLOCK = 30;
	/**
	 * Shared by the login routines to receive sync packets, so each receive overwrites it; several
	 * methods shadow the name with a local 4-byte buffer.
	 */
	private byte recvData[] = new byte[8012];
	
	/**
	 * Makes the playback loop clear the run flag on its next pass, the same way threadStop does.
	 */
	public void saveFinish()
	{
		saveStop = true;
	}
	/**
	 * The playback loop empties the frame queue on its next pass and resets this flag; run() also
	 * resets it when it starts, so a request made before the thread starts has no effect.
	 */
	public void clearLiveQueue()
	{
		queue_reset = true;
	}
	
	/**
	 * Only clears the flag; the playback thread sets it when a backup run reaches the end of the
	 * recording.
	 */
	public void setAviDialog()
	{
		avi_dialog_popup = false;
	}
	public boolean getAviDialog()
	{
		return avi_dialog_popup;
	}
	/**
	 * When true at the next seek request, the loop pauses the device and then reloads the selected
	 * recording with bb_SelectRecList instead of jumping within the current one.
	 */
	public void setFileChange(boolean data)
	{
		file_change = data;
	}
	
	/**
	 * Recording chosen by bb_SetRecSelect; bb_SelectRecList sends the first two as
	 * "fid,eid,event".
	 */
	private int bbfid;
	private int bbeid;
	private int bbmaxch;
	
	/**
	 * Last frame index reported by the device, written by the playback thread and read through
	 * get_frame_index; it jumps to the end when the device sends a negative index.
	 */
	private int mframe_index;
	/**
	 * Total frame count returned by bb_SelectRecList; seek percentages are scaled against it.
	 */
	private int mtotal_frame;
	private boolean file_change;
	private boolean avi_dialog_popup;
	private boolean backup;
	private boolean saveStop;
	
	/**
	 * Queue size at the moment the loop paused itself; the pause lifts once the queue grows beyond
	 * it.
	 */
	private int stop_queuesize;
	private boolean queue_reset;
	public int get_is_playback()
	{
		return is_playback;
	}
	public void set_is_playback(int _playback)
	{
		is_playback = _playback;
	}
	
	private DataManager dataManager = DataManager.getInstance();
	private int is_playback = 0;
	/**
	 * While true, the loop sleeps in 100 ms steps and clears the flag itself once the queue holds
	 * more than stop_queuesize frames.
	 */
	boolean pause_thread;
	/**
	 * Command consumed by the loop: 0 pause, 1 resume, 3 resume from mframe_index, 4 end of a
	 * seek-bar pause, 2 none; the loop writes 2 back after acting on the others.
	 */
	int user_pause;
	/**
	 * Seek target as a percentage of mtotal_frame, paired with changeDateTime, which marks a seek
	 * as pending.
	 */
	private int changeTime;
	private boolean changeDateTime = 	false;
	public boolean get_chagetime()
	{
		return changeDateTime;
	}
	
	/**
	 * Appended as the last comma-separated field of every list and select request; until
	 * setGetListEvent is called it is null and string concatenation sends the text "null".
	 */
	private String normal_event;

	public void set_playstop(boolean _playstop)
	{
		pause_thread = _playstop;
	}
	public void set_playpause(int _playpause)
	{
		user_pause = _playpause;
	}
	public void setGetListEvent(String event)
	{
		normal_event = event;
	}
	
	private boolean RecStart = false;
	public void setRecStart(boolean data)
	{
		RecStart = data;
	}
	public boolean getRecStart()
	{
		return RecStart;
	}
	
	/**
	 * send_byte counts bytes of the firmware image written so far and total_byte holds its length;
	 * both feed getSendByte.
	 */
	private int send_byte;
	private int total_byte;
	public int getSendByte()
	{
		// Returns whole percent: 102400 sent of 204800 gives 102400 / (204800 / 100) = 50. Either
		// counter at zero, as before an upload starts, gives 0.
		if(total_byte == 0 || send_byte == 0)
			return 0;
		
		return send_byte/(total_byte/100);
	}

	public int connect(ArrayAdapters.BBListInfo bblist)
	{
		int resultValue = 0;

		// Every connect variant opens a new connection of the manager socket type before its
		// handshake; a null inputStream afterwards is reported with a separate code.
		int connectValue = connection(dvrPC, CONNECTION_MANAGER_SOCKET);

		if (connectValue < 0){
			Log.e(CLASS_NAME, "connect return -1");
			resultValue = -1; // connect failed
		}else if(inputStream == null){
			resultValue = -6;
		}else{
			int loginValue = login(bblist.ver);

			if (loginValue < 0){
				Log.e(CLASS_NAME, "connect return -4" + " (loginValue : " + Integer.toString(loginValue) + ")");
				// Device codes -30, -50 and -80 from the login reply pass through unchanged; -3
				// (no reply after the credentials) becomes -2 and any other failure -4.
				if(loginValue == -3)
					resultValue = -2;
				else if(loginValue == -30)
					resultValue = -30;
				else if(loginValue == -50)
					resultValue = -50;
				else if(loginValue == -80)
					resultValue = -80;
				else
					resultValue = -4; // login failed
			}else{
				int transferValue = transfer(bblist);
				if (transferValue < 0){
					Log.e(CLASS_NAME, "connect return -5" + " (transferValue : " + Integer.toString(transferValue) + ")");
					resultValue = -5; // transfer failed
				}else{
					// Status 2 is set on the Nscp object only after connection, login and device
					// info have all succeeded.
					dvrPC.getNscpObj().setStat(2);
				}
			}
		}
		
		return resultValue;
	}
	
	public int connectupdate(Protocol.BBUPDATE updatelist,ArrayAdapters.BBListInfo bblist)
	{
		int resultValue = 0;
		
		// Resets progress so getSendByte reads 0 until the first block goes out.
		send_byte = 0;//get progress
		int connectValue = connection(dvrPC, CONNECTION_MANAGER_SOCKET);
		
		if (connectValue < 0)
		{
			Log.e(CLASS_NAME, "connect return -1");
			resultValue = -1; // connect failed
		}
		else
		{
			//login check
			if(inputStream == null){
				resultValue = -2;//fail
			}else{
				// Firmware update uses its own login, which sends an operation code but no ID or
				// password.
				int loginValue = loginupdate(bblist);
				if (loginValue < 0)
				{
					Log.e(CLASS_NAME, "connect return -4" + " (loginValue : " + Integer.toString(loginValue) + ")");
					resultValue = -4; // login failed
				}
				else
				{
					// transfer
					int transferValue = transferupdate(updatelist);

					if (transferValue < 0)
					{
						Log.e(CLASS_NAME, "connect return -5" + " (transferValue : " + Integer.toString(transferValue) + ")");
						// Only -30, which transferupdate returns when the device rejects the
						// request, is kept; every other transfer failure collapses to -5.
						if(transferValue == -30)
							resultValue = transferValue; // transfer failed
						else
							resultValue = -5; // transfer failed
					}
					else
						resultValue = 0; // ok, connection established
				}
			}
		}
		
		return resultValue;
	}

	private int loginupdate(ArrayAdapters.BBListInfo bblist)
	{
		int resultValue = -1;
		int recvSize = 0;

		//Wait for the first sync packet
		recvSize = recvBinary(recvData, SYNCPK.getSize(), true);

		if (recvSize < 0){
			Log.e(CLASS_NAME, "login return -1" + " (" + Integer.toString(recvSize) + ")");
			resultValue = -1;
		}else{
			// DVRP_BB_FW_UPDATE is the response code to the device's opening sync packet and
			// selects the update operation.
			int sendSize = sendResponseCode(DVRP_BB_FW_UPDATE);

			if (sendSize < 0){
				Log.e(CLASS_NAME, "login return -1");
				resultValue = -2;
			}else{
				recvSize = recvBinary(recvData, SYNCPK.getSize(), true);
				SYNCPK syncpk = new SYNCPK(recvData);

				// The second sync packet carries the device's verdict in its param; -30, -50 and
				// -80 are returned as is, and anything else counts as success when the receive
				// worked.
				if(syncpk.getParam() == -30){
					resultValue = -30;
				}
				else if(syncpk.getParam() == -50){
					resultValue = -50;
				}
				else if(syncpk.getParam() == -80){
					resultValue = -80;
				}else if (recvSize >= 0)
					resultValue = 0; // login ok
				else {
					Log.e(CLASS_NAME, "login return -3");
					resultValue = -3;
				}
			}
		}

		return resultValue;
	}
	
	/**
	 * Uploads a firmware image in the order the device expects: request text, 4-byte answer, image
	 * length, image, device's received length, then a companion ".txt" file's length and content,
	 * its received length and finally DVRP_BB_OK. Both files are read from
	 * Globals.APP_GET_ABSOLUTE_PATH plus the file name. Each failing step returns its own negative
	 * code and success returns 0.
	 */
	private int transferupdate(BBUPDATE bbupdate)
	{
		int resultValue = 0;
		byte senddata[];
		byte recvData[] = new byte[4];
		int ver = -1;
		int recvSize = 0;
		String str;
		
		// Three newline-separated key=value lines; the device answers with a 4-byte little-endian
		// int.
		str = "version=" + bbupdate.getVersion() + "\n" +
			  "filename=" + bbupdate.getFilename() + "\n" +
			  "model=" + bbupdate.getModel();
		
		sendString(str);
		
		recvSize = recvBinary(recvData, 4, true);

		if (recvSize < 0)
		{
			resultValue = -1;
		}
		else
		{
			ver = ByteUtil.byte2int(recvData, ByteUtil.LITTLE_ENDIAN);
			
			if (ver < 0)
			{
				// -10, -20 and -30 all become -30, which connectupdate passes on to its caller;
				// other negative answers become -2.
				if(ver == -10 || ver == -20 || ver == -30)	
					resultValue = -30;
				else
					resultValue = -2;				
			}
			else
			{
				String to_file = "";
				if("Classic Limited".equalsIgnoreCase(bbupdate.getModel()))
					to_file = bbupdate.getModel();
				else
					to_file = bbupdate.getModel();
				
				LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + Globals.APP_GET_ABSOLUTE_PATH + bbupdate.getFilename());
				File file = new File(Globals.APP_GET_ABSOLUTE_PATH + bbupdate.getFilename()); //file path
				FileInputStream fileInputStream = null;
				try
				{
					fileInputStream = new FileInputStream(file);
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
					return -3;
				}
				//get length of file
				int fileLength = (int) file.length();
				
				total_byte = fileLength;
				//transfer length to send
				senddata = ByteUtil.int2byte(fileLength, ByteUtil.LITTLE_ENDIAN);
				if(sendBinary(senddata) < 0)
				{
					Log.e(CLASS_NAME, "transfer return -2");
					try { fileInputStream.close(); } catch (IOException e) { }
					return -4; // transfer send failed
				}
				
				senddata = new byte[1024];
				// bufferNumber counts bytes still to send. For a 2500-byte file two full 1024-byte
				// blocks leave 452, which the else branch sends as a final 452-byte array. A
				// 2048-byte file ends in the first branch when bufferNumber reaches 0, and an
				// empty file goes straight to the final branch with a zero-length block.
				int bufferNumber = fileLength;
				while(true)
				{
					try
					{
						if(bufferNumber - 1024 >= 0)
						{
							bufferNumber -= 1024;
							fileInputStream.read(senddata, 0, 1024);
							if(sendBinary(senddata) < 0)
							{
								fileInputStream.close();
								return -5; // transfer file send failed
							}
							// Progress advances per block and is set to the exact length after the
							// final partial block, so the last percentage is computed from the
							// full length.
							send_byte += 1024;
							
							if(bufferNumber == 0)
								break;
						}
						else
						{
							// last, partial block
							senddata = new byte[bufferNumber];
							fileInputStream.read(senddata, 0, bufferNumber);
							if(sendBinary(senddata) < 0)
							{
								fileInputStream.close();
								return -6; // transfer file send failed
							}
							send_byte = fileLength;
							break;
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
						try { fileInputStream.close(); } catch (IOException ce) { }
						return -7;
					}
				}
				try
				{
					fileInputStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					return -7;
				}
				//size received by the device
				recvSize = recvBinary(recvData, 4, true);
				if(recvSize < 0)
					return -8;
				// The device reports how many bytes it stored; on a mismatch DVRP_BB_FAIL is sent
				// and -11 returned, or -10 if that send fails.
				ver = ByteUtil.byte2int(recvData, ByteUtil.LITTLE_ENDIAN);
				if(ver < 0)
					return -9;
				else if(fileLength != ver)
				{
					recvSize = sendResponseCode(DVRP_BB_FAIL);
					if (recvSize < 0)
						return -10; // failed to send the error response
					else	
						return -11; // file size is different
				}
				
				//Start Md5
				LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + Globals.APP_GET_ABSOLUTE_PATH + bbupdate.getFilename() + ".txt");
				// The companion file is read whole into memory and sent as a 4-byte length
				// followed by its bytes, then checked against the device's reported size the same
				// way as the image.
				File filemd5 = new File(Globals.APP_GET_ABSOLUTE_PATH + bbupdate.getFilename() + ".txt"); //file path
				FileInputStream fileInputStreammd5 = null;
				try
				{
					fileInputStreammd5 = new FileInputStream(filemd5);
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
					return -12;
				}
				//get length of file
				int fileLengthmd5 = (int) filemd5.length();
				byte[] recvDatamd5 = new byte[fileLengthmd5];
				try
				{
					fileInputStreammd5.read(recvDatamd5);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					try { fileInputStreammd5.close(); } catch (IOException ce) { }
					return -13; // md5 file read failed
				}
				
				//transfer length to send
				if(sendBinary(ByteUtil.int2byte(fileLengthmd5, ByteUtil.LITTLE_ENDIAN)) < 0)
				{
					Log.e(CLASS_NAME, "transfer return -2");
					try { fileInputStreammd5.close(); } catch (IOException e) { }
					return -14; // transfer send failed
				}
				
				if(sendBinary(recvDatamd5) < 0)
				{
					Log.e(CLASS_NAME, "transfer return -2");
					try { fileInputStreammd5.close(); } catch (IOException e) { }
					return -15; // transfer send failed
				}
				
				try
				{
					fileInputStreammd5.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					return -16;
				}
				//end Md5
				//size received by the device
				recvSize = recvBinary(recvData, 4, true);
				if(recvSize < 0)
					return -17;
				ver = ByteUtil.byte2int(recvData, ByteUtil.LITTLE_ENDIAN);
				if(ver < 0)
					return -18;
				else if(fileLengthmd5 != ver)
				{
					recvSize = sendResponseCode(DVRP_BB_FAIL);
					if (recvSize < 0)
						return -19; // failed to send the error response
					else	
						return -20; // file size is different
				}
				// DVRP_BB_OK closes the exchange once both sizes match; if it cannot be sent the
				// method returns -21.
				recvSize = sendResponseCode(DVRP_BB_OK);
				
				if (recvSize < 0)
				{
					return -21; // failed to send the completion response
				}
			}
		}

		return resultValue;
	}

	public String make_update_version(String version)
	{
		int index = 0;
		int des = 0;
		int major = 0;
		int minor = 0;
		int patch = 0;
		int month = 0;
		if(version != null && version.length() > 0)
		{
			des = version.indexOf('.');
			major = Integer.parseInt(version.substring(index,des));
			
			index = des + 1;
			des = version.indexOf('.',index);
			minor = Integer.parseInt(version.substring(index,des));
			
			index = des + 1;
			des = version.indexOf('.',index);
			patch = Integer.parseInt(version.substring(index,des));
			
			index = des + 1;
			month = Integer.parseInt(version.substring(index));
		}
		String ver = "";
		// Values of 10 or more are written with all their digits and no padding.
		if(major > 9)
			ver += major + ".";
		else
			ver += "0" + major + ".";
		
		if(minor > 9)
			ver += minor + ".";
		else
			ver += "0" + minor + ".";
		
		if(patch > 9)
			ver += patch + ".";
		else
			ver += "0" + patch + ".";
		
		if(month > 9)
			ver += "" + month;
		else
			ver += "0" + month;
		
		return ver;
	}
	//proc list
	public int connectlist(BBSEARCHLIST list)
	{
		// Result codes differ from the other connect variants: login code -30 maps to 1, -70 to 2
		// and -80 to 3, and a device that reports accept_client=1 also yields 1, so those two
		// cases share a value.
		int resultValue = 0;

		int connectValue = connection(dvrPC, CONNECTION_MANAGER_SOCKET);
		
		if (connectValue < 0){
			Log.e(CLASS_NAME, "connect return -1");
			resultValue = -1; // connect failed
		}else if(inputStream == null){
			resultValue = -2;//fail
		}else{
			int loginValue = loginlist();
			
			if (loginValue < 0){
				Log.e(CLASS_NAME, "connect return -4" + " (loginValue : " + Integer.toString(loginValue) + ")");
				if(loginValue == -30)
					resultValue = 1;
				else if(loginValue == -70)
					resultValue = 2;
				else if(loginValue == -80)
					resultValue = 3;
				else
					resultValue = -4; // login failed
			}else{
				int transferValue = transferlist(list);
				
				if(transferValue == 1)
					resultValue = 1;
				else if (transferValue < 0){
					Log.e(CLASS_NAME, "connect return -5" + " (transferValue : " + Integer.toString(transferValue) + ")");
					resultValue = -5; // transfer failed
				}
				else
					resultValue = 0; // ok, connection established
			}
		}
		
		return resultValue;
	}

	public int connectsetup(ArrayAdapters.BBListInfo bblist)
	{
		// Reads the device's current settings into DataManager after a setup login; -30, -50 and
		// -80 pass through, other login failures give -4 and a failed settings read gives -5.
		int resultValue = 0;

		int connectValue = connection(dvrPC, CONNECTION_MANAGER_SOCKET);
		
		if (connectValue < 0){
			Log.e(CLASS_NAME, "connect return -1");
			resultValue = -1; // connect failed
		}else if(inputStream == null){
			resultValue = -6;//fail
		}else{
			int loginValue = loginsetup(bblist.bbPassword, bblist.ver);
			
			if (loginValue < 0){
				Log.e(CLASS_NAME, "connect return -4" + " (loginValue : " + Integer.toString(loginValue) + ")");
				if(loginValue == -30)
					resultValue = -30;
				else if(loginValue == -50)
					resultValue = -50;
				else if(loginValue == -80)
					resultValue = -80;
				else
					resultValue = -4; // login failed
			}else{
				int setupValue = getsetup(bblist);
				
				if (setupValue < 0){
					Log.e(CLASS_NAME, "connect return -5" + " (passValue : " + Integer.toString(setupValue) + ")");
					resultValue = -5; // setup read failed
				}
				else
					resultValue = 0; // ok, connection established
			}
		}
		
		return resultValue;
	}

	/**
	 * Chooses the setup operation by firmware version: 1.2.0 or later (by compVersion) gets
	 * DVRP_BB_SETUP_EX with a fixed ID and password, older firmware gets DVRP_BB_SETUP with the
	 * password stored for this recorder.
	 */
	private int loginsetup(String pass, VERSION_INFO version)
	{
		int resultValue = -1;
		int recvSize = 0;

		//Wait for the first sync packet
		recvSize = recvBinary(recvData, SYNCPK.getSize(), true);

		if (recvSize < 0){
			Log.e(CLASS_NAME, "login return -1" + " (" + Integer.toString(recvSize) + ")");
			resultValue = -1;
		}else{
			String ID = "";
			String PASS = "";
			// Threshold for the extended login; compVersion ignores the fourth field, so 1.2.0.x
			// counts as reaching it.
			VERSION_INFO tmpversion = new VERSION_INFO(1,2,0,0);
			
			if(compVersion(version, tmpversion))
			{
				int sendSize = sendResponseCode(DVRP_BB_SETUP_EX);
				if (sendSize < 0){
					Log.e(CLASS_NAME, "login return -1");
					return -2;
				}
				ID = "adim";
				PASS = "000000";
			}
			else
			{
				int sendSize = sendResponseCode(DVRP_BB_SETUP);
				if (sendSize < 0){
					Log.e(CLASS_NAME, "login return -1");
					return -2;
				}
				ID = "admin";
				PASS = pass;
			}
			sendString(ID);
			sendString(PASS);

			recvSize = recvBinary(recvData, SYNCPK.getSize(), true);
			SYNCPK syncpk = new SYNCPK(recvData);

			if(syncpk.getParam() == -30){
				resultValue = -30;
			}
			else if(syncpk.getParam() == -50){
				resultValue = -50;
			}
			else if(syncpk.getParam() == -80){
				resultValue = -80;
			}else if (recvSize >= 0)
				resultValue = 0; // login ok
			else {
				Log.e(CLASS_NAME, "login return -3");
				resultValue = -3;
			}
		}

		return resultValue;
	}

	/**
	 * Reads a length-prefixed key=value text from the device, fills a new BBSETUP field by field,
	 * stores it with the rear camera value in DataManager and echoes the length back. Unknown keys
	 * are ignored, and a non-numeric value for a numeric key throws NumberFormatException out of
	 * the method.
	 */
	private int getsetup(ArrayAdapters.BBListInfo bblist)
	{
		int resultValue = 0;
		byte recvData[] = new byte[4];
		int recvSize = 0;
		int bufferLength = 0;
		int maxch = 0;
		
		BBSETUP setup = new BBSETUP();
		boolean useBuz = false;
		
		recvSize = recvBinary(recvData, 4, true);
		if(recvSize < 0)
		{
			Log.e(CLASS_NAME, "transfer return -1");
			resultValue = -1;
		}
		else
		{
			bufferLength = ByteUtil.byte2int(recvData, ByteUtil.LITTLE_ENDIAN);
			// A zero or negative length means the device sent no settings; nothing is stored and
			// no echo is sent.
			if(bufferLength <= 0)
				return -3; // no setup data
			
			str = recvText(bufferLength);
			if(str == null || str.length() <= 0)
			{
				return -1;
			}
			else
			{
				setup.init_resolutionframe();
				// Each pass calls splitKey and then tests key against every known name in turn; a
				// negative result from splitKey ends the loop.
				while (str != null && str.length() > 0)
				{
					if (splitKey() < 0)
						break;

					if(key.equalsIgnoreCase("ch0_resolution"))
						setup.set_resolution(0, Integer.parseInt(cont));
					if(key.equalsIgnoreCase("ch1_resolution"))
						setup.set_resolution(1, Integer.parseInt(cont));
					
					if(key.equalsIgnoreCase("ch0_normal_frame"))
						setup.set_normal_frame(0, Integer.parseInt(cont));
					if(key.equalsIgnoreCase("ch1_normal_frame"))
						setup.set_normal_frame(1, Integer.parseInt(cont));
					
					if(key.equalsIgnoreCase("ch0_event_frame"))
						setup.set_event_frame(0, Integer.parseInt(cont));
					if(key.equalsIgnoreCase("ch1_event_frame"))
						setup.set_event_frame(1, Integer.parseInt(cont));
					
					if(key.equalsIgnoreCase("ch0_adjust_brightness"))
						setup.set_brightness(0, Integer.parseInt(cont));
					if(key.equalsIgnoreCase("ch1_adjust_brightness"))
						setup.set_brightness(1, Integer.parseInt(cont));
					
					if(key.equalsIgnoreCase("audio_input"))
						setup.set_audio_input(Integer.parseInt(cont));
					
					if(key.equalsIgnoreCase("recycle"))
						setup.set_recycle(Integer.parseInt(cont));
					
					if(key.equalsIgnoreCase("use_event_buzzer"))
					{
						useBuz = true;
						setup.set_buzzer(Integer.parseInt(cont));
					}
					
					if(key.equalsIgnoreCase("gmt"))
						setup.set_gmt(Integer.parseInt(cont));
					
					if(key.equalsIgnoreCase("auto_reboot"))
						setup.set_auto_reboot(cont);
					
					if(key.equalsIgnoreCase("speaker"))
						setup.set_speaker(Integer.parseInt(cont));

					if(key.equalsIgnoreCase("event_filter_emergency"))
						setup.set_eventfilter_emergency(Integer.parseInt(cont));
					
					if(key.equalsIgnoreCase("event_filter_impact"))
						setup.set_eventfilter_impact(Integer.parseInt(cont));
					
					if(key.equalsIgnoreCase("event_filter_parking"))
						setup.set_eventfilter_parking(Integer.parseInt(cont));
					
					if(key.equalsIgnoreCase("event_filter_motion"))
						setup.set_eventfilter_motion(Integer.parseInt(cont));
					
					if(key.equalsIgnoreCase("post_alarm"))
						setup.set_post_alarm(Integer.parseInt(cont));
					int temp = 0;
					// The sensitivity scale is stored mirrored: 0 and 2 swap and 1 stays, so a
					// device value 0 is kept as 2. setsetup applies the same swap when sending, so
					// reading and then writing sends back the device's original value.
					if(key.equalsIgnoreCase("parking_sensitivity"))
					{
						temp = Integer.parseInt(cont);
						if(temp == 0)
							temp = 2;
						else if(temp == 2)
							temp = 0;
						setup.set_parking_sensitivity(temp);
					}
					if(key.equalsIgnoreCase("gsensor_sensitivity"))
					{
						temp = Integer.parseInt(cont);
						if(temp == 0)
							temp = 2;
						else if(temp == 2)
							temp = 0;
						setup.set_gsensor_sensitivity(temp);
					}
					if(key.equalsIgnoreCase("event_capacity"))
						setup.set_event_capacity(Integer.parseInt(cont));
										
					if(key.equalsIgnoreCase("car_info"))
						setup.set_car_info(cont);
					if(key.equalsIgnoreCase("driver_info"))
						setup.set_driver_info(cont);
					if(key.equalsIgnoreCase("serial_info"))
						setup.set_serial_info(cont);
					if(key.equalsIgnoreCase("user_time_set"))
						setup.set_user_time_set(cont);
					
					if(key.equalsIgnoreCase("sleep_voltage"))
						setup.set_sleep_voltage(Integer.parseInt(cont));
					if(key.equalsIgnoreCase("wakeup_voltage"))
						setup.set_wakeup_voltage(Integer.parseInt(cont));
					if(key.equalsIgnoreCase("use_lbp"))
						setup.set_use_lbp(Integer.parseInt(cont));
					// maxch 1 or 2 becomes 0 or 1, the value later passed to set_rear_camera; any
					// other value becomes 0. Example: "max_ch=2" stores 1.
					if(key.equalsIgnoreCase("max_ch"))
					{
						String strch = "";
						strch = cont;
						maxch = Integer.parseInt(strch);
						if(maxch == 1 || maxch == 2)
							maxch -= 1;
						else
							maxch = 0;
					}
					// The version string is written both to the recorder entry and to DataManager.
					if(key.equalsIgnoreCase("ver"))
					{
						bblist.setVersion(cont);
						dataManager.setVersion(cont);
					}
					if(key.equalsIgnoreCase("use_summertime"))
					{
						setup.set_use_summertime(Integer.parseInt(cont));
					}
					if(key.equalsIgnoreCase("fwprefix"))
					{
						setup.setIsFwprefix(true);
					}
					// The value is "front[,rear]", each camera being one to three "res@frame"
					// pairs joined by ':'. With a comma, front pairs go to channel 0 and rear
					// pairs to channel 1: "1080@30:720@30,720@15" sets (1080,30) and (720,30) on 0
					// and (720,15) on 1. Without a comma, every pair, up to three, goes to channel
					// 0. A pair without '@' makes substring throw.
					if(key.equalsIgnoreCase("videomode"))
					{
						// "front[,rear]", each camera "res@frame[:res@frame[:res@frame]]"
						int index = 0, indexc = 0, indexp = 0;
						String frontCh = "";
						String rearCh = "";
						
						String frontP = "";
						String rearP = "";
						String threeP = "";
						String fourP = "";
						
						String value = cont;
						indexc = value.indexOf(',');
						if(indexc >= 0)
						{
							frontCh = value.substring(index,indexc);
							rearCh = value.substring(indexc + 1,value.length());
							
							indexp = frontCh.indexOf(':');
							if(indexp >= 0)
							{
								frontP = frontCh.substring(index,indexp);
								threeP = frontCh.substring(indexp + 1,frontCh.length());
								
								indexp = frontP.indexOf('@');
								String resolution = frontP.substring(index,indexp);
								String frame = frontP.substring(indexp + 1,frontP.length());
								setup.set_resolutionframe(0,resolution,frame);
								
								indexp = threeP.indexOf(':');
								if(indexp >= 0)
								{
									frontP = threeP.substring(index,indexp);
									threeP = threeP.substring(indexp + 1,threeP.length());
									
									indexp = frontP.indexOf('@');
									resolution = frontP.substring(index,indexp);
									frame = frontP.substring(indexp + 1,frontP.length());
									setup.set_resolutionframe(0,resolution,frame);
									
									// When a third ':' follows, only the text before it is used as
									// the third pair and anything after it is not read.
									indexp = threeP.indexOf(':');
									if(indexp >= 0)
									{
										frontP = threeP.substring(index,indexp);
										
										indexp = frontP.indexOf('@');
										resolution = frontP.substring(index,indexp);
										frame = frontP.substring(indexp + 1,frontP.length());
										setup.set_resolutionframe(0,resolution,frame);
									}
									else
									{
										indexp = threeP.indexOf('@');
										fourP = threeP.substring(index,indexp);
										threeP = threeP.substring(indexp + 1,threeP.length());
										
										String resolution1 = fourP;
										String frame1 = threeP;
										setup.set_resolutionframe(0,resolution1,frame1);
									}
								}
								else
								{
									String resolution1 = "";
									String frame1 = "";
									indexp = threeP.indexOf('@');
									resolution1 = threeP.substring(index,indexp);
									frame1 = threeP.substring(indexp + 1,threeP.length());
									setup.set_resolutionframe(0,resolution1,frame1);
								}
							}
							else
							{
								indexp = frontCh.indexOf('@');
								frontP = frontCh.substring(index,indexp);
								threeP = frontCh.substring(indexp + 1,frontCh.length());
								
								String resolution1 = frontP;
								String frame1 = threeP;
								setup.set_resolutionframe(0,resolution1,frame1);
							}
							
							//rear
							indexp = rearCh.indexOf(':');
							if(indexp >= 0)
							{
								rearP = rearCh.substring(index,indexp);
								threeP = rearCh.substring(indexp + 1,rearCh.length());
								
								indexp = rearP.indexOf('@');
								String resolution = rearP.substring(index,indexp);
								String frame = rearP.substring(indexp + 1,rearP.length());
								setup.set_resolutionframe(1,resolution,frame);
								
								indexp = threeP.indexOf(':');
								if(indexp >= 0)
								{
									rearP = threeP.substring(index,indexp);
									threeP = threeP.substring(indexp + 1,threeP.length());
									
									indexp = rearP.indexOf('@');
									resolution = rearP.substring(index,indexp);
									frame = rearP.substring(indexp + 1,rearP.length());
									setup.set_resolutionframe(1,resolution,frame);
									
									
									indexp = threeP.indexOf(':');
									if(indexp >= 0)
									{
										rearP = threeP.substring(index,indexp);
										
										indexp = rearP.indexOf('@');
										resolution = rearP.substring(index,indexp);
										frame = rearP.substring(indexp + 1,rearP.length());
										setup.set_resolutionframe(1,resolution,frame);
									}
									else
									{
										String resolution1 = "";
										String frame1 = "";
										indexp = threeP.indexOf('@');
										resolution1 = threeP.substring(index,indexp);
										frame1 = threeP.substring(indexp + 1,threeP.length());
										setup.set_resolutionframe(1,resolution1,frame1);
									}
								}
								else
								{
									String resolution1 = "";
									String frame1 = "";
									indexp = threeP.indexOf('@');
									resolution1 = threeP.substring(index,indexp);
									frame1 = threeP.substring(indexp + 1,threeP.length());
									setup.set_resolutionframe(1,resolution1,frame1);
								}
							}
							else
							{
								String resolution1 = "";
								String frame1 = "";
								indexp = rearCh.indexOf('@');
								resolution1 = rearCh.substring(index,indexp);
								frame1 = rearCh.substring(indexp + 1,rearCh.length());
								setup.set_resolutionframe(1,resolution1,frame1);
							}
						}
						else
						{
							indexc = value.indexOf(':');
							if(indexc >= 0)
							{
								frontCh = value.substring(index,indexc);
								rearCh = value.substring(indexc + 1,value.length());
								
								indexp = frontCh.indexOf('@');
								String resolution1 = frontCh.substring(index,indexp);
								String frame1 = frontCh.substring(indexp + 1,frontCh.length());
								setup.set_resolutionframe(0,resolution1,frame1);
								
								indexp = rearCh.indexOf(':');
								if(indexp >= 0)
								{
									frontP = rearCh.substring(index,indexp);
									threeP = rearCh.substring(indexp + 1,rearCh.length());
									
									indexp = frontP.indexOf('@');
									resolution1 = frontP.substring(index,indexp);
									frame1 = frontP.substring(indexp + 1,frontP.length());
									setup.set_resolutionframe(0,resolution1,frame1);
									
									indexp = threeP.indexOf(':');
									if(indexp >= 0)
									{
										frontP = threeP.substring(index,indexp);
										
										indexp = frontP.indexOf('@');
										resolution1 = frontP.substring(index,indexp);
										frame1 = frontP.substring(indexp + 1,frontP.length());
										setup.set_resolutionframe(0,resolution1,frame1);
									}
									else
									{
										String resolution2 = "";
										String frame2 = "";
										indexp = threeP.indexOf('@');
										resolution2 = threeP.substring(index,indexp);
										frame2 = threeP.substring(indexp + 1,threeP.length());
										setup.set_resolutionframe(0,resolution2,frame2);
									}
								}
								else
								{
									String resolution2 = "";
									String frame2 = "";
									indexp = rearCh.indexOf('@');
									resolution2 = rearCh.substring(index,indexp);
									frame2 = rearCh.substring(indexp + 1,rearCh.length());
									setup.set_resolutionframe(0,resolution2,frame2);
								}
								
							}
							else
							{
								indexc = value.indexOf('@');
								String resolution2 = value.substring(index,indexc);
								String frame2 = value.substring(indexc + 1,value.length());
								setup.set_resolutionframe(0,resolution2,frame2);
							}
						}
					}
				}
				// Without a use_event_buzzer key the buzzer is stored as -1, which makes setsetup
				// leave that key out.
				if(!useBuz)
					setup.set_buzzer(-1);
				// Rear camera and settings are stored before the echo below, so they stay in
				// DataManager even when the echo cannot be sent.
				dataManager.set_rear_camera(maxch);
				dataManager.setBBSetup(setup);
				// send total size back to the recorder
				int sendSize = sendBinary(ByteUtil.int2byte(bufferLength, ByteUtil.LITTLE_ENDIAN));

				if (sendSize < 0)
				{
					Log.e(CLASS_NAME, "transfer return -2");
					resultValue = -2;
				}
				else
					resultValue = 0;
			}
		}

		return resultValue;
	}

	/**
	 * Sends the settings as newline-separated key=value lines after a DVRP_BB_SET_CONFIG request,
	 * then reads a 4-byte reply and answers DVRP_BB_OK. maxch 1 sends only the ch0_ keys; any
	 * other value adds the ch1_ keys. Returns 0, -1 when the request fails, -3 when no reply
	 * arrives and -4 when the OK cannot be sent.
	 */
	public int setsetup(BBSETUP setup, int maxch)
	{
		int resultValue = 0;

		int pack_parking_sensitivity = setup.get_parking_sensitivity();
		if(pack_parking_sensitivity == 0)
			pack_parking_sensitivity = 2;
		else if(pack_parking_sensitivity == 2)
			pack_parking_sensitivity = 0;
		
		int pack_gsensor_sensitivity = setup.get_gsensor_sensitivity();
		if(pack_gsensor_sensitivity == 0)
			pack_gsensor_sensitivity = 2;
		else if(pack_gsensor_sensitivity == 2)
			pack_gsensor_sensitivity = 0;
		
		String sendbuf = "";
		if(maxch == 1)
		{
			sendbuf += "ch0_resolution=" + setup.get_resolution(0) + "\n" +
					   "ch0_normal_frame=" + setup.get_normal_frame(0) + "\n" +
					   "ch0_event_frame=" + setup.get_event_frame(0) + "\n" +
					   "ch0_adjust_brightness=" + setup.get_brightness(0) + "\n" +
					   "audio_input=" + setup.get_audio_input() + "\n" +
					   "recycle=" + setup.get_recycle() + "\n" +
					   "gmt=" + setup.get_gmt() + "\n" +
					   "auto_reboot=" + setup.get_auto_reboot() + "\n" +
					   "speaker=" + setup.get_speaker() + "\n" +
					   "event_filter_emergency=" + setup.get_eventfilter_emergency() + "\n" +
					   "event_filter_impact=" + setup.get_eventfilter_impact() + "\n" +
					   "event_filter_parking=" + setup.get_eventfilter_parking() + "\n" +
					   "event_filter_motion=" + setup.get_eventfilter_motion() + "\n" +
					   "post_alarm=" + setup.get_post_alarm() + "\n" +
					   "parking_sensitivity=" + pack_parking_sensitivity + "\n" +
					   "gsensor_sensitivity=" + pack_gsensor_sensitivity + "\n" +
					   "event_capacity=" + setup.get_event_capacity() + "\n" +
					   "car_info=" + setup.get_car_info() + "\n" +
					   "driver_info=" + setup.get_driver_info() + "\n" +
					   "serial_info=" + setup.get_serial_info() + "\n" +
					   "user_time_set=" + setup.get_user_time_set()  + "\n" +
					   "use_summertime=" + setup.get_use_summertime()  + "\n" +
					   "sleep_voltage=" + setup.get_sleep_voltage() + "\n" +
					   "wakeup_voltage=" + setup.get_wakeup_voltage() + "\n" +
					   "use_lbp=" + setup.get_use_lbp();
			if(setup.get_buzzer() >= 0)
				sendbuf += "\n" + "use_event_buzzer=" + setup.get_buzzer();
		}
		else
		{
			sendbuf +=  "ch0_resolution=" + setup.get_resolution(0) + "\n" +
						"ch1_resolution=" + setup.get_resolution(1) + "\n" +
						"ch0_normal_frame=" + setup.get_normal_frame(0) + "\n" +
						"ch1_normal_frame=" + setup.get_normal_frame(1) + "\n" +
						"ch0_event_frame=" + setup.get_event_frame(0) + "\n" +
						"ch1_event_frame=" + setup.get_event_frame(1) + "\n" +
						"ch0_adjust_brightness=" + setup.get_brightness(0) + "\n" +
						"ch1_adjust_brightness=" + setup.get_brightness(1) + "\n" +
						"audio_input=" + setup.get_audio_input() + "\n" +
						"recycle=" + setup.get_recycle() + "\n" +
						"gmt=" + setup.get_gmt() + "\n" +
						"auto_reboot=" + setup.get_auto_reboot() + "\n" +
						"speaker=" + setup.get_speaker() + "\n" +
						"event_filter_emergency=" + setup.get_eventfilter_emergency() + "\n" +
						"event_filter_impact=" + setup.get_eventfilter_impact() + "\n" +
						"event_filter_parking=" + setup.get_eventfilter_parking() + "\n" +
						"event_filter_motion=" + setup.get_eventfilter_motion() + "\n" +
						"post_alarm=" + setup.get_post_alarm() + "\n" +
						"parking_sensitivity=" + pack_parking_sensitivity + "\n" +
						"gsensor_sensitivity=" + pack_gsensor_sensitivity + "\n" +
						"event_capacity=" + setup.get_event_capacity() + "\n" +
						"car_info=" + setup.get_car_info() + "\n" +
						"driver_info=" + setup.get_driver_info() + "\n" +
						"serial_info=" + setup.get_serial_info() + "\n" +
						"user_time_set=" + setup.get_user_time_set() + "\n" +
						"use_summertime=" + setup.get_use_summertime()  + "\n" +
						"sleep_voltage=" + setup.get_sleep_voltage() + "\n" +
						"wakeup_voltage=" + setup.get_wakeup_voltage() + "\n" +
					    "use_lbp=" + setup.get_use_lbp();
			if(setup.get_buzzer() >= 0)
				sendbuf += "\n" + "use_event_buzzer=" + setup.get_buzzer();
		}
		// sendRequest returns the param of the device's reply, so a negative param from the device
		// is also taken as failure here.
		if(sendRequest(DVRP_BB_SET_CONFIG, 0) < 0)
		{
			resultValue = -1; // send setup failed
		}
		else
		{
			sendString(sendbuf);
			byte data[] = new byte[4];
			int recvSize = recvBinary(data, 4, true);
			if(recvSize < 0)
			{
				resultValue = -3;
			}
			else
			{
				int size = ByteUtil.byte2int(data, ByteUtil.LITTLE_ENDIAN);
				int sendSize = sendResponseCode(DVRP_BB_OK);
				if (sendSize < 0)
				{
					resultValue = -4;
				}
			}
		}
		
		return resultValue;
	}
	//login check
	public int connectcheck(ArrayAdapters.BBListInfo bblist)
	{
		// Only verifies that a login with DVRP_BB_CONNECT_CHECK succeeds; no further exchange
		// follows.
		int resultValue = 0;
		
		int connectValue = connection(dvrPC, CONNECTION_MANAGER_SOCKET);
		
		if (connectValue < 0)
		{
			Log.e(CLASS_NAME, "connect return -1");
			resultValue = -1; // connect failed
		}
		else
		{
			//login check
			if(inputStream == null){
				resultValue = -6;//fail
			}else{
				int loginValue = logincheck(bblist.bbPassword, bblist.ver);

				if (loginValue < 0)
				{
					Log.e(CLASS_NAME, "connect return -4" + " (loginValue : " + Integer.toString(loginValue) + ")");
					if(loginValue == -30)
						resultValue = -30;
					else if(loginValue == -50)
						resultValue = -50;
					else if(loginValue == -80)
						resultValue = -80;
					else
						resultValue = -4; // login failed
				}
				else
					resultValue = 0; // ok, connection established
			}
		}
		return resultValue;
	}

	private int logincheck(String pass, VERSION_INFO version)
	{
		int resultValue = -1;
		int recvSize = 0;
		
		//Wait for the first sync packet
		recvSize = recvBinary(recvData, SYNCPK.getSize(), true);
		
		if (recvSize < 0)
		{
			Log.e(CLASS_NAME, "login return -1" + " (" + Integer.toString(recvSize) + ")");
			resultValue = -1;
		}
		else 
		{
			// Unlike most other logins, this one sends no ID or password after choosing the
			// operation.
			int sendSize = sendResponseCode(DVRP_BB_CONNECT_CHECK);
			if (sendSize < 0)
			{
				Log.e(CLASS_NAME, "login return -1");
				return -2;
			}
		
			//Receive operation login success or not.
			recvSize = recvBinary(recvData, SYNCPK.getSize(), true);
			SYNCPK syncpk = new SYNCPK(recvData);
			
			if(syncpk.getParam() == -30){
				resultValue = -30;
			}
			else if(syncpk.getParam() == -50){
				resultValue = -50;
			}
			else if(syncpk.getParam() == -80){
				resultValue = -80;
			}else if (recvSize >= 0){
				resultValue = 0; // login ok
			}	
			else {
				Log.e(CLASS_NAME, "login return -3");
				resultValue = -3;
			}
		}
		
		return resultValue;
		
	}
	/**
	 * Logs in for registration and then sends the new password text; -3 from loginpass (no reply
	 * after the credentials) passes through, other login failures give -4 and a failed change
	 * gives -5.
	 */
	public int connectpass(int old_pass_change, String old_pass, String passchange)
	{
		int resultValue = 0;

		int connectValue = connection(dvrPC, CONNECTION_MANAGER_SOCKET);
		
		if (connectValue < 0)
		{
			Log.e(CLASS_NAME, "connect return -1");
			resultValue = -1; // connect failed
		}
		else
		{
			//login check
			if(inputStream == null){
				resultValue = -6;//fail
			}else{
				int loginValue = loginpass(old_pass_change, old_pass);

				if (loginValue < 0)
				{
					if(loginValue == -3)
						resultValue = -3;
					else
					{
						Log.e(CLASS_NAME, "connect return -4" + " (loginValue : " + Integer.toString(loginValue) + ")");
						resultValue = -4; // login failed
					}
				}
				else
				{
					int passValue = changepass(passchange);

					if (passValue < 0)
					{
						Log.e(CLASS_NAME, "connect return -5" + " (passValue : " + Integer.toString(passValue) + ")");
						resultValue = -5; // password change failed
					}
					else
					{
						resultValue = 0; // ok, connection established
					}
				}
			}
		}
		
		return resultValue;
	}
	
	/**
	 * Sends a DVRP_BB_CHANGE_PASSWD request followed by the given text, then waits for a 4-byte
	 * reply whose value is not checked. transfer() also uses it to send "systemtime=..." text, so
	 * the payload is not limited to passwords.
	 */
	private int changepass(String passchange)
	{
		int resultValue = 0;
		int sendSize = 0;
		
		sendSize = sendRequest(DVRP_BB_CHANGE_PASSWD, 0);
		if(sendSize < 0)
		{
			resultValue = -1; // send pass failed
		}
		else
		{
			// send message
			sendString(passchange);
			
			//recv
			int recvSize = 0;
			recvSize = recvBinary(recvData, 4, true);
			
			if (recvSize < 0)
			{
				Log.e(CLASS_NAME, "login return -3");
				resultValue = -3;
			}
		}
		
		return resultValue;
	}
	
	/**
	 * Registers with DVRP_BB_REGISTER and sends a fixed ID with either a fixed password, when
	 * old_pass_change is 0, or old_pass; only the arrival of a reply sync packet is checked, not
	 * its param.
	 */
	private int loginpass(int old_pass_change, String old_pass)
	{
		int resultValue = -1;
		int recvSize = 0;
		
		//Wait for the first sync packet
		recvSize = recvBinary(recvData, SYNCPK.getSize(), true);
		
		if (recvSize < 0)
		{
			Log.e(CLASS_NAME, "login return -1" + " (" + Integer.toString(recvSize) + ")");
			resultValue = -1;
		}
		else
		{
			int sendSize = sendResponseCode(DVRP_BB_REGISTER);
			if (sendSize < 0)
			{
				Log.e(CLASS_NAME, "login return -1");
				return -2;
			}
			String ID = "admin";
			String PASS = "000000";
			ID = "admin";
			if(old_pass_change == 0)
				PASS = "1619";
			else
				PASS = old_pass;
			
			sendString(ID);
			sendString(PASS);
			
			//Receive operation login success or not.
			recvSize = recvBinary(recvData, SYNCPK.getSize(), true);
			
			if (recvSize < 0)
			{
				Log.e(CLASS_NAME, "login return -3");
				resultValue = -3;
			}
			else 
				resultValue = 0; // login ok
		}
		return resultValue;
	}
	
	/**
	 * Reads the length-prefixed device info text, keeps only maxch (as 0 or 1) for DataManager and
	 * echoes the length back; the model and ver keys are matched but nothing is stored for them.
	 */
	private int transferpass()
	{
		int resultValue = 0;
		byte recvData[] = new byte[4];
		int maxch = 0;
		int recvSize = 0;
		int bufferLength = 0;
		recvSize = recvBinary(recvData, 4, true);

		if (recvSize < 0)
		{
			Log.e(CLASS_NAME, "transfer return -1");
			resultValue = -1;
		}
		else
		{
			bufferLength = ByteUtil.byte2int(recvData, ByteUtil.LITTLE_ENDIAN);
			
			str = recvText(bufferLength);
			if(str != null && str.length() > 0)
			{
				while (str != null && str.length() > 0)
				{		
					if (splitKey() < 0)
						break;

					if(key.equalsIgnoreCase("model"))
					{
					}
					if(key.equalsIgnoreCase("ver"))
					{
					}
					if(key.equalsIgnoreCase("maxch"))
					{
						String strch = "";
						strch = cont;
						maxch = Integer.parseInt(strch);
						if(maxch == 1 || maxch == 2)
							maxch -= 1;
						else
							maxch = 0;
					}
				}
				dataManager.set_rear_camera(maxch);
				int sendSize = sendBinary(ByteUtil.int2byte(bufferLength, ByteUtil.LITTLE_ENDIAN));
				if (sendSize < 0)
				{
					Log.e(CLASS_NAME, "transfer return -2");
					resultValue = -2;
				}
				else
				{
					resultValue = 0;
				}
			}
			else
			{
				resultValue = -1;
			}
		}
	
		return resultValue;
	}
	
	public int connectpassEx()
	{
		// Same outcome mapping as connectpass, but the exchange ends after the login; no password
		// text is sent.
		int resultValue = 0;

		int connectValue = connection(dvrPC, CONNECTION_MANAGER_SOCKET);
		
		if (connectValue < 0)
		{
			Log.e(CLASS_NAME, "connect return -1");
			resultValue = -1; // connect failed
		}
		else
		{
			//login check
			if(inputStream == null){
				resultValue = -6;//fail
			}else{
				int loginValue = loginpassEx();

				if (loginValue < 0)
				{
					if(loginValue == -3)
						resultValue = -3;
					else
					{
						Log.e(CLASS_NAME, "connect return -4" + " (loginValue : " + Integer.toString(loginValue) + ")");
						resultValue = -4; // login failed
					}
				}
				else
				{
					resultValue = 0; // ok, connection established
				}
			}
		}
		
		return resultValue;
	}
	
	/**
	 * Uses DVRP_BB_REGISTER_EX with a fixed ID and password, and reads the reply with
	 * recvBinaryEx, passing 20 as its extra argument, instead of recvBinary.
	 */
	private int loginpassEx()
	{
		int resultValue = -1;
		int recvSize = 0;
		
		//Wait for the first sync packet
		recvSize = recvBinary(recvData, SYNCPK.getSize(), true);
		
		if (recvSize < 0)
		{
			Log.e(CLASS_NAME, "login return -1" + " (" + Integer.toString(recvSize) + ")");
			resultValue = -1;
		}
		else
		{
			int sendSize = sendResponseCode(DVRP_BB_REGISTER_EX);
			if (sendSize < 0)
			{
				Log.e(CLASS_NAME, "login return -1");
				return -2;
			}

			String ID = "admin";
			String PASS = "000000";
			sendString(ID);
			sendString(PASS);
			
			//Receive operation login success or not.
			recvSize = recvBinaryEx(recvData, SYNCPK.getSize(), 20);
			
			if (recvSize < 0)
			{
				Log.e(CLASS_NAME, "login return -3");
				resultValue = -3;
			}
			else 
				resultValue = 0; // login ok
		}
		return resultValue;
	}
	
	private int loginlist()
	{
		// Login for the list operation with a fixed ID and password; a reply param of -30, -70 or
		// -80 is returned as is, and any other param counts as success.
		int resultValue = -1;
		int recvSize = 0;
		
		//Wait for the first sync packet
		recvSize = recvBinary(recvData, SYNCPK.getSize(), true);

		if (recvSize < 0)
		{
			Log.e(CLASS_NAME, "login return -1" + " (" + Integer.toString(recvSize) + ")");
			resultValue = -1;
		}
		else
		{
			int sendSize = sendResponseCode(DVRP_BB_LOGIN);
			if (sendSize < 0)
			{
				Log.e(CLASS_NAME, "login return -1");
				return -2;
			}
			String ID = "TibetList";
			String PASS = "000000";
			ID = "TibetList";
			PASS = "000000";
			sendString(ID);
			sendString(PASS);
			
			//Receive operation login success or not.
			recvSize = recvBinary(recvData, SYNCPK.getSize(), true);
			
			if (recvSize < 0)
			{
				Log.e(CLASS_NAME, "login return -3");
				resultValue = -3;
			}
			else 
			{
				SYNCPK syncpk = new SYNCPK(recvData);
				if(syncpk.getParam() == -30){
					resultValue = -30;
				}
				else if(syncpk.getParam() == -70){
					resultValue = -70;
				}
				else if(syncpk.getParam() == -80){
					resultValue = -80;
				}else 
					resultValue = 0; // login ok
			}
		}
		return resultValue;
	}
	
	private int transferlist(BBSEARCHLIST bblist)
	{
		// Reads device info (model, ver, maxch, changepwd, accept_client, fwprefix), echoes its
		// length, sends a frame-rate int for firmware 1.0.3 and later, then reads a picture size,
		// discards that many bytes and echoes the size. Returns 1 when accept_client was 1, 0 on
		// any other success and negative codes on failure.
		int resultValue = 0;
		byte recvData[] = new byte[4];
		String model = "";
		int maxch = 0;
		int recvSize = 0;
		int bufferLength = 0;
		boolean recv_frame = false;
		boolean accept = false;
		recvSize = recvBinary(recvData, 4, true);
		
		if (recvSize < 0)
		{
			Log.e(CLASS_NAME, "transfer return -1");
			resultValue = -1;
		}
		else
		{
			// Default used until a ver key arrives; the version is parsed on every pass of the
			// loop, so setVer runs even before the ver key is seen.
			String version = "1.0.3.0";
			int index = 0, des = 0 , major = 0, minor = 0, patch = 0, month = 0;
			bufferLength = ByteUtil.byte2int(recvData, ByteUtil.LITTLE_ENDIAN);
			
			str = recvText(bufferLength);
			if(str != null && str.length() > 0)
			{
				while (str != null && str.length() > 0)
				{		
					if (splitKey() < 0)
						break;

					if(key.equalsIgnoreCase("model"))
					{
						model = cont;
						bblist.setModel(model);
					}
					if(key.equalsIgnoreCase("ver"))
					{
						version = cont;
					}
					if(key.equalsIgnoreCase("maxch"))
					{
						String strch = cont;
						maxch = Integer.parseInt(strch);
						if(maxch == 1 || maxch == 2)
							maxch -= 1;
						else
							maxch = 0;
					}
					if(key.equalsIgnoreCase("changepwd"))
					{
						bblist.setChangepwd(Integer.parseInt(cont));
					}
					if(key.equalsIgnoreCase("accept_client"))
					{
						accept = Integer.parseInt(cont) == 1;
					}
					if(key.equalsIgnoreCase("fwprefix"))
					{
						bblist.setFWPreFix(cont);
					}
					if(version != null && version.length() > 0)
					{
						//version
						index = 0;
						des = version.indexOf('.');
						major = Integer.parseInt(version.substring(index,des));
						
						index = des + 1;
						des = version.indexOf('.',index);
						minor = Integer.parseInt(version.substring(index,des));
						
						index = des + 1;
						des = version.indexOf('.',index);
						patch = Integer.parseInt(version.substring(index,des));
						
						index = des + 1;
						month = Integer.parseInt(version.substring(index));
						bblist.setVer(major, minor, patch, month);
						
						if(major > 1)
							recv_frame = true;
						else
						{
							if(major == 1 && minor > 0)
								recv_frame = true;
							else
							{
								if(major == 1 && minor == 0 && patch > 3)
									recv_frame = true;
								else
								{
									if(major == 1 && minor == 0 && patch == 3)
										recv_frame = true;
									else
										recv_frame = false;
								}
							}
						}
					}
				}
				dataManager.set_rear_camera(maxch);
				int sendSize = sendBinary(ByteUtil.int2byte(bufferLength, ByteUtil.LITTLE_ENDIAN));
				if (sendSize < 0)
				{
					Log.e(CLASS_NAME, "transfer return -2");
					resultValue = -2;
				}
				else
				{
					if(recv_frame)
					{
						//send frame
						int frame_rate = dataManager.get_frame_rate();
						// front rate * 100 + rear rate
						if(maxch == 1)
						{
							// With two channels (maxch 1 after parsing) the front rate is capped
							// at 25 and the rear at 20: 3030 splits into 30 and 30 and is sent as
							// 2520, while 1510 stays 1510. With a single channel the stored value
							// is sent unchanged.
							int front = frame_rate / 100;
							int rear = frame_rate % 100;
							
							if(front > 25)
								front = 25;
							
							if(rear > 20)
								rear = 20;
							
							frame_rate = front * 100 + rear;
						}
						sendSize = sendBinary(ByteUtil.int2byte(frame_rate, ByteUtil.LITTLE_ENDIAN));
						if (sendSize < 0)
						{
							Log.e(CLASS_NAME, "transfer return -2");
							return -2;
						}
					}
					
					recvSize = recvBinary(recvData, 4, true);
					
					if(recvSize < 0)
					{
						Log.e(CLASS_NAME, "transfer return -1");
						resultValue = -3;
					}
					else
					{
						// The picture is read and discarded with recvSkip; only its size goes back
						// to the device.
						int picSize = ByteUtil.byte2int(recvData, ByteUtil.LITTLE_ENDIAN);
						
						//receive pic
						recvSize = recvSkip(picSize);
						if(recvSize < 0)
						{
							resultValue = -4;
						}
						else
						{
							sendSize = sendBinary(ByteUtil.int2byte(picSize, ByteUtil.LITTLE_ENDIAN));
							if (sendSize < 0)
							{
								Log.e(CLASS_NAME, "transfer return -2");
								resultValue = -5;
							}
							else if(accept)
							{
								resultValue = 1;
							}
							else
							{
								resultValue = 0;
							}
						}
					}
				}
			}
			else
			{
				resultValue = -1;
			}
		}
	
		return resultValue;
	}
	
	/**
	 * Two login forms: firmware 1.2.0 or later sends DVRP_BB_LOGIN_EX with a fixed ID and
	 * password; older firmware echoes the func of the device's opening sync packet as the response
	 * code and sends the user ID and password held in dvrPC, with a null password sent as empty
	 * text.
	 */
	private int login(VERSION_INFO version)
	{
		int resultValue = -1;
		int recvSize = 0;

		//Wait for the first sync packet
		recvSize = recvBinary(recvData, SYNCPK.getSize(), true);

		if (recvSize < 0){
			Log.e(CLASS_NAME, "login return -1" + " (" + Integer.toString(recvSize) + ")");
			resultValue = -1;
		}else{
			int sendSize = 0;
			String ID = "";
			String PASS = "";
			VERSION_INFO tmpversion = new VERSION_INFO(1,2,0,0);
			
			if(compVersion(version, tmpversion))
			{
				sendSize = sendResponseCode(DVRP_BB_LOGIN_EX);
				if (sendSize < 0){
					Log.e(CLASS_NAME, "login return -1");
					return -2;
				}
				ID = "admin";
				PASS = "000000";
				
				sendString(ID);
				sendString(PASS);
				
			}
			else
			{
				// recvData still holds the opening sync packet here, so its func is the operation
				// the device offered.
				SYNCPK syncpk = new SYNCPK(recvData);
				sendSize = sendResponseCode(syncpk.getFunc());
				if (sendSize < 0){
					Log.e(CLASS_NAME, "login return -1");
					return -2;
				}
				
				ID = dvrPC.getParam().getUserid();
				PASS = dvrPC.getParam().getPasswd();
				if(PASS == null)
					PASS = "";
				
				sendString(ID);
				sendString(PASS);
			}
			
			recvSize = recvBinary(recvData, SYNCPK.getSize(), true);
			SYNCPK syncpk = new SYNCPK(recvData);
			
			if(syncpk.getParam() == -30){
				resultValue = -30;
			}
			else if(syncpk.getParam() == -50){
				resultValue = -50;
			}
			else if(syncpk.getParam() == -80){
				resultValue = -80;
			}else if (recvSize >= 0){
				resultValue = 0; // login ok
			}	
			else {
				Log.e(CLASS_NAME, "login return -3");
				resultValue = -3;
			}
		}

		return resultValue;
	}
	
	/**
	 * True when newver is at least oldver on major, minor and patch; the fourth field is ignored.
	 * Against (1,2,0,0): (1,2,0,5) and (1,3,0,0) give true, (1,1,9,9) gives false.
	 */
	public boolean compVersion(VERSION_INFO newver, VERSION_INFO oldver)
	{
		return newver.getMajor() > oldver.getMajor() 
				|| (newver.getMajor() == oldver.getMajor() && newver.getMinor() > oldver.getMinor())
				|| (newver.getMajor() == oldver.getMajor() && newver.getMinor() == oldver.getMinor() && newver.getPatch() > oldver.getPatch())
				|| (newver.getMajor() == oldver.getMajor() && newver.getMinor() == oldver.getMinor() && newver.getPatch() == oldver.getPatch());
	}
	
	public DVRPC getDvrPC() {
		return dvrPC;
	}

	private int transfer(ArrayAdapters.BBListInfo bblist)
	{
		// Parses the device info text for the connect path and stores version, event folder flag,
		// fwprefix and rear camera value; maxch starts at 1 here, so a reply without maxch leaves
		// 1 for set_rear_camera.
		int resultValue = 0;
		byte recvData[] = new byte[4];
		int maxch = 1;
		int recvSize = 0;
		int bufferLength = 0;
		boolean recv_frame = false;
		boolean prefix = false;
		recvSize = recvBinary(recvData, 4, true);
	
		if (recvSize < 0)
		{
			Log.e(CLASS_NAME, "transfer return -1");
			resultValue = -1;
		}
		else
		{
			bufferLength = ByteUtil.byte2int(recvData, ByteUtil.LITTLE_ENDIAN);
			
			str = recvText(bufferLength);
			String version = "0.0.0.0";
			String model = null;
			String fwprefix = null;
			int event_folder = 0;
			if(str != null && str.length() > 0)
			{
				while (str != null && str.length() > 0)
				{		
					if (splitKey() < 0)
						break;

					if(key.equalsIgnoreCase("model"))
					{
						model = cont;
					}
					if(key.equalsIgnoreCase("ver"))
					{
						version = cont;
					}
					if(key.equalsIgnoreCase("maxch"))
					{
						maxch = Integer.parseInt(cont);
						if(maxch == 1 || maxch == 2)
							maxch -= 1;
						else
							maxch = 0;
					}
					if(key.equalsIgnoreCase("event_folder"))
					{
						// Any non-zero event_folder becomes 1.
						event_folder = Integer.parseInt(cont);
						if(event_folder == 0)
							event_folder = 0;
						else
							event_folder = 1;
					}
					if(key.equalsIgnoreCase("fwprefix"))
					{
						fwprefix = cont;
						prefix = true;
					}
				}
				dataManager.setEventFolder(event_folder);
				bblist.setFWPreFix(fwprefix);
				bblist.setVersion(version);
				dataManager.setVersion(version);
				// The frame-rate int below is sent only when this DataManager check against
				// version 1.0.3 passes.
				recv_frame = dataManager.compVersion(1, 0, 3);
				int sendSize = sendBinary(ByteUtil.int2byte(bufferLength, ByteUtil.LITTLE_ENDIAN));
				if (sendSize < 0)
				{
					Log.e(CLASS_NAME, "transfer return -2");
					resultValue = -2;
				}
				else
				{
					if(recv_frame)
					{
						//send frame
						int frame_rate = dataManager.get_frame_rate();
						// front rate * 100 + rear rate
						if(maxch == 1)
						{
							int front = frame_rate / 100;
							int rear = frame_rate % 100;
							
							if(front > 25)
								front = 25;
							
							if(rear > 20)
								rear = 20;
							
							frame_rate = front * 100 + rear;
						}
						sendSize = sendBinary(ByteUtil.int2byte(frame_rate, ByteUtil.LITTLE_ENDIAN));
						if (sendSize < 0)
						{
							Log.e(CLASS_NAME, "transfer return -2");
							return -2;
						}
					}
					
					// When the device announced fwprefix, the phone's local time is sent as
					// "systemtime=yyyy-MM-dd HH:mm:ss" through changepass, and the result of that
					// exchange is not checked.
					if(prefix)
					{
						long now = System.currentTimeMillis();
						SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String strNow = sdfNow.format(new Date(now));
						String strTime = "systemtime=" + strNow;
						changepass(strTime);
					}
					// Set only after the optional frame-rate and time steps, so a frame-rate send
					// failure returns -2 before the rear camera value is stored.
					dataManager.set_rear_camera(maxch);
					resultValue = 0;
				}
			}
			else
			{
				resultValue = -1;
			}
		}
	
		return resultValue;
	}

	/**
	 * Ping command
	 * @return 0 : success
	 *        -1 : dvrPC is NULL
	 *        -2 : SocketError
	 *        -3 : no acknowledgement received
	 */
	public int sendPingCommand()
	{
		// Synchronised on this ManagerSocket, so two pings from different threads cannot
		// interleave their request and acknowledgement.
		synchronized (this)
		{
			int resultValue = 0;

			if (dvrPC == null)
			{
				Log.e(CLASS_NAME, "sendPingCommand return -1");
				resultValue = -1;
			}
			else
			{
				int req = sendRequest(DVRP_PING, 0);

				if (req < 0)
				{
					Log.e(CLASS_NAME, "sendPingCommand return -2");
					resultValue = -2;
				}
				else
				{
					// An empty string goes out as a 4-byte zero length with no body, then a single
					// acknowledgement byte is awaited.
					sendString("");

					int ack = recvAck();

					if (ack < 0)
					{
						Log.e(CLASS_NAME, "sendPingCommand return -3");
						resultValue = -3;
					}
				}

			}
			return resultValue;
		}
	}

	/**
	 * Sends a sync packet with func and param and returns the param of the device's reply sync
	 * packet; -1 when sending fails and -2 when no reply arrives. A negative param from the device
	 * is returned as is, so callers testing < 0 treat it like a socket failure.
	 */
	private int sendRequest(int func, int param)
	{
		SYNCPK syncpk = new SYNCPK(func, param);
		byte recvBuf[] = new byte[SYNCPK.getSize()];
		int sendSize = 0;
		int recvSize = 0;

		sendSize = sendBinary(syncpk.getByte());

		if (sendSize < 0) // couldn't send
			return -1;

		recvSize = recvBinary(recvBuf, SYNCPK.getSize(), true);

		if (recvSize < 0){
			return -2;			
		}

		SYNCPK recv_syncpk = new SYNCPK(recvBuf);

		return recv_syncpk.getParam();
	}
	/**
	 * Sends the sync packet without waiting for a reply; returns 1 on success and -1 on failure.
	 */
	private int sendRequestNoResponse(int func, int param)
	{
		SYNCPK syncpk = new SYNCPK(func, param);
		byte recvBuf[] = new byte[SYNCPK.getSize()];
		int sendSize = 0;
		
		sendSize = sendBinary(syncpk.getByte());
		
		if (sendSize < 0) // couldn't send
			return -1;
		
		return 1;
	}

	/**
	 * Reads and discards size bytes in chunks of at most 8192, so a 20000-byte picture takes reads
	 * of 8192, 8192 and 3616. Size 0 returns 0 without reading; a negative size returns -1.
	 */
	private int recvSkip(int size)
	{
		if (size < 0)
			return -1;
		byte chunk[] = new byte[Math.max(1, Math.min(size, 8192))];
		int remaining = size;
		while (remaining > 0)
		{
			int len = Math.min(remaining, chunk.length);
			if (recvBinary(chunk, len, true) < 0)
				return -1;
			remaining -= len;
		}
		return size;
	}

	/**
	 * Only the arrival of the byte is checked, not its value.
	 */
	private int recvAck()
	{
		byte recvBuf[] = new byte[1];
		int recvSize = recvBinary(recvBuf, 1, true);
		if (recvSize < 0)
		{
			Log.e(CLASS_NAME, "recvAck return -1");
			return -1;
		}
		return 0;
	}

	/**
	 * Framing for all text sent by this class: a 4-byte little-endian length, then the bytes in
	 * the platform default charset. Exceptions are printed and not returned, so callers get no
	 * failure signal from this method.
	 */
	public void sendString(String target)
	{
		try
		{
			byte[] targetBytes = target.getBytes();
			outputStream.write(ByteUtil.int2byte(targetBytes.length, ByteUtil.LITTLE_ENDIAN));
			outputStream.write(targetBytes);
			outputStream.flush();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The response sync packet carries PKTYPE_RESPONSE in the func slot and the code in the param
	 * slot, whereas sendOKCode puts DVRP_BB_OK in the func slot with param 0.
	 */
	public int sendResponseCode(int responseCode)
	{
		int resultValue = 0;

		int sendSize = 0;

		sendSize = sendBinary(new SYNCPK(PKTYPE_RESPONSE, responseCode).getByte());

		if (sendSize < 0)
		{
			Log.e(CLASS_NAME, "sendResponseCode return -1");
			resultValue = -1;
		}

		return resultValue;
	}
	public int sendOKCode()
	{
		int resultValue = 0;
		
		int sendSize = 0;
		
		sendSize = sendBinary(new SYNCPK(DVRP_BB_OK, 0).getByte());
		
		if (sendSize < 0)
		{
			Log.e(CLASS_NAME, "sendResponseCode return -1");
			resultValue = -1;
		}
		
		return resultValue;
	}
	/**
	 * Signals the thread and polls isthreadstop every 30 ms for up to 100 tries, about 3 seconds;
	 * the thread reference is dropped either way, so a thread still running after the wait is no
	 * longer reachable from here.
	 */
	public int playback_stop()
	{
		int retry = 100;
		if(pbthread != null)
		{
			pbthread.threadStop();
			
			while(retry-- > 0 && isthreadstop == true)
			{
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			pbthread = null;
		}
		return 0;
	}
    /**
     * A Thread object can be started only once, so calling this twice without playback_stop in
     * between makes the second start() throw IllegalThreadStateException.
     */
    public int playback_start()
    {
    	is_playback = 1;
    	if(pbthread == null)
    		pbthread = new PlayBackStreamThread(dvrPC);
    	pbthread.threadStart();
    	return 0;
    }
    
    /**
     * Reports the shared run flag, which the loop clears when it stops, rather than whether the
     * Thread object is alive.
     */
    public boolean isStarted()
    {
    	if(pbthread == null)
    		return false;
    	else
    		return pbthread.isThreadStarted();
    }
   
    public int changeChannel(int channel)
    {
    	// The reset flag is set on the shared Nscp object before the new channel id.
    	dvrPC.getNscpObj().setResetVideoChannelSel(true);
		dvrPC.getNscpObj().setSelectedChId(channel);
    	return 0;
    }
    public int changeChannelFlags(int flags)
    {
    	// The playback loop reads getVideoChFlags for the CH field of every play command it sends,
    	// so new flags take effect with the next command.
    	dvrPC.getNscpObj().setResetVideoChannelSel(true);
		dvrPC.getNscpObj().setVideoChFlags(flags);
    	return 0;
    }

	/**
	 * Entries collected by bb_GetFirstRecList and extended by bb_GetNextRecList; the bb_GetRec*
	 * accessors index into it directly and throw for indexes out of range.
	 */
	ArrayList<BBRecList> arbrl = new ArrayList<BBRecList>();
	//Request List Command
	public int bb_GetFirstRecList()
	{
		int resultValue = -9;
		byte recvdata[];
		
		arbrl.clear();
		
		int sendSize = sendRequest(DVRP_BB_GET_REC_LIST, 0);
		if (sendSize < 0)
		{
			resultValue = -9; // failed to send the list request
		}
		else
		{
			// The -1,-1 pair stands where bb_GetNextRecList sends the last known fid,eid, and 100
			// where it sends 101.
			String sendData = "-1,-1,R,100,";
			
			sendData += normal_event;
			sendString(sendData);
			
			recvdata = new byte[4];
			int recvSize = recvBinary(recvdata,4, true);
			if(recvSize < 0) 
				resultValue = -10; //Failed to Receive Length of List Data
			else
			{
				int Length_of_listdata = ByteUtil.byte2int(recvdata, ByteUtil.LITTLE_ENDIAN);
				// The returned value is the entry count announced by the device; an early failure
				// returns -11 to -14 and keeps the entries read so far in arbrl.
				resultValue = Length_of_listdata;
				
				if(Length_of_listdata > 0)
				{
					//Read the Each List Data
					for(int i=0;i<Length_of_listdata;i++)
					{
						//Read the Each Data from the List Data
						recvSize = recvBinary(recvdata,4, true);
						
						if(recvSize < 0) 	
							return -11; //FAILED TO READ THE LIST DATA
						int readdata_size = ByteUtil.byte2int(recvdata, ByteUtil.LITTLE_ENDIAN);
						
						int fid = 0,eid=0,foldernum=0,year=0,month=0,day=0,hour=0,minute=0,sec=0,maxch=0;
						// Each entry is a 4-byte length then fixed-position ASCII fields: fid at 0
						// (8 chars), eid at 9 (8), folder at 18 (4), year at 23 (4), month 28, day
						// 31, hour 34, minute 37, second 40 (2 each), and in the 49-byte form
						// maxch at 47 (2). The single bytes between fields are skipped, a
						// non-numeric field throws NumberFormatException, and any other length
						// stops the read with -12.
						if(readdata_size == 46 || readdata_size == 49) // 49 carries maxch
						{       
							if(readdata_size == 46)
							{
								byte temp_recvdata[] = new byte[47];
								recvSize = recvBinary(temp_recvdata, 46, true);
								if(recvSize < 0)
									return -13; //FAILED TO RECEIVE THE LIST DATA
								//READ THE EVENT DATA
								fid = Integer.valueOf(new String(ByteUtil.divideByteArray(temp_recvdata, 0, 8)));
								eid = Integer.valueOf(new String(ByteUtil.divideByteArray(temp_recvdata, 9, 8)));
								foldernum = Integer.valueOf(new String(ByteUtil.divideByteArray(temp_recvdata, 18, 4)));
								
								//filetime
								year = Integer.valueOf(new String(ByteUtil.divideByteArray(temp_recvdata, 23, 4)));
								month = Integer.valueOf(new String(ByteUtil.divideByteArray(temp_recvdata, 28, 2)));
								day = Integer.valueOf(new String(ByteUtil.divideByteArray(temp_recvdata, 31, 2)));
								hour = Integer.valueOf(new String(ByteUtil.divideByteArray(temp_recvdata, 34, 2)));
								minute = Integer.valueOf(new String(ByteUtil.divideByteArray(temp_recvdata, 37, 2)));
								sec = Integer.valueOf(new String(ByteUtil.divideByteArray(temp_recvdata, 40, 2)));
								BBRecList bbrl = new BBRecList(fid, eid, foldernum, year, month, day, hour, minute, sec);
								arbrl.add(bbrl);
							}
							else
							{
								byte temp_recvdata[] = new byte[50];
								recvSize = recvBinary(temp_recvdata, 49, true);
								if(recvSize < 0)
									return -14; //FAILED TO RECEIVE THE LIST DATA
								//READ THE EVENT DATA
								fid = Integer.valueOf(new String(ByteUtil.divideByteArray(temp_recvdata, 0, 8)));
								eid = Integer.valueOf(new String(ByteUtil.divideByteArray(temp_recvdata, 9, 8)));
								foldernum = Integer.valueOf(new String(ByteUtil.divideByteArray(temp_recvdata, 18, 4)));
								
								//filetime
								year = Integer.valueOf(new String(ByteUtil.divideByteArray(temp_recvdata, 23, 4)));
								month = Integer.valueOf(new String(ByteUtil.divideByteArray(temp_recvdata, 28, 2)));
								day = Integer.valueOf(new String(ByteUtil.divideByteArray(temp_recvdata, 31, 2)));
								hour = Integer.valueOf(new String(ByteUtil.divideByteArray(temp_recvdata, 34, 2)));
								minute = Integer.valueOf(new String(ByteUtil.divideByteArray(temp_recvdata, 37, 2)));
								sec = Integer.valueOf(new String(ByteUtil.divideByteArray(temp_recvdata, 40, 2)));
								
								maxch = Integer.valueOf(new String(ByteUtil.divideByteArray(temp_recvdata, 47, 2)));
								BBRecList bbrl = new BBRecList(fid, eid, foldernum, year, month, day, hour, minute, sec,maxch);
								arbrl.add(bbrl);
							}
						}
						else
						{
							return -12; // READ DATA SIZE MUST BE 49 OR 46
						}
					}
				}
			}
		}
		return resultValue;
	}
	
	public int bb_GetNextRecList()
	{
		// Continues from the last entry in arbrl, so arbrl must hold at least one entry: with an
		// empty list get(-1) throws. The device sends that last entry again first, which is
		// skipped (i != 0), and the returned count is one less than announced: 11 received means
		// 10 new.
		int resultValue = -9;
		byte recvdata[];
		
		int sendSize = sendRequest(DVRP_BB_GET_REC_LIST, 0);
		if(sendSize < 0)
		{
			resultValue = -9; // failed to send the list request
		}
		else
		{
			int sizeList = arbrl.size();
			BBRecList bbrl = arbrl.get(sizeList - 1);
			String sendData = "";
			sendData = bbrl.getFid() + "," + bbrl.getEid();
			
			sendData += ",R,101,";
			sendData += normal_event;
			sendString(sendData);

			recvdata = new byte[4];
			int recvSize = recvBinary(recvdata,4, true);
			if(recvSize < 0) 
				resultValue = -10; //Failed to Receive Length of List Data
			else
			{
				int Length_of_listdata = ByteUtil.byte2int(recvdata, ByteUtil.LITTLE_ENDIAN);
				resultValue = Length_of_listdata;
				
				if(Length_of_listdata > 0)
				{
					//Read the Each List Data; the first entry repeats the last known one
					for(int i=0;i<Length_of_listdata;i++)
					{
						//Read the Each Data from the List Data
						recvSize = recvBinary(recvdata,4 , true);
						
						if(recvSize < 0) 	
							return -11; //FAILED TO READ THE LIST DATA
						
						int readdata_size = ByteUtil.byte2int(recvdata, ByteUtil.LITTLE_ENDIAN);
						
						int fid = 0,eid=0,foldernum=0,year=0,month=0,day=0,hour=0,minute=0,sec=0,maxch=0;
						if(readdata_size == 46 || readdata_size == 49)
						{       
							if(readdata_size == 46)
							{
								byte temp_recvdata[] = new byte[47];
								recvSize = recvBinary(temp_recvdata, 46, true);
								if(recvSize < 0) 
									return -13; //FAILED TO RECEIVE THE LIST DATA
								//READ THE EVENT DATA
								fid = Integer.valueOf(new String(ByteUtil.divideByteArray(temp_recvdata, 0, 8)));
								eid = Integer.valueOf(new String(ByteUtil.divideByteArray(temp_recvdata, 9, 8)));
								foldernum = Integer.valueOf(new String(ByteUtil.divideByteArray(temp_recvdata, 18, 4)));
								
								//filetime
								year = Integer.valueOf(new String(ByteUtil.divideByteArray(temp_recvdata, 23, 4)));
								month = Integer.valueOf(new String(ByteUtil.divideByteArray(temp_recvdata, 28, 2)));
								day = Integer.valueOf(new String(ByteUtil.divideByteArray(temp_recvdata, 31, 2)));
								hour = Integer.valueOf(new String(ByteUtil.divideByteArray(temp_recvdata, 34, 2)));
								minute = Integer.valueOf(new String(ByteUtil.divideByteArray(temp_recvdata, 37, 2)));
								sec = Integer.valueOf(new String(ByteUtil.divideByteArray(temp_recvdata, 40, 2)));
								if(i != 0)
								{
									BBRecList bbrl_add = new BBRecList(fid, eid, foldernum, year, month, day, hour, minute, sec);
									arbrl.add(bbrl_add);
								}
							}
							else
							{
								byte temp_recvdata[] = new byte[50];
								recvSize = recvBinary(temp_recvdata, 49, true);
								if(recvSize < 0) 
									return -14; //FAILED TO RECEIVE THE LIST DATA
								//READ THE EVENT DATA
								fid = Integer.valueOf(new String(ByteUtil.divideByteArray(temp_recvdata, 0, 8)));
								eid = Integer.valueOf(new String(ByteUtil.divideByteArray(temp_recvdata, 9, 8)));
								foldernum = Integer.valueOf(new String(ByteUtil.divideByteArray(temp_recvdata, 18, 4)));
								
								//filetime
								year = Integer.valueOf(new String(ByteUtil.divideByteArray(temp_recvdata, 23, 4)));
								month = Integer.valueOf(new String(ByteUtil.divideByteArray(temp_recvdata, 28, 2)));
								day = Integer.valueOf(new String(ByteUtil.divideByteArray(temp_recvdata, 31, 2)));
								hour = Integer.valueOf(new String(ByteUtil.divideByteArray(temp_recvdata, 34, 2)));
								minute = Integer.valueOf(new String(ByteUtil.divideByteArray(temp_recvdata, 37, 2)));
								sec = Integer.valueOf(new String(ByteUtil.divideByteArray(temp_recvdata, 40, 2)));
								maxch = Integer.valueOf(new String(ByteUtil.divideByteArray(temp_recvdata, 47, 2)));
								if(i != 0)
								{
									BBRecList bbrl_add = new BBRecList(fid, eid, foldernum, year, month, day, hour, minute, sec, maxch);
									arbrl.add(bbrl_add);
								}
							}
						}
						else
						{
							return -12; // READ DATA SIZE MUST BE 49 OR 46
						}
					}
					if(Length_of_listdata != 0)
						resultValue = Length_of_listdata - 1;
				}
			}
		}
		return resultValue;
	}
	
	public String bb_GetRecData(int index)
	{
		return arbrl.get(index).getData();
	}
	
	public String bb_GetAviFileName(int index)
	{
		return arbrl.get(index).getAviFileName();
	}
	
	public int bb_GetRecEventId(int index)
	{
		return arbrl.get(index).getEvent();
	}
	
	public int bb_GetRecfid(int index)
	{
		return arbrl.get(index).getFid();
	}
	
	public int bb_GetReceid(int index)
	{
		return arbrl.get(index).getEid();
	}
	
	public int bb_GetRecmaxch(int index)
	{
		return arbrl.get(index).getMaxch();
	}

	
	/**
	 * This overload records maxch as 1.
	 */
	public void bb_SetRecSelect(int fid, int eid)
	{
		bbfid = fid;
		bbeid = eid;
		bbmaxch = 1;
	}
	
	public void bb_SetRecSelect(int fid, int eid, int maxch)
	{
		bbfid = fid;
		bbeid = eid;
		bbmaxch = maxch;
	}
	
	public int bb_GetRecMaxCh()
	{
		return bbmaxch;
	}
	
	public int get_test()
	{
		return getInputstreamDataSize();
	}
	
	/**
	 * Sends "fid,eid,event" for the selected recording and returns the device's 4-byte answer,
	 * which the playback thread uses as the total frame count; -10 or -11 on failure.
	 */
	public int bb_SelectRecList()
	{
		int resultValue = 0;
		byte recvdata[];
		 
		int sendSize = sendRequest(DVRP_BB_SELECT_REC, 0);
		if(sendSize < 0)
		{
			resultValue = -10; // failed to send the select request
		}
		else
		{
			String sendData = "";
			sendData = bbfid + "," + bbeid;
			sendData += "," + normal_event;

			sendString(sendData);
			
			recvdata = new byte[4];
			int recvSize = recvBinary(recvdata,4, true);
			if(recvSize < 0) 	  
				resultValue = -11; //Failed to Receive the total frame count
			else
				resultValue = ByteUtil.byte2int(recvdata, ByteUtil.LITTLE_ENDIAN);
		}
		return resultValue;
	}
	
	/**
	 * Sends a play request header, then one command text: mode 1 "GOTO frame, PLAY 1", mode 2
	 * "PLAY 0", mode 3 "PLAY 1", mode 4 "GOTO frame, PLAY 2", each followed by "CH ch". With
	 * no_recv true it returns 1 without reading; otherwise it returns the device's 4-byte reply,
	 * or -12 if none comes.
	 */
	public int bb_SelectRecPlay(int mode, int frame, int ch, boolean no_recv)
	{
		int resultValue = 1;
		byte recvdata[] = new byte[4];
		int recvSize = 0;
		String sendData = "";
		int sendSize = 0;
		// Up to five header attempts; after each failed one a -1 int is sent, and the command text
		// below is sent even if all five fail.
		int cnt = 5;
		// after the retries are used up the command is sent anyway
		while(cnt-- > 0)
		{
			sendSize = sendRequestNoResponse(DVRP_BB_PLAY_REC, 0);
			if(sendSize < 0)
			{
				sendSize = sendBinary(ByteUtil.int2byte(-1, ByteUtil.LITTLE_ENDIAN));
			}
			else
			{
				break;
			}
		}
		// An unknown mode returns -11 after the header has already been sent.
		if(mode == 1)
		{
			sendData = "GOTO " + frame + "\nPLAY 1\nCH " + ch;
		}
		else
		{
			if(mode == 2)
			{
				sendData =  "PLAY 0\nCH " + ch;
			}
			else
			{
				if(mode == 3)
				{
					sendData =  "PLAY 1\nCH " + ch;
				}
				else
				{
					if(mode == 4)
					{
						sendData =  "GOTO " + frame + "\nPLAY 2\nCH " + ch;
					}
					else
						return -11;
				}
			}
		}
		sendString(sendData);
					
		if(no_recv == false)
		{
			recvSize = recvBinary(recvdata,4, true);
			if(recvSize < 0) 
				return -12; //Failed to Receive the response
			resultValue = ByteUtil.byte2int(recvdata, ByteUtil.LITTLE_ENDIAN);
		}
		return resultValue;
	}
	
	
	/**
	 * Requests the config with the text "ConfigData", then reads its length and discards that many
	 * bytes; the length is returned, or -13 if skipping fails.
	 */
	public int bb_GetConfig()
	{
		int resultValue = -9;
		byte recvdata[];
		
		int sendSize = sendRequest(DVRP_BB_GET_CONFIG, 0);
		if(sendSize < 0)
		{
			resultValue = -10; // failed to send the config request
		}
		else
		{	
			String sendData = "ConfigData";
			sendString(sendData);
			
			recvdata = new byte[4];
			int recvSize = recvBinary(recvdata,4, true);
			if(recvSize < 0) 
				resultValue = -12; //Failed to Receive Length of the Config Data
			else
			{
				resultValue = ByteUtil.byte2int(recvdata, ByteUtil.LITTLE_ENDIAN);
				//Receive the Config Data
				recvSize = recvSkip(resultValue);
				if(recvSize < 0)
				{
					resultValue = -13;
				}
			}
		}
		return resultValue;
	}
	
	/**
	 * stop true sends "rec_stop", false "rec_start"; the outcome is not reported since nothing is
	 * returned. The playback thread calls it with true at start and false at cleanup.
	 */
	public void bb_SetStatus(boolean stop)
	{
		int resultValue = -9;
		byte recvdata[];
		
		int sendSize = sendRequest(DVRP_BB_PLAYBACK_STATUS, 0);
		if(sendSize < 0)
		{
			resultValue = -10; // failed to send the request
		}
		else
		{	
			String sendData = "";
			if(stop)
				sendData = "rec_stop";
			else
				sendData = "rec_start";
			sendString(sendData);
			
			recvdata = new byte[4];
			int recvSize = recvBinary(recvdata,4, true);
			if(recvSize < 0)
				resultValue = -13;
		}
	}
	
	/**
	 * Same exchange as bb_SetStatus using DVRP_BB_REC; the reply value is read but not returned to
	 * the caller.
	 */
	public void bb_SetRec(boolean stop)
	{
		int resultValue = -1;
		byte recvdata[];
		
		int sendSize = sendRequest(DVRP_BB_REC, 0);
		if(sendSize < 0)
		{
			resultValue = -10; // failed to send the request
		}
		else
		{	
			String sendData = "";
			if(stop)
				sendData = "rec_stop";
			else
				sendData = "rec_start";
			sendString(sendData);
			
			recvdata = new byte[4];
			int recvSize = recvBinary(recvdata,4, true);
			if(recvSize < 0)
				resultValue = -13;
			else
				resultValue = ByteUtil.byte2int(recvdata, ByteUtil.LITTLE_ENDIAN);
		}
	}	
	
	/**
	 * mode 1 sends "GOTO frame" and mode 2 "RESUME frame"; other modes return -11. Returns the
	 * device's 4-byte reply, -10 if the request fails or -12 if no reply comes.
	 */
	public int bb_SetConfig(int mode, int frame)
	{
		int resultValue = -9;
		byte recvdata[];
		
		int sendSize = sendRequest(DVRP_BB_SET_CONFIG, 0);
		if(sendSize < 0)
		{
			resultValue = -10; // failed to send the request
		}
		else
		{	
			String sendData = "";
			if(mode == 1)
			{
				sendData = "GOTO " + frame;
			}
			else
			{
				if(mode == 2)
				{
					sendData =  "RESUME " + frame;
				}
				else
					return -11;
			}
			sendString(sendData);
			recvdata = new byte[4];
			int recvSize = recvBinary(recvdata,4, true);
			if(recvSize < 0)
			{
				resultValue = -12;
			}
			else
				resultValue = ByteUtil.byte2int(recvdata, ByteUtil.LITTLE_ENDIAN);
		}
		return resultValue;
	}
	
	public  int get_frame_index()
	{
		return mframe_index;
	}
	public  int get_total_frame()
	{
		return mtotal_frame;
	}
	/**
	 * Requests a seek to data percent of the recording; the loop turns it into a frame as data *
	 * mtotal_frame / 100. With backups true the loop sends a mode 4 play command and then waits
	 * for the end of the recording.
	 */
	public void set_frame_index(int data, boolean backups)
	{
		changeDateTime = true;
		changeTime = data;
		backup = backups;
		// a backup starts from a clean queue, so the AVI holds only the frames sent for it
		if (backups)
			dataManager.getAllEncodeData().clear();
	}

	/**
	 * Receives playback frames for the selected recording and feeds DataManager's all-encode
	 * queue, pacing the device with PLAY 0 and PLAY 1 commands to keep the queue between
	 * DataManager's low and high levels. It also carries out pause, resume and seek requests that
	 * other threads post through ManagerSocket fields, and reads the outer socket's streams
	 * directly.
	 */
	public class PlayBackStreamThread extends Thread {
		private Protocol.DVRPC dvrPC;
		long chErr = 0;

		boolean firstStream = true;

		long chFlag;
		String errCode;
		boolean next_i_frame;
		int wait_recv_end;

		int videoChFlag = 0;
		int error = 0;
		
		Protocol.CH_STAT[] chStats;
		boolean noVideoChannel = false;
	
		boolean waitRecv = false;

		/**
		 * Shared DataManager queues: frames go into AllencodeDataInfos, while encodeDataInfos is
		 * only cleared on a seek.
		 */
		private Queue<DataManagerStructure.EncodeDataInfo> encodeDataInfos 	= DataManager.getInstance().getEncodeData();
		private BlockingQueue<DataManagerStructure.EncodeDataAllInfo> AllencodeDataInfos = DataManager.getInstance().getAllEncodeData();
		public PlayBackStreamThread(Protocol.DVRPC dvrPC) {
			this.dvrPC = dvrPC;
			chStats = dvrPC.getCh_stat();
		}

		/**
		 * The run flag is set before start(), so the loop in run() sees it true on its first test.
		 */
		public void threadStart() {
			dvrPC.getNscpObj().setRunPbStream(true);
			dvrPC.getNscpObj().setResetVideoChannelSel(true);

			start();
		}

		public boolean isThreadStarted() {
			return dvrPC.getNscpObj().isRunPbStream();
		}

		/**
		 * Only sets the flag; the loop notices it at the top of its next pass, which may be after
		 * a blocking receive returns.
		 */
		public void threadStop() {
			stop_thread = true;
		}
		
		/**
		 * Milliseconds since boot from SystemClock.elapsedRealtime, which keeps counting during
		 * deep sleep.
		 */
		public long get_tick_count() {
			return SystemClock.elapsedRealtime();
		}
		
		/**
		 * Reads text with recvText(512) and returns the last errcode value found, 0 if there is
		 * none, or -1 when no text arrives.
		 */
		private int recvErrcode() {
			int errcode = 0;
			int cnt = 0;

			str = recvText(512);

			if (str != null && str.length() > 0) {
				while (str.length() > 0) {
					if (splitKey() < 0)
						break;

					if (key.equalsIgnoreCase("errcode")) {
						errcode = Integer.parseInt(cont);
						cnt++;
					}
				}
			} else
				return -1;

			return errcode;
		}

		/**
		 * Skips all available bytes and stops only after five consecutive empty polls 100 ms
		 * apart, so it takes at least about half a second. Returns -1 on any exception.
		 */
		private int clearInputStream() {
			int cnt = 0;
			int skip = 0;
			try {
				while (true) {
					skip = inputStream.available();
					if (skip == 0) {
						cnt++;
						Thread.sleep(100);
						if (cnt >= 5)
							break;
					} else {
						skip = (int) inputStream.skip(skip);
						cnt = 0;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}

			return 0;
		}

		private int cprocSubsessionTeardown() {
			// Command strings are NUL-terminated and sent with sendText.
			String streamTeardownCmd = "subsession_teardown\0";

			return sendText(streamTeardownCmd);
		}

		private int cprocStreamingStop() {
			String streamStopCmd = "streaming_stop\0";

			if (sendText(streamStopCmd) < 0)
				return -1;

			return 0;
		}

		public int getChannelCheckNumber() {
			return channelCheckNumber;
		}

		public void setChannelCheckNumber(int channelCheckNumber) {
			this.channelCheckNumber = channelCheckNumber;
		}

		int skip = 0;
		int channelCheckNumber = -1;

		@Override
		public void run() {
			// Marks the thread as running for playback_stop and resets the shared playback state,
			// so flags left from a previous session don't carry over.
			isthreadstop = true;
			AllencodeDataInfos.clear();
			mframe_index = 0;
			next_i_frame = false;
			changeDateTime = false;
			pause_thread = false;
			videoChFlag = dvrPC.getNscpObj().getVideoChFlags();
			stop_thread = false;
			// A seek clears the all-frame queue when the current channel flags differ from this
			// value, which starts at 1.
			int before_ch = 1;
			file_change = false;
			user_pause = 2; //2 = no pause
			boolean frame_ctl = false;
			// 0 none, 1 a PLAY 0 was sent because the queue passed high_level, 2 a negative index
			// has arrived since then and the loop waits for the queue to fall under low_level.
			int auto_pause = 0;//0:no pause, 1:internal pause, 2:internal restart
			backup = false;
			wait_recv_end = 0;
			int frame_res = 0;
			
			// Sends "rec_stop" before playback starts; cleanup sends "rec_start".
			bb_SetStatus(true);
			
			int res;
			int ping_cmd = 0;
			queue_reset = false;
			saveStop = false;
			stop_queuesize = 0;
			
			int high_level = dataManager.get_queue_highlevel();
			int low_level = dataManager.get_queue_lowlevel();
	
			// Selects the recording and, if it reports frames, starts play with mode 3 on channel
			// 1 without waiting for a reply; the frames are read by the loop below.
			res = bb_SelectRecList();
			if(res > 0)
			{
				mtotal_frame = res;
				res = bb_SelectRecPlay(3, 30, 1, true);
			}
			
			// Each pass first handles commands and queue pacing, then reads one 4-byte frame index
			// and, for a non-negative one, a frame header and payload.
			while (dvrPC.getNscpObj().isRunPbStream()) {
				if(queue_reset)
				{
					queue_reset = false;
					AllencodeDataInfos.clear();
				}
				if(stop_thread || saveStop)
				{
					dvrPC.getNscpObj().setRunPbStream(false);
					continue;
				}
				// 0 normal, 1 waiting to switch to the reloaded recording, 2 user pause, 3 backup
				// run.
				if(wait_recv_end == 0)
				{
					if(pause_thread)
					{
						if(AllencodeDataInfos.size() > stop_queuesize)
							pause_thread = false;
					
						try {
							sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						// While idling, a ping goes out after more than 300 sleeps of 100 ms,
						// about 30 seconds.
						if(ping_cmd++ > 300)
						{
							ping_cmd = 0;
							sendPingCommand();
						}
						continue;
					}
					// Pacing example with low_level 30 and high_level 90: past 90 frames the loop
					// sends PLAY 0 and auto_pause becomes 1; after the next negative index it is 2
					// and the loop sleeps until the queue drops under 30, then resets it to 0 so
					// the low-level branch sends PLAY 1.
					if(auto_pause == 2)
					{
						if(AllencodeDataInfos.size() < low_level)
						{
							auto_pause = 0;
							continue;
						}
						else
						{
							try {
								sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							
							if(ping_cmd++ > 300)
							{
								ping_cmd = 0;
								sendPingCommand();
							}
							continue;
						}
					}
					else
					{
						if(user_pause == 0)
						{
							// A prior -20 result is raised to -30 so the pause state below is
							// handled on the next pass; PLAY 0 is sent only when frame_ctl shows
							// no pause already in effect.
							if(frame_res == -20)
								frame_res = -30;
							user_pause = 2;
							if(frame_ctl == false)
							{
								frame_ctl = true;
								res = bb_SelectRecPlay(2, 30, dvrPC.getNscpObj().getVideoChFlags(), true);
							}
							
							wait_recv_end = 2;//user pause
							continue;
						}
						else if(user_pause == 1)
						{
							user_pause = 2;
							frame_ctl = false;
							res = bb_SelectRecPlay(3, 30, dvrPC.getNscpObj().getVideoChFlags(), true);
						}
						else if(user_pause == 3)
						{
							user_pause = 2;
							// Resume from the current position: jump to mframe_index with mode 1,
							// then play with mode 3.
							res = bb_SelectRecPlay(1, mframe_index, dvrPC.getNscpObj().getVideoChFlags(), true);
							frame_ctl = false;
							res = bb_SelectRecPlay(3, 30, dvrPC.getNscpObj().getVideoChFlags(), true);
						}
						else if(user_pause == 4)
						{
							//pause end for seek bar
							user_pause = 2;
						}
						else
						{
							if(AllencodeDataInfos.size() > high_level)
							{
								if(frame_ctl == false)
								{
									frame_ctl = true;
									auto_pause = 1;
									res = bb_SelectRecPlay(2, 30, dvrPC.getNscpObj().getVideoChFlags(), true);
								}
							}
							else
							{
								if(AllencodeDataInfos.size() < low_level)
								{
									if(frame_ctl == true)
									{
										frame_ctl = false;
										res = bb_SelectRecPlay(3, 30, dvrPC.getNscpObj().getVideoChFlags(), true);
									}
								}
							}
						}
							
						if(changeDateTime)
						{
							// With file_change set, a seek pauses the device and waits in state 1
							// to reload the selected recording instead of jumping inside the
							// current one.
							if(file_change)
							{
								file_change = false;
								changeDateTime = false;
								wait_recv_end = 1;//change to next file
								ping_cmd = 0;
								
								if(frame_ctl == false)
								{
									frame_ctl = true;
									auto_pause = 1;
									res = bb_SelectRecPlay(2, 30, dvrPC.getNscpObj().getVideoChFlags(), true);
								}
								continue;
							}
							else
							{
								changeDateTime = false;
								encodeDataInfos.clear();
								if(before_ch != dvrPC.getNscpObj().getVideoChFlags())
								{
									AllencodeDataInfos.clear();
									before_ch = dvrPC.getNscpObj().getVideoChFlags();
								}
								// Example: changeTime 50 with 900 frames gives frame 450; a result
								// above mtotal_frame is capped to it.
								int time = (changeTime * mtotal_frame / 100);
								
								if(time > mtotal_frame)
									time = mtotal_frame;
								
								// A backup seek uses mode 4 and waits in state 3 for the end of
								// the recording.
								if(backup)
								{
									backup = false;
									res = bb_SelectRecPlay(4, time, dvrPC.getNscpObj().getVideoChFlags(), true);
									wait_recv_end = 3;//backup change
								}
								else
									res = bb_SelectRecPlay(1, time, dvrPC.getNscpObj().getVideoChFlags(), true);
							}
						}
					}
				}
				else
				{
					// -30 means a negative index arrived while waiting, so the waiting state can
					// be resolved; any other value lets the loop go on to read.
					if(frame_res == -30)
					{
						if(wait_recv_end == 1)
						{
							wait_recv_end = 0;
							// State 1 reselects the recording set by bb_SetRecSelect and restarts
							// play from frame 0.
							res = bb_SelectRecList();
							if(res > 0)
							{
								mtotal_frame = res;
								mframe_index = 0;
								frame_ctl = false;
								res = bb_SelectRecPlay(3, 30, dvrPC.getNscpObj().getVideoChFlags(), true);
							}
						}
						else if(wait_recv_end == 2)
						{
							// A seek during a user pause ends the wait with user_pause 4 and marks
							// playback as playing; the seek itself runs on the next pass.
							if(changeDateTime)
							{
								wait_recv_end = 0;
								user_pause = 4;
								dataManager.set_playback_play(true);
								continue;
							}
							else
							{
								if(user_pause == 1)
								{
									wait_recv_end = 0;
									user_pause = 2;
									frame_ctl = false;
									res = bb_SelectRecPlay(3, 30, dvrPC.getNscpObj().getVideoChFlags(), true);
								}
								else
								{
									try {
										sleep(100);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									
									if(ping_cmd++ > 300)
									{
										ping_cmd = 0;
										sendPingCommand();
									}
									
									continue;
								}
							}
						}
						else if(wait_recv_end == 3)
						{
							// State 3 ends by pausing the loop until the queue grows beyond its
							// current size.
							wait_recv_end = 0;
							stop_queuesize = AllencodeDataInfos.size();
							pause_thread = true;
							continue;
						}
					}
					else
					{
						if(wait_recv_end == 3)
						{
							// During a backup run the device is not paused; once the queue exceeds
							// high_level the loop sleeps until it drains to low_level.
							if(AllencodeDataInfos.size() > high_level)
							{
								while(AllencodeDataInfos.size() > low_level)
								{
									try {
										sleep(100);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									continue;
								}
							}
						}
					}
				}
				// Reset because the loop now blocks on the socket instead of idling.
				ping_cmd = 0; 
				if (!dvrPC.getNscpObj().isRunPbStream()) {
					break;
				}
				
				byte responseBytes[] = new byte[4]; // size = 4, 4bytes
				int responseLength = 0;
				
				// A failed read consumes 12 more bytes and marks a seek as pending, so the next
				// pass jumps again to changeTime.
				responseLength = recvBinary(responseBytes, 4, true);
				if (responseLength < 0) //couldn't get response from socket server
				{
					byte testbyte[] = new byte[12];
					responseLength = recvBinary(testbyte, 12, true);
					changeDateTime = true;
					continue;
				}
				
				frame_res = ByteUtil.byte2int(responseBytes, ByteUtil.LITTLE_ENDIAN);
				
				// Negative indexes are status replies: any value other than -20 ends playback for
				// the UI (play flag false, position at mtotal_frame, or at mtotal_frame - 1 with
				// the AVI dialog flag for a backup) and, with no user command pending, pauses the
				// loop. In any wait state the value becomes -30 for the handler at the top.
				if(frame_res < 0)
				{
					if(frame_res != -20)
					{
						if(user_pause == 2)
						{
							stop_queuesize = AllencodeDataInfos.size();
							pause_thread = true;
						}
						dataManager.set_playback_play(false);
						if(wait_recv_end == 3)
						{
							mframe_index = mtotal_frame - 1;
							avi_dialog_popup = true;
						}
						else
							mframe_index = mtotal_frame;
					}
						
					if(wait_recv_end != 0)
						frame_res = -30;
					if(auto_pause == 1)
					{
						auto_pause = 2;
					}
					
					continue;
				}
				else
				{
					mframe_index = frame_res;
				
					int stat = 0;
					switch (stat) {
					case 0:
						// The fixed-size CFS_FRAME header precedes each payload; its length field
						// decides how many bytes to read next.
						byte responseFrameBytes[] = new byte[CFS_FRAME_SIZE];

						responseLength = recvBinary(responseFrameBytes, CFS_FRAME_SIZE, true);
						if (responseLength < 0) {
							continue;
						}
						
						FrameHeader.CFS_FRAME fh = new FrameHeader.CFS_FRAME(responseFrameBytes);
						
						int fh_length = fh.getframelength();
						// Lengths outside 1 to 1000000 skip the frame without reading a payload.
						if (fh_length <= 0 || fh_length > 1000000) {
							continue;
						}

						byte payload[] = new byte[fh_length];

						responseLength = recvBinary(payload, fh_length, true);
						
						if (responseLength < 0) {
							continue;
						}
						
						// Frames whose id is above 2 are read in full and then discarded.
						if (fh.getframeframeid() > 2)
						{
							continue;
						}
						
						// Frames arriving while a seek is pending are dropped; the first frame
						// into an empty queue triggers callRender.
						if (!changeDateTime) {
							AllencodeDataInfos.offer(new DataManagerStructure.EncodeDataAllInfo(
											fh, payload)); 
							
							if (AllencodeDataInfos.size() == 1)
								dataManager.callRender();
						} 

						break;
					}
				}
			}
			
			//cleanup
			bb_SetStatus(false);
			
			// Drains leftover frame data after the status request; isthreadstop is cleared only
			// afterwards, so playback_stop returns after the drain when it finishes within its
			// wait.
			clearInputStream();
			
			isthreadstop = false;
		}
	}
}
