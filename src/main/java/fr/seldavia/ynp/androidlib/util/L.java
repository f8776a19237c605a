package fr.seldavia.ynp.androidlib.util;

import android.util.Log;

/**
 * Shortcuts to the Android log.
 */
public class L {

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
