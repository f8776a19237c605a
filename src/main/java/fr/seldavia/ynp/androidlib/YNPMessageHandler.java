package fr.seldavia.ynp.androidlib;

import android.content.Context;
import android.content.Intent;

/**
 * Given each push message before the library shows it.
 */
public interface YNPMessageHandler {

	/**
	 * @return true when the message is consumed: no notification is then shown.
	 */
	boolean onMessage(Context context, Intent intent);
}
