package fr.seldavia.ynp.androidlib.c2dm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fr.seldavia.ynp.androidlib.YNPClient;

/**
 * Helper class to handle BroadcastReceiver behavior.
 * - can only run for a limited amount of time - it must start a real service
 * for longer activity
 * - must get the power lock, must make sure it's released when all done.
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		// To keep things in one place.
		C2DMBaseReceiver.runIntentInService(context, intent, YNPClient.serviceClassName);
		// Reports success to the sender of an ordered broadcast. No data or extras are returned.
		setResult(Activity.RESULT_OK, null /* data */, null /* extra */);
	}
}
