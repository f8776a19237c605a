package fr.seldavia.ynp.androidlib.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import fr.seldavia.ynp.androidlib.YNPClient;
import fr.seldavia.ynp.androidlib.YNPPlatform;

/**
 * Registration with the device's push platform, and the registration id and retry backoff kept
 * for it.
 */
public class C2DMessaging {
	private static final String TAG = "C2DMessaging";

	private static final String PREFERENCE = "fr.seldavia.ynp.androidlib.c2dm";
	private static final String PREF_KEY_REGISTRATION_ID = "RegistrationId";
	private static final String PREF_KEY_BACKOFF = "Backoff";
	private static final long DEFAULT_BACKOFF = 30000;

	/**
	 * Asks the platform's push service for a registration id; the answer comes as its
	 * REGISTRATION intent.
	 */
	public static void register(Context context, String senderId) {
		YNPPlatform platform = YNPClient.getPlatform(context);
		if (platform == null) {
			Log.e(TAG, "No push platform on this device");
			return;
		}
		Intent registrationIntent = new Intent(platform.getIntentRegister());
		registrationIntent.setPackage(platform.getGSFPackage());
		// The pending intent tells the push service which app asks.
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", senderId);
		context.startService(registrationIntent);
	}

	static void setRegistrationId(Context context, String registrationId) {
		getPreferences(context).edit().putString(PREF_KEY_REGISTRATION_ID, registrationId).commit();
	}

	static void clearRegistrationId(Context context) {
		getPreferences(context).edit().remove(PREF_KEY_REGISTRATION_ID).commit();
	}

	/**
	 * @return the delay (ms) before the next registration retry.
	 */
	static long getBackoff(Context context) {
		return getPreferences(context).getLong(PREF_KEY_BACKOFF, DEFAULT_BACKOFF);
	}

	static void setBackoff(Context context, long backoff) {
		getPreferences(context).edit().putLong(PREF_KEY_BACKOFF, backoff).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
	}
}
