package fr.seldavia.ynp.androidlib.id;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.security.SecureRandom;

/**
 * The phone ID sent to the YNP server: the device's ANDROID_ID and an id made once per install.
 */
public class YNPIDManager {

	private static final String PREFERENCE = "fr.seldavia.ynp.androidlib.id";
	private static final String PREF_KEY_INSTALL_ID = "InstallID";

	/**
	 * @return ANDROID_ID + ":" + the install id, both hex; null when the device gives no ANDROID_ID.
	 */
	public static synchronized String getFullID(Context context) {
		String lc_androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (lc_androidId == null)
			return null;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		String lc_installId = prefs.getString(PREF_KEY_INSTALL_ID, null);
		if (lc_installId == null) {
			lc_installId = Long.toHexString(new SecureRandom().nextLong());
			prefs.edit().putString(PREF_KEY_INSTALL_ID, lc_installId).commit();
		}
		return lc_androidId + ":" + lc_installId;
	}
}
