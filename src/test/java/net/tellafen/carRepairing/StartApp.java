package net.tellafen.carRepairing;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The README's start command (not part of the test run): starts the server replacement, then the
 * manifest's launcher activity inside Robolectric, and prints what its screen shows.
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		Activity activity = startLauncher();
		System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
			System.out.println(view.getClass().getSimpleName() + " " + name + ": "
					+ (tv.getText().length() > 0 ? tv.getText() : "[" + tv.getHint() + "]"));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
