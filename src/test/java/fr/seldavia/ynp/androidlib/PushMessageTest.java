/*
 * Drives pushes through PushDeviceStub and reads the notifications they produce from Robolectric's
 * notification manager shadow, where each notification's id is the push's yidn as an int. Opening
 * a notification is played by taking the saved intent of its content PendingIntent and passing it
 * to sendOpenedFromNotification. The ids it reports are then checked on the server stub and in the
 * pending store.
 */
package fr.seldavia.ynp.androidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import fr.seldavia.ynp.androidlib.persistance.YNPPersitanceStore;
import fr.seldavia.ynp.androidlib.service.YNPService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

/** A push message, its notification, and reporting that it was opened. */
public class PushMessageTest extends AppTestBase {

	private ShadowNotificationManager notifications() {
		return shadowOf(app.getSystemService(NotificationManager.class));
	}

	/**
	 * Builds a push whose text is "Hello " plus the yidn, so "42" shows "Hello 42".
	 */
	private Bundle push(String yidn) {
		Bundle push = new Bundle();
		push.putString("message", "Hello " + yidn);
		push.putString("yidn", yidn);
		return push;
	}

	/** Pushes a message, and opens its notification as the user does. */
	private Intent pushAndOpen(String yidn) throws Exception {
		device.push(push(yidn));
		// The notification is found by Integer.parseInt of the yidn, so yidns given here must be
		// numeric or parseInt throws.
		Notification shown = notifications().getNotification(Integer.parseInt(yidn));
		return shadowOf(shown.contentIntent).getSavedIntent();
	}

	@Test
	public void pushBecomesANotificationThatOpensTheApp() throws Exception {
		device.push(push("42"));
		Notification shown = notifications().getNotification(42);
		assertEquals("Hello 42", shadowOf(shown).getContentText());
		// Auto-cancel must be set, so the notification goes away once it is tapped.
		assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_MAIN, opens.getAction());
		assertEquals(app.getPackageName(), opens.getPackage());
		// The opening intent carries the push's extras in the "ynpNotificationBundle" bundle, so
		// the yidn "42" can be read back from it.
		assertEquals("42", opens.getBundleExtra("ynpNotificationBundle").getString("yidn"));
	}

	@Test
	public void handlerThatConsumesAPushHidesItsNotification() throws Exception {
		List<String> handled = new ArrayList<>();
		// The handler records each yidn and returns true only for "1". A true return consumes the
		// push, so no notification is posted for 1, while 2 still gets one.
		YNPClient.messageHandler = (context, intent) -> {
			handled.add(intent.getStringExtra("yidn"));
			return intent.getStringExtra("yidn").equals("1");
		};
		device.push(push("1"));
		device.push(push("2"));
		assertEquals(List.of("1", "2"), handled);
		assertNull(notifications().getNotification(1));
		assertEquals("Hello 2", shadowOf(notifications().getNotification(2)).getContentText());
	}

	@Test
	public void openedNotificationIsReported() throws Exception {
		register();
		YNPService.sendOpenedFromNotification(app, pushAndOpen("42"));
		device.run();
		assertEquals(List.of("42"), serverDevice().openedIds);
		// The last callback heard must be the success of sending the notification ids, and nothing
		// may stay pending after it.
		assertEquals("onSendNotificationIdsSuccess fr.seldavia.ynp.androidlib.SEND_NOTIFICATION_IDS_SUCCESS",
				heard.get(heard.size() - 1));
		assertFalse(YNPPersitanceStore.hasPendingNotificationIds(app));
	}

	@Test
	public void unsentIdsWaitAndGoInOrderAfterTheNextAppInfo() throws Exception {
		register();
		// Points the library at a stopped server, so both sends fail with errorType "OTHER" and
		// ids 1 then 2 are queued in order.
		YNPClient.serverBaseURL = deadServerURL();
		YNPService.sendOpenedFromNotification(app, pushAndOpen("1"));
		device.run();
		YNPService.sendOpenedFromNotification(app, pushAndOpen("2"));
		device.run();
		assertEquals("OTHER", heard("onSendNotificationIdsError").getStringExtra("errorType"));
		assertEquals(List.of("1", "2"), YNPPersitanceStore.getPendingNotificationIds(app));

		YNPClient.serverBaseURL = server.baseUrl();
		// Once the live URL is back, sending the app info also sends the queued ids, in the order
		// 1 then 2, and empties the queue.
		YNPService.sendAppInfo(app, registrationId(), YNPClient.userID, true);
		device.run();
		assertEquals(List.of("1", "2"), serverDevice().openedIds);
		assertFalse(YNPPersitanceStore.hasPendingNotificationIds(app));
	}
}
