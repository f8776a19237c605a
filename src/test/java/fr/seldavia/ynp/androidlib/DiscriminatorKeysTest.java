/*
 * Checks that discriminator keys sent before the server knows the device fail, stay pending in the
 * store, and go out after registration sends the app info. It also checks that a first
 * registration can reset the keys on the server.
 */
package fr.seldavia.ynp.androidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import fr.seldavia.ynp.androidlib.service.YNPService;

import java.util.List;

import org.junit.Test;

/** Sending the user's interests. */
public class DiscriminatorKeysTest extends AppTestBase {

	@Test
	public void keysWaitUntilTheServerKnowsTheDevice() throws Exception {
		YNPService.sendDiscriminatorKeys(app, "news", List.of("sport", "music"));
		// A null group is stored by YNPServerStub under "", so these keys are read back below with
		// get("").
		YNPService.sendDiscriminatorKeys(app, null, List.of("paris"));
		device.run();
		// With no registration yet, the send fails with errorType "YNP" and the not-registered
		// code, and both groups stay pending.
		Intent error = heard("onSendDiscriminatorKeysError");
		assertEquals("YNP", error.getStringExtra("errorType"));
		assertEquals(YNPException.notRegisteredException.getErrorCode(), error.getIntExtra("errorCode", -1));
		assertTrue(YNPService.hasPendingDiscriminatorKeys(app));

		// register() sends the app info, and both pending groups follow it, which empties the
		// pending store.
		register();
		assertEquals(List.of("sport", "music"), serverDevice().keys.get("news"));
		assertEquals(List.of("paris"), serverDevice().keys.get(""));
		assertEquals("news", heard("onSendDiscriminatorKeysSuccess").getStringExtra("group"));
		assertFalse(YNPService.hasPendingDiscriminatorKeys(app));
	}

	@Test
	public void firstRegistrationResetsTheKeysWhenAsked() throws Exception {
		// With this flag set, the first registration leaves an empty ungrouped list on the server.
		YNPClient.resetDiscriminatorKeysOnFirstRegistering = true;
		register();
		assertEquals(List.of(), serverDevice().keys.get(""));

		YNPService.sendDiscriminatorKeys(app, "", List.of("paris"));
		// Sending the app info again makes the library send the "paris" key queued just above,
		// which replaces the empty list.
		YNPService.sendAppInfo(app, registrationId(), YNPClient.userID, true);
		device.run();
		assertEquals(List.of("paris"), serverDevice().keys.get(""));
	}
}
