/*
 * Follows registration from the REGISTER service intent, through the platform's REGISTRATION
 * answer, to the app info held on the server stub. PushDeviceStub numbers the ids it answers with
 * as registration-1, registration-2 and so on. Errors and unregistration are fed in through
 * answerRegistration, which sends a REGISTRATION broadcast with one chosen extra. Retries are read
 * from Robolectric's alarm manager shadow.
 */
package fr.seldavia.ynp.androidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.SystemClock;

import fr.seldavia.ynp.androidlib.c2dm.C2DMessaging;
import fr.seldavia.ynp.androidlib.persistance.YNPPersitanceStore;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/** Registering with the push platform and what it answers. */
public class RegistrationTest extends AppTestBase {

	@Test
	public void registerAsksThePlatformsPushService() {
		C2DMessaging.register(app, "1234");
		// No device.run() here, so the started service intent is only recorded and can be
		// inspected as the library built it.
		Intent asked = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", asked.getAction());
		assertEquals("com.google.android.gsf", asked.getPackage());
		assertEquals("1234", asked.getStringExtra("sender"));
		// The "app" extra must be a non-null parcelable.
		assertNotNull(asked.getParcelableExtra("app"));
	}

	@Test
	public void registerWithoutPlatformAsksNothing() {
		shadowOf(app.getPackageManager()).removePackage("com.google.android.gsf");
		C2DMessaging.register(app, "1234");
		// With the push service package removed, register starts no service at all.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void registrationIsKeptAndSentToTheServer() throws Exception {
		register();
		// Exactly three callbacks, in this order: the platform registration, then the start and
		// the success of the app info send.
		assertEquals(List.of("onC2dmRegistered fr.seldavia.ynp.androidlib.C2DM_REGISTERED",
				"onSendAppInfo fr.seldavia.ynp.androidlib.SEND_APP_INFO_STARTED",
				"onSendAppInfoSuccess fr.seldavia.ynp.androidlib.SEND_APP_INFO_SUCCESS"), heard);
		assertEquals("registration-1", registrationId());
		assertEquals("registration-1", serverDevice().appInfo.get("token"));
		assertEquals("Android", serverDevice().appInfo.get("platform"));
		// The serverRegistrationId from the appinfo answer is kept in the store.
		assertEquals(serverDevice().serverRegistrationId, YNPPersitanceStore.getServerRegistrationId(app));
		assertTrue(heard("onSendAppInfoSuccess").getBooleanExtra("serverUpdated", false));
	}

	@Test
	public void serviceNotAvailableRetriesAfterADoubledBackoff() throws Exception {
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		// SERVICE_NOT_AVAILABLE reports a "C2DM" error and schedules a retry alarm 30000 ms from
		// now.
		device.answerRegistration("error", "SERVICE_NOT_AVAILABLE");
		assertEquals("C2DM", heard("onC2dmError").getStringExtra("errorType"));
		assertEquals("SERVICE_NOT_AVAILABLE", heard("onC2dmError").getStringExtra("errorMsg"));
		ShadowAlarmManager.ScheduledAlarm retry = alarms.peekNextScheduledAlarm();
		assertEquals(SystemClock.elapsedRealtime() + 30000, retry.getTriggerAtMs());

		// Firing the alarm retries registration; it gets registration-1 because no REGISTER was
		// answered before.
		alarms.fireAlarm(retry);
		device.run();
		assertEquals("registration-1", serverDevice().appInfo.get("token"));

		device.answerRegistration("error", "SERVICE_NOT_AVAILABLE");
		// A second failure waits 60000 ms, twice the first wait.
		assertEquals(SystemClock.elapsedRealtime() + 60000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
	}

	@Test
	public void serviceNotAvailableRetriesWithoutPlatform() throws Exception {
		shadowOf(app.getPackageManager()).removePackage("com.google.android.gsf");
		device.answerRegistration("error", "SERVICE_NOT_AVAILABLE");
		// A retry is still scheduled when no push service package is installed.
		assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
	}

	@Test
	public void otherErrorClearsTheIdWithoutRetry() throws Exception {
		register();
		// Any other error clears the kept registration id and schedules no retry.
		device.answerRegistration("error", "ACCOUNT_MISSING");
		assertEquals("ACCOUNT_MISSING", heard("onC2dmError").getStringExtra("errorMsg"));
		assertNull(registrationId());
		assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
	}

	@Test
	public void unregistrationClearsTheId() throws Exception {
		register();
		// An "unregistered" extra naming the app's package fires onC2dmUnregistered and clears the
		// id.
		device.answerRegistration("unregistered", app.getPackageName());
		assertNotNull(heard("onC2dmUnregistered"));
		assertNull(registrationId());
	}
}
