package hu.prironix.bolhapiac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import newsserver.NewsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the news server stand-in on a free port and points the app's addresses at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected NewsServer server;
	private ActivityController<?> front;

	@Before
	public void startServer() throws Exception {
		// The stub server serves the replies described in the sample file.
		server = new NewsServer(new File("stubs/newsserver/sample.txt"));
		// Port 0 lets the system pick a free port; start returns the port it got.
		int port = server.start(0);
		// HTTPS requests go through this local proxy, so the app's https addresses reach the stub
		// and no real host.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(port));
	}

	@After
	public void stopServer() throws Exception {
		if (server != null) server.stop();
		// a new process next time: the support library's LocalBroadcastManager keeps the old receivers
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** The server goes away: requests to it are refused. */
	protected void serverDown() throws Exception {
		server.stop();
		// Cleared so stopServer does not stop it a second time.
		server = null;
	}

	/** Runs the main looper, where background tasks hand their results, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 rounds of 10 ms, about five seconds, before the assertion fails.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			// Background tasks deliver their results through the main looper, which runs only when
			// idled here.
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static DatabaseHandler db() {
		return new DatabaseHandler(RuntimeEnvironment.getApplication());
	}

	protected static void store(int rid, int type, String message, int parent, String img, String fb, String btn) {
		// The time is derived from rid, for example rid 140 gives 1765000140, so a larger rid has
		// a later time.
		db().addItems(new DBItems(rid, type, message, 1765000000L + rid, parent, img, fb, btn));
	}

	protected static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(CommonUtilities.PREFS_NAME, 0);
	}

	/** Brings the screen to the front as Android would: the one before it is paused. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T launch(Class<T> screen, Intent intent) {
		// Pausing the previous screen unregisters its broadcast receivers, so only the front
		// screen reacts to a reply.
		if (front != null) front.pause();
		front = Robolectric.buildActivity(screen, intent).setup();
		return (T) front.get();
	}

	/** Starts the activity that the last one asked for, as Android would. */
	protected <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// getNextStartedActivity also removes the intent it returns, so each request is started
		// once.
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return launch(expected, intent);
	}
}
