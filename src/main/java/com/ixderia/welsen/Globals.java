package com.ixderia.welsen;

import android.os.Environment;

public interface Globals {

	// App 속성
	static final OEM APP_OEM = OEM.WELSON;

	/**
	 * Computed once, when the interface is first used, from the external storage root. Both paths
	 * end in "/WELSON/", so callers append a file name directly.
	 */
	static final String APP_GET_PATH = Environment.getExternalStorageDirectory().getPath() + "/WELSON/";
	static final String APP_GET_ABSOLUTE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WELSON/";
	static final String DCIM = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();

	static final String DCIM_WELSON		= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()+"/WELSON/";
	static final String DCIM_ELECOM		= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()+"/ELECOM/";
	static final String DCIM_IROAD		= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()+"/IROAD/";
	
	static final String SAVE_IMAGE_PATH = "file:///store/home/user/pictures/welson/"; // 이미지 저장 경로
	static final String CONFIG_FILE_PATH = "file:///store/home/user/welson/"; // 설정 파일 (config.dat) 저장 경로

	// File Name
	static final String CONFIG_FILE_NAME = "config.dat";
	static final String FILE_NAME_APPVERSION = "version_app.txt";
	/** System property naming the update FTP server's host; each caller falls back to its own literal. */
	static final String UPDATE_HOST_PROPERTY = "welsen.update.host";

	// Packet 관련
	static final int SOCKET_TIMEOUT = 5000; // 5초
	/**
	 * 1000 * 8 + 12 = 8012 bytes.
	 */
	static final int SOCKET_BUFFER_SIZE = (1000 * 8) + (12);
	/**
	 * The key keeps its own spelling, which differs from the constant's name. Sender and receiver
	 * must both use this constant, not a retyped string.
	 */
	static final String ACTIVITY_COMMUNICATION_SELECTED_IMAGE = "ACTIVITY_CUMMUNICATION_SELECTED_IMAGE";
	static final String CONFIG_DATA = "CONFIG-DATA";
	static final String DEFAULT_DVR_PORT = "9091";
	// Black box address; the system property welsen.dvr.host overrides it (127.0.0.1 for the stand-in).
	static final String DVR_HOST = System.getProperty("welsen.dvr.host", "192.168.1.100");
	/**
	 * 30 * 1000 = 30000, in the same milliseconds as SOCKET_TIMEOUT, so 30 seconds.
	 */
	static final int NETWORK_PING_TIME = 30 * 1000;

	// Player 설정
	static final int PLAYER_WIDTH = 480;
	static final int PLAYER_HEIGHT = 272;
	static final int PLAYER_SIDE_MENU_WIDTH = 63;
	static final int PLAYER_SIDE_MENU_HEIGHT = 54;
	/**
	 * UI message codes: 0 update, 1 touch, -1 error.
	 */
	static final int PLAYER_UI_UPDATE = 0;
	static final int PLAYER_UI_TOUCH = 1;
	static final int PLAYER_UI_ERROR = -1;
	static final int SWING_SENSITIVITY = 50;

	// Device 화면 설정
	static final int DEVICE_SIZE_WIDTH = 480;
	static final int DEVICE_SIZE_HEIGHT = 360;
	static final int BANNER_SIZE_WIDTH = 480;
	static final int BANNER_SIZE_HEIGHT = 40;
	static final int STATUS_SIZE_WIDTH = 480;
	static final int STATUS_SIZE_HEIGHT = 48;

	// 메인 화면 설정
	static final int LIST_ELEMENTS_HEIGHT_SIZE = 40;
	static final int LIST_IMAGE_ELEMENTS_HEIGHT_SIZE = 60;

	// Parsing 관련 설정
	static final int CFS_FRAME_SIZE = 44;
	static final int FRAME_INFO_2_SIZE = 36;
	static final int DAY_BUF_SIZE = 48960;
	static final int DAY2_BUF_SIZE = 103680;
	static final int MONTH_BUF_SIZE = 36;
	static final int VIEW_THREAD_DRAW_SLEEP = 10;

	// Device Name 설정
	static final String SSID_DEFINE = "WS_";
	static final int SSID_DEFINE_LENGTH = 4;
	static final String WS_600HD = "WS_6000HD";

	// 각 모델별 FTP 폴더를 미리 지정.
	static final String FTP_FOLDER_TEST = "BlackBox/App_Test";
	static final String FTP_FOLDER_APP_VERSION = "/BlackBox/App_Version";
	static final String FTP_FOLDER_MODEL_VERSION = "/BlackBox";

}
