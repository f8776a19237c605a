package fr.seldavia.ynp.androidlib.net;

import java.io.UnsupportedEncodingException;

/**
 * Tells the server that the notification of the given id was opened ("notificationid").
 */
public class YNPSendNotificationIdsRequest extends YNPSendRequest {

	private final String notificationId;

	public YNPSendNotificationIdsRequest(String baseUrl, String apiKey, String sharedSecret,
			SendRequestParameterProvider parameters, String notificationId) {
		super(baseUrl, "notificationid", apiKey, sharedSecret, parameters);
		this.notificationId = notificationId;
	}

	@Override
	protected void addParameters(StringBuilder body) throws UnsupportedEncodingException {
		add(body, "yidn", notificationId);
	}
}
