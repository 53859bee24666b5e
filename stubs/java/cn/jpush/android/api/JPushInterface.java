/*
 * Stand-in for the push service SDK, which no registry serves. It has no push server behind it:
 * it makes and keeps this install's registration id, and the app's messages arrive only when someone
 * broadcasts ACTION_MESSAGE_RECEIVED to the app, as the SDK would.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class JPushInterface {
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";

	private static final String PREFS = "push-stand-in";
	private static boolean debugMode;

	public static void init(Context context) {
		getRegistrationID(context);
	}

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static String getRegistrationID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString("registrationId", null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("registrationId", id).apply();
			if (debugMode) {
				Log.d("push", "registration id " + id);
			}
		}
		return id;
	}
}
