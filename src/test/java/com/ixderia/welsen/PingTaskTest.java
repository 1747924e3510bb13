package com.ixderia.welsen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PingTask reading ping's output lines from its pipe and reporting each one's time in ms. */
@RunWith(RobolectricTestRunner.class)
public class PingTaskTest {
	private final PingTask ping = new PingTask();
	private final List<Integer> reported = new ArrayList<Integer>();

	@Before
	public void pipe() {
		ping.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				reported.add(msg.arg1);
			}
		});
		ping.onPreExecute();
	}

	@Test
	public void everyReplyIsReported() throws Exception {
		read("64 bytes from 127.0.0.1: icmp_seq=1 ttl=64 time=12.3 ms\n64 bytes from 127.0.0.1: icmp_seq=2 ttl=64 time=20.1 ms\n");

		assertEquals(Arrays.asList(12, 20), reported);
	}

	@Test
	public void theStatisticsLineIsNoReply() throws Exception {
		read("1 packets transmitted, 1 received, 0% packet loss, time 0ms\nrtt min/avg/max/mdev = 12.300/12.300/12.300/0.000 ms\n");

		assertEquals(Arrays.asList(-1, -1), reported);
	}

	/** Ping's output as doInBackground copies it into the pipe, then the progress step that reads it. */
	private void read(String output) throws Exception {
		ping.outputStream.write(output.getBytes());
		ping.onProgressUpdate();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
