/*
 * Example: an app using the library, hosted by Robolectric against the stand-ins in stubs/. It sets
 * YNPClient, registers a receiver that prints each callback it hears, registers with the push
 * platform, sends keys in a group, gets a push, opens its notification and reports that it was
 * opened.
 *
 * Run: mvn -q test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package fr.seldavia.ynp.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import fr.seldavia.ynp.androidlib.YNPClient;
import fr.seldavia.ynp.androidlib.broadcast.YNPAbstractBroadcastReceiver;
import fr.seldavia.ynp.androidlib.c2dm.C2DMessaging;
import fr.seldavia.ynp.androidlib.service.YNPService;
import fr.seldavia.ynp.stubs.PushDeviceStub;
import fr.seldavia.ynp.stubs.YNPServerStub;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

	/** The app's receiver: each callback is handed to hear(), which prints it with its extras. */
	public static class AppReceiver extends YNPAbstractBroadcastReceiver {
		protected void hear(String callback, Intent intent) {
			StringBuilder line = new StringBuilder("app heard " + callback);
			Bundle extras = intent.getExtras();
			if (extras != null) {
				for (String key : extras.keySet()) {
					line.append(' ').append(key).append('=').append(extras.get(key));
				}
			}
			System.out.println(line);
		}

		@Override protected void onSendAppInfo(Context c, Intent i) { hear("onSendAppInfo", i); }
		@Override protected void onSendAppInfoSuccess(Context c, Intent i) { hear("onSendAppInfoSuccess", i); }
		@Override protected void onSendAppInfoError(Context c, Intent i) { hear("onSendAppInfoError", i); }
		@Override protected void onSendDiscriminatorKeys(Context c, Intent i) { hear("onSendDiscriminatorKeys", i); }
		@Override protected void onSendDiscriminatorKeysSuccess(Context c, Intent i) { hear("onSendDiscriminatorKeysSuccess", i); }
		@Override protected void onSendDiscriminatorKeysError(Context c, Intent i) { hear("onSendDiscriminatorKeysError", i); }
		@Override protected void onSendNotificationIds(Context c, Intent i) { hear("onSendNotificationIds", i); }
		@Override protected void onSendNotificationIdsSuccess(Context c, Intent i) { hear("onSendNotificationIdsSuccess", i); }
		@Override protected void onSendNotificationIdsError(Context c, Intent i) { hear("onSendNotificationIdsError", i); }
		@Override protected void onC2dmRegistered(Context c, Intent i) { hear("onC2dmRegistered", i); }
		@Override protected void onC2dmUnregistered(Context c, Intent i) { hear("onC2dmUnregistered", i); }
		@Override protected void onC2dmError(Context c, Intent i) { hear("onC2dmError", i); }
	}

	@Test
	public void run() throws Exception {
		YNPServerStub server = YNPServerStub.start(0, "example-key", "example-secret");
		PushDeviceStub device = new PushDeviceStub(0);
		Application app = device.app;
		YNPClient.senderId = "1234567890";
		YNPClient.apiKey = "example-key";
		YNPClient.sharedSecret = "example-secret";
		YNPClient.userID = "example-user";
		YNPClient.serverBaseURL = server.baseUrl();
		app.registerReceiver(new AppReceiver(), YNPAbstractBroadcastReceiver.receiverIntentFilter(app));

		C2DMessaging.register(app, YNPClient.senderId);
		device.run();
		YNPService.sendDiscriminatorKeys(app, "news", Arrays.asList("sport", "music"));
		device.run();

		Bundle push = new Bundle();
		push.putString("message", "Hello from YNP");
		push.putString("yidn", "42");
		device.push(push);
		Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(42);
		System.out.println("notification shown: " + shadowOf(notification).getContentText());
		// The user opens the notification: the app starts with this intent and reports it.
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		YNPService.sendOpenedFromNotification(app, opened);
		device.run();
		server.stop();
	}
}
