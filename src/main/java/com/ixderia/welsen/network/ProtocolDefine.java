/*
 * Defines the integer codes shared by the network layer: DVRP command codes in two ranges, session
 * kinds, packet types, connection states, live-board video standards and a channel limit. Because
 * it is an interface, a class that implements it can use these names without qualifying them. Each
 * group is a set of distinct values, and a new code must not reuse a value that is already taken
 * within its group.
 */
package com.ixderia.welsen.network;

public interface ProtocolDefine {
	
	/**
	 * Command codes run from 0x100 to 0x11B with no gaps. Some are not declared in value order:
	 * MONTHLYDATA (0x103) comes after DAILYDATA (0x104), STARTCAP (0x108) after CONTINUECAP
	 * (0x109), and LOGIN_RES (0x119) before USERPROCEX (0x118). When adding a code, check it
	 * against the values, not the position in the list.
	 */
	public static final int DVRP_LOGIN					= 0x100;	// 로그인 DVR -> PC,
	public static final int DVRP_LOGOUT					= 0x101;	// 로그 아웃 PC -> DVR,
	public static final int DVRP_ANONYMOUS				= 0x102;	// 익명 접속 
	public static final int DVRP_DAILYDATA				= 0x104;	// 하루 데이타
	public static final int DVRP_MONTHLYDATA            = 0x103;    // 월 데이타
    public static final int DVRP_TDF_MOVETOINDEX        = 0x105;
	public static final int DVRP_TDF_NEXTFRAME          = 0x106;    // 다음 프레임
	public static final int DVRP_TDF_PREVFRAME          = 0x107;    // 이전 프레임
	public static final int DVRP_CONTINUECAP            = 0x109;    // 녹화 데이타 요청 (Streaming 요청)
	public static final int DVRP_STARTCAP               = 0x108;    // Live 데이타 요청 (Streaming 요청)
	public static final int DVRP_STOPCAP                = 0x10a;    // 데이타 요청 중단
	public static final int DVRP_USERPROC               = 0x10b;
	public static final int DVRP_USERFUNC               = 0x10c;
	public static final int DVRP_PING                   = 0x10d;
	public static final int DVRP_TDF_FINDNEXTFRAME      = 0x10e;
	public static final int DVRP_TDF_FINDPREVFRAME      = 0x10f;
	public static final int DVRP_SPEED_TEST             = 0x110; 
	public static final int DVRP_REWIND                 = 0x111;
	public static final int DVRP_IFRAME_BLOCK           = 0x112;	// I frame 에 대한 block request
	public static final int DVRP_FRAME_BLOCK			= 0x113;	  
	public static final int DVRP_DOWNLOAD_FILE			= 0x114;    
	public static final int DVRP_OPTION                 = 0x115;
	public static final int DVRP_NULL                   = 0x116; 
	public static final int BKUP_DATA_REQ				= 0x117;  
	public static final int DVRP_LOGIN_RES              = 0x119;    // 로그인 DVR -> PC,
	public static final int DVRP_USERPROCEX 			= 0x118;  
	public static final int DVRP_TRANS_REQ				= 0x11A;	// DVR-->CLIENT
	public static final int DVRP_UPLOAD_FILE	  		= 0x11B;    

	/**
	 * Upper bound on channels, 32.
	 */
	public static final int  MAX_CHANNEL				= 32;
	/**
	 * Session kind selectors 0, 1 and 2, one per protocol named in the suffix.
	 */
	public static final int  SS_DVRP	= 0;
	public static final int  SS_RTSP	= 1;
	public static final int  SS_NSP		= 2;
	/**
	 * Packet type codes 0x01 to 0x04. NOT_USE is 0x0A, so 0x05 to 0x09 are free in this list.
	 */
	public static final int  PKTYPE_REQUEST   	= 0x01;
	public static final int  PKTYPE_RESPONSE	= 0x02;
	public static final int  PKTYPE_ARBITRARY 	= 0x03;
	public static final int  PKTYPE_STREAM		= 0x04;
	public static final int  PKTYPE_NOT_USE		= 0x0A;
	
	/**
	 * Connection state codes 0x00 to 0x08, all distinct. The NSPC states take 0x04 to 0x07, and
	 * LOGIN_FAILED follows them at 0x08.
	 */
	public static final int DVRPC_STAT_INITIAL         = 0x00;
	public static final int DVRPC_STAT_ON_LOGIN        = 0x01;
	public static final int DVRPC_STAT_LOGINED         = 0x02;
	public static final int DVRPC_STAT_DISCONNECTED    = 0x03;
	public static final int DVRPC_STAT_NSPC_INITIAL     = 0x04;
	public static final int DVRPC_STAT_NSPC_CONNECTED   = 0x05;
	public static final int DVRPC_STAT_NSPC_ON_DISCONNECT  = 0x06;
	public static final int DVRPC_STAT_NSPC_DISCONNECTED   = 0x07;
	public static final int DVRPC_STAT_LOGIN_FAILED		   = 0x08;

	/**
	 * Live board kinds: 0 means absent, and 1 to 3 are the video standards.
	 */
	public static final int LIVEBD_ABSENT   = 0; 
	public static final int LIVEBD_NTSC	    = 1;
	public static final int LIVEBD_PAL	    = 2; 
	public static final int LIVEBD_COMMON 	= 3;   
	
    /**
     * The second command range runs from 0x12C to 0x13E and does not overlap the 0x100 to 0x11B
     * range. In this first block the values descend from PLAY_REC (0x131) to CHANGE_PASSWD
     * (0x12C), and then continue upward from 0x132.
     */
    public static final int DVRP_BB_PLAY_REC		= 0x0131;
    public static final int DVRP_BB_SELECT_REC	    = 0x0130;
    public static final int DVRP_BB_GET_REC_LIST	= 0x012f;
    public static final int DVRP_BB_SET_CONFIG      = 0x012E;
    public static final int DVRP_BB_GET_CONFIG      = 0x012D;
    public static final int DVRP_BB_CHANGE_PASSWD	= 0x012C;
    public static final int DVRP_BB_FW_UPDATE		= 0x0132;
    public static final int DVRP_BB_LOGIN			= 0x0133;
    public static final int DVRP_BB_REGISTER		= 0x0134;
    public static final int DVRP_BB_SETUP			= 0x0135;

    public static final int DVRP_BB_SETUP_EX		= 0x0139;
	public static final int DVRP_BB_REGISTER_EX	= 0x013a;
    public static final int DVRP_BB_LOGIN_EX		= 0x013b;
	public static final int DVRP_BB_MAC 	= 0x013C;
    /**
     * 0x136 to 0x138 fill the gap between SETUP (0x135) and SETUP_EX (0x139).
     */
    public static final int DVRP_BB_OK				= 0x0136;
    public static final int DVRP_BB_FAIL			= 0x0137;
    public static final int DVRP_BB_PLAYBACK_STATUS	= 0x0138;
    
 // extreme connection check
 	public static final int DVRP_BB_CONNECT_CHECK	= 0x013D;
 	
 // extreme record 
 	public static final int DVRP_BB_REC				= 0x013E;
 	
 	

}
