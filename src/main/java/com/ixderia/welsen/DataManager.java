/*
 * Holds the app's shared runtime state in one lazily created instance, which the sockets, the
 * decoder thread, the video view and the screens all reach through getInstance(). Six fields (the
 * box list, selected box, bookmark flag and index, and the two notice flags) are persisted:
 * getInstance(Context) reads them from CONFIG_FILE_NAME in the app's files directory, and
 * saveInstanceData writes them back in the same order, so the two sequences must stay in step. The
 * other fields are not persisted and are plain getters and setters with no locking. The frame
 * queues are final thread-safe collections handed out by reference. The version helpers parse a
 * dotted firmware string and compare it against a minimum.
 */
package com.ixderia.welsen;

import android.content.Context;
import android.os.Handler;

import com.ixderia.welsen.ArrayAdapters.BBListInfo;
import com.ixderia.welsen.network.ManagerSocket;
import com.ixderia.welsen.network.Protocol;
import com.ixderia.welsen.network.StreamSocket;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The app-wide state, one instance for the whole process. The registered black boxes, the
 * selected one, the bookmark and the notice flags are kept in config.dat in the app's files.
 */
public class DataManager implements Globals {
	/**
	 * Log tag for the load and save errors below.
	 */
	private static final String CLASS_NAME = "DataManager.class";
	/**
	 * Assigned only inside the synchronized getInstance(), so every caller gets the same object.
	 */
	private static DataManager instance;

	// kept in config.dat
	private ArrayList<BBListInfo> bbLists = new ArrayList<BBListInfo>();
	/**
	 * These defaults remain when the file is missing; if reading fails partway, the fields read
	 * before the failure keep the loaded values and the rest keep what they had.
	 */
	private int selectBB = 0;
	private boolean bookmark = false;
	private int bookmarkIndex = 0;
	private boolean noticeRetry = false;
	private boolean noticeOllehRetry = false;

	private Protocol.DVRPC dvrPC;
	private ManagerSocket managerSocket;
	private StreamSocket streamSocket;
	/**
	 * Unbounded, so offering a frame never blocks; GL2JNIView.getbpushFrame treats a non-empty
	 * queue as frames still waiting to be decoded.
	 */
	private final BlockingQueue<DataManagerStructure.EncodeDataAllInfo> allEncodeData = new LinkedBlockingQueue<DataManagerStructure.EncodeDataAllInfo>();
	private final Queue<DataManagerStructure.EncodeDataInfo> encodeData = new ConcurrentLinkedQueue<DataManagerStructure.EncodeDataInfo>();
	/**
	 * GL2JNIView.updateImage drains this queue on every tick, showing only the pictures for its
	 * own channel and dropping the others.
	 */
	private final Queue<DataManagerStructure.DrawImageInfo> drawImages = new ConcurrentLinkedQueue<DataManagerStructure.DrawImageInfo>();
	/**
	 * GL2JNIView compares this by reference with the last frame it took, so each new frame must be
	 * a new object or it will not be shown.
	 */
	private DataManagerStructure.DrawImageInfo beforeImage;
	private DataManagerStructure.DrawImageInfo beforeDrawInfo;
	private String beforeTime;
	/**
	 * GL2JNIView cancels this timer and sets it back to null when a frame for the matching channel
	 * is drawn.
	 */
	private DataManagerStructure.TimeoutTimer checkCameraTimeout_ch1;
	private int playChannel = 0;
	private int deviceWidth = 0;
	private int deviceHeight = 0;
	private boolean connected = false;
	private boolean changeChannel = false;
	/**
	 * Also read and written by get_viewThread and set_viewThread; both pairs share this single
	 * field.
	 */
	private ViewThread viewThread;
	private GL2JNIView gl2jniView;
	private Handler updatePlayerHandler;
	private Handler updatePlayBackHandler;
	private Protocol.VERSION_INFO version;
	private int eventFolder = 0;
	private int rear_camera = 0;
	private Protocol.BBSETUP bbSetup;
	private int frame_rate = 0;
	private int queue_highlevel = 0;
	private int queue_lowlevel = 0;
	private int os = 0;
	private int en1080p = 0;
	private boolean neon = false;
	private int save_network = 0;
	private String save_networkSSID;
	private String playBackTitle;
	private ArrayList<PlayBackListActivity.BbItem> arbbList;
	private int selectList = 0;
	private boolean playback_play = false;
	private boolean recordingMode = false;
	private String recordingTitle;
	private boolean recordingFile = false;
	private boolean recordingStop = false;
	private boolean initailizeActivity = false;
	private boolean auto_disconnect = false;
	private int beforeActivity = 0;
	private String manualLink;

	/**
	 * Private so that the getInstance methods are the only way to get an instance.
	 */
	private DataManager() {
	}

	/**
	 * Synchronized so two threads calling at the same moment cannot each create an instance.
	 */
	public static synchronized DataManager getInstance() {
		if (instance == null) {
			instance = new DataManager();
		}
		return instance;
	}

	/**
	 * Returns the same instance as getInstance(), filled from config.dat when the file exists.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized DataManager getInstance(Context context) {
		// Every call re-reads the file into the shared instance, so in-memory changes to the six
		// persisted fields that were not saved are replaced by the stored values.
		DataManager dm = getInstance();
		File file = new File(context.getFilesDir(), CONFIG_FILE_NAME);
		// With no file (first run), the fields keep their current values.
		if (file.exists()) {
			try {
				// The reads must match the write order in saveInstanceData exactly: list, int,
				// boolean, int, boolean, boolean.
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
				try {
					// Unchecked cast; a file holding another type throws ClassCastException, which
					// is logged below like any other failure.
					dm.bbLists = (ArrayList<BBListInfo>) in.readObject();
					dm.selectBB = in.readInt();
					dm.bookmark = in.readBoolean();
					dm.bookmarkIndex = in.readInt();
					dm.noticeRetry = in.readBoolean();
					dm.noticeOllehRetry = in.readBoolean();
				} finally {
					in.close();
				}
			} catch (Exception e) {
				// Failures are only logged; the caller still gets the instance.
				LOGS.e(CLASS_NAME, "load " + e);
			}
		}
		return dm;
	}

	/**
	 * FileOutputStream truncates the file, so each save replaces the whole record in the order
	 * getInstance(Context) reads it.
	 */
	public synchronized void saveInstanceData(Context context) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), CONFIG_FILE_NAME)));
			try {
				out.writeObject(bbLists);
				out.writeInt(selectBB);
				out.writeBoolean(bookmark);
				out.writeInt(bookmarkIndex);
				out.writeBoolean(noticeRetry);
				out.writeBoolean(noticeOllehRetry);
			} finally {
				// Closing flushes the ObjectOutputStream buffer; without it the file could stay
				// empty or be cut short.
				out.close();
			}
		} catch (Exception e) {
			// The caller is not told the save failed.
			LOGS.e(CLASS_NAME, "save " + e);
		}
	}

	/**
	 * Returns the live list, so changes made through it are included in the next saveInstanceData.
	 */
	public ArrayList<BBListInfo> getBbLists() {
		return bbLists;
	}

	/** Puts the box in the place of the entry with its SSID, or appends it; returns its index. */
	public int putBb(BBListInfo bb) {
		// Linear search by bbSSID. Example: with SSIDs [A, B], putting B replaces index 1 and
		// returns 1, and putting C stops at 2 (the size), appends, and returns 2. Only the first
		// matching entry is replaced, and a null bbSSID on the argument throws.
		int index = 0;
		while (index < bbLists.size() && !bb.bbSSID.equals(bbLists.get(index).bbSSID)) {
			index++;
		}
		if (index < bbLists.size()) {
			bbLists.set(index, bb);
		} else {
			bbLists.add(bb);
		}
		return index;
	}

	public int getSelectBB() {
		return selectBB;
	}

	/**
	 * No range check against bbLists.
	 */
	public void setSelectBB(int selectBB) {
		this.selectBB = selectBB;
	}

	public boolean isBookmark() {
		return bookmark;
	}

	public int getBookmark() {
		return bookmarkIndex;
	}

	/**
	 * The flag and the index are always set together.
	 */
	public void setBookmark(boolean bookmark, int index) {
		this.bookmark = bookmark;
		this.bookmarkIndex = index;
	}

	public boolean getNoticeRetry() {
		return noticeRetry;
	}

	public void setNoticeRetry(boolean noticeRetry) {
		this.noticeRetry = noticeRetry;
	}

	public void setNoticeOllehRetry(boolean noticeOllehRetry) {
		this.noticeOllehRetry = noticeOllehRetry;
	}

	public Protocol.DVRPC getDvrPC() {
		return dvrPC;
	}

	public void setDvrPC(Protocol.DVRPC dvrPC) {
		this.dvrPC = dvrPC;
	}

	public ManagerSocket getManagerSocket() {
		return managerSocket;
	}

	public void setManagerSocket(ManagerSocket managerSocket) {
		this.managerSocket = managerSocket;
	}

	public StreamSocket getStreamSocket() {
		return streamSocket;
	}

	public void setStreamSocket(StreamSocket streamSocket) {
		this.streamSocket = streamSocket;
	}

	public BlockingQueue<DataManagerStructure.EncodeDataAllInfo> getAllEncodeData() {
		return allEncodeData;
	}

	public Queue<DataManagerStructure.EncodeDataInfo> getEncodeData() {
		return encodeData;
	}

	public Queue<DataManagerStructure.DrawImageInfo> getDrawImages() {
		return drawImages;
	}

	public DataManagerStructure.DrawImageInfo getBeforeImage() {
		return beforeImage;
	}

	public void setBeforeImage(DataManagerStructure.DrawImageInfo beforeImage) {
		this.beforeImage = beforeImage;
	}

	public DataManagerStructure.DrawImageInfo getBeforeDrawInfo() {
		return beforeDrawInfo;
	}

	public void setBeforeDrawInfo(DataManagerStructure.DrawImageInfo beforeDrawInfo) {
		this.beforeDrawInfo = beforeDrawInfo;
	}

	public String getBeforeTime() {
		return beforeTime;
	}

	public void setBeforeTime(String beforeTime) {
		this.beforeTime = beforeTime;
	}

	public DataManagerStructure.TimeoutTimer getCheckCameraTimeout_ch1() {
		return checkCameraTimeout_ch1;
	}

	public void setCheckCameraTimeout_ch1(DataManagerStructure.TimeoutTimer checkCameraTimeout_ch1) {
		this.checkCameraTimeout_ch1 = checkCameraTimeout_ch1;
	}

	public int getPlayChannel() {
		return playChannel;
	}

	public void setPlayChannel(int playChannel) {
		this.playChannel = playChannel;
	}

	public int getDeviceWidth() {
		return deviceWidth;
	}

	public void setDeviceWidth(int deviceWidth) {
		this.deviceWidth = deviceWidth;
	}

	public int getDeviceHeight() {
		return deviceHeight;
	}

	public void setDeviceHeight(int deviceHeight) {
		this.deviceHeight = deviceHeight;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public boolean isChangeChannel() {
		return changeChannel;
	}

	public void setChangeChannel(boolean changeChannel) {
		this.changeChannel = changeChannel;
	}

	public ViewThread getViewThread() {
		return viewThread;
	}

	public void setViewThread(ViewThread viewThread) {
		this.viewThread = viewThread;
	}

	public ViewThread get_viewThread() {
		return viewThread;
	}

	public void set_viewThread(ViewThread viewThread) {
		this.viewThread = viewThread;
	}

	public void setGL2JNIView(GL2JNIView gl2jniView) {
		this.gl2jniView = gl2jniView;
	}

	/**
	 * Wakes the video view when a frame arrives on an empty queue.
	 */
	public void callRender() {
		// Reads the field once into a local, so a concurrent setGL2JNIView(null) between the check
		// and the call cannot cause a NullPointerException.
		GL2JNIView view = gl2jniView;
		if (view != null) {
			view.requestRender();
		}
	}

	public Handler getUpdatePlayerHandler() {
		return updatePlayerHandler;
	}

	public void setUpdatePlayerHandler(Handler updatePlayerHandler) {
		this.updatePlayerHandler = updatePlayerHandler;
	}

	public Handler getUpdatePlayBackHandler() {
		return updatePlayBackHandler;
	}

	public void setUpdatePlayBackHandler(Handler updatePlayBackHandler) {
		this.updatePlayBackHandler = updatePlayBackHandler;
	}

	public Protocol.VERSION_INFO getVersion() {
		return version;
	}

	public void initVersion() {
		version = new Protocol.VERSION_INFO(0, 0, 0, 0);
	}

	/**
	 * Parses "major.minor.patch.ext"; null or empty gives 0.0.0.0.
	 */
	public void setVersion(String ver) {
		// Example: "1.2.3" gives {1, 2, 3, 0}, and "1.2.3.4.5" ignores the fifth part. A
		// non-numeric part throws NumberFormatException before the assignment below, so version
		// keeps its old value.
		int[] v = new int[4];
		if (ver != null && ver.length() > 0) {
			String[] parts = ver.split("\\.");
			for (int i = 0; i < v.length && i < parts.length; i++) {
				v[i] = Integer.parseInt(parts[i].trim());
			}
		}
		version = new Protocol.VERSION_INFO(v[0], v[1], v[2], v[3]);
	}

	public String getVersionString() {
		// Gives "" before initVersion or setVersion has run.
		return version == null ? "" : version.getVersion();
	}

	/**
	 * True when the box's firmware version is at least major.minor.patch.
	 */
	public boolean compVersion(int major, int minor, int patch) {
		// Compares fields in order and ignores the fourth. Example with 1.4.2: (1, 4, 0) is true
		// because 2 >= 0; (1, 5, 0) is false because 4 > 5 is false; (0, 9, 9) is true because 1 >
		// 0.
		if (version == null) {
			return false;
		}
		if (version.getMajor() != major) {
			return version.getMajor() > major;
		}
		if (version.getMinor() != minor) {
			return version.getMinor() > minor;
		}
		return version.getPatch() >= patch;
	}

	public int getEventFolder() {
		return eventFolder;
	}

	public void setEventFolder(int eventFolder) {
		this.eventFolder = eventFolder;
	}

	public int get_rear_camera() {
		return rear_camera;
	}

	public void set_rear_camera(int rear_camera) {
		this.rear_camera = rear_camera;
	}

	public Protocol.BBSETUP getBBSetup() {
		return bbSetup;
	}

	public void setBBSetup(Protocol.BBSETUP bbSetup) {
		this.bbSetup = bbSetup;
	}

	public int get_frame_rate() {
		return frame_rate;
	}

	public void set_frame_rate(int frame_rate) {
		this.frame_rate = frame_rate;
	}

	public void set_queue_level(int high, int low) {
		// The high and low levels are always replaced as a pair.
		this.queue_highlevel = high;
		this.queue_lowlevel = low;
	}

	public int get_queue_highlevel() {
		return queue_highlevel;
	}

	public int get_queue_lowlevel() {
		return queue_lowlevel;
	}

	/**
	 * The three decoder options are always set together.
	 */
	public void set_os_1080p(int os, int en1080p, boolean neon) {
		this.os = os;
		this.en1080p = en1080p;
		this.neon = neon;
	}

	public int get_os() {
		return os;
	}

	public int get_1080p() {
		return en1080p;
	}

	public boolean get_neon() {
		return neon;
	}

	public int get_save_network() {
		return save_network;
	}

	public void set_save_network(int save_network) {
		this.save_network = save_network;
	}

	public String get_save_networkSSID() {
		return save_networkSSID;
	}

	public void set_save_networkSSID(String save_networkSSID) {
		this.save_networkSSID = save_networkSSID;
	}

	public String getPlayBackTitle() {
		return playBackTitle;
	}

	public void setPlayBackTitle(String playBackTitle) {
		this.playBackTitle = playBackTitle;
	}

	public ArrayList<PlayBackListActivity.BbItem> getarbbList() {
		return arbbList;
	}

	public void setarbbList(ArrayList<PlayBackListActivity.BbItem> arbbList) {
		this.arbbList = arbbList;
	}

	public int getSelectList() {
		return selectList;
	}

	public void setSelectList(int selectList) {
		this.selectList = selectList;
	}

	public boolean is_playback_play() {
		return playback_play;
	}

	public void set_playback_play(boolean playback_play) {
		this.playback_play = playback_play;
	}

	/**
	 * Turns saving a clip on or off. On, the AVI at aviPath is still to be opened.
	 */
	public void setRecordingMode(boolean recordingMode, String aviPath, boolean withAudio) {
		// recordingTitle takes aviPath even when turning recording off, and recordingFile follows
		// the mode until setRecordingFile changes it.
		this.recordingMode = recordingMode;
		this.recordingTitle = aviPath;
		this.recordingFile = recordingMode;
	}

	public boolean isRecordingMode() {
		return recordingMode;
	}

	public String getRecordingTitle() {
		return recordingTitle;
	}

	public boolean getRecordingFile() {
		return recordingFile;
	}

	public void setRecordingFile(boolean recordingFile) {
		this.recordingFile = recordingFile;
	}

	public void setRecordingStop(boolean recordingStop) {
		this.recordingStop = recordingStop;
	}

	public boolean get_InitailizeActivity() {
		return initailizeActivity;
	}

	public void set_InitailizeActivity(boolean initailizeActivity) {
		this.initailizeActivity = initailizeActivity;
	}

	public boolean get_auto_disconnect() {
		return auto_disconnect;
	}

	public void set_auto_disconnect(boolean auto_disconnect) {
		this.auto_disconnect = auto_disconnect;
	}

	public void set_BeforeActivity(int beforeActivity) {
		this.beforeActivity = beforeActivity;
	}

	public String getManualLink() {
		return manualLink;
	}

	public void setManualLink(String manualLink) {
		this.manualLink = manualLink;
	}
}
