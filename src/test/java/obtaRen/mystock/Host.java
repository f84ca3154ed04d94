/*
 * Gives the tests what a device would provide: launching the launcher activity, running the main
 * looper and background threads in real time, finding views and Timer threads, and a start() that
 * must run before any activity is built. start() brings up QuoteServer, reports Wi-Fi and bumps a
 * process number. Its AsyncTask executor tags each task's pool thread with that number, and
 * RealSleep ends a task whose number is stale. The other shadows deliver package sizes on a new
 * thread, report app traffic from a settable count and make off-main sleeps block.
 */
package obtaRen.mystock;

import android.app.Activity;
import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowTrafficStats;

import quoteserver.QuoteServer;

/**
 * The host's part of running the app under Robolectric, not the app's: what a device gives an app
 * and this host does not. The shadows are registered in robolectric.properties.
 */
public final class Host {

	/** One app process per start: tasks of an earlier start end at their next sleep, as with a killed process. */
	private static volatile int process;
	/**
	 * The number of the start whose task runs on this thread; empty on threads that are not
	 * running such a task.
	 */
	private static final ThreadLocal<Integer> taskProcess = new ThreadLocal<Integer>();

	private Host() {
	}

	/** Starts the app from its launcher activity, as a user does, with the host's part in place. */
	public static Activity launch() throws Exception {
		// start() runs first, so the executor and network state are in place before onCreate
		// queues work.
		start();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("obtaRen.mystock");
		// The launcher class is taken from the launch intent and loaded by name. setup() takes it
		// through create, start, resume and visible.
		return Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
	}

	/** Lets the app's looper and background tasks run for ms milliseconds of real time. */
	public static void run(long ms) throws InterruptedException {
		// Each pass sleeps 50 ms and then drains the main looper. Background threads thus get real
		// time while posted results run on the test thread; run(100) makes about two passes.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The view under v whose text is text, as a user finds it on screen. */
	public static View find(View v, String text) {
		// Depth first: the first exact match in tree order wins, and null comes back when no
		// TextView has that text.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	/** The live java.util.Timer threads ("Timer-N"), to tell those an action starts. */
	public static Set<Thread> timers() {
		// A snapshot by thread name. Callers compare two snapshots to see which timers an action
		// started or left running.
		Set<Thread> t = new HashSet<Thread>();
		for (Thread th : Thread.getAllStackTraces().keySet())
			if (th.getName().startsWith("Timer-"))
				t.add(th);
		return t;
	}

	/** Starts the quote stand-in server (the proxy setting points at it) and applies the platform's executor rule. */
	public static void start() throws java.io.IOException {
		QuoteServer.start();
		// The simulated device is on Wi-Fi.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Each start gets a new number; tasks tagged with an older number end at their next
		// SystemClock.sleep.
		final int current = ++process;
		// ActivityThread gives apps targeting SDK 12 or lower the pool executor; this host doesn't.
		AsyncTask.setDefaultExecutor(new Executor() {
			public void execute(final Runnable task) {
				AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
					public void run() {
						taskProcess.set(current);
						try {
							task.run();
						} finally {
							taskProcess.remove();
						}
					}
				});
			}
		});
	}

	/**
	 * An Error rather than an Exception, so handlers that catch only Exception let it pass and the
	 * task unwinds.
	 */
	static class ProcessEnded extends Error {
	}

	/** SDK 35's LocalActivityManager asks the sandbox authority, which needs a system context the host lacks. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
			isInAndroidSdk = false, minSdk = 35)
	public static class SandboxAuthority {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// No intent counts as a sandbox activity intent.
			return false;
		}
	}

	/** On a device the package-size answer comes on a binder thread; the host posts it to the main looper. */
	@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
	public static class BinderAnswers extends ShadowApplicationPackageManager {
		@Implementation
		protected void getPackageSizeInfoAsUser(String pkg, int user, Object observer) {
			// Keeps the app's observer and has the superclass answer a wrapper, which passes the
			// same stats and flag on to the app from a new thread.
			final IPackageStatsObserver app = (IPackageStatsObserver) observer;
			super.getPackageSizeInfoAsUser(pkg, user, new IPackageStatsObserver.Stub() {
				public void onGetStatsCompleted(final PackageStats stats, final boolean ok) {
					Thread binder = new Thread(new Runnable() {
						public void run() {
							try {
								app.onGetStatsCompleted(stats, ok);
							} catch (RemoteException e) {
								throw new RuntimeException(e);
							}
						}
					});
					// Daemon, so a thread still delivering cannot keep the JVM alive when the run
					// ends.
					binder.setDaemon(true);
					binder.start();
				}
			});
		}
	}

	/** A device counts the app's traffic; the host's per-app counters only say "unsupported". */
	@Implements(TrafficStats.class)
	public static class Traffic extends ShadowTrafficStats {
		/**
		 * Set by a test before start and reset afterwards; every uid reads the same count.
		 */
		public static long received;

		@Implementation
		protected static long getUidRxBytes(int uid) {
			return received;
		}

		@Implementation
		protected static long getUidTxBytes(int uid) {
			// Sent bytes are always 0, so received plus sent equals received.
			return 0;
		}
	}

	/** On a device SystemClock.sleep blocks a background thread; the host's clock would only jump ahead. */
	@Implements(SystemClock.class)
	public static class RealSleep extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long ms) {
			// On the main looper the paused clock's sleep is kept; it advances looper time without
			// blocking the test thread.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				ShadowPausedSystemClock.sleep(ms);
				return;
			}
			boolean interrupted = false;
			long end = System.currentTimeMillis() + ms;
			// Sleeps in slices of at most 200 ms and checks the tag before each one. sleep(500)
			// runs 200, 200 and 100, and a task from an older start ends within one slice.
			for (long left = ms; left > 0; left = end - System.currentTimeMillis()) {
				Integer mine = taskProcess.get();
				if (mine != null && mine != process) {
					throw new ProcessEnded();
				}
				try {
					Thread.sleep(Math.min(left, 200));
				} catch (InterruptedException e) {
					interrupted = true; // SystemClock.sleep ignores interrupts and keeps the flag
				}
			}
			// The interrupt flag is set again only once the full time has passed.
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
