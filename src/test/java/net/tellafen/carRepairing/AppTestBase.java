package net.tellafen.carRepairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mechanicapi.MechanicServer;

import net.tellafen.carRepairing.activity.LoginActivity;
import net.tellafen.carRepairing.activity.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Runs the app under Robolectric against the server replacement of stubs/, started once per JVM. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	public static final String MOBILE = "13800000000";
	public static final String PASSWORD = "123456";
	protected static MechanicServer server;

	/**
	 * The device's media provider, which Robolectric lacks: it leaves a scanned file's URI as it is, and
	 * answers a content URI with the file path in its data column, as the album's images have.
	 */
	public static class Media extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { uri.getPath() });
			return cursor;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return "image/png"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void resetServer() throws Exception {
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		synchronized (AppTestBase.class) {
			if (server == null) {
				server = new MechanicServer(Paths.get("stubs/seed.txt"));
				server.start(80, 443);
			}
		}
		server.reset();
		controllers.clear();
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

	private static final Map<Activity, ActivityController<?>> controllers = new IdentityHashMap<>();

	/** Starts a screen and brings it to the front, as the system would. */
	protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** Starts the launcher activity that the manifest names, as the launcher would. */
	@SuppressWarnings("unchecked")
	protected static Activity startLauncher() throws ClassNotFoundException {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return start((Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch);
	}

	/** Recreates the screen, as a rotation or the system reclaiming it does, and returns the new one. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T recreate(T activity) {
		ActivityController<T> controller = ((ActivityController<T>) controllers.remove(activity)).recreate();
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** Leaves the screen, as the back key does, and the system destroys it. */
	protected static void back(Activity activity) {
		activity.finish();
		controllers.remove(activity).pause().stop().destroy();
	}

	/** Waits for the activity to start the expected screen; the new one comes to the front, the old one stops. */
	protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
		waitFor(expected.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		ActivityController<?> previous = controllers.remove(from);
		if (previous != null) {
			previous.pause().stop();
			if (from.isFinishing()) {
				previous.destroy();
			}
		}
		return start(expected, intent);
	}

	/** Signs in from the launcher screen and returns the dashboard once it shows the seed mechanic. */
	protected static MainActivity signIn(String password) {
		LoginActivity login = start(LoginActivity.class, null);
		type(login, R.id.et_username, MOBILE);
		type(login, R.id.et_password, password);
		click(login, R.id.btn_login);
		MainActivity main = follow(login, MainActivity.class);
		waitForText(main, R.id.tv_name, "张师傅");
		return main;
	}

	protected static MainActivity signIn() {
		return signIn(PASSWORD);
	}

	/** An image file standing for a photo, as a camera or the album would leave it. */
	protected static File photo(File file) throws IOException {
		file.getParentFile().mkdirs();
		Files.copy(Paths.get("src/main/res/drawable/icon.png"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return file;
	}

	/** Taps the chooser's camera button and returns the picture the camera wrote where the app asked. */
	protected static File pickByCamera(Activity activity) throws IOException {
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_camera).performClick();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
		Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File file = photo(new File(output.getPath()));
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		return file;
	}

	/** Taps the chooser's album button and answers with the picked image's URI. */
	protected static void pickFromAlbum(Activity activity, Uri picked) {
		Dialog chooser = ShadowDialog.getLatestDialog();
		chooser.findViewById(R.id.btn_album).performClick();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
	}
}
