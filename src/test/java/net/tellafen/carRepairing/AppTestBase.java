package net.tellafen.carRepairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import mechanicapi.MechanicServer;

import net.tellafen.carRepairing.activity.LoginActivity;
import net.tellafen.carRepairing.activity.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Runs the app under Robolectric against the server replacement of stubs/, started once per JVM. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	public static final String MOBILE = "13800000000";
	public static final String PASSWORD = "123456";
	protected static MechanicServer server;

	@Before
	public void resetServer() throws Exception {
		synchronized (AppTestBase.class) {
			if (server == null) {
				server = new MechanicServer(Paths.get("stubs/seed.txt"));
				server.start(80);
			}
		}
		server.reset();
	}

	/** Runs the main looper until the condition holds, while the app's network threads work. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	protected static void waitForToast(String text) {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static void waitForText(Activity activity, int id, String text) {
		waitFor(text, () -> text.equals(text(activity, id)));
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull("view " + id, view);
		view.performClick();
	}

	/** Waits for the activity to start the expected screen, and starts it as the system would. */
	protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
		waitFor(expected.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Signs in with the seed account from the launcher screen and returns the dashboard. */
	protected static MainActivity signIn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_username, MOBILE);
		type(login, R.id.et_password, PASSWORD);
		click(login, R.id.btn_login);
		MainActivity main = follow(login, MainActivity.class);
		waitForText(main, R.id.tv_name, "张师傅");
		return main;
	}
}
