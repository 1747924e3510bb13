/*
 * Holds the plain data classes and byte helpers used by this network package, all nested in one
 * interface so they are reached as Protocol.X. DVRPC ties together one connection: a DVRPC_PARAM
 * with address and login, two VERSION_INFO records, rights and channel flags, up to 32 CH_STAT
 * entries, and an NSPC_OBJ for the session. SYNCPK turns two ints into an 8-byte big-endian packet
 * and back through ByteUtil. BBSETUP keeps two-channel recording settings, copies and compares
 * them, and maps which resolutions have a frame rate onto list positions and R.array ids.
 * BBSEARCHLIST, BBUPDATE and BBRecList are small entries for search results, update files and
 * recordings.
 */
package com.ixderia.welsen.network;

import com.ixderia.welsen.LOGS;
import com.ixderia.welsen.R;

import java.io.Serializable;

/**
 * Every class declared inside this interface is implicitly public and static, so callers create
 * them with new Protocol.DVRPC() and need no enclosing instance; implementers of Protocol also
 * inherit whatever ProtocolDefine declares.
 */
public interface Protocol extends ProtocolDefine {

    /**
     * Connection record; its getters hand back the held objects themselves, so a change made
     * through getParam(), getNscpObj() or a version object shows up in this DVRPC as well.
     */
    final class DVRPC {
        /**
         * Read through get_search_mode and written through set_serch_mode; neither constructor
         * sets it, so it starts false.
         */
        private boolean search_mode;
        private int stat;

        /**
         * These three, and nscpObj below, start as fresh empty objects so the getters return a
         * usable object on a default instance; only the full constructor or a setter can replace
         * them, null included.
         */
        private DVRPC_PARAM param = new DVRPC_PARAM();
        private VERSION_INFO ver_kernel = new VERSION_INFO();
        private VERSION_INFO ver_driver = new VERSION_INFO();

        private int video_rights;
        private int audio_rights;

        private int enabled_chflags;
        /**
         * Thirty-two slots that all start null; nothing in this class fills them, so getChState
         * returns null until setCh_stat or the full constructor supplies filled entries.
         */
        private CH_STAT ch_stat[] = new CH_STAT[32];

        private int oem_id;
        private int streaming_protocol;

        private NSPC_OBJ nscpObj = new NSPC_OBJ();
        public DVRPC() {
            // Nothing
        }
        /**
         * Calls this() first, which runs the field initializers, and then overwrites every field
         * except search_mode, so any null argument replaces the default object with null and
         * chStat becomes the array as passed, whatever its length.
         */
        public DVRPC(int stat, DVRPC_PARAM param, VERSION_INFO verKernel,
                VERSION_INFO verDriver, int videoRights, int audioRights,
                int enabledChflags, CH_STAT[] chStat, int oemId,
                int streamingProtocol, NSPC_OBJ nspcObj) {
            this();
            this.stat = stat;
            this.param = param;
            ver_kernel = verKernel;
            ver_driver = verDriver;
            video_rights = videoRights;
            audio_rights = audioRights;
            enabled_chflags = enabledChflags;
            ch_stat = chStat;
            oem_id = oemId;
            streaming_protocol = streamingProtocol;
            nscpObj = nspcObj;
        }
        /**
         * Plain array lookup with no bounds check: an index below 0 or at or past the array length
         * (32 by default) throws ArrayIndexOutOfBoundsException, and an unfilled slot gives null.
         */
        public CH_STAT getChState(int index)
        {
            return ch_stat[index];
        }

        public int getStat() {
            return stat;
        }
        public void setStat(int stat) {
            this.stat = stat;
        }
        public DVRPC_PARAM getParam() {
            return param;
        }
        public void setParam(DVRPC_PARAM param) {
            this.param = param;
        }
        public VERSION_INFO getVer_kernel() {
            return ver_kernel;
        }
        public void setVer_kernel(VERSION_INFO verKernel) {
            ver_kernel = verKernel;
        }
        public VERSION_INFO getVer_driver() {
            return ver_driver;
        }
        public void setVer_driver(VERSION_INFO verDriver) {
            ver_driver = verDriver;
        }
        public int getVideo_rights() {
            return video_rights;
        }
        public void setVideo_rights(int videoRights) {
            video_rights = videoRights;
        }
        public int getAudio_rights() {
            return audio_rights;
        }
        public void setAudio_rights(int audioRights) {
            audio_rights = audioRights;
        }
        public int getEnabled_chflags() {
            return enabled_chflags;
        }
        public void setEnabled_chflags(int enabledChflags) {
            enabled_chflags = enabledChflags;
        }
        public CH_STAT[] getCh_stat() {
            return ch_stat;
        }
        /**
         * Stores the caller's array reference, so later writes to that array are seen by
         * getChState and getCh_stat.
         */
        public void setCh_stat(CH_STAT[] chStat) {
            ch_stat = chStat;
        }
        public int getOem_id() {
            return oem_id;
        }
        public void setOem_id(int oemId) {
            oem_id = oemId;
        }
        public int getStreaming_protocol() {
            return streaming_protocol;
        }
        public void setStreaming_protocol(int streamingProtocol) {
            streaming_protocol = streamingProtocol;
        }
        public NSPC_OBJ getNscpObj() {
            return nscpObj;
        }
        public void setNscpObj(NSPC_OBJ nspcObj) {
            nscpObj = nspcObj;
        }
        /**
         * Pair for search_mode; the setter's name is spelled set_serch_mode, and callers must use
         * it as written.
         */
        public boolean get_search_mode() { return search_mode; }
        public void set_serch_mode(boolean mode ) { search_mode = mode; }
    }

    /**
     * Login and address settings for one connection; port is held as a String, so no numeric range
     * is checked here.
     */
    final class DVRPC_PARAM {
        private int cb_data;
        private String ipaddr;
        private String port;
        private String userid;
        private String passwd;
        private int timeout;
        public DVRPC_PARAM(){

        }
        /**
         * super() here is Object's constructor; all six fields are then set straight from the
         * arguments with no checks, so null strings are accepted.
         */
        public DVRPC_PARAM(int cbData, String ipaddr, String port,
                String userid, String passwd, int timeout) {
            super();
            cb_data = cbData;
            this.ipaddr = ipaddr;
            this.port = port;
            this.userid = userid;
            this.passwd = passwd;
            this.timeout = timeout;
        }
        public int getCb_data() {
            return cb_data;
        }
        public void setCb_data(int cbData) {
            cb_data = cbData;
        }
        public String getIpaddr() {
            return ipaddr;
        }
        public void setIpaddr(String ipaddr) {
            this.ipaddr = ipaddr;
        }
        public String getPort() {
            return port;
        }
        public void setPort(String port) {
            this.port = port;
        }
        public String getUserid() {
            return userid;
        }
        public void setUserid(String userid) {
            this.userid = userid;
        }
        public String getPasswd() {
            return passwd;
        }
        public void setPasswd(String passwd) {
            this.passwd = passwd;
        }
        public int getTimeout() {
            return timeout;
        }
        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }
    }


    /**
     * One channel's entry; chid is not among the two-argument constructor's parameters, so it
     * stays 0 until setChid is called.
     */
    final class CH_STAT {
        private int flags;
        private String name;
        private int chid;

        public CH_STAT(){

        }
        public CH_STAT(int flags, String name) {
            super();
            this.flags = flags;
            this.name = name;
        }

        public int getChid() { return chid; }
        public void setChid(int id) { this.chid = id; }
        public int getFlags() {
            return flags;
        }
        public void setFlags(int flags) {
            this.flags = flags;
        }
        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Session state; selectedChId and videoChFlags are linked only through setSelectedChId, which
     * rewrites the mask from the id.
     */
    final class NSPC_OBJ {
        private int cb_data;
        private String sessKey;
        private int timeout;
        private boolean runThdStream;
        private boolean runPbStream;
        private boolean resetVideoChannelSel;
        private int videoChFlags;
        private int stat;
        private int selectedChId;

        public NSPC_OBJ() {

        }
        /**
         * runPbStream and selectedChId are not parameters, so they keep false and 0 until their
         * setters run.
         */
        public NSPC_OBJ(int cbData, String sessKey, int timeout,
                boolean runThdStream, boolean resetVideoChannelSel,
                int videoChFlags, int stat) {
            super();
            cb_data = cbData;
            this.sessKey = sessKey;
            this.timeout = timeout;
            this.runThdStream = runThdStream;
            this.resetVideoChannelSel = resetVideoChannelSel;
            this.videoChFlags = videoChFlags;
            this.stat = stat;
        }
        public int getSelectedChId() {
            return selectedChId;
        }
        /**
         * Keeps the chosen id and replaces the whole channel mask with just that channel's bit,
         * dropping any other bits that were set.
         */
        public void setSelectedChId(int selectedChId) {
            this.selectedChId = selectedChId;
            // One bit per channel: id 0 gives 1, id 3 gives 8, id 31 gives Integer.MIN_VALUE; Java
            // uses only the low five bits of the shift count, so id 32 gives 1 again.
            setVideoChFlags(1<<this.selectedChId);
        }
        public int getCb_data() {
            return cb_data;
        }
        public void setCb_data(int cbData) {
            cb_data = cbData;
        }
        public String getSessKey() {
            return sessKey;
        }
        public void setSessKey(String sessKey) {
            this.sessKey = sessKey;
        }
        public int getTimeout() {
            return timeout;
        }
        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }
        public boolean isRunThdStream() {
            return runThdStream;
        }
        public boolean isRunPbStream() {
            return runPbStream;
        }
        public void setRunThdStream(boolean runThdStream) {
            this.runThdStream = runThdStream;
        }
        public void setRunPbStream(boolean runPbStream) {
            this.runPbStream = runPbStream;
        }

        public boolean isResetVideoChannelSel() {
            return resetVideoChannelSel;
        }
        public void setResetVideoChannelSel(boolean resetVideoChannelSel) {
            this.resetVideoChannelSel = resetVideoChannelSel;
        }
        public int getVideoChFlags() {
            return videoChFlags;
        }
        /**
         * Writing the mask directly leaves selectedChId as it was, so a mask with several bits can
         * be kept here without matching any single id.
         */
        public void setVideoChFlags(int videoChFlags) {
            this.videoChFlags = videoChFlags;
        }
        public int getStat() {
            return stat;
        }
        public void setStat(int stat) {
            this.stat = stat;
        }
    }


    /**
     * Fixed 8-byte record of two ints, func then param, both big-endian; getByte builds the bytes
     * and the byte[] constructors read them back.
     */
    final class SYNCPK {
        private int func;
        private int param;
        /**
         * All encoding and decoding in this class goes through this one setting, so switching to
         * ByteUtil.LITTLE_ENDIAN would change both directions together.
         */
        private static final int ENDIAN_TYPE = ByteUtil.BIG_ENDIAN;

        /**
         * Both fields start at 0, the same values Java would give them anyway.
         */
        public SYNCPK(){func=0;param=0;}

        /**
         * Two 4-byte ints, so 8; this matches the length of getByte() and the bytes the full
         * decoding constructor reads.
         */
        public static int getSize() {
            return (4*2);
        }

        public SYNCPK(int func, int param) {
            this.func = func;
            this.param = param;
        }

        /**
         * Reads bytes 0..3 into func and 4..7 into param; a buffer shorter than 8 bytes makes
         * divideByteArray throw, and bytes past index 7 are ignored. Example: 00 00 00 01 00 00 00
         * 02 gives func 1 and param 2.
         */
        public SYNCPK(byte[] data) {
            this.func = ByteUtil.byte2int(ByteUtil.divideByteArray(data, 0, 4), ENDIAN_TYPE);
            this.param = ByteUtil.byte2int(ByteUtil.divideByteArray(data, 4, 4), ENDIAN_TYPE);
        }

        /**
         * Reads func only, from bytes 0..3, so a 4-byte buffer is enough; param keeps its default
         * 0 and the boolean argument plays no part in the result.
         */
        public SYNCPK(byte[] data, boolean param) {
            this.func = ByteUtil.byte2int(ByteUtil.divideByteArray(data, 0, 4), ENDIAN_TYPE);
        }

        public int getFunc() {
            return func;
        }

        public void setFunc(int func) {
            this.func = func;
        }

        public int getParam() {
            return param;
        }

        public void setParam(int param) {
            this.param = param;
        }

        /**
         * Joins the two 4-byte encodings into a new 8-byte array; func 1 and param 2 give 00 00 00
         * 01 00 00 00 02.
         */
        public byte[] getByte() {
            return ByteUtil.addByteArray(
                    ByteUtil.int2byte(this.func, ENDIAN_TYPE),
                    ByteUtil.int2byte(this.param, ENDIAN_TYPE));
        }
    }

    /**
     * Static byte helpers with no state; endianType is compared only against the two constants
     * below, so any other value reaches neither loop and the methods return zero-filled or zero
     * results.
     */
    final class ByteUtil {
        public static final int LITTLE_ENDIAN = 0;
        public static final int BIG_ENDIAN = 1;

        /**
         * Big-endian puts the most significant byte first: 0x01020304 gives {01,02,03,04}, and
         * little-endian gives {04,03,02,01}. Shifting then masking with 0xFF keeps one byte per
         * step, and with an unknown endianType the array stays all zeros.
         */
        public static byte[] int2byte(final int target, final int endianType) {
            byte[] returnValue = new byte[4];
            if(endianType == BIG_ENDIAN) {
                for(int i = 0; i < 4; i++) {
                    returnValue[i] = (byte)((target >> (3-i)*8) & 0xFF);
                }
                return returnValue;
            } else if(endianType == LITTLE_ENDIAN) {
                for(int i = 0; i < 4; i++) {
                    returnValue[i] = (byte)((target >> i*8) & 0xFF);
                }
            }
            return returnValue;
        }

        /**
         * Reads the first eight bytes; a shorter array throws ArrayIndexOutOfBoundsException, and
         * an unknown endianType returns 0.
         */
        public static long byte2long(final byte[] target, final int endianType) {
            long returnValue = 0x00;
            if(endianType == BIG_ENDIAN) {
                for(int i = 0; i < 8; i++) {
                    // The mask is 0xFFL, a long, so each byte is widened without sign extension
                    // before the shift; an int mask would be enough for the value but a shift of
                    // up to 56 needs a long operand.
                    returnValue |= (target[i] & 0xFFL) << (7-i)*8;
                }
                return returnValue;
            } else if(endianType == LITTLE_ENDIAN) {
                for(int i = 0; i < 8; i++) {
                    returnValue |= (target[i] & 0xFFL) << i*8;
                }
            }
            return returnValue;
        }

        /**
         * Masking with 0xFF stops a negative byte from filling the upper bits with ones:
         * big-endian {0x80,0,0,0} gives 0x80000000, which is Integer.MIN_VALUE, while {0,0,0,0x80}
         * gives 128.
         */
        public static int byte2int(final byte[] target, final int endianType) {
            int returnValue = 0;
            if(endianType == BIG_ENDIAN) {
                for(int i = 0; i < 4; i++) {
                    returnValue |= (target[i] & 0xFF) << (3-i)*8;
                }
                return returnValue;
            } else if(endianType == LITTLE_ENDIAN) {
                for(int i = 0; i < 4; i++) {
                    returnValue |= (target[i] & 0xFF) << i*8;
                }
            }
            return returnValue;
        }

        /**
         * Despite the name it returns an unsigned value in an int, 0..65535, from the first two
         * bytes; big-endian {0xFF,0xFE} gives 65534, not the negative short -2.
         */
        public static int byte2short(final byte[] target, final int endianType) {
            int returnValue = 0;
            if(endianType == BIG_ENDIAN) {
                for(int i = 0; i < 2; i++) {
                    returnValue |= (target[i] & 0xFF) << (1-i)*8;
                }
                return returnValue;
            } else if(endianType == LITTLE_ENDIAN) {
                for(int i = 0; i < 2; i++) {
                    returnValue |= (target[i] & 0xFF) << i*8;
                }
            }
            return returnValue;
        }

        /**
         * Always allocates a new array of both lengths added, arg0's bytes first and then arg1's;
         * either argument being null throws NullPointerException, and two empty arrays give an
         * empty result.
         */
        public static byte[] addByteArray(final byte[] arg0, final byte[] arg1) {
            int i;
            int firLength = arg0.length;
            int secLength = arg1.length;

            byte[] returnValue = new byte[firLength + secLength];
            for(i = 0; i < firLength; i++) {
                returnValue[i] = arg0[i];
            }

            for(i = 0; i < secLength; i++) {
                returnValue[firLength + i] = arg1[i];
            }
            return returnValue;
        }

        /**
         * Copies length bytes starting at start into a new array; start+length past the end throws
         * ArrayIndexOutOfBoundsException, a negative length throws NegativeArraySizeException, and
         * length 0 gives an empty array.
         */
        public static byte[] divideByteArray(final byte[] target, final int start, final int length) {
            final int size = length;
            byte[] returnValue = new byte[size];
            for(int i = 0; i < size; i++) {
                returnValue[i] = target[start+i];
            }
            return returnValue;
        }

        /**
         * The cast keeps only the low 8 bits of each char, so 'A' (65) stays 65, 'é' (0xE9)
         * becomes -23, and any char above 0xFF loses its high byte.
         */
        public static byte[] charArrayToByteArray(final char[] target) {
            byte[] returnValue = new byte[target.length];
            for(int i = 0; i < target.length; i++) {
                returnValue[i] = (byte) target[i];
            }
            return returnValue;
        }

        public static char[] byteArrayToCharArray(final byte[] target) {
            char[] returnValue = new char[target.length];
            for(int i = 0; i < target.length; i++) {
                returnValue[i] = (char) target[i];
            }
            return returnValue;
        }

        /**
         * Copies src into the start of dsc only when it fits, and returns whether it did; when it
         * doesn't fit nothing is written, and bytes in dsc beyond src.length are never touched.
         */
        public static boolean clone(final byte[] src, byte[] dsc) {
            if(src.length <= dsc.length) {
                for(int i = 0; i < src.length; i++) {
                    dsc[i] = src[i];
                }
                return true;
            }
            return false;
        }

        /**
         * Writes append into target at index and returns the next free index, so calls can be
         * chained; with target length 8, index 4 and four bytes it fills 4..7 and returns 8, while
         * index 5 writes nothing and returns -1.
         */
        public static int appendByteArray(byte[] target, final int index, final byte[] append) {
            if(target.length >= index+append.length) {
                for(int i = 0; i < append.length; i++) {
                    target[index + i] = append[i];
                }
                return index + append.length;
            }
            return -1;
        }

        /**
         * Fills the array with zeros in place and always returns 0.
         */
        public static int clearByteArray(byte[] target) {
            for(int i = 0; i < target.length; i++) {
                target[i] = 0;
            }
            return 0;
        }
    }

    /**
     * Four-part version number; the fixed serialVersionUID is what Java serialization checks
     * instead of a computed one when reading a stored instance back.
     */
    final class VERSION_INFO implements Serializable {
        private static final long serialVersionUID = -4389497886981573459L;
        private int major;
        private int minor;
        private int patch;
        private int ext;
        public VERSION_INFO(){

        }
        public VERSION_INFO(int major, int minor, int patch, int ext) {
            super();
            this.major = major;
            this.minor = minor;
            this.patch = patch;
            this.ext = ext;
        }
        public int getMajor() {
            return major;
        }
        public void setMajor(int major) {
            this.major = major;
        }
        public int getMinor() {
            return minor;
        }
        public void setMinor(int minor) {
            this.minor = minor;
        }
        public int getPatch() {
            return patch;
        }
        public void setPatch(int patch) {
            this.patch = patch;
        }
        public int getExt() {
            return ext;
        }
        public void setExt(int ext) {
            this.ext = ext;
        }
        public String getVersion() {
            return major+"."+minor+"."+patch+"."+ext;
        }
    }

    /**
     * Settings for two channels: each field ending in 1 belongs to chid 0 and each ending in 2 to
     * any other chid. The string fields start null, and compare calls equalsIgnoreCase on item1's
     * strings, so they must be set before two records are compared.
     */
    final class BBSETUP {
        private int resolution1 = 0;
        private int resolution2 = 0;
        private int normal_frame1 = 0;
        private int normal_frame2 = 0;
        private int event_frame1 = 0;
        private int event_frame2 = 0;
        private int brightness1 = 0;
        private int brightness2 = 0;
        private int audio_input = 0;            // audio input
        private int recycle = 0;           // recycle
        private int buzzer = -1;   // buzzer
        private int gmt = 0;
        /**
         * Stays null until set_auto_reboot, as do car_info, driver_info, serial_info and
         * user_time_set; get_all_info prints a null as the text "null".
         */
        private String auto_reboot = null;
        private int speaker = 0;
        private int eventfilter_emergency = 0;
        private int eventfilter_impact = 0;
        private int eventfilter_parking = 0;
        private int eventfilter_motion = 0;
        /**
         * Defaults that differ from zero: post_alarm, sleep_voltage and wakeup_voltage start at 2
         * and buzzer at -1, so a record that is never filled still differs from an all-zero one.
         */
        private int post_alarm = 2;
        private int parking_sensitivity = 0;
        private int gsensor_sensitivity = 0;
        private int event_capacity =0 ;
        private String car_info;
        private String driver_info;
        private String serial_info = null;
        private String user_time_set = null;
        private int use_summertime =0 ;
        private int sleep_voltage= 2;
        private int wakeup_voltage =2 ;
        private int use_lbp = 0;

        /**
         * Frame rate per resolution and channel; a value above 0 means that resolution is offered,
         * and every selection method from get_resolutionresid down branches on which of the three
         * are positive.
         */
        private int fhdframe1 = 0;
        private int hdframe1 = 0;
        private int sdframe1 = 0;
        private int fhdframe2 = 0;
        private int hdframe2 = 0;
        private int sdframe2 = 0;
        private boolean isfwprefix = false;

        /**
         * Builds a multi-line text of every field, with pairs shown as channel 0 then channel 1;
         * the Java literal "\\" puts a single backslash between them.
         */
        public String get_all_info()
        {
            String mStr = "resolution : "+resolution1+" \\ "+resolution2+"\n";
            mStr += "normal_frame "+normal_frame1+" \\ "+normal_frame2+"\n";
            mStr += "eventframe : "+event_frame1+" \\ "+event_frame2+"\n";
            mStr += " brightness : "+brightness1+" \\ "+brightness2+"\n";
            mStr += " audio "+audio_input+"\n";
            mStr += "recycle "+recycle+"\n";
            mStr += "buzzer "+buzzer+"gmt "+gmt+"\n";
            mStr += "auto reboot "+auto_reboot+"\n";
            mStr += "speaker "+speaker+"\n";
            mStr += "emergency "+eventfilter_emergency+"\n";
            mStr += "impact "+eventfilter_impact+"\n";
            mStr += "parking "+eventfilter_parking+"\n";
            mStr += "motion "+eventfilter_motion+"\n";
            mStr += "post alarm "+post_alarm+"\n";
            mStr += "parking sense "+parking_sensitivity+"\n";
            mStr += "gsensor sense "+gsensor_sensitivity+"\n";
            mStr += "event capacity "+event_capacity+"\n";
            mStr += "car info"+car_info+"\n";
            mStr += "driver info "+driver_info+"\n";
            mStr += "serial "+serial_info+"\n";
            mStr += "user time set "+user_time_set+"\n";
            mStr += "summertime "+use_summertime+"\n";
            mStr += "sleep volt "+sleep_voltage+"\n";
            mStr += "wakeup volt "+wakeup_voltage+"\n";
            mStr += "use lbp "+use_lbp+"\n";
            mStr += "fhdframe "+fhdframe1+" \\ "+fhdframe2+"\n";
            mStr += "hdframe "+hdframe1+" \\ "+hdframe2+"\n";
            mStr += "sdframe "+sdframe1+" \\ "+sdframe2+"\n";
            mStr += "fwprefix "+isfwprefix;

            return mStr;
        }

        /**
         * item1 is the target and item2 the source; every field that compare checks is copied, and
         * strings are shared by reference, not duplicated.
         */
        public static void copy(BBSETUP item1 , BBSETUP item2 )
        {
            item1.set_audio_input(item2.get_audio_input());
            item1.set_auto_reboot(item2.get_auto_reboot());
            item1.set_buzzer(item2.get_buzzer());
            item1.set_car_info(item2.get_car_info());
            item1.set_driver_info(item2.get_driver_info());
            item1.set_event_capacity(item2.get_event_capacity());
            item1.set_eventfilter_emergency(item2.get_eventfilter_emergency());
            item1.set_eventfilter_impact(item2.get_eventfilter_impact());
            item1.set_eventfilter_motion(item2.get_eventfilter_motion());
            item1.set_eventfilter_parking(item2.get_eventfilter_parking());
            item1.set_gmt(item2.get_gmt());
            item1.set_parking_sensitivity(item2.get_parking_sensitivity());
            item1.set_post_alarm(item2.get_post_alarm());
            item1.set_recycle(item2.get_recycle());
            item1.set_gsensor_sensitivity(item2.get_gsensor_sensitivity());
            item1.set_serial_info(item2.get_serial_info());
            item1.set_sleep_voltage(item2.get_sleep_voltage());
            item1.set_speaker(item2.get_speaker());
            item1.set_use_lbp(item2.get_use_lbp());
            item1.set_wakeup_voltage(item2.get_wakeup_voltage());
            item1.set_use_summertime(item2.get_use_summertime());
            item1.set_user_time_set(item2.get_user_time_set());
            item1.setIsFwprefix(item2.getIsFwprefix());

            // Runs for chid 0 and 1 only, which reach the "1" and "2" fields through the chid==0
            // test in each accessor.
            for(int chid = 0 ; chid < 2 ;chid++)
            {
                item1.set_brightness(chid,item2.get_brightness(chid));
                item1.set_event_frame(chid,item2.get_event_frame(chid));
                item1.set_normal_frame(chid,item2.get_normal_frame(chid));

                item1.set_fhdframe(chid,item2.get_fhdframe(chid));
                item1.set_hdframe(chid,item2.get_hdframe(chid));
                item1.set_sdframe(chid,item2.get_sdframe(chid));
                item1.set_resolution(chid,item2.get_resolution(chid));
            }
        }

        /**
         * Stops at the first field that differs, logs it and returns false; it returns true only
         * when every scalar, every string (ignoring case, so "ON" equals "on") and both channels'
         * frame and resolution values match.
         */
        public static boolean compare(BBSETUP item1 , BBSETUP item2 )
        {
            if(item1.get_audio_input() != item2.get_audio_input())
            {
                // Element 0 of a fresh Throwable's stack trace is this method's own frame, so the
                // logged number points at the check that failed.
                LOGS.d("COMPARE","["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
                return false;
            }

            // Calls equalsIgnoreCase on item1's value, so a null there throws
            // NullPointerException, while a null only in item2 makes the call return false and the
            // method logs and returns false.
            if(item1.get_auto_reboot().equalsIgnoreCase(item2.get_auto_reboot()) == false)
            {
                LOGS.d("COMPARE","["+new Throwable().getStackTrace()[0].getLineNumber()+"] "+item1.get_auto_reboot()+"\n"+item2.get_auto_reboot());
                return false;
            }
            if(item1.get_buzzer() != item2.get_buzzer())
            {
                LOGS.d("COMPARE","["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
                return false;
            }
            if(item1.get_car_info().equalsIgnoreCase(item2.get_car_info()) == false)
            {
                LOGS.d("COMPARE","["+new Throwable().getStackTrace()[0].getLineNumber()+"] "+item1.get_car_info()+"\n"+item2.get_car_info());
                return false;
            }
            if(item1.get_driver_info().equalsIgnoreCase(item2.get_driver_info()) == false)
            {
                LOGS.d("COMPARE","["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
                return false;
            }
            if(item1.get_event_capacity() != item2.get_event_capacity())
            {
                LOGS.d("COMPARE","["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
                return false;
            }
            if(item1.get_eventfilter_emergency() != item2.get_eventfilter_emergency())
            {
                LOGS.d("COMPARE","["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
                return false;
            }
            if(item1.get_eventfilter_impact() != item2.get_eventfilter_impact())
            {
                LOGS.d("COMPARE","["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
                return false;
            }
            if(item1.get_eventfilter_motion() != item2.get_eventfilter_motion())
            {
                LOGS.d("COMPARE","["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
                return false;
            }
            if(item1.get_eventfilter_parking() != item2.get_eventfilter_parking())
            {
                LOGS.d("COMPARE","["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
                return false;
            }
            if(item1.get_gmt() != item2.get_gmt())
            {
                LOGS.d("COMPARE","["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
                return false;
            }
            if(item1.get_parking_sensitivity() != item2.get_parking_sensitivity())
            {
                LOGS.d("COMPARE","["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
                return false;
            }

            if(item1.get_post_alarm() != item2.get_post_alarm())
            {
                LOGS.d("COMPARE","["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
                return false;
            }
            if(item1.get_recycle() != item2.get_recycle())
            {
                LOGS.d("COMPARE","["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
                return false;
            }
            if(item1.get_gsensor_sensitivity() != item2.get_gsensor_sensitivity())
            {
                LOGS.d("COMPARE","["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
                return false;
            }
            if(item1.get_serial_info().equalsIgnoreCase(item2.get_serial_info()) == false)
            {
                LOGS.d("COMPARE","["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
                return false;
            }
            if(item1.get_sleep_voltage() != item2.get_sleep_voltage())
            {
                LOGS.d("COMPARE","["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
                return false;
            }
            if(item1.get_speaker() != item2.get_speaker())
            {
                LOGS.d("COMPARE","["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
                return false;
            }
            if(item1.get_use_lbp() != item2.get_use_lbp())
            {
                LOGS.d("COMPARE","["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
                return false;
            }
            if(item1.get_wakeup_voltage() != item2.get_wakeup_voltage())
            {
                LOGS.d("COMPARE","["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
                return false;
            }

            if(item1.get_use_summertime() != item2.get_use_summertime())
            {
                LOGS.d("COMPARE","["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
                return false;
            }
            if(item1.get_user_time_set().equalsIgnoreCase(item2.get_user_time_set()) == false)
            {
                LOGS.d("COMPARE","["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
                return false;
            }

            if(item1.getIsFwprefix() != item2.getIsFwprefix())
            {
                LOGS.d("COMPARE","["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
               return false;
            }

            // Checks both channels, chid 0 first; within a channel brightness is tested before the
            // frames and resolution, so the log names the earliest mismatch.
            for(int chid = 0 ; chid < 2 ;chid++)
            {
                if(item1.get_brightness(chid)!=item2.get_brightness(chid))
                {
                    // The two brightness values are appended back to back with no separator, so 1
                    // and 23 print the same as 12 and 3.
                    LOGS.d("COMPARE", "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "+item1.get_brightness(chid)+item2.get_brightness(chid));
                    return false;
                }
                if(item1.get_event_frame(chid)!=item2.get_event_frame(chid))
                {
                    LOGS.d("COMPARE", "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
                    return false;
                }

                if(item1.get_normal_frame(chid)!=item2.get_normal_frame(chid))
                {
                    LOGS.d("COMPARE", "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
                    return false;
                }

                if(item1.get_fhdframe(chid)!=item2.get_fhdframe(chid))
                {
                    LOGS.d("COMPARE", "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
                    return false;
                }
                if(item1.get_hdframe(chid)!=item2.get_hdframe(chid))
                {
                    LOGS.d("COMPARE", "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
                    return false;
                }
                if(item1.get_sdframe(chid)!=item2.get_sdframe(chid))
                {
                    LOGS.d("COMPARE", "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
                    return false;
                }

                if(item1.get_resolution(chid) != item2.get_resolution(chid))
                {
                    LOGS.d("COMPARE", "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
                    return false;
                }
            }

            return true;
        }

        /**
         * Only chid 0 selects the first field; any other value, 1 or 7 or -1, selects the second.
         * Every per-channel accessor below works the same way.
         */
        public int get_resolution(int chid)
        {
            if(chid==0)
                return resolution1;
            return resolution2;
        }
        /**
         * Same split as the getter: chid 0 writes resolution1 and any other chid writes
         * resolution2.
         */
        public void set_resolution(int chid,int  value)
        {
            if(chid==0)
                resolution1 = value;
            else
                resolution2 = value;
        }
        public int get_normal_frame(int chid)
        {
            if(chid==0)
                return normal_frame1;
            return normal_frame2;
        }
        public void set_normal_frame(int chid,int  value)
        {
            if(chid==0)
                normal_frame1 = value;
            else
                normal_frame2 = value;
        }
        public int get_event_frame(int chid)
        {
            if(chid==0)
                return event_frame1;
            return event_frame2;
        }
        public void set_event_frame(int chid,int  value)
        {
            if(chid==0)
                event_frame1= value;
            else
                event_frame2= value;
        }
        public int get_brightness(int chid)
        {
            if(chid==0)
                return brightness1;
            return brightness2;
        }
        public void set_brightness(int chid,int  value)
        {
            if(chid==0)
                brightness1= value;
            else
                brightness2= value;
        }
        public int get_audio_input() {
            return audio_input;
        }
        public void set_audio_input(int audio_input) {
            this.audio_input = audio_input;
        }
        public int get_recycle() {
            return recycle;
        }
        public void set_recycle(int recycle) {
            this.recycle = recycle;
        }
        public int get_buzzer() {
            return buzzer;
        }
        public void set_buzzer(int buzzer) {
            this.buzzer = buzzer;
        }
        public int get_gmt() {
            return gmt;
        }
        public void set_gmt(int gmt) {
            this.gmt = gmt;
        }
        public String get_auto_reboot() {
            return auto_reboot;
        }
        public void set_auto_reboot(String auto_reboot) {
            this.auto_reboot = auto_reboot;
        }
        public int get_speaker() {
            return speaker;
        }
        public void set_speaker(int speaker) {
            this.speaker = speaker;
        }
        public int get_eventfilter_emergency() {
            return eventfilter_emergency;
        }
        public void set_eventfilter_emergency(int eventfilter_emergency) {
            this.eventfilter_emergency = eventfilter_emergency;
        }
        public int get_eventfilter_impact() {
            return eventfilter_impact;
        }
        public void set_eventfilter_impact(int eventfilter_impact) {
            this.eventfilter_impact = eventfilter_impact;
        }
        public int get_eventfilter_parking() {
            return eventfilter_parking;
        }
        public void set_eventfilter_parking(int eventfilter_parking) {
            this.eventfilter_parking = eventfilter_parking;
        }
        public int get_eventfilter_motion() {
            return eventfilter_motion;
        }
        public void set_eventfilter_motion(int eventfilter_motion) {
            this.eventfilter_motion = eventfilter_motion;
        }
        public int get_post_alarm() {
            return post_alarm;
        }
        public void set_post_alarm(int post_alarm) {
            this.post_alarm = post_alarm;
        }
        public int get_parking_sensitivity() {
            return parking_sensitivity;
        }
        public void set_parking_sensitivity(int parking_sensitivity) {
            this.parking_sensitivity = parking_sensitivity;
        }
        public int get_gsensor_sensitivity() {
            return gsensor_sensitivity;
        }
        public void set_gsensor_sensitivity(int gsensor_sensitivity) {
            this.gsensor_sensitivity = gsensor_sensitivity;
        }
        public int get_event_capacity() {
            return event_capacity;
        }
        public void set_event_capacity(int event_capacity) {
            this.event_capacity = event_capacity;
        }
        public String get_car_info() {
            return car_info;
        }
        public void set_car_info(String car_info) {
            this.car_info = car_info;
        }
        public String get_driver_info() {
            return driver_info;
        }
        public void set_driver_info(String driver_info) {
            this.driver_info = driver_info;
        }
        public String get_serial_info() {
            return serial_info;
        }
        public void set_serial_info(String serial_info) {
            this.serial_info = serial_info;
        }
        public String get_user_time_set() {
            return user_time_set;
        }
        public void set_user_time_set(String user_time_set) {
            this.user_time_set = user_time_set;
        }
        public int get_use_summertime() {
            return use_summertime;
        }
        public void set_use_summertime(int use_summertime) {
            this.use_summertime = use_summertime;
        }
        public int get_sleep_voltage() {
            return sleep_voltage;
        }
        public void set_sleep_voltage(int sleep_voltage) {
            this.sleep_voltage = sleep_voltage;
        }
        public int get_wakeup_voltage() {
            return wakeup_voltage;
        }
        public void set_wakeup_voltage(int wakeup_voltage) {
            this.wakeup_voltage = wakeup_voltage;
        }
        public int get_use_lbp() {
            return use_lbp;
        }
        public void set_use_lbp(int use_lbp) {
            this.use_lbp = use_lbp;
        }
        public int get_fhdframe(int chid)
        {
            if(chid ==0 )
                return fhdframe1 ;
            return fhdframe2;
        }
        public int get_hdframe(int chid)
        {
            if(chid ==0 )
                return hdframe1;
            return hdframe2;
        }
        public int get_sdframe(int chid)
        {
            if(chid ==0)
                return sdframe1;
            return sdframe2;
        }

        public void set_fhdframe(int chid  , int value )
        {
            if( chid == 0)
                fhdframe1 = value;
            else
                fhdframe2 = value;
        }
        public void set_hdframe(int chid , int value )
        {
            if( chid == 0)
                hdframe1 = value;
            else
                hdframe2 = value;

        }
        public void set_sdframe(int chid , int value)
        {
            if( chid == 0)
                sdframe1 = value;
            else
                sdframe2 = value;
        }

        /**
         * Sets all six frame rates to 0, so every resolution counts as absent and
         * check_resolutionframe returns false until set_resolutionframe fills some again.
         */
        public void init_resolutionframe()
        {
            fhdframe1=0;
            fhdframe2=0;
            hdframe1=0;
            hdframe2=0;
            sdframe1=0;
            sdframe2=0;
        }

        /**
         * Matches the text without regard to case: "1080p" fills the fhd field, "720p" the hd
         * field and "450p" the sd field, so chid 1 with "720P" and "25" sets hdframe2 to 25. Any
         * other text, null included, changes nothing, and a frame that isn't a whole number throws
         * NumberFormatException.
         */
        public void set_resolutionframe(int chid, String resolution, String frame) {

            if( "1080p".equalsIgnoreCase(resolution))
            {
                if(chid ==0)
                    fhdframe1 = Integer.parseInt(frame);
                else
                    fhdframe2 = Integer.parseInt(frame);
            }
            else if("720p".equalsIgnoreCase(resolution))
            {
                if(chid ==0)
                    hdframe1= Integer.parseInt(frame);
                else
                    hdframe2= Integer.parseInt(frame);
            }
            else if("450p".equalsIgnoreCase(resolution))
            {
                if(chid ==0)
                    sdframe1= Integer.parseInt(frame);
                else
                    sdframe2= Integer.parseInt(frame);
            }
        }
        /**
         * True when at least one of the six frame rates is above 0 on either channel; all zero or
         * negative gives false.
         */
        public boolean check_resolutionframe()
        {
            boolean resolution =false;
            if(fhdframe1 > 0)
                resolution = true;
            if(fhdframe2 > 0)
                resolution = true;
            if(hdframe1 > 0)
                resolution = true;
            if(hdframe2 > 0)
                resolution = true;
            if(sdframe1 > 0)
                resolution = true;
            if(sdframe2 > 0)
                resolution = true;

            return resolution;
        }
        /**
         * Picks the R.array id from which resolutions have a frame rate on this channel: all three
         * gives arResolution3, fhd and hd gives arResolution, fhd and sd gives arResolution6, fhd
         * alone gives arResolution7, hd and sd gives arResolution4, hd alone gives arResolution2,
         * sd alone gives arResolution5, and none gives 0.
         */
        public int get_resolutionresid(int chid)
        {
            int ret = 0;

            if(get_fhdframe(chid)>0)
            {
                if(get_hdframe(chid)>0)
                {
                    if(get_sdframe(chid)>0)
                        ret = R.array.arResolution3;
                   else
                       ret = R.array.arResolution;
                }
                else
                {
                    if(get_sdframe(chid)>0)
                        ret = R.array.arResolution6;
                    else
                        ret = R.array.arResolution7;
                }
            }
            else if(get_hdframe(chid)>0)
            {
                if(get_sdframe (chid)>0)
                    ret = R.array.arResolution4;
                else
                    ret = R.array.arResolution2;
            }
            else if(get_sdframe(chid)>0)
                ret = R.array.arResolution5;

            return ret;
        }
        /**
         * Returns false when exactly one of fhd, hd and sd has a frame rate on the channel, and
         * true when two or three do; when none do, no branch runs and ret stays true.
         */
        public boolean get_resolutionresenable(int chid)
        {
            boolean ret = true;

            if(get_fhdframe(chid)>0)
            {
                if(get_hdframe(chid)>0)
                {
                    if(get_sdframe(chid)>0)
                        ret = true;
                    else
                        ret = true;
                }
                else
                {
                    if(get_sdframe(chid)>0)
                        ret = true;
                    else
                        ret = false;
                }
            }
            else if(get_hdframe(chid)>0)
            {
                if(get_sdframe (chid)>0)
                    ret = true;
                else
                    ret = false;
            }
            else if(get_sdframe(chid)>0)
                ret = false;

            return ret;
        }
        /**
         * Returns the R.array id for the frame rate of one resolution on one channel, or 0 when
         * the code or the rate matches no case.
         */
        public int get_frameresid(int chid , int resolution )
        {
            int ret=0;
            int frame = 0;

            // Resolution codes: 0 reads the hd (720p) rate, 1 the fhd (1080p) rate and 2 the sd
            // (450p) rate; any other code leaves frame at 0.
            switch (resolution) {
            case 0:
                frame = get_hdframe(chid);
                break;
            case 1:
                frame = get_fhdframe(chid);
                break;
            case 2:
                frame = get_sdframe(chid);
                break;
            }

            // Only the rates 5, 10, 15, 20, 25 and 30 map to an array; chid 0 with code 1 and
            // fhdframe1 30 gives arRecord, while a rate such as 12 gives 0.
            switch(frame)
            {
            case 5:
                ret = R.array.arRecord6;
                break;
            case 10:
                ret = R.array.arRecord5;
                break;
            case 15:
                ret = R.array.arRecord4;
                break;
            case 20:
                ret = R.array.arRecord3;
                break;
            case 25:
                ret = R.array.arRecord2;
                break;
            case 30:
                ret = R.array.arRecord;
                break;
            }

            return ret;
        }
        /**
         * Turns a list position into the resolution code used by get_frameresid (0 hd, 1 fhd, 2
         * sd), based on which resolutions the channel has; a position past the end of the list
         * keeps ret at 0.
         */
        public int get_resolutionposition(int chid, int position) {

            int ret = 0;

            if (get_fhdframe(chid) > 0) {
                if (get_hdframe(chid) > 0) {
                    // With all three present, position 0 gives 2 (sd), 1 gives 1 (fhd) and 2 gives
                    // 0 (hd); get_selection2resolution orders the same three differently.
                    if (get_sdframe(chid) > 0) {
                        switch (position) {
                        case 0:
                            ret = 2;
                            break;
                        case 1:
                            ret = 1;
                            break;
                        case 2:
                            ret = 0;
                            break;
                        }
                    } else {
                        switch (position) {
                        case 0:
                            ret = 0;
                            break;
                        case 1:
                            ret = 1;
                            break;
                        }
                    }
                } else {
                    // With fhd and sd but not hd, position 0 gives sd (2) and position 1 gives fhd
                    // (1).
                    if (get_sdframe(chid) > 0) {
                        switch (position) {
                        case 0:
                            ret = 2;
                            break;
                        case 1:
                            ret = 1;
                            break;
                        }
                    } else {
                        switch (position) {
                        case 0:
                            ret = 1;
                            break;
                        }
                    }
                }
            } else if (get_hdframe(chid) > 0) {
                // With hd and sd but not fhd, position 0 gives sd (2) and position 1 gives hd (0).
                if (get_sdframe(chid) > 0) {
                    switch (position) {
                    case 0:
                        ret = 2;
                        break;
                    case 1:
                        ret = 0;
                        break;
                    }
                } else {
                    switch (position) {
                    case 0:
                        ret = 0;
                        break;
                    }
                }
            } else if (get_sdframe(chid) > 0) {
                switch (position) {
                case 0:
                    ret = 2;
                    break;
                }
            } else {
                ret = 0;
            }
            return ret;
        }
        // 인덱스로 넘어온 값 해상도 영상값으로 변환
        public int get_selection2resolution(int chid,int selection )
        {
            // Results use the same codes as get_frameresid (0 hd, 1 fhd, 2 sd); a selection with
            // no case, or a channel with no frame rates, returns 0.
            int ret = 0;

            if(get_fhdframe(chid)>0)
            {
                if(get_hdframe(chid)>0)
                {
                    // All three present: selection 0 gives 2 (sd), 1 gives 0 (hd) and 2 gives 1
                    // (fhd), the order that get_resolution2selection reverses.
                    if(get_sdframe(chid)>0)
                    {
                        switch(selection)
                        {
                        case 0: ret=2;  break;
                        case 1: ret=0;  break;
                        case 2: ret=1; break;
                        }
                    }
                    else
                    {
                        switch(selection)
                        {
                        case 0: ret=0;  break;
                        case 1: ret=1; break;
                        }
                    }
                }
                else
                {
                    // fhd and sd only: selection 0 gives 2 and selection 1 gives 1, and a lone fhd
                    // maps selection 0 to 1.
                    if(get_sdframe(chid)>0)
                    {
                        switch(selection)
                        {
                        case 0: ret=2;  break;
                        case 1: ret=1; break;
                        }
                    }
                    else
                    {
                        switch(selection)
                        {
                        case 0: ret=1;  break;
                        }
                    }
                }
            }
            else if(get_hdframe(chid)>0)
            {
                // hd and sd only: selection 0 gives 2 and selection 1 gives 0, and a lone hd maps
                // selection 0 to 0.
                if(get_sdframe(chid)>0)
                {
                    switch(selection)
                    {
                    case 0: ret=2;  break;
                    case 1: ret=0; break;
                    }
                }
                else
                {
                    switch(selection)
                    {
                    case 0: ret=0;  break;
                    }
                }
            }
            else if(get_sdframe(chid)>0)
            {
                switch(selection)
                {
                case 0: ret=2;  break;
                }
            }
            return ret;
        }
        // 영상 값을 index 로 변환
        public int get_resolution2selection(int chid,int real_selection )
        {
            // Reverses get_selection2resolution: a resolution code that the channel offers returns
            // the selection that maps to it, and a code the channel lacks returns 0. With all
            // three present code 2 gives 0, code 0 gives 1 and code 1 gives 2.
            int ret  = 0 ;

            if(get_fhdframe(chid)>0)
            {
                if(get_hdframe(chid)>0)
                {
                    if(get_sdframe(chid)>0)
                    {
                        switch(real_selection)
                        {
                        case 0: ret=1;  break;
                        case 1: ret=2;  break;
                        case 2: ret=0; break;
                        }
                    }
                    else
                    {
                        // fhd and hd only: codes 0 and 1 return themselves, and code 2 (sd, not
                        // offered) falls back to 0.
                        switch(real_selection)
                        {
                        case 0: ret=0;  break;
                        case 1: ret=1; break;
                        case 2: ret=0; break;
                        }
                    }
                }
                else
                {
                    // fhd and sd only: code 2 returns 0 and code 1 returns 1, matching the forward
                    // table, while absent code 0 also gives 0.
                    if(get_sdframe(chid)>0)
                    {
                        switch(real_selection)
                        {
                        case 0: ret=0;  break;
                        case 1: ret=1; break;
                        case 2: ret=0; break;
                        }
                    }
                    else
                    {
                        // With a single resolution or none, the list has one entry, so every code
                        // returns selection 0.
                        switch(real_selection)
                        {
                        case 0: ret=0;  break;
                        case 1: ret=0;  break;
                        case 2: ret=0; break;
                        }
                    }

                }
            }
            else if(get_hdframe(chid)>0)
            {
                // hd and sd only: code 0 returns 1 and code 2 returns 0, the reverse of selection
                // 0 to 2 and 1 to 0; code 1 (fhd, not offered) gives 0.
                if(get_sdframe(chid)>0)
                {
                    switch(real_selection)
                    {
                    case 0: ret=1;  break;
                    case 1: ret=0; break;
                    case 2: ret=0; break;
                    }
                }
                else
                {
                    switch(real_selection)
                    {
                    case 0: ret=0;  break;
                    case 1: ret=0;  break;
                    case 2: ret=0; break;
                    }
                }
            }
            else if(get_sdframe(chid)>0)
            {
                switch(real_selection)
                {
                case 0: ret=0;  break;
                case 1: ret=0;  break;
                case 2: ret=0; break;
                }
            }
            else
            {
                switch(real_selection)
                {
                case 0: ret=0;  break;
                case 1: ret=0;  break;
                case 2: ret=0; break;
                }

            }
            return ret;
        }

        /**
         * Copied by copy and checked by compare, so it counts toward two records being equal.
         */
        public void setIsFwprefix(boolean valueisfwPrefix) { isfwprefix = valueisfwPrefix; }
        public boolean getIsFwprefix() { return isfwprefix;}
    }



    /**
     * One search result: model text, a version, a changepwd value and a firmware prefix; model and
     * fwprefix start as empty strings, so getModel and getFWPreFix return "" rather than null on a
     * fresh entry.
     */
    final class BBSEARCHLIST {
        private VERSION_INFO ver = new VERSION_INFO();
        private String model = "";
        private int changepwd = 0;

        private String fwprefix = "";

        /**
         * Sets the version parts to 0, the values they already hold, and fwprefix to the "" it
         * already has.
         */
        public BBSEARCHLIST() {
            this.ver.setMajor(0);
            this.ver.setMinor(0);
            this.ver.setPatch(0);
            this.ver.setExt(0);
            this.fwprefix = "";
        }
        /**
         * Sets model and all four version parts in one call; changepwd and fwprefix are left as
         * they were.
         */
        public void setData(String model, int major,int minor,int patch,int ext) {
            this.model = model;
            ver.setMajor(major);
            ver.setMinor(minor);
            ver.setPatch(patch);
            ver.setExt(ext);
        }

        public void setModel(String model) {
            this.model = model;
        }

        /**
         * Updates the existing VERSION_INFO in place, so a reference taken earlier from getVersion
         * sees the new numbers.
         */
        public void setVer(int major,int minor, int patch, int ext) {
            ver.setMajor(major);
            ver.setMinor(minor);
            ver.setPatch(patch);
            ver.setExt(ext);
        }

        public String getModel() {
            return this.model;
        }
        /**
         * Returns the held object, not a copy, so setters called on the result change this entry.
         */
        public VERSION_INFO getVersion() {
            return this.ver;
        }

        public void setChangepwd(int value) { this.changepwd = value; }
        public int getChangepwd() { return this.changepwd; }


        public void setFWPreFix(String prefix){ this.fwprefix = prefix; }
        public String getFWPreFix(){ return this.fwprefix; }

    }

    /**
     * Three strings fixed at construction; with no setters, an entry keeps whatever the
     * constructor got, null included.
     */
    final class BBUPDATE {
        private String version;
        private String filename;
        private String model;
        public BBUPDATE(String version, String filename, String model) {
            this.version = version;
            this.filename = filename;
            this.model = model;
        }

        public String getVersion() {
            return this.version;
        }

        public String getFilename() {
            return this.filename;
        }

        public String getModel() {
            return this.model;
        }

    }

    /**
     * Recording entry; its fields have package access, so code in this package may read or change
     * them directly as well as through the getters.
     */
    final class BBRecList {
        int fid;
        int eid;
        int eventid;
        int year;
        int month;
        int day;
        int hour;
        int minute;
        int sec;
        /**
         * Set to 1 by the nine-argument constructor and to the given value by the ten-argument
         * one.
         */
        int maxch;

        /**
         * Zero-pads each part: year to four digits and the others to two, separated by slashes, a
         * space and colons; hour 9, minute 5 and sec 7 give "09:05:07" after the date.
         */
        public String getData() {
            String date = String.format("%04d/%02d/%02d %02d:%02d:%02d", year, month, day, hour, minute, sec);

            return date;
        }
        /**
         * Package-private, so only code in com.ixderia.welsen.network can create entries.
         */
        BBRecList(int mFid, int mEid, int mEventid,
                  int mYear, int mMonth, int mDay,
                  int mHour, int mMinute, int mSec) {
            this.fid = mFid;
            this.eid = mEid;
            this.eventid = mEventid;
            this.year = mYear;
            this.month = mMonth;
            this.day = mDay;
            this.hour = mHour;
            this.minute = mMinute;
            this.sec = mSec;
            this.maxch = 1;
        }

        /**
         * Same as the nine-argument constructor, except that maxch comes from the caller instead
         * of defaulting to 1.
         */
        BBRecList(int mFid, int mEid, int mEventid,
                  int mYear, int mMonth, int mDay,
                  int mHour, int mMinute, int mSec, int mMaxch) {
            this.fid = mFid;
            this.eid = mEid;
            this.eventid = mEventid;
            this.year = mYear;
            this.month = mMonth;
            this.day = mDay;
            this.hour = mHour;
            this.minute = mMinute;
            this.sec = mSec;
            this.maxch = mMaxch;
        }

        /**
         * Same padded parts as getData, but joined with hyphens and one underscore, so the text
         * has no slash or colon; hour 9, minute 5 and sec 7 end it with "_09-05-07".
         */
        public String getAviFileName() {
            String date = String.format("%04d-%02d-%02d_%02d-%02d-%02d", year, month, day, hour, minute, sec);

            return date;
        }

        public int getFid() {
            return fid;
        }

        public int getEid() {
            return eid;
        }

        /**
         * Returns eventid, not eid, which has its own getter, getEid.
         */
        public int getEvent() {
            return eventid;
        }

        public int getMaxch() {
            return maxch;
        }
    }
}
