/*
 * Passes each received push broadcast to the service class named by YNPClient.serviceClassName,
 * then sets RESULT_OK as the broadcast result.
 */
package fr.seldavia.ynp.androidlib.c2dm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fr.seldavia.ynp.androidlib.YNPClient;

public class NNABroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        C2DMBaseReceiver.runIntentInService(context, intent, YNPClient.serviceClassName);
        setResult(Activity.RESULT_OK, null, null);
    }
}
