package fr.seldavia.ynp.androidlib.persistance;

import fr.seldavia.ynp.androidlib.util.L;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A notification opened by the user and waiting to be reported: its id and when it was opened.
 */
public class FeedbackTracker {
	private static final String TAG = "FeedbackTracker";

	private static final String JSON_KEY_NOTIFICATION_ID = "notificationId";
	private static final String JSON_KEY_OPENED_DATE = "openedDate";

	private final String notificationId;
	private final Date openedDate;

	public FeedbackTracker(String notificationId, Date openedDate) {
		this.notificationId = notificationId;
		this.openedDate = openedDate;
	}

	/**
	 * @return this tracker as one JSON object, its date in milliseconds.
	 */
	public String toJSON() {
		try {
			return new JSONObject().put(JSON_KEY_NOTIFICATION_ID, notificationId)
					.put(JSON_KEY_OPENED_DATE, openedDate.getTime()).toString();
		} catch (JSONException e) {
			L.e(TAG, "toJSON: " + e.getMessage());
			return null;
		}
	}

	/**
	 * @return the trackers of a JSON array of toJSON objects; null for null or text that is no such
	 *         array.
	 */
	public static List<FeedbackTracker> parseJSON(String json) {
		if (json == null)
			return null;
		try {
			JSONArray lc_array = new JSONArray(json);
			List<FeedbackTracker> lc_trackers = new ArrayList<FeedbackTracker>(lc_array.length());
			for (int i = 0; i < lc_array.length(); i++) {
				JSONObject lc_object = lc_array.getJSONObject(i);
				lc_trackers.add(new FeedbackTracker(lc_object.getString(JSON_KEY_NOTIFICATION_ID),
						new Date(lc_object.getLong(JSON_KEY_OPENED_DATE))));
			}
			return lc_trackers;
		} catch (JSONException e) {
			L.e(TAG, "parseJSON: " + e.getMessage());
			return null;
		}
	}
}
