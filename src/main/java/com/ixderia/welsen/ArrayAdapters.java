/*
 * Groups list-type and connection-type constants with the types built on them. BBListInfo is the
 * serializable box record, and FWUpdateListInfo decides at construction whether a firmware row is
 * an upgrade. SelectImageInfo and SavedImageInfo pair a bitmap with a file name. The three box
 * adapters delegate to BBListAdapterBehavior, whose getView records the row being drawn. Nested
 * classes and fields of an interface are implicitly public and static, and its fields are also
 * final.
 */
package com.ixderia.welsen;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ixderia.welsen.network.Protocol;

import java.io.Serializable;
import java.util.ArrayList;

public interface ArrayAdapters {
	
	// BBListAdapter list types
	public final static int DVR_LIST_TYPE_NORMAL = 0;
	public final static int DVR_LIST_TYPE_DEL = 1;
	public final static int DVR_LIST_TYPE_MODIFY = 2;
	
	// CONNECTION TYPE definition value
	public final static int BLACKBOX_CONNECTION_TYPE_UNKNOWN = 0x00;
	/**
	 * BBListInfo keeps a connection type only if it lies between UNKNOWN and WIFIP2P inclusive, so
	 * a new type must fall in that range or the checks must change.
	 */
	public final static int BLACKBOX_CONNECTION_TYPE_WIFI = 0x01;
	public final static int BLACKBOX_CONNECTION_TYPE_WIFIP2P = 0x02;
	
	/**
	 * Shared base for the box list adapters. ArrayAdapter works on the list passed in, so changes
	 * to that list show after notifyDataSetChanged.
	 */
	class BBListAdapterBehavior extends ArrayAdapter<BBListInfo> {
		private BBListInfo thisBBListInfo;
		private Context context;
		private ArrayList<BBListInfo> thisArrayList;
		private final String CLASS_NAME = "BBListAdapterBehavior.class";
		
		public BBListAdapterBehavior(Context context,
				int textViewResourceId, ArrayList<BBListInfo> objects) {
			super(context, textViewResourceId, objects);
			thisArrayList = objects;
			this.context = context;
		}
		
		private View getInflaterView(View view) {
			View v = view;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			return v;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = getInflaterView(convertView);
			
			thisBBListInfo = getItem(position);
			
			return v;
		}
		
		protected BBListInfo getThisBBListInfo() {
			return thisBBListInfo;
		}
	}
	
	/**
	 * Adds only its own log tag; getView delegates to the base class.
	 */
	final class DeleteBBListAdapter extends BBListAdapterBehavior {
		private CheckBox checkBox = null;
		
		private final String CLASS_NAME = "DeleteBBListAdapter.class";
		
		public DeleteBBListAdapter(Context context, int textViewResourceId,
				ArrayList<BBListInfo> objects) {
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			return v;
		}
	}
	
	/**
	 * Same as DeleteBBListAdapter: a tag and a delegating getView.
	 */
	final class ModifyBBListAdapter extends BBListAdapterBehavior {

		private final String CLASS_NAME = "ModifyBBListAdapter.class";

		public ModifyBBListAdapter(Context context, int textViewResourceId,
				ArrayList<BBListInfo> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			return v;
		}
	}

	/**
	 * Same pattern as the other two adapters, for the plain list type.
	 */
	final class BBListAdapter extends BBListAdapterBehavior {
		private final String CLASS_NAME = "BBListAdapter.class";
		public BBListAdapter(Context context, int textViewResourceId, ArrayList<BBListInfo> objects) {
			super(context, textViewResourceId, objects);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			return v;
		}
	}

	/**
	 * Keeps the adapter, record and position it was made for; any check change redraws the whole
	 * list through notifyDataSetChanged.
	 */
	class OnDelBBListCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
		private BBListAdapterBehavior parent;
		private BBListInfo thisBBListInfo;
		private int position;
		
		public OnDelBBListCheckedChangeListener(BBListAdapterBehavior parent,
				BBListInfo thisBBListInfo, int position) {
			this.parent = parent;
			this.thisBBListInfo = thisBBListInfo;
			this.position = position;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			parent.notifyDataSetChanged();
		}
	}
	
	/**
	 * Serializable with a fixed serialVersionUID; renaming or retyping fields breaks reading
	 * instances serialized earlier.
	 */
	final class BBListInfo implements Serializable {
		private static final long serialVersionUID = 8216940409029367298L;
		
		public String bbName;
		public String bbSerial;
		public String bbPassword;
		public String bbNickname;
		public String bbSSID;
		public String fwprefix;
		public String manual_name;
		public Protocol.VERSION_INFO ver;
		public int bbOem;
		public boolean backCamera;
		public int changepwd;
		/**
		 * Default only; the constructor always overwrites it.
		 */
		public int connection_type = BLACKBOX_CONNECTION_TYPE_UNKNOWN;
		
		public BBListInfo(String bbName, String bbSerial, String bbPassword,
				int bbOem, boolean backCamera, String bbSSID, int changepwd,
				Protocol.VERSION_INFO ver, String fwprefix, int conn_type) {
			this.bbName = bbName;
			this.bbSerial = bbSerial;
			this.bbPassword = bbPassword;
			this.bbOem = bbOem;
			this.backCamera = backCamera;
			this.bbSSID = bbSSID;
			this.changepwd = changepwd;
			// The nickname starts as an empty string rather than null.
			this.bbNickname = "";
			this.ver = ver;
			this.fwprefix = fwprefix;
			
			// Out-of-range input is not rejected. For example 5 or -1 becomes UNKNOWN, while 2 is
			// kept as WIFIP2P.
			if (conn_type >= BLACKBOX_CONNECTION_TYPE_UNKNOWN && conn_type <= BLACKBOX_CONNECTION_TYPE_WIFIP2P) {
				this.connection_type = conn_type;
			} else {
				this.connection_type = BLACKBOX_CONNECTION_TYPE_UNKNOWN;
			}
		}

		@Override
		public String toString() {
			// Multi-line dump of every field except manual_name; ver prints through its own
			// toString.
			return "Name : " + bbName + "\nSerial : " + bbSerial + "\nPass : " + bbPassword +
					"\nOEM : " + bbOem + "\nBACK CAM : " + backCamera + "\nSSID : " + bbSSID +
					"\nCHANGE PWD : " + changepwd + "\nNICKNAME : " + bbNickname + "\nVER : " + ver +
					"\nFWPREFIX : " + fwprefix + "\nConnType : " + connection_type;
		}
		
		public void setManualName(String name)
		{
			manual_name = name;
		}
		
		/**
		 * After this call getManualName returns null, so callers must handle null.
		 */
		public void cleanManualName()
		{
			manual_name = null;
		}
		
		public String getManualName()
		{
			return manual_name;
		}
		
		public String getDvrName() {
			return bbName;
		};
		
		public void setBbName(String bbName) {
			this.bbName = bbName;
		}

		public String getBbSerial() {
			return bbSerial;
		}

		public void setBbSerial(String bbSerial) {
			this.bbSerial = bbSerial;
		}

		public String getBbPassword() {
			return bbPassword;
		}
		
		public String getBbSSID() {
			return bbSSID;
		}

		public void setBbPassword(String bbPassword) {
			this.bbPassword = bbPassword;
		}

		public int getBbOem() {
			return bbOem;
		}

		public void setBbOem(int bbOem) {
			this.bbOem = bbOem;
		}
		
		public boolean getBackCamera() {
			return backCamera;
		}

		public void setBackCamera(boolean backCamera) {
			this.backCamera = backCamera;
		}
		
		public void setSSID(String SSID) {
			this.bbSSID = SSID;
		}
		
		public void setChangepwd(int changepwd) {
			this.changepwd = changepwd;
		}
		
		public int getChangepwd() {
			return this.changepwd;
		}
		
		public void setNickName(String nickname) {
			this.bbNickname = nickname;
		}
		
		public String getNickName() {
			return this.bbNickname;
		}
		
		public void setVersion(Protocol.VERSION_INFO ver)
		{
			this.ver = ver;
		}
		
		// parses "major.minor.patch.ext"
		public void setVersion(String ver)
		{
			int index = 0, des = 0;
			if(ver != null && ver.length() > 0)
			{
				des = ver.indexOf('.');
				this.ver.setMajor(Integer.parseInt(ver.substring(index, des)));
				index = des+1;
				
				des = ver.indexOf('.', index);
				this.ver.setMinor(Integer.parseInt(ver.substring(index, des)));
				index = des+1;
				
				des = ver.indexOf('.', index);
				this.ver.setPatch(Integer.parseInt(ver.substring(index, des)));
				index = des+1;
				
				this.ver.setExt(Integer.parseInt(ver.substring(index)));
			}
			else
			{
				this.ver = new Protocol.VERSION_INFO();
				this.ver.setMajor(0);
				this.ver.setMinor(0);
				this.ver.setPatch(0);
				this.ver.setExt(0);
			}
		}
		
		public void initVersion()
		{
			// Replaces the object rather than zeroing it, so other holders of the old VERSION_INFO
			// are unaffected.
			ver = new Protocol.VERSION_INFO();
			ver.setMajor(0);
			ver.setMinor(0);
			ver.setPatch(0);
			ver.setExt(0);
		}
		
		public Protocol.VERSION_INFO getVersion()
		{
			return ver;
		}
		
		public String getFWPreFix()
		{
			return fwprefix;
		}
		
		public void setFWPreFix(String fwprefix)
		{
			this.fwprefix = fwprefix;
		}
		
		public int getConnType()
		{
			return this.connection_type;
		}
		
		public void setConnType(int type)
		{
			// Same range rule as the constructor.
			if (type >= BLACKBOX_CONNECTION_TYPE_UNKNOWN && type <= BLACKBOX_CONNECTION_TYPE_WIFIP2P) {
				this.connection_type = type;
			} else {
				this.connection_type = BLACKBOX_CONNECTION_TYPE_UNKNOWN; 
			}
		}
	}
	
	/**
	 * update is computed once in the constructor; assigning oldver or newver later does not
	 * recompute it.
	 */
	final class FWUpdateListInfo
	{
		public String model;
		public Protocol.VERSION_INFO oldver = new Protocol.VERSION_INFO();
		public Protocol.VERSION_INFO newver = new Protocol.VERSION_INFO();
		public String date;
		public String file_path;
		public String nickname;
		public boolean update;
		public String ssid;
		
		public FWUpdateListInfo(String model, Protocol.VERSION_INFO oldver, Protocol.VERSION_INFO newver, String date, String file_path, String nickname, String ssid)
		{
			this.model = model;
			this.oldver = oldver;
			this.newver = newver;
			this.date = date;
			this.file_path = file_path;
			this.nickname = nickname;
			// Compared with newver first, so true means the new version is higher.
			this.update = compVersion(newver, oldver);
			this.ssid = ssid;
		}
		
		@Override
		public String toString()
		{
			return this.model;
		}
		
		public String getModel()
		{
			return this.model;
		}
		
		public Protocol.VERSION_INFO getOldVersion()
		{
			return this.oldver;
		}
		
		public Protocol.VERSION_INFO getNewVersion()
		{
			return this.newver;
		}
		
		public String getDate()
		{
			return this.date;
		}
		
		public String getFilePath()
		{
			return this.file_path;
		}
		
		public String getNickname()
		{
			return this.nickname;
		}
		
		public boolean getUpdate()
		{
			return this.update;
		}
		
		public String getSSID()
		{
			return this.ssid;
		}
		
		public String getListText()
		{
			String str;
			
			str = this.model + "  " + this.oldver.getMajor() + "." + this.oldver.getMinor() + "." + this.oldver.getPatch() + "." + this.oldver.getExt() + " -> "
					+ this.newver.getMajor() + "." + this.newver.getMinor() + "." + this.newver.getPatch() + "." + this.newver.getExt() + "  " + this.nickname;
			return str;
		}
		
		public boolean compVersion(Protocol.VERSION_INFO newver, Protocol.VERSION_INFO oldver)
		{
			boolean res = false;
			if(newver.getMajor() > oldver.getMajor() ||
					(newver.getMajor() == oldver.getMajor() && newver.getMinor() > oldver.getMinor()) ||
					(newver.getMajor() == oldver.getMajor() && newver.getMinor() == oldver.getMinor() && newver.getPatch() > oldver.getPatch()))
			{
				res = true;
			}
			
			return res;
		}
	}
	
	final class SelectImageInfo
	{
		private Bitmap image;
		private String fileName;
		
		public SelectImageInfo(Bitmap image, String fileName)
		{
			this.image = image;
			this.fileName = fileName;
		}
		
		@Override
		public String toString()
		{
			// An ArrayAdapter that shows items by toString displays the file name.
			return this.fileName;
		}
		
		public Bitmap getImage()
		{
			return this.image;
		}
		
		public void setImage(Bitmap image)
		{
			this.image = image;
		}
		
		public String getFileName()
		{
			return this.fileName;
		}
		
		public void setFileName(String fileName)
		{
			this.fileName = fileName;
		}
	}
	
	final class SavedImageInfo
	{
		private Bitmap image;
		private String fileName;
		private String dateName;
		
		/**
		 * dateName takes the text after the first comma, splits it on single spaces and joins
		 * items 2 and 3 with a comma. For example "p,q r s t" gives "s,t". Without a comma, or
		 * with fewer than four pieces, an ArrayIndexOutOfBoundsException is thrown. Text after a
		 * second comma is ignored.
		 */
		public SavedImageInfo(Bitmap image, String fileName)
		{
			this.image = image;
			this.fileName = fileName;
			String[] msg = fileName.split(",");
			String msg2 = msg[1];
			String[] msg3 = msg2.split(" ");
			this.dateName = msg3[2] + "," + msg3[3];
		}
		
		@Override
		public String toString()
		{
			return this.fileName;
		}
		
		public Bitmap getImage()
		{
			return this.image;
		}
		
		public void setImage(Bitmap image)
		{
			this.image = image;
		}
		
		public String getFileName()
		{
			return this.fileName;
		}
		
		public void setFileName(String fileName)
		{
			this.fileName = fileName;
		}
		
		public String getDateName()
		{
			return this.dateName;
		}
		
		public void setDateName(String DateName)
		{
			this.dateName = DateName;
		}
	}
	
	/**
	 * Adapter over SavedImageInfo rows; keeps the context it was built with.
	 */
	final class SavedImageAdapter extends ArrayAdapter<SavedImageInfo> {
		private final String CLASS_NAME = "SavedImageAdapter.class";
		
		private Context context;
		
		public SavedImageAdapter(Context context,
				int textViewResourceId, ArrayList<SavedImageInfo> objects) {
			super(context, textViewResourceId, objects);
			
			this.context = context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			return v;
		}
	}

}
