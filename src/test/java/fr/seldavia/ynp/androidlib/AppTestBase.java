package fr.seldavia.ynp.androidlib;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import fr.seldavia.ynp.androidlib.broadcast.YNPAbstractBroadcastReceiver;
import fr.seldavia.ynp.androidlib.c2dm.C2DMessaging;
import fr.seldavia.ynp.androidlib.id.YNPIDManager;
import fr.seldavia.ynp.androidlib.net.YNPRequestFactory;
import fr.seldavia.ynp.androidlib.service.YNPService;
import fr.seldavia.ynp.stubs.PushDeviceStub;
import fr.seldavia.ynp.stubs.YNPServerStub;
import fr.seldavia.ynp.example.ExampleApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An app using the library: its settings, its receiver, a device and the YNP server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected YNPServerStub server;
	protected PushDeviceStub device;
	protected Application app;
	/** Each callback the app's receiver got, as "callback action", and its intent. */
	protected final List<String> heard = new ArrayList<>();
	protected final List<Intent> intents = new ArrayList<>();

	@Before
	public void startApp() throws Exception {
		server = YNPServerStub.start(0, "key", "secret");
		YNPClient.senderId = "1234";
		YNPClient.apiKey = "key";
		YNPClient.sharedSecret = "secret";
		YNPClient.userID = "user";
		YNPClient.mode = 0;
		YNPClient.serverBaseURL = server.baseUrl();
		YNPClient.registerAppInfoServerIgnoreInterval = YNPService.YNP_APP_INFO_CACHE_DEFAULT_LIVE_TIME;
		YNPClient.resetDiscriminatorKeysOnFirstRegistering = false;
		YNPClient.messageHandler = null;
		YNPClient.notificationFactory = new YNPNotificationFactory.DefaultFactory();
		YNPService.requestFactory = new YNPRequestFactory.DefaultFactory();
		device = new PushDeviceStub(0);
		app = device.app;
		app.registerReceiver(new Recorder(), YNPAbstractBroadcastReceiver.receiverIntentFilter(app));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Registers with the platform, as the app does, until the server knows the device. */
	protected void register() throws Exception {
		C2DMessaging.register(app, YNPClient.senderId);
		device.run();
	}

	protected String phoneID() {
		return YNPIDManager.getFullID(app);
	}

	protected YNPServerStub.Device serverDevice() {
		return server.production.get(phoneID());
	}

	/** @return the registration id that the library keeps for the platform. */
	protected String registrationId() {
		return app.getSharedPreferences("fr.seldavia.ynp.androidlib.c2dm", Context.MODE_PRIVATE)
				.getString("RegistrationId", null);
	}

	/** Dates the last app info sent that many hours ago. */
	protected void appInfoSentHoursAgo(long hours) {
		app.getSharedPreferences("fr.seldavia.ynp.androidlib.persistance", Context.MODE_PRIVATE).edit()
				.putLong("LastSentDate", System.currentTimeMillis() - hours * 60 * 60 * 1000).commit();
	}

	/** @return the base URL of a server that no longer answers. */
	protected String deadServerURL() throws Exception {
		YNPServerStub dead = YNPServerStub.start(0, "key", "secret");
		dead.stop();
		return dead.baseUrl();
	}

	/** @return the last intent of that callback, null if none came. */
	protected Intent heard(String callback) {
		for (int i = heard.size() - 1; i >= 0; i--) {
			if (heard.get(i).startsWith(callback + " "))
				return intents.get(i);
		}
		return null;
	}

	protected void clearHeard() {
		heard.clear();
		intents.clear();
	}

	private class Recorder extends ExampleApp.AppReceiver {
		@Override
		protected void hear(String callback, Intent intent) {
			heard.add(callback + " " + intent.getAction());
			intents.add(intent);
		}
	}
}
