/*
 * Builds the appinfo POST. YNPSendRequest.execute first writes the common fields, then
 * addParameters appends token, user, device, language, OS version, time zone id and offset, old
 * phone ID and the ignore flag, dropping null values. After a 2xx answer, onAnswer stores
 * serverRegistrationId, which getServerRegistrationId returns once execute is done. The nested
 * Comparator tells whether two providers carry the same app info, leaving the old phone ID and
 * ignore flag out of the comparison.
 */
package fr.seldavia.ynp.androidlib.net;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the server about the device ("appinfo"); the answer gives the server registration id.
 */
public class YNPSendAppInfoRequest extends YNPSendRequest {

	public interface SendAppInfoRequestRequestParameterProvider extends SendRequestParameterProvider {
		String getToken();

		String getUserID();

		String getDevice();

		String getLanguage();

		String getPhoneOsVersion();

		TimeZone getTimeZone();

		/**
		 * @return the date at which the time zone's offset is taken.
		 */
		Date getTimeZoneReferenceDate();

		String getOldPhoneID();

		boolean isIgnore();

		/**
		 * 0 when both give the same app info, 1 otherwise. The old phone ID and the ignore flag are
		 * not compared.
		 */
		class Comparator implements java.util.Comparator<SendAppInfoRequestRequestParameterProvider> {
			@Override
			public int compare(SendAppInfoRequestRequestParameterProvider a, SendAppInfoRequestRequestParameterProvider b) {
				// TextUtils.equals counts two nulls as equal. Time zones are compared both by id
				// and by offset at each provider's own reference date, so Europe/Paris and
				// Europe/Berlin differ by id even though their offsets agree.
				boolean lc_same = TextUtils.equals(a.getPlatform(), b.getPlatform())
						&& TextUtils.equals(a.getApplicationName(), b.getApplicationName())
						&& TextUtils.equals(a.getApplicationRelease(), b.getApplicationRelease())
						&& TextUtils.equals(a.getLibVersion(), b.getLibVersion())
						&& TextUtils.equals(a.getPhoneID(), b.getPhoneID())
						&& TextUtils.equals(a.getPhoneOsVersion(), b.getPhoneOsVersion())
						&& TextUtils.equals(a.getDevice(), b.getDevice())
						&& TextUtils.equals(a.getLanguage(), b.getLanguage())
						&& TextUtils.equals(a.getToken(), b.getToken())
						&& TextUtils.equals(a.getUserID(), b.getUserID())
						&& TextUtils.equals(timeZoneID(a), timeZoneID(b))
						&& TextUtils.equals(timeZoneOffset(a), timeZoneOffset(b));
				// Only 0 or 1, never negative, so this works as an equality test and is not meant
				// for sorting.
				return lc_same ? 0 : 1;
			}
		}
	}

	private final SendAppInfoRequestRequestParameterProvider parameters;
	/**
	 * Null until execute gets a 2xx answer and onAnswer sets it.
	 */
	private String serverRegistrationId;

	public YNPSendAppInfoRequest(String baseUrl, String apiKey, String sharedSecret,
			SendAppInfoRequestRequestParameterProvider parameters) {
		super(baseUrl, "appinfo", apiKey, sharedSecret, parameters);
		this.parameters = parameters;
	}

	private static String timeZoneID(SendAppInfoRequestRequestParameterProvider parameters) {
		TimeZone lc_timeZone = parameters.getTimeZone();
		// With no time zone, both timeZone fields are left out of the body.
		return (lc_timeZone != null ? lc_timeZone.getID() : null);
	}

	/**
	 * @return the time zone's offset in milliseconds at the reference date.
	 */
	private static String timeZoneOffset(SendAppInfoRequestRequestParameterProvider parameters) {
		TimeZone lc_timeZone = parameters.getTimeZone();
		// The offset includes daylight saving at that instant: Europe/Paris gives 3600000 in
		// winter and 7200000 in summer. When a time zone is set, the reference date must not be
		// null, or getTime throws NullPointerException.
		return (lc_timeZone != null ? String.valueOf(lc_timeZone.getOffset(parameters.getTimeZoneReferenceDate()
				.getTime())) : null);
	}

	@Override
	protected void addParameters(StringBuilder body) throws UnsupportedEncodingException {
		add(body, "token", parameters.getToken());
		add(body, "userID", parameters.getUserID());
		add(body, "device", parameters.getDevice());
		add(body, "language", parameters.getLanguage());
		add(body, "phoneOsVersion", parameters.getPhoneOsVersion());
		add(body, "timeZone", timeZoneID(parameters));
		add(body, "timeZoneOffset", timeZoneOffset(parameters));
		add(body, "oldPhoneID", parameters.getOldPhoneID());
		// Always sent, as "true" or "false", unlike the nullable fields.
		add(body, "ignore", String.valueOf(parameters.isIgnore()));
	}

	@Override
	protected void onAnswer(JSONObject answer) throws JSONException {
		// A missing key makes getString throw JSONException, which execute wraps in
		// YNPRequestException.
		serverRegistrationId = answer.getString("serverRegistrationId");
	}

	public String getServerRegistrationId() {
		return serverRegistrationId;
	}
}
