/*
 * Drives ManagerSocket sessions against a BlackBoxStandIn that startBox creates fresh for each
 * test, then checks the box through its accessors. The tests cover registration, login, the
 * recording lists, setup writes, firmware upload and refused logins. Each session comes from
 * socket(), which records it so stopBox() can disconnect it before the box stops. Box state does
 * not carry between tests, but DataManager's singleton does.
 */
package com.ixderia.welsen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixderia.welsen.network.ManagerSocket;
import com.ixderia.welsen.network.Protocol;
import com.ixderia.welsen.stubs.BlackBoxStandIn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J3, J5, J9, J12 and J15 through network.ManagerSocket against the black-box stand-in (welsen.dvr.host = 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class BlackBoxJobsTest {
	private static final String FW = "WS6000HD_2.1.0.0.bin";
	/**
	 * Replaced in startBox for each test, so registration, password and config begin from the
	 * box's defaults every time.
	 */
	private BlackBoxStandIn box;
	/**
	 * Every session a test opened, including ones it already disconnected itself; stopBox calls
	 * disconnection on each of them.
	 */
	private final List<ManagerSocket> sockets = new ArrayList<ManagerSocket>();

	@Before
	public void startBox() throws Exception {
		box = new BlackBoxStandIn();
		box.start();
	}

	@After
	public void stopBox() throws Exception {
		// Sessions are disconnected first, and only then is the box stopped.
		for (ManagerSocket s : sockets) {
			s.disconnection();
		}
		box.stop();
	}

	/** A session built the way WifiApManager builds them. */
	private ManagerSocket socket(String password) {
		// Only host, port, user and password are set. The password may be null for the calls made
		// before the box has one.
		Protocol.DVRPC dvrPC = new Protocol.DVRPC();
		dvrPC.getParam().setIpaddr(Globals.DVR_HOST);
		dvrPC.getParam().setPort(Globals.DEFAULT_DVR_PORT);
		dvrPC.getParam().setUserid("admin");
		dvrPC.getParam().setPasswd(password);
		ManagerSocket s = new ManagerSocket(dvrPC);
		sockets.add(s);
		return s;
	}

	/**
	 * Builds a fresh entry on each call, so nothing one call writes into an entry reaches the next
	 * call.
	 */
	private static ArrayAdapters.BBListInfo entry() {
		return new ArrayAdapters.BBListInfo("WS_6000HD", "SN0001", "000000", 0, true, "WS_6000HD_0001", 0,
				new Protocol.VERSION_INFO(2, 0, 0, 0), "WS6000HD", 1);
	}

	@Test
	public void registerReadsTheBoxThenButtonAndPasswordRegisterIt() {
		Protocol.BBSEARCHLIST info = new Protocol.BBSEARCHLIST();
		// connectlist needs no password. It reads the model and the change-password flag, and that
		// flag (0) is passed on to connectpass below.
		assertEquals(0, socket(null).connectlist(info));
		assertEquals("WS_6000HD", info.getModel());
		assertEquals(0, info.getChangepwd());

		// The button is pressed before connectpassEx, which then returns 0 and leaves the box
		// registered.
		box.pressRegisterButton();
		assertEquals(0, socket(null).connectpassEx());
		assertTrue(box.isRegistered());
		// The new password is sent with an empty old one, and the box must then hold "4321".
		assertEquals(0, socket(null).connectpass(info.getChangepwd(), "", "4321"));
		assertEquals("4321", box.password());
	}

	@Test
	public void connectLogsInReadsTheBoxAndKeepsTheSessionInStep() {
		box.setRegistered(true);
		// connect sends the box the frame rate held in DataManager; box.frameRate() reads it back
		// below.
		DataManager.getInstance().set_frame_rate(1020);
		ArrayAdapters.BBListInfo bb = entry();
		ManagerSocket s = socket("000000");
		assertEquals(0, s.connect(bb));
		assertEquals("WS6000HD", bb.fwprefix);
		assertEquals(1020, box.frameRate());
		// A 5000 ms tolerance between the box's clock and the phone's clock.
		assertTrue(Math.abs(box.clock() - System.currentTimeMillis()) < 5000);	// set to the phone's time
		assertEquals(0, s.sendPingCommand());
	}

	@Test
	public void listGivesRecordingsOfTheChosenKindPageByPage() {
		box.setRegistered(true);
		ManagerSocket s = socket("000000");
		assertEquals(0, s.connect(entry()));
		s.bb_SetRec(true);
		assertFalse(box.isRecording());
		// The list kind is chosen before the first page. "normal" gives three recordings, all on
		// the first page, so bb_GetNextRecList returns 0; "event" gives two.
		s.setGetListEvent("normal");
		assertEquals(3, s.bb_GetFirstRecList());
		// Entry 0 has fid 5 and two channels; entry 1 has one channel.
		assertEquals(5, s.bb_GetRecfid(0));
		assertEquals(2, s.bb_GetRecmaxch(0));
		assertEquals(1, s.bb_GetRecmaxch(1));
		assertEquals(0, s.bb_GetNextRecList());
		s.setGetListEvent("event");
		assertEquals(2, s.bb_GetFirstRecList());
		assertEquals(2, s.bb_GetRecEventId(0));
	}

	@Test
	public void setupChangeIsWhatTheNextSetupLoginReadsBack() {
		box.setRegistered(true);
		ManagerSocket s = socket("000000");
		// connectsetup loads the box's setup into DataManager's BBSETUP. The test edits that
		// object in place and sends it back with setsetup.
		assertEquals(0, s.connectsetup(entry()));
		Protocol.BBSETUP setup = DataManager.getInstance().getBBSetup();
		assertEquals("CAR0001", setup.get_car_info());
		setup.set_car_info("CAR0002");
		setup.set_gsensor_sensitivity(0);
		// Afterwards the box's config holds "2" for gsensor_sensitivity, while the next setup
		// login reads 0 back, as the asserts below require.
		assertEquals(0, s.setsetup(setup, 2));
		s.disconnection();

		// A new session, so the values read back come from the box and not from this session's
		// copy.
		assertEquals(0, socket("000000").connectsetup(entry()));
		assertEquals("CAR0002", DataManager.getInstance().getBBSetup().get_car_info());
		assertEquals(0, DataManager.getInstance().getBBSetup().get_gsensor_sensitivity());
		assertEquals("2", box.config("gsensor_sensitivity"));
	}

	@Test
	public void aSessionThatReadTheSetupLogsInAgain() {
		box.setRegistered(true);
		ManagerSocket s = socket("000000");
		assertEquals(0, s.connectsetup(entry()));
		s.disconnection();
		// The same ManagerSocket, once disconnected, must log in again.
		assertEquals(0, s.connectsetup(entry()));
	}

	@Test
	public void firmwareUploadHandsTheBoxTheFile() throws Exception {
		box.setRegistered(true);
		// The firmware and its .txt file are copied into APP_GET_ABSOLUTE_PATH before
		// connectupdate runs; afterwards the box must hold the same bytes under the same name.
		File served = new File("stubs/ftp/BlackBox/WS6000HD");
		new File(Globals.APP_GET_ABSOLUTE_PATH).mkdirs();
		for (String name : new String[] { FW, FW + ".txt" }) {
			Files.copy(new File(served, name).toPath(), new File(Globals.APP_GET_ABSOLUTE_PATH + name).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
		Protocol.BBUPDATE update = new Protocol.BBUPDATE("2.1.0.0", FW, "WS6000HD");
		assertEquals(0, socket(null).connectupdate(update, entry()));
		assertArrayEquals(Files.readAllBytes(new File(served, FW).toPath()), box.firmware());
		assertEquals(FW, box.firmwareName());
	}

	@Test
	public void loginsAnswerNotRegisteredWrongOldPasswordAnotherClientAndScreenOff() {
		ArrayAdapters.BBListInfo bb = entry();
		// While the box is unregistered, connect returns -50. A connectpass with a wrong old
		// password returns -5 and leaves the factory password in place.
		assertEquals(-50, socket("000000").connect(bb));
		assertEquals(-5, socket(null).connectpass(1, "9999", "1234"));
		assertEquals(BlackBoxStandIn.FACTORY_PASSWORD, box.password());

		box.setRegistered(true);
		// This connect session is never disconnected here, so while it stays open connectsetup
		// gets -30 and connectlist gets 2.
		assertEquals(0, socket("000000").connect(bb));
		assertEquals(-30, socket("000000").connectsetup(bb));
		assertEquals(2, socket(null).connectlist(new Protocol.BBSEARCHLIST()));
		box.setScreenOff(true);
		// With the screen off, connectcheck returns -80.
		assertEquals(-80, socket(null).connectcheck(bb));
	}
}
