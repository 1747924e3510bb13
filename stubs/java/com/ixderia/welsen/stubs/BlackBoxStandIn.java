/*
 * STAND-IN, not part of the app: the black box (car DVR, model WS_6000HD) for local runs and tests.
 * A small TCP server on the address in welsen.dvr.host (127.0.0.1 when unset), written from the app's own side of the protocol (network/ManagerSocket,
 * SocketClient, Protocol, ProtocolDefine). The manager port (Globals.DEFAULT_DVR_PORT, 9091) serves the
 * greeting, every login, the device info, clock, setup, recordings list and playback, ping and firmware
 * upload; the next port (9092) serves the live stream that network/StreamSocket reads. It keeps real state:
 * the registered client, the password (factory "1619", changed by 300), one client at a time, its
 * configuration, clock, recording on/off, the recordings made at its start and the firmware it received.
 * Its video is H.264 (jcodec's H264Encoder) encoded at start from pictures it draws, each channel and
 * recording distinct. The app reaches it through that same system property.
 * Run alone: main() starts it; each line typed on stdin presses the box's register button.
 */
package com.ixderia.welsen.stubs;

import com.ixderia.welsen.Globals;
import com.ixderia.welsen.network.ProtocolDefine;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

public class BlackBoxStandIn {
	public static final String HOST = System.getProperty("welsen.dvr.host", "127.0.0.1");
	public static final int MANAGER_PORT = Integer.parseInt(Globals.DEFAULT_DVR_PORT);
	public static final int STREAM_PORT = MANAGER_PORT + 1;	// as SocketClient.connection
	public static final String MODEL = "WS_6000HD";
	public static final String FWPREFIX = "WS6000HD";
	public static final String FACTORY_PASSWORD = "1619";	// what the app sends while changepwd is 0

	static final int W = 320, H = 240, FRAMES = 30, KEY = 10, FPS = 10;
	/* A recording is 30 s long, as a real box's are (a test may set another length), its pictures the sequence's FRAMES over again. */
	static final int REC_FRAMES = 300;
	private volatile int recFrames = REC_FRAMES, lastGoto = -1;
	private static final int OLD_LOGIN = ProtocolDefine.DVRP_LOGIN;	// greeting func, echoed by pre-1.2 logins

	/* Pictures are drawn once per JVM: [kind][frame] = one Annex-B access unit. Kind 0/1 = live front/rear,
	 * 2 + 2 * recording + channel = recordings. */
	private static final byte[][][] VIDEO = new byte[2 + 2 * 5][][];

	private final Map<String, String> config = new LinkedHashMap<String, String>();
	private final List<int[]> recs = new ArrayList<int[]>();	// fid, eid, event, maxch, kind
	private final List<Calendar> recTimes = new ArrayList<Calendar>();
	private volatile String password = FACTORY_PASSWORD;
	private volatile String version = "2.0.0.0";
	private volatile boolean registered, buttonPressed, screenOff, recording = true;
	private volatile long clockOffset = -365L * 24 * 3600 * 1000;	// a year behind until the app sets it
	private volatile int frameRate;
	private volatile byte[] firmware;
	private volatile String firmwareName;
	private Object client;		// the session holding the box (live or setup), one at a time
	private Socket streamClient;
	private ServerSocket manager, stream;
	private final List<Socket> open = new ArrayList<Socket>();

	public BlackBoxStandIn() {
		String[] keys = { "ch0_resolution=1", "ch1_resolution=0", "ch0_normal_frame=5", "ch1_normal_frame=3",
				"ch0_event_frame=5", "ch1_event_frame=3", "ch0_adjust_brightness=1", "ch1_adjust_brightness=1",
				"audio_input=1", "recycle=1", "use_event_buzzer=1", "gmt=30", "auto_reboot=disable", "speaker=1",
				"event_filter_emergency=1", "event_filter_impact=1", "event_filter_parking=1", "event_filter_motion=0",
				"post_alarm=10", "parking_sensitivity=1", "gsensor_sensitivity=1", "event_capacity=30",
				"car_info=CAR0001", "driver_info=DRIVER", "serial_info=SN0001", "user_time_set=disable",
				"use_summertime=0", "sleep_voltage=2", "wakeup_voltage=2", "use_lbp=1" };
		for (String kv : keys)
			config.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
		// recordings made at start, newest first: fid, eid, event kind (0 normal, 2 impact, 9 parking), channels
		int[][] made = { { 5, 0, 0, 2 }, { 4, 2, 2, 2 }, { 3, 0, 0, 1 }, { 2, 1, 9, 1 }, { 1, 0, 0, 2 } };
		for (int i = 0; i < made.length; i++) {
			recs.add(new int[] { made[i][0], made[i][1], made[i][2], made[i][3], 2 + 2 * i });
			Calendar c = Calendar.getInstance();
			c.add(Calendar.MINUTE, -5 - 10 * i);
			recTimes.add(c);
		}
	}

	public void start() throws IOException {
		manager = listen(MANAGER_PORT);
		stream = listen(STREAM_PORT);
		daemon(() -> accept(manager, true));
		daemon(() -> accept(stream, false));
		daemon(() -> {	// encode every picture the box holds now, so playback does not wait later
			for (int k = 0; k < VIDEO.length; k++)
				if (k < 2 || recs.get((k - 2) / 2)[3] > (k - 2) % 2)
					video(k);
		});
	}

	/** Closes both ports and every connection still open. */
	public void stop() throws IOException {
		manager.close();
		stream.close();
		synchronized (open) {
			for (Socket s : open)
				s.close();
		}
	}

	public void pressRegisterButton() { buttonPressed = true; }
	public boolean isRegistered() { return registered; }
	public void setRegistered(boolean value) { registered = value; }
	public void setScreenOff(boolean value) { screenOff = value; }
	public String password() { return password; }
	public String config(String key) { synchronized (config) { return config.get(key); } }
	public boolean isRecording() { return recording; }
	public int frameRate() { return frameRate; }
	public byte[] firmware() { return firmware; }
	public void setRecordingFrames(int frames) { recFrames = frames; }
	public int lastGoto() { return lastGoto; }	// the frame the last GOTO started at, -1 before one
	public String firmwareName() { return firmwareName; }

	public static void main(String[] args) throws Exception {
		BlackBoxStandIn box = new BlackBoxStandIn();
		box.start();
		System.out.println("Black box stand-in on " + HOST + ":" + MANAGER_PORT + "/" + STREAM_PORT
				+ "; type a line to press its register button");
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		while (console.readLine() != null)
			box.pressRegisterButton();
		Thread.currentThread().join();
	}

	private static ServerSocket listen(int port) throws IOException {
		ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(InetAddress.getByName(HOST), port));
		return s;
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private void accept(ServerSocket server, boolean isManager) {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				s.setTcpNoDelay(true);
				synchronized (open) {
					open.add(s);
				}
				daemon(() -> {
					try {
						if (isManager)
							new Session(s).run();
						else
							live(s);
					} catch (Exception e) {
						// the app closed the connection or broke the protocol: the session ends
					} finally {
						try { s.close(); } catch (IOException e) { }
						synchronized (open) {
							open.remove(s);
						}
					}
				});
			} catch (IOException e) {
				return;
			}
		}
	}

	private synchronized boolean take(Object session) {
		if (client != null && client != session)
			return false;
		client = session;
		return true;
	}

	private synchronized void release(Object session) {
		if (client == session)
			client = null;
	}

	private synchronized boolean busy(Object session) {
		return client != null && client != session;
	}

	public long clock() {	// the box's clock, set by 300 systemtime=
		return System.currentTimeMillis() + clockOffset;
	}

	private String deviceInfo(boolean list) {
		return "model=" + MODEL + "\nver=" + version + "\nmaxch=2\n" + (list
				? "changepwd=" + (FACTORY_PASSWORD.equals(password) ? 0 : 1) + "\naccept_client=0\n"
				: "event_folder=1\n") + "fwprefix=" + FWPREFIX;
	}

	private String configText() {
		StringBuilder b = new StringBuilder();
		synchronized (config) {
			for (Map.Entry<String, String> e : config.entrySet())
				b.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		}
		return b + "max_ch=2\nver=" + version + "\nfwprefix=" + FWPREFIX + "\nvideomode=1080p@30:720p@30,720p@30";
	}

	private static boolean newer(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < 4; i++)
			if (Integer.parseInt(x[i]) != Integer.parseInt(y[i]))
				return Integer.parseInt(x[i]) > Integer.parseInt(y[i]);
		return false;
	}

	/** One connection to the manager port: greeting, login, then requests until the app closes it. */
	private class Session {
		final DataInputStream in;
		final DataOutputStream out;
		boolean authed;
		int[] rec;			// selected recording
		int pos, channel;	// next frame to play, channel played
		volatile boolean playing;
		Thread player;

		Session(Socket s) throws IOException {
			in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
		}

		void run() throws Exception {
			try {
				sync(OLD_LOGIN, 0);
				if (in.readInt() != 2)
					return;
				if (login(in.readInt()))
					for (;;)
						request(in.readInt(), in.readInt());
			} finally {
				stopPlaying();
				release(this);
			}
		}

		boolean login(int code) throws Exception {
			boolean list = code == 307, live = code == 315 || code == OLD_LOGIN, setup = code == 313 || code == 309;
			if (!list && !live && !setup && code != 308 && code != 314 && code != 317 && code != 306)
				return false;
			String pw = "";
			if (code != 317 && code != 306) {	// id, then password
				str();
				pw = str();
			}
			boolean oldLogin = code == OLD_LOGIN || code == 309;	// these still send the password
			int p = screenOff ? -80 : busy(this) ? (list ? -70 : -30)
					: code == 308 ? (pw.equals(password) ? 0 : -1)		// old register: old password checked
					: list || code == 314 || registered && (!oldLogin || pw.equals(password)) ? 0 : -50;
			if (p == 0 && (live || setup || code == 306) && !take(this))
				p = -30;
			if (code == 314) {		// register: answered only once the box's button is pressed (the app waits 20 s)
				for (int i = 0; p == 0 && !buttonPressed && i < 200; i++)
					Thread.sleep(100);
				if (p < 0 || !buttonPressed)
					return false;
				buttonPressed = false;
				registered = true;
			}
			authed = p == 0;
			sync(code, p);
			if (p < 0 && code != 308)	// 308: the app goes on to 300, which then fails
				return false;
			if (list || live) {
				text(deviceInfo(list));
				frameRate = intLE();	// version >= 1.0.3: the app sends front fps * 100 + rear fps
				if (list) {
					byte[] pic = thumbnail();
					intLE(pic.length);
					out.write(pic);
					out.flush();
					if (intLE() != pic.length)
						return false;
				}
			} else if (setup) {
				text(configText());
			} else if (code == 306) {
				upload();
				return false;
			}
			return true;
		}

		void request(int func, int param) throws Exception {
			if (func != 305)
				stopPlaying();
			if (func == 2)		// the app's 310 (OK) / 311 (FAIL) after a transfer
				return;
			if (func == 305) {
				play(str());
				return;
			}
			boolean known = func == 269 || func >= 300 && func <= 304 || func == 312 || func == 318;
			boolean ok = known && (func != 300 || authed);
			sync(func, ok ? 0 : -1);
			if (!ok)
				return;
			String arg = str();
			if (func == 269) {
				out.write(1);
			} else if (func == 300) {
				if (arg.startsWith("systemtime=")) {
					clockOffset = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(arg.substring(11)).getTime()
							- System.currentTimeMillis();
				} else {
					password = arg;
					registered = true;
				}
				intLE(0);
			} else if (func == 301) {
				byte[] b = configText().getBytes("US-ASCII");
				intLE(b.length);
				out.write(b);
			} else if (func == 302) {
				synchronized (config) {
					for (String line : arg.split("\n")) {
						int eq = line.indexOf('=');
						if (eq > 0 && config.containsKey(line.substring(0, eq)))
							config.put(line.substring(0, eq), line.substring(eq + 1));
					}
				}
				intLE(arg.length());
			} else if (func == 303) {
				list(arg.split(","));
			} else if (func == 304) {
				String[] a = arg.split(",");
				rec = null;
				for (int[] r : recs)
					if (r[0] == Integer.parseInt(a[0]) && r[1] == Integer.parseInt(a[1]))
						rec = r;
				pos = 0;
				channel = 0;
				intLE(rec == null ? -1 : recFrames);
			} else {	// 312, 318: recording paused while the app browses and plays
				recording = !"rec_stop".equals(arg);
				intLE(0);
			}
			out.flush();
		}

		/** 303: "fid,eid,R,count,normal|event"; fid -1 = first page, else the page starts at that entry. */
		void list(String[] a) throws IOException {
			boolean event = "event".equals(a[4]);
			List<Integer> hits = new ArrayList<Integer>();
			boolean from = "-1".equals(a[0]);
			for (int i = 0; i < recs.size(); i++) {
				int[] r = recs.get(i);
				from |= r[0] == Integer.parseInt(a[0]) && r[1] == Integer.parseInt(a[1]);
				if (from && (r[2] != 0) == event && hits.size() < Integer.parseInt(a[3]))
					hits.add(i);
			}
			intLE(hits.size());
			for (int i : hits) {
				int[] r = recs.get(i);
				String e = String.format("%08d,%08d,%04d,%tY/%<tm/%<td %<tH:%<tM:%<tS,%03d", r[0], r[1], r[2],
						recTimes.get(i), recFrames / FPS) + (r[3] == 2 ? ",02" : "");
				byte[] b = e.getBytes("US-ASCII");
				intLE(b.length);	// 46 bytes, 49 with the channel count
				out.write(b);
			}
		}

		/** 305: lines GOTO n / PLAY 0|1|2 / CH flags; PLAY 0 is answered -20, the end of the file -1. */
		void play(String cmds) throws Exception {
			stopPlaying();
			int mode = -1, at = pos, ch = channel;
			boolean jump = false;
			for (String line : cmds.split("\n")) {
				String[] kv = line.trim().split(" ");
				if (kv.length == 2 && kv[0].equals("GOTO")) {
					at = Integer.parseInt(kv[1]);
					jump = true;
				}
				else if (kv.length == 2 && kv[0].equals("PLAY"))
					mode = Integer.parseInt(kv[1]);
				else if (kv.length == 2 && kv[0].equals("CH"))
					ch = (Integer.parseInt(kv[1]) & 2) != 0 && rec != null && rec[3] == 2 ? 1 : 0;
			}
			if (jump || ch != channel)	// a jump or another camera starts at a key frame
				at = Math.max(0, Math.min(at, recFrames - 1)) / KEY * KEY;
			pos = at;
			if (jump)
				lastGoto = at;
			channel = ch;
			if (mode == 0) {
				synchronized (out) {
					intLE(-20);
					out.flush();
				}
			} else if (mode > 0 && rec != null) {
				final byte[][] frames = video(rec[4] + channel);
				final boolean paced = mode == 1;
				playing = true;
				player = new Thread(() -> {
					try {
						while (playing && pos < recFrames) {
							ByteBuffer h = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
							h.putInt(pos).putInt(frames[pos % FRAMES].length).putInt(pos % KEY == 0 ? 0 : 1).putInt(W).putInt(H)
									.putInt(channel).putLong(pos * 1000L / FPS).putInt(pos);
							synchronized (out) {
								out.write(h.array());	// INT(frame index) + CFS_FRAME (44) ...
								out.write(frames[pos % FRAMES]);	// ... + payload
								out.flush();
							}
							pos++;
							if (paced)	// twice real time; the app shows frames by their msec
								Thread.sleep(500 / FPS);
						}
						if (playing) {
							synchronized (out) {
								intLE(-1);
								out.flush();
							}
						}
					} catch (Exception e) {
						// connection gone
					}
					playing = false;
				});
				player.setDaemon(true);
				player.start();
			}
		}

		void stopPlaying() throws InterruptedException {
			playing = false;
			if (player != null)
				player.join();
			player = null;
		}

		/** 306: version/filename/model (model must be this fwprefix, version newer), then the file and its MD5 text. */
		void upload() throws Exception {
			Map<String, String> info = new LinkedHashMap<String, String>();
			for (String line : str().split("\n"))
				if (line.indexOf('=') > 0)
					info.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
			String ver = info.get("version");
			int r = !FWPREFIX.equals(info.get("model")) ? -30
					: ver == null || !ver.matches("\\d+\\.\\d+\\.\\d+\\.\\d+") || !newer(ver, version) ? -10 : 0;
			intLE(r);
			out.flush();
			if (r < 0)
				return;
			byte[] file = new byte[intLE()];
			in.readFully(file);
			intLE(file.length);
			out.flush();
			byte[] md5 = new byte[intLE()];
			in.readFully(md5);
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(file))
				hex.append(String.format("%02x", b));
			boolean ok = new String(md5, "US-ASCII").toLowerCase().contains(hex);
			if (ok) {	// sizes and MD5 check out: the box keeps the file, and installs it on the app's 310
				firmware = file;
				firmwareName = info.get("filename");
			}
			intLE(ok ? md5.length : -1);
			out.flush();
			if (ok && in.readInt() == 2 && in.readInt() == 310)
				version = ver;
		}

		void sync(int func, int param) throws IOException {
			out.writeInt(func);		// SYNCPK: big-endian
			out.writeInt(param);
			out.flush();
		}

		int intLE() throws IOException {
			return Integer.reverseBytes(in.readInt());
		}

		void intLE(int v) throws IOException {
			out.writeInt(Integer.reverseBytes(v));
		}

		String str() throws IOException {
			byte[] b = new byte[intLE()];
			in.readFully(b);
			return new String(b, "US-ASCII");
		}

		/** A text block: INT(len + 1), the text, NUL; the app echoes the INT. */
		void text(String t) throws IOException {
			byte[] b = (t + '\0').getBytes("US-ASCII");
			intLE(b.length);
			out.write(b);
			out.flush();
			if (intLE() != b.length)
				throw new IOException("text not acknowledged");
		}
	}

	/** The stream port: SYNC(0x108, 1 << channel) starts or switches, SYNC(0x10A, 0) stops. */
	private void live(Socket s) throws Exception {
		synchronized (this) {
			if (streamClient != null)
				return;
			streamClient = s;
		}
		DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
		AtomicInteger selected = new AtomicInteger(-1);	// channel being sent, -1 none
		Thread writer = new Thread(() -> {
			try {
				int id = 0, ch = -1, i = 0;
				while (!s.isClosed()) {
					if (selected.get() != ch) {	// a new STARTCAP begins with a key frame
						ch = selected.get();
						i = 0;
					}
					if (ch < 0) {
						Thread.sleep(20);
						continue;
					}
					byte[] f = video(ch)[i % FRAMES];
					boolean key = i % KEY == 0;
					ByteBuffer h = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
					h.putInt(36 + f.length).putInt(f.length).putInt(key ? 0 : 1).putInt(ch).putLong(clock())
							.putShort((short) W).putShort((short) H).putInt(id).putInt(key ? -1 : id - 1).putInt(6);
					out.write(h.array());	// INT(n) + VIDEO_FRAME_HDR (36) + payload
					out.write(f);
					out.flush();
					id++;
					i++;
					int fps = ch == 0 ? frameRate / 100 : frameRate % 100;
					Thread.sleep(1000 / (fps > 0 && fps <= 30 ? fps : FPS));
				}
			} catch (Exception e) {
				// connection gone
			}
		});
		writer.setDaemon(true);
		writer.start();
		try {
			for (;;) {
				int func = in.readInt(), param = in.readInt();
				if (func == ProtocolDefine.DVRP_STARTCAP)
					selected.set((param & 2) != 0 ? 1 : 0);
				else if (func == ProtocolDefine.DVRP_STOPCAP)
					break;
			}
		} finally {
			s.close();
			writer.join();
			synchronized (this) {
				streamClient = null;
			}
		}
	}

	/** The access units of one picture sequence, encoded on first use (kind: see VIDEO). */
	static byte[][] video(int kind) {
		synchronized (VIDEO) {
			if (VIDEO[kind] == null) {
				H264Encoder enc = H264Encoder.createH264Encoder();
				enc.setKeyInterval(KEY);
				Picture p = Picture.create(W, H, ColorSpace.YUV420J);
				ByteBuffer buf = ByteBuffer.allocate(enc.estimateBufferSize(p));
				byte[][] frames = new byte[FRAMES][];
				for (int f = 0; f < FRAMES; f++) {
					int[] rgb = draw(kind, f);
					for (int y = 0; y < H; y++)
						for (int x = 0; x < W; x++) {
							int c = rgb[y * W + x], r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
							p.getPlaneData(0)[y * W + x] = (byte) ((299 * r + 587 * g + 114 * b) / 1000 - 128);
							if (x % 2 == 0 && y % 2 == 0) {	// YUV 4:2:0, full range, values stored minus 128
								int i = y / 2 * (W / 2) + x / 2;
								p.getPlaneData(1)[i] = (byte) ((-169 * r - 331 * g + 500 * b) / 1000);
								p.getPlaneData(2)[i] = (byte) ((500 * r - 419 * g - 81 * b) / 1000);
							}
						}
					buf.clear();
					VideoEncoder.EncodedFrame e = enc.encodeFrame(p, buf);
					ByteBuffer d = e.getData();
					frames[f] = new byte[d.remaining()];
					d.get(frames[f]);
				}
				VIDEO[kind] = frames;
			}
			return VIDEO[kind];
		}
	}

	/** Picture f of a sequence: its own colour, kind + 1 marks top left, a moving square, a progress bar. */
	static int[] draw(int kind, int f) {
		int[] rgb = new int[W * H];
		int bg = java.awt.Color.HSBtoRGB(kind / (float) VIDEO.length, 0.7f, 0.6f) & 0xffffff;
		int sq = 16 + f * (W - 80) / (FRAMES - 1);
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++) {
				boolean mark = y >= 8 && y < 32 && x >= 8 && x < 8 + 12 * (kind + 1) && (x - 8) % 12 < 6;
				boolean square = y >= 96 && y < 144 && x >= sq && x < sq + 48;
				boolean bar = y >= H - 16 && y < H - 8 && x < (f + 1) * W / FRAMES;
				rgb[y * W + x] = mark ? 0x101010 : square || bar ? 0xf0f0f0 : bg;
			}
		return rgb;
	}

	/** The still the box sends after the device info: the live front picture as JPEG. */
	static byte[] thumbnail() throws IOException {
		BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, W, H, draw(0, 0), 0, W);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", b);
		return b.toByteArray();
	}
}
