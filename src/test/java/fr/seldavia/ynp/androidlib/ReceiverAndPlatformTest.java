/*
 * Covers three things: how the app's receiver maps each broadcast action to its callback, how the
 * server base URL is picked from the settings, and which push platform is chosen. A platform is
 * made available by building a PushDeviceStub for it, which installs that platform's push service
 * package. It is taken away by removing that package from Robolectric's package manager. SDK_INT
 * is static, so it is changed by reflection and restored in a finally block; otherwise the changed
 * value would stay for later tests.
 */
package fr.seldavia.ynp.androidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import fr.seldavia.ynp.androidlib.broadcast.YNPAbstractBroadcastReceiver;
import fr.seldavia.ynp.androidlib.service.YNPService;
import fr.seldavia.ynp.stubs.PushDeviceStub;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The app's receiver, the server URL and the platforms. */
public class ReceiverAndPlatformTest extends AppTestBase {

	@Test
	public void eachOutcomeReachesItsCallback() {
		// callbacks[i] is the callback expected for actions[i], so the two arrays must keep the
		// same length and order.
		String[] callbacks = { "onC2dmRegistered", "onC2dmUnregistered", "onC2dmError", "onSendAppInfo",
				"onSendAppInfoSuccess", "onSendAppInfoError", "onSendDiscriminatorKeys",
				"onSendDiscriminatorKeysSuccess", "onSendDiscriminatorKeysError", "onSendNotificationIds",
				"onSendNotificationIdsSuccess", "onSendNotificationIdsError" };
		String[] actions = { YNPAbstractBroadcastReceiver.MESSAGE_C2DM_REGISTERED,
				YNPAbstractBroadcastReceiver.MESSAGE_C2DM_UNREGISTERED, YNPAbstractBroadcastReceiver.MESSAGE_C2DM_ERROR,
				YNPAbstractBroadcastReceiver.MESSAGE_SEND_APP_INFO_STARTED,
				YNPAbstractBroadcastReceiver.MESSAGE_SEND_APP_INFO_SUCCESS,
				YNPAbstractBroadcastReceiver.MESSAGE_SEND_APP_INFO_ERROR,
				YNPAbstractBroadcastReceiver.MESSAGE_SEND_DKS_STARTED,
				YNPAbstractBroadcastReceiver.MESSAGE_SEND_DKS_SUCCESS, YNPAbstractBroadcastReceiver.MESSAGE_SEND_DKS_ERROR,
				YNPAbstractBroadcastReceiver.MESSAGE_SEND_NOTIFICATION_IDS_STARTED,
				YNPAbstractBroadcastReceiver.MESSAGE_SEND_NOTIFICATION_IDS_SUCCESS,
				YNPAbstractBroadcastReceiver.MESSAGE_SEND_NOTIFICATION_IDS_ERROR };
		List<String> expected = new ArrayList<>();
		for (int i = 0; i < actions.length; i++) {
			// sendBroadcast only queues the broadcast. Idling the main looper below delivers all
			// of them, in the order they were sent.
			app.sendBroadcast(new Intent(actions[i]).addCategory(app.getPackageName()));
			expected.add(callbacks[i] + " " + actions[i]);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The lists must be equal, so each action must reach exactly one callback, in order, with
		// nothing extra.
		assertEquals(expected, heard);
	}

	@Test
	public void serverURLFollowsTheSettings() {
		// An explicit serverBaseURL is used first. When it is null, mode 0 gives the production
		// URL and mode 1 gives the sandbox URL.
		assertEquals(server.baseUrl(), YNPService.getServerBaseURL());
		YNPClient.serverBaseURL = null;
		assertEquals(YNPService.YNP_SERVER_BASE_URL_PRODUCTION, YNPService.getServerBaseURL());
		YNPClient.mode = 1;
		assertEquals(YNPService.YNP_SERVER_BASE_URL_SANDBOX, YNPService.getServerBaseURL());
	}

	@Test
	public void platformIsTheFirstInstalledThatRunsOnTheDevice() {
		assertEquals(0, YNPClient.getPlatform(app).getPlatformId());
		// Installing platform 1's package as well still leaves platform 0 chosen. Only after its
		// com.google.android.gsf package is removed does platform 1 win.
		new PushDeviceStub(1);
		assertEquals(0, YNPClient.getPlatform(app).getPlatformId());
		shadowOf(app.getPackageManager()).removePackage("com.google.android.gsf");
		assertEquals(1, YNPClient.getPlatform(app).getPlatformId());
		int sdk = Build.VERSION.SDK_INT;
		// With SDK_INT set to 15, no platform is returned, even though platform 1's package is
		// still installed.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 15);
		try {
			assertNull(YNPClient.getPlatform(app));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		// No platform exists for id 2.
		assertNull(YNPPlatform.getInstance(2));
	}

	@Test
	public void nokiaRegistrationReachesTheServer() throws Exception {
		shadowOf(app.getPackageManager()).removePackage("com.google.android.gsf");
		// The device is rebuilt for platform 1, so run() answers platform 1's REGISTER intent; the
		// server then records the platform as "Nokia".
		device = new PushDeviceStub(1);
		register();
		assertEquals("Nokia", serverDevice().appInfo.get("platform"));
	}

	@Test
	public void nokiaSenderIdRule() {
		Platform nokia = YNPPlatform.getInstance(1);
		// Letters, digits and inner hyphens, up to 255 characters, pass. Null, empty, a leading or
		// trailing hyphen, an underscore, or 256 characters fail. Each assertion message is the
		// value tested.
		for (String valid : new String[] { "a-b", "AB12", "x".repeat(255) }) {
			YNPClient.senderId = valid;
			assertTrue(valid, nokia.isSenderIdValid());
		}
		for (String invalid : new String[] { null, "", "-ab", "ab-", "a_b", "x".repeat(256) }) {
			YNPClient.senderId = invalid;
			assertFalse(invalid, nokia.isSenderIdValid());
		}
	}
}
