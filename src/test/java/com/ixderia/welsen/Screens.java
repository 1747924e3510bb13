package com.ixderia.welsen;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The screens a test opens, ended through their lifecycle (pause, stop, destroy, as Android does when
 * a screen closes), and the app threads started meanwhile, awaited so that none reaches the next test.
 * A test whose teardown stops stand-ins calls close() first, as the app's screens close before the box goes.
 */
final class Screens extends ExternalResource {
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<ActivityController<? extends Activity>>();
	private Set<Thread> before;

	@Override
	protected void before() {
		before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
	}

	<T extends Activity> T open(Class<T> screen) {
		return open(screen, null);
	}

	<T extends Activity> T open(Class<T> screen, Intent intent) {
		return start(screen, intent).get();
	}

	/** Opens a screen and hands back its controller, for a test that moves it through more of its lifecycle. */
	<T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
		opened.add(controller);
		return controller.setup();
	}

	/** Ends every screen opened, newest first. */
	void close() {
		for (int i = opened.size() - 1; i >= 0; i--) {
			opened.remove(i).close();
		}
	}

	@Override
	protected void after() {
		close();
		List<Thread> left = appThreads();
		for (Thread t : left) {
			if (t instanceof ViewThread) {	// the app leaves its decoder threads to the process's end
				((ViewThread) t).stopThread();
				((ViewThread) t).resumeThread();
			} else if (!t.getClass().getName().equals("java.util.TimerThread")) {
				t.interrupt();	// wakes the polling loops, whose flags the screens cleared
			}
		}
		long end = System.currentTimeMillis() + 60000;	// a ceiling: the app's own waits (a Wi-Fi join polls 20 s) end well before
		for (Thread t : left) {
			try {
				t.join(Math.max(1, end - System.currentTimeMillis()));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		left = appThreads();
		assertTrue("app threads still running: " + left, left.isEmpty());
	}

	/** The app's threads and timers started since the test began that still run. */
	private List<Thread> appThreads() {
		List<Thread> threads = new ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			String name = t.getClass().getName();
			if (t.isAlive() && !before.contains(t) && (name.equals("java.util.TimerThread")
					|| name.startsWith("com.ixderia.welsen.") && !name.startsWith("com.ixderia.welsen.stubs."))) {
				threads.add(t);
			}
		}
		return threads;
	}
}
