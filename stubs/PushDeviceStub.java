/*
 * Stand-in for the device's push service, which Robolectric (the host here) does not have; it also
 * only records startService. This helper installs the push platform's service package, answers
 * each REGISTER intent with the platform's REGISTRATION broadcast carrying a new registration_id,
 * delivers pushes as the RECEIVE broadcast, and runs each started intent naming
 * YNPClient.serviceClassName through that service (built by Robolectric) until none is left.
 */
package fr.seldavia.ynp.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import fr.seldavia.ynp.androidlib.YNPClient;
import fr.seldavia.ynp.androidlib.YNPPlatform;
import fr.seldavia.ynp.androidlib.c2dm.C2DMBaseReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

public class PushDeviceStub {

	public final Application app = RuntimeEnvironment.getApplication();
	public final YNPPlatform platform;
	private int registrations;

	/** A device whose push service is the given platform's, with an ANDROID_ID. */
	public PushDeviceStub(int platformId) {
		platform = YNPPlatform.getInstance(platformId);
		PackageInfo pushService = new PackageInfo();
		pushService.packageName = platform.getGSFPackage();
		shadowOf(app.getPackageManager()).installPackage(pushService);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
	}

	/** Sends the platform's REGISTRATION broadcast with one extra, as its push service does. */
	public void answerRegistration(String extra, String value) throws Exception {
		app.sendBroadcast(new Intent(platform.getIntentRegistration()).putExtra(extra, value));
		run();
	}

	/** Delivers a push message with these extras. */
	public void push(Bundle extras) throws Exception {
		app.sendBroadcast(new Intent(platform.getIntentReceive()).putExtras(extras));
		run();
	}

	/** Delivers the broadcasts, answers REGISTER and runs the service's intents until none is left. */
	public void run() throws Exception {
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			if (platform.getIntentRegister().equals(intent.getAction())) {
				app.sendBroadcast(new Intent(platform.getIntentRegistration())
						.putExtra(C2DMBaseReceiver.EXTRA_REGISTRATION_ID, "registration-" + ++registrations));
			} else if (intent.getComponent() != null
					&& YNPClient.serviceClassName.equals(intent.getComponent().getClassName())) {
				IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(
						Class.forName(YNPClient.serviceClassName).asSubclass(IntentService.class), intent).create();
				((C2DMBaseReceiver) service.get()).onHandleIntent(intent);
				service.destroy();
			}
		}
	}
}
