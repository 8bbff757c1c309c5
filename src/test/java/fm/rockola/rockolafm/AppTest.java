/*
 * Base for the Robolectric app tests. Before each test it starts fresh local backend and Twitter
 * servers and resets HostApplication's settings. The launch helpers open Welcome, create the
 * global service and follow each started activity. After each test, downloads and timers stop, the
 * worker pool drains and the servers shut down. waitFor and settle run the main looper, so work
 * posted from worker threads gets done.
 */
package fm.rockola.rockolafm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import backend.BackendServer;
import twitter.TwitterServer;
import fm.rockola.rockolafm.activity.player.FavoritesPlayer;
import fm.rockola.rockolafm.activity.welcome.Welcome;
import fm.rockola.rockolafm.modelo.Model;
import fm.rockola.rockolafm.util.ActionExecuter;

/**
 * Runs the app against the stand-ins of the backend and Twitter. The app starts lazily, when a
 * test first opens a screen, so a test can set the phone and the server up before; the screens are
 * followed as the phone would open them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
@LazyApplication(LazyLoad.ON)
public abstract class AppTest {

	static final String SECRET = "test-secret";

	protected BackendServer server;
	protected TwitterServer twitter;
	/** twitter4j reads its settings once, so each test's Twitter stand-in takes the first one's port. */
	private static int twitterPort;

	@Before
	public void startServer() throws Exception {
		// On the first test the port is 0, so the server picks one, which every later test then
		// reuses.
		twitter = new TwitterServer(twitterPort);
		if (twitterPort == 0) {
			twitterPort = twitter.getPort();
			System.setProperty("twitter4j.restBaseURL", twitter.getUrl() + "1/");
			System.setProperty("twitter4j.oauth.requestTokenURL", twitter.getUrl() + "oauth/request_token");
			System.setProperty("twitter4j.oauth.accessTokenURL", twitter.getUrl() + "oauth/access_token");
		}
		// Port 0 gives any free port, a new one for each test.
		server = new BackendServer(0, SECRET);
		HostApplication.serverUrl = server.getUrl();
		// Each test starts with storage present and no saved personal number or last slot; a test
		// changes these before launching.
		HostApplication.sdCard = true;
		HostApplication.personalNumber = null;
		HostApplication.lastSlot = null;
	}

	/**
	 * The app's process ends with the test: its downloads and timers stop, and what its worker
	 * threads still post runs now, not in the next test's app.
	 */
	@After
	public void endTheApp() {
		for (ActionExecuter downloader : Model.getInstance().stationDownloaders)
			downloader.stop();
		Model.getInstance().startDownloadTimer.cancel();
		HostApplication.stopTimers();
		// Worker threads may still be running start-up or server calls. The test waits up to 20
		// seconds for the pool to go idle, then settle runs what they posted.
		waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
		settle();
		server.stop();
		twitter.stop();
	}

	/** A returning user whose first slot holds the station: the app opens on the player. */
	protected FavoritesPlayer playerWith(int stationId) {
		BackendServer.User user = server.newUser();
		// The first slot is set on the server before launch, so the start-up fetches it after
		// login.
		user.slots.get(0).stationId = stationId;
		HostApplication.personalNumber = user.personalNumber;
		return (FavoritesPlayer) launch();
	}

	/** Lets the services connect and the start-up run, then follows Welcome to its next screen. */
	protected Activity launch() {
		return follow(start());
	}

	/** The launcher's screen, then the services behind it, as on a phone. */
	protected static Welcome start() {
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		HostApplication.global.create();
		return welcome;
	}

	/** Opens the screen that the app asked for last, as the phone would. */
	protected <T extends Activity> T follow(Activity from) {
		// Polls until an activity start is recorded. The intent is passed on to the new screen so
		// its extras arrive.
		Intent next = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		try {
			@SuppressWarnings("unchecked")
			Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
			return Robolectric.buildActivity(type, next).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Idles the main looper while the app's worker threads run, until the value is there. */
	protected static <T> T waitFor(Callable<T> value) {
		// A 20-second wall-clock deadline. Each round idles the looper, checks the value, then
		// sleeps 20 ms.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				T result = value.call();
				// null and Boolean.FALSE both mean "not yet", so a condition may be a boolean. Any
				// other value, such as a view or an intent, is returned.
				if (result != null && !Boolean.FALSE.equals(result))
					return result;
				Thread.sleep(20);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
		// fail throws, so the return below is never reached.
		fail("timed out");
		return null;
	}

	protected static void settle() {
		// 25 rounds of idling with 20 ms sleeps give worker threads about half a second to post
		// their results.
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

}
