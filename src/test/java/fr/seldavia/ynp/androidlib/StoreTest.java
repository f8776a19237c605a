/*
 * Calls YNPPersitanceStore directly on Robolectric's application context. It does not extend
 * AppTestBase, so no server, device or receiver is set up. The store is checked through its reads:
 * empty or cleared data comes back as null rather than as empty collections.
 */
package fr.seldavia.ynp.androidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import fr.seldavia.ynp.androidlib.persistance.FeedbackTracker;
import fr.seldavia.ynp.androidlib.persistance.YNPPersitanceStore;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store's public calls. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void feedbackTrackersReadBackAsSaved() {
		// Before anything is saved, the trackers read back as null, not as an empty list.
		assertNull(YNPPersitanceStore.getFeedbackNotificationsOpened(context));
		List<FeedbackTracker> saved = List.of(new FeedbackTracker("7", new Date(1000)),
				new FeedbackTracker("8", new Date(2000)));
		assertTrue(YNPPersitanceStore.saveFeedbackNotificationsOpened(context, saved));
		List<FeedbackTracker> read = YNPPersitanceStore.getFeedbackNotificationsOpened(context);
		assertEquals(2, read.size());
		for (int i = 0; i < saved.size(); i++) {
			// Trackers are compared through toJSON, so the order and each serialized field must
			// survive the save and the read.
			assertEquals(saved.get(i).toJSON(), read.get(i).toJSON());
		}
	}

	@Test
	public void groupsOfPendingKeysAreKeptApart() {
		YNPPersitanceStore.setPendingDiscriminatorKeys(context, "a", List.of("1"));
		YNPPersitanceStore.setPendingDiscriminatorKeys(context, "b", List.of("2", "3"));
		assertEquals(Set.of("a", "b"), YNPPersitanceStore.getAllPendingDiscriminatorKeysGroup(context));
		assertEquals(List.of("2", "3"), YNPPersitanceStore.getPendingDiscriminatorKeys(context, "b"));
		assertFalse(YNPPersitanceStore.hasPendingDiscriminatorKeys(context));
		YNPPersitanceStore.clearPendingDiscriminatorKeys(context, "a");
		YNPPersitanceStore.clearPendingDiscriminatorKeys(context, "b");
		// Once every group is cleared, the group set reads back as null rather than as an empty
		// set.
		assertNull(YNPPersitanceStore.getAllPendingDiscriminatorKeysGroup(context));
		assertNull(YNPPersitanceStore.getPendingDiscriminatorKeys(context, "b"));
	}

	@Test
	public void emptyListOfPendingIdsClearsThem() {
		YNPPersitanceStore.setPendingNotificationIds(context, List.of("1"));
		assertTrue(YNPPersitanceStore.hasPendingNotificationIds(context));
		// Setting an empty list clears the pending ids: hasPendingNotificationIds becomes false
		// and the get returns null.
		YNPPersitanceStore.setPendingNotificationIds(context, List.of());
		assertFalse(YNPPersitanceStore.hasPendingNotificationIds(context));
		assertNull(YNPPersitanceStore.getPendingNotificationIds(context));
	}
}
