/*
 * Lets YNPService build its three kinds of server request through one replaceable object. Each
 * method takes the base URL, API key, shared secret and a parameter provider, plus the request's
 * own fields, and returns a request that has not been sent yet. DefaultFactory passes its
 * arguments to the constructors unchanged, so a subclass can override one method and call super
 * with altered arguments, as AppInfoTest does to send app info to a sandbox path.
 */
package fr.seldavia.ynp.androidlib.net;

import java.util.List;

/**
 * Makes the requests that YNPService sends; replace YNPService.requestFactory to change them.
 */
public interface YNPRequestFactory {

	YNPSendAppInfoRequest getYNPSendAppInfoRequest(String baseUrl, String apiKey, String sharedSecret,
			YNPSendAppInfoRequest.SendAppInfoRequestRequestParameterProvider parameters);

	/**
	 * dks may be null, and the request then sends no dk field; a null group sends no group field.
	 */
	YNPSendDiscriminatorKeysRequest getYNPSendDiscriminatorKeysRequest(String baseUrl, String apiKey,
			String sharedSecret, YNPSendRequest.SendRequestParameterProvider parameters, String group, List<String> dks);

	YNPSendNotificationIdsRequest getYNPSendNotificationIdsRequest(String baseUrl, String apiKey,
			String sharedSecret, YNPSendRequest.SendRequestParameterProvider parameters, String notificationId);

	/**
	 * Makes the library's own requests.
	 */
	class DefaultFactory implements YNPRequestFactory {

		@Override
		public YNPSendAppInfoRequest getYNPSendAppInfoRequest(String baseUrl, String apiKey, String sharedSecret,
				YNPSendAppInfoRequest.SendAppInfoRequestRequestParameterProvider parameters) {
			return new YNPSendAppInfoRequest(baseUrl, apiKey, sharedSecret, parameters);
		}

		@Override
		public YNPSendDiscriminatorKeysRequest getYNPSendDiscriminatorKeysRequest(String baseUrl, String apiKey,
				String sharedSecret, YNPSendRequest.SendRequestParameterProvider parameters, String group,
				List<String> dks) {
			return new YNPSendDiscriminatorKeysRequest(baseUrl, apiKey, sharedSecret, parameters, group, dks);
		}

		@Override
		public YNPSendNotificationIdsRequest getYNPSendNotificationIdsRequest(String baseUrl, String apiKey,
				String sharedSecret, YNPSendRequest.SendRequestParameterProvider parameters, String notificationId) {
			return new YNPSendNotificationIdsRequest(baseUrl, apiKey, sharedSecret, parameters, notificationId);
		}
	}
}
