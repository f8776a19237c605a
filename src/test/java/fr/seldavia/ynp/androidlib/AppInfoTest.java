/*
 * Checks when YNPService.sendAppInfo reaches the server. Each test registers, changes the server's
 * stored copy or the local state, sends again, and reads the serverUpdated extra of the
 * onSendAppInfoSuccess callback. Writing the "seen by server" marker into the server's copy shows
 * whether a later send overwrote it. Other tests check that local and server errors reach
 * onSendAppInfoError with their type and code, and that a replaced YNPService.requestFactory makes
 * the requests.
 */
package fr.seldavia.ynp.androidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import fr.seldavia.ynp.androidlib.net.YNPRequestFactory;
import fr.seldavia.ynp.androidlib.net.YNPSendAppInfoRequest;
import fr.seldavia.ynp.androidlib.service.YNPService;

import java.util.TimeZone;

import org.junit.Test;

/** Sending the app info, its cache, its errors, and a replaced request factory. */
public class AppInfoTest extends AppTestBase {

	/** Sends the app info again, as the app does, and tells whether the server was updated. */
	private boolean sendAgain(boolean force) throws Exception {
		clearHeard();
		YNPService.sendAppInfo(app, registrationId(), YNPClient.userID, force);
		device.run();
		return heard("onSendAppInfoSuccess").getBooleanExtra("serverUpdated", false);
	}

	@Test
	public void unchangedAppInfoIsNotSentAgainUnlessForced() throws Exception {
		register();
		// Changes the server's copy, so only a send that reaches the server can bring back "user".
		serverDevice().appInfo.put("userID", "seen by server");
		// The app info is unchanged and the send is not forced, so the test expects no update and
		// the marker kept.
		assertFalse(sendAgain(false));
		assertEquals("seen by server", serverDevice().appInfo.get("userID"));
		assertTrue(sendAgain(true));
		assertEquals("user", serverDevice().appInfo.get("userID"));
	}

	@Test
	public void afterTheIgnoreIntervalUnchangedAppInfoIsSentAsIgnorable() throws Exception {
		YNPClient.registerAppInfoServerIgnoreInterval = 0; // raised to 4 hours
		register();
		serverDevice().appInfo.put("userID", "seen by server");
		// Three hours is still inside the 4-hour floor, so nothing is sent. At five hours the info
		// goes out as ignorable, which counts as an update but leaves the server's copy untouched.
		appInfoSentHoursAgo(3);
		assertFalse(sendAgain(false));
		appInfoSentHoursAgo(5);
		assertTrue(sendAgain(false));
		assertEquals("seen by server", serverDevice().appInfo.get("userID"));
	}

	@Test
	public void staleOrOtherServersAppInfoIsSentAgain() throws Exception {
		register();
		serverDevice().appInfo.put("userID", "seen by server");
		// Eight days old: the test expects the cached info to be treated as stale and sent in
		// full.
		appInfoSentHoursAgo(8 * 24);
		assertTrue(sendAgain(false));
		assertEquals("user", serverDevice().appInfo.get("userID"));

		// With another base URL the production cache does not apply, so the sandbox receives its
		// own full copy.
		YNPClient.serverBaseURL = server.baseUrl() + "sandbox/";
		assertTrue(sendAgain(false));
		assertEquals("user", server.sandbox.get(phoneID()).appInfo.get("userID"));
	}

	@Test
	public void changedAppInfoIsSentAgain() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
		register();
		YNPClient.userID = "other user";
		assertTrue(sendAgain(false));
		assertEquals("other user", serverDevice().appInfo.get("userID"));
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin")); // same offset, another zone
		assertTrue(sendAgain(false));
		assertEquals("Europe/Berlin", serverDevice().appInfo.get("timeZone"));
	}

	@Test
	public void changedPhoneIdMovesTheDevice() throws Exception {
		register();
		String oldPhoneID = phoneID();
		String serverRegistrationId = serverDevice().serverRegistrationId;
		// A new ANDROID_ID changes the phone ID. The server is expected to move the record under
		// the new ID, keep its server registration id and drop the old key.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "ffff");
		assertTrue(sendAgain(false));
		assertEquals(oldPhoneID, serverDevice().appInfo.get("oldPhoneID"));
		assertEquals(serverRegistrationId, serverDevice().serverRegistrationId);
		assertNull(server.production.get(oldPhoneID));
	}

	private void assertAppInfoError(String type, String ynpType, int code) {
		Intent error = heard("onSendAppInfoError");
		assertEquals(type, error.getStringExtra("errorType"));
		assertEquals(ynpType, error.getStringExtra("errorYnpType"));
		assertEquals(code, error.getIntExtra("errorCode", -1));
	}

	@Test
	public void appInfoFailsLocallyWithoutTokenOrDeviceId() throws Exception {
		// With no token, the send fails before any request, with MISSING_REGISTERED_ID.
		YNPService.sendAppInfo(app, null, null, false);
		device.run();
		assertAppInfoError("YNP", YNPException.TYPE_LOCAL, YNPException.LOCAL_CODE_MISSING_REGISTERED_ID);
		// Without an ANDROID_ID, YNPIDManager.getFullID returns null. The test expects registering
		// to fail with BAD_DEVICE_ID and the server to stay empty.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		register();
		assertAppInfoError("YNP", YNPException.TYPE_LOCAL, YNPException.LOCAL_CODE_BAD_DEVICE_ID);
		assertTrue(server.production.isEmpty());
	}

	@Test
	public void serverErrorReachesTheAppWithItsTypeAndCode() throws Exception {
		// The server rejects the HMAC made with this secret. Its SIGNATURE type and 403 code reach
		// the app as errorYnpType and errorCode.
		YNPClient.sharedSecret = "wrong secret";
		register();
		assertAppInfoError("YNP", "SIGNATURE", 403);
		assertTrue(server.production.isEmpty());
	}

	@Test
	public void replacedFactoryMakesTheRequests() throws Exception {
		YNPService.requestFactory = new YNPRequestFactory.DefaultFactory() {
			@Override
			public YNPSendAppInfoRequest getYNPSendAppInfoRequest(String baseUrl, String apiKey, String sharedSecret,
					YNPSendAppInfoRequest.SendAppInfoRequestRequestParameterProvider parameters) {
				// Only app info is sent to the sandbox path; the other two request kinds keep the
				// default.
				return super.getYNPSendAppInfoRequest(baseUrl + "sandbox/", apiKey, sharedSecret, parameters);
			}
		};
		register();
		// Production stays empty and the sandbox holds the record, which shows the override was
		// used.
		assertTrue(server.production.isEmpty());
		assertEquals("registration-1", server.sandbox.get(phoneID()).appInfo.get("token"));
	}
}
