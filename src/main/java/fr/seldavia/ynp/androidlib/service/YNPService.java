/*
 * Relays push registration events and incoming push messages to the host app, and sends three
 * kinds of data to the push backend: application info, discriminator keys and opened-notification
 * ids. The static entry points put their arguments into custom-action intents and pass them to
 * runIntentInService. onHandleCustomIntent then routes each action to a handle method, which
 * builds a request through requestFactory or the default request class, runs it synchronously, and
 * reports the outcome as a broadcast restricted to the app's package. State shared between calls
 * lives in YNPPersitanceStore: the last sent app info parameters, their date and base URL, the
 * server registration id, and pending keys and ids. Pending keys and ids are re-queued after each
 * app info send that succeeds or is skipped because its cache is still valid. Discriminator keys
 * are only sent once a last sent app info date exists.
 */
package fr.seldavia.ynp.androidlib.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import fr.seldavia.ynp.androidlib.YNPClient;
import fr.seldavia.ynp.androidlib.YNPException;
import fr.seldavia.ynp.androidlib.YNPPlatform;
import fr.seldavia.ynp.androidlib.c2dm.C2DMBaseReceiver;
import fr.seldavia.ynp.androidlib.id.YNPIDManager;
import fr.seldavia.ynp.androidlib.net.YNPRequestFactory;
import fr.seldavia.ynp.androidlib.net.YNPSendAppInfoRequest;
import fr.seldavia.ynp.androidlib.net.YNPSendDiscriminatorKeysRequest;
import fr.seldavia.ynp.androidlib.net.YNPSendNotificationIdsRequest;
import fr.seldavia.ynp.androidlib.net.YNPSendRequest;
import fr.seldavia.ynp.androidlib.net.exposed.YNPRequestException;
import fr.seldavia.ynp.androidlib.persistance.YNPPersitanceStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Push receiver built on C2DMBaseReceiver; its callbacks and custom intents are handled one at a
 * time in the service, so the handle methods can block on network requests.
 */
public class YNPService extends C2DMBaseReceiver {

	/**
	 * ALlows to send infos to server
	 */
	private final static String SEND_APP_INFO_INTENT = "fr.seldavia.ynp.androidlib.intent.action.SEND_APP_INFO";

	/**
	 * Extras written by sendAppInfo and read back by handleSendAppInfo; a missing forceUpdate
	 * extra is read as false.
	 */
	private final static String SEND_APP_INFO_EXTRA_TOKEN = "token";
	private final static String SEND_APP_INFO_EXTRA_USER_ID = "userID";
	private final static String SEND_APP_INFO_EXTRA_FORCE_UPDATE = "forceUpdate";

	/**
	 * Action routed to handleSendDiscriminatorKeys; its keys travel as a string ArrayList extra.
	 */
	private final static String SEND_DKS_INTENT = "fr.seldavia.ynp.androidlib.intent.action.SEND_DKS";

	private final static String SEND_DKS_EXTRA_DKS = "dks";
	/**
	 * The group extra is also copied onto the started, success and error broadcasts, so listeners
	 * can tell which group a result belongs to.
	 */
	private final static String SEND_DKS_EXTRA_GROUP = "group";

	/**
	 * Allow to send notificationId
	 */
	private final static String SEND_NOTIFICATION_ID_INTENT = "fr.seldavia.ynp.androidlib.intent.action.SEND_NOTIFICATION_ID";

	/** URL for YNP backend in production mode */
	public static final String YNP_SERVER_BASE_URL_PRODUCTION = "https://push.service.example/ynp/";
	/** URL for YNP backend in sandbox mode */
	public static final String YNP_SERVER_BASE_URL_SANDBOX = "https://push.service.example/ynp/sandbox/";

	/** Tag for Android log */
	private static final String TAG = "YNPService";

	/**
	 * Maximal application live time (in milliseconds) to determine the validity of an application information send to
	 * ynp server
	 */
	public static final long YNP_APP_INFO_CACHE_MAX_LIVE_TIME = 7 * 24 * 60 * 60 * 1000;

	/**
	 * Default application live time (in milliseconds) to determine the validity of an application information send to
	 * ynp server
	 */
	public static final long YNP_APP_INFO_CACHE_DEFAULT_LIVE_TIME = 7 * 24 * 60 * 60 * 1000;

	/**
	 * Minimmum application live time (in milliseconds) to determine the validity of an application information send to
	 * ynp server
	 */
	public static final long YNP_APP_INFO_CACHE_MINIMUM_LIVE_TIME = 4 * 60 * 60 * 1000;

	/**
	 * Pattern use to check deviceID validity
	 */
	private static final Pattern DEVICE_ID_PATTERN = Pattern.compile("[a-fA-F0-9]{1,16}:[a-fA-F0-9]{1,16}");

	/**
	 * Key of the notification id, both inside the notification bundle and as the extra of the
	 * service intent.
	 */
	private static final String YIDN_KEY = "yidn";

	/**
	 * Factory used to build the requests, can be replaced to change the request implementations.
	 */
	public static YNPRequestFactory requestFactory = new YNPRequestFactory.DefaultFactory();

	/**
	 * Android creates services through a no-argument constructor; the sender id is read from
	 * YNPClient when the instance is created.
	 */
	public YNPService() {
		super(YNPClient.senderId);
	}

	/**
	 * Adds the package name as a category and requires receivers to hold
	 * "<package>.permission.YNP_MESSAGE". For a package "com.example.app" that permission is
	 * "com.example.app.permission.YNP_MESSAGE".
	 */
	private void sendPrivateBroadcast(Intent inIntent) {
		inIntent.addCategory(getApplicationContext().getPackageName());
		sendBroadcast(inIntent, getApplicationContext().getPackageName() + ".permission.YNP_MESSAGE");
	}

	@Override
	protected void onRegistered(Context context, String registration) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "onRegistered");
		}

		// The registered broadcast goes out first, then app info is queued with the new
		// registration token and the current YNPClient.userID. Force is not set, so the cache
		// check may still skip the server call.
		Intent intent = createPackageIntent(context, "fr.seldavia.ynp.androidlib.C2DM_REGISTERED");
		sendPrivateBroadcast(intent);

		sendAppInfo(context, registration, YNPClient.userID, false);
	}

	@Override
	protected void onUnregistered(Context context) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "onUnregistered");
		}

		// Only broadcasts the event; nothing in the persistence store is changed here.
		Intent intent = createPackageIntent(context, "fr.seldavia.ynp.androidlib.C2DM_UNREGISTERED");
		sendPrivateBroadcast(intent);
	}

	@Override
	protected void onC2dmError(Context context, String errorId) {
		if (Log.isLoggable(TAG, Log.ERROR)) {
			Log.e(TAG, "onC2dmError " + errorId);
		}

		// errorType "C2DM" separates these errors from the "YNP" and "OTHER" types set by
		// populateErrorIntent.
		Intent intent = createPackageIntent(context, "fr.seldavia.ynp.androidlib.C2DM_ERROR");
		intent.putExtra("errorType", "C2DM");
		intent.putExtra("errorMsg", errorId);
		sendPrivateBroadcast(intent);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "onMessage");
		}

		// The custom handler gets the message first; returning true consumes it and no
		// notification is posted.
		if (YNPClient.messageHandler != null) {
			if (YNPClient.messageHandler.onMessage(context, intent)) {
				return;
			}
		}

		// The factory supplies both the notification and its id. Posting with an id already in use
		// replaces that notification instead of adding a new one.
		Notification lc_notification = YNPClient.notificationFactory.getNotification(context, intent);
		int lc_notificationID = YNPClient.notificationFactory.getNotificationId(context, intent);

		NotificationManager lc_manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		lc_manager.notify(lc_notificationID, lc_notification);

	}

	protected void onSendDiscriminatorKeysSucess(Context context, String group) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "onSendDiscriminatorKeysSucess");
		}

		Intent intent = createPackageIntent(context, "fr.seldavia.ynp.androidlib.SEND_DKS_SUCCESS");
		// The group extra is only added for grouped keys; the ungrouped set is reported without
		// it.
		if (group != null)
			intent.putExtra(SEND_DKS_EXTRA_GROUP, group);

		sendPrivateBroadcast(intent);

	}

	protected void onSendDiscriminatorKeysFailed(Context context, String group, Throwable exception) {

		Intent intent = createPackageIntent(context, "fr.seldavia.ynp.androidlib.SEND_DKS_ERROR");
		// Logging for this failure happens inside populateErrorIntent.
		populateErrorIntent(intent, exception);
		if (group != null)
			intent.putExtra(SEND_DKS_EXTRA_GROUP, group);

		sendPrivateBroadcast(intent);

	}

	protected void onSendNotificationIdsSuccess(Context context) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "onSendNotificationIdsSuccess");
		}

		Intent intent = createPackageIntent(context, "fr.seldavia.ynp.androidlib.SEND_NOTIFICATION_IDS_SUCCESS");
		sendPrivateBroadcast(intent);

	}

	protected void onSendNotificationIdsFailed(Context context, Throwable exception) {
		Intent intent = createPackageIntent(context, "fr.seldavia.ynp.androidlib.SEND_NOTIFICATION_IDS_ERROR");
		populateErrorIntent(intent, exception);
		sendPrivateBroadcast(intent);
	}

	protected void onSendAppInfoSuccess(Context context, boolean serverUpdated) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "onSendAppInfoSuccess serverUpdated: " + ((serverUpdated) ? "YES" : "NO"));
		}

		Intent intent = createPackageIntent(context, "fr.seldavia.ynp.androidlib.SEND_APP_INFO_SUCCESS");
		// serverUpdated is false when the cached app info made the request unnecessary, and true
		// after a request was executed.
		intent.putExtra("serverUpdated", serverUpdated);
		sendPrivateBroadcast(intent);

	}

	/**
	 * For a YNPException, errorType is "YNP" and the intent also carries the YNP error type, code
	 * and message. For any other throwable, errorType is "OTHER", only the message is added, and
	 * the stack trace is logged at error level regardless of the log setting.
	 */
	private void populateErrorIntent(Intent intent, Throwable exception) {
		if (exception instanceof YNPException) {
			intent.putExtra("errorType", "YNP");
			YNPException lc_ynpE = (YNPException) exception;
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "ynp error " + lc_ynpE.getErrorType() + " " + lc_ynpE.getErrorCode() + " "
						+ lc_ynpE.getMessage());
			}
			intent.putExtra("errorYnpType", lc_ynpE.getErrorType());
			intent.putExtra("errorCode", lc_ynpE.getErrorCode());
			intent.putExtra("errorMsg", lc_ynpE.getMessage());
		} else {
			intent.putExtra("errorType", "OTHER");
			Log.e(TAG, "Error on request", exception);
			intent.putExtra("errorMsg", exception.getMessage());
		}

	}

	protected void onSendAppInfoFailed(Context context, Throwable exception) {
		Intent intent = createPackageIntent(context, "fr.seldavia.ynp.androidlib.SEND_APP_INFO_ERROR");
		populateErrorIntent(intent, exception);
		sendPrivateBroadcast(intent);

	}

	@Override
	protected void onHandleCustomIntent(Intent intent) {
		Context context = getApplicationContext();
		// Routes by action string; an action matching none of the three is ignored.
		if (intent.getAction().equals(SEND_APP_INFO_INTENT)) {
			handleSendAppInfo(context, intent);
		}
		else if (intent.getAction().equals(SEND_DKS_INTENT)) {
			handleSendDiscriminatorKeys(context, intent);
		}
		else if (intent.getAction().equals(SEND_NOTIFICATION_ID_INTENT)) {
			handleSendNotificationIds(context, intent);
		}
	}

	private Intent createPackageIntent(Context context, String in_action) {
		Intent intent = new Intent(in_action);
		// setPackage limits delivery to components of this app.
		intent.setPackage(context.getApplicationContext().getPackageName());
		return intent;
	}

	/**
	 * @return either the production or sandbox URL for the YNP backend depending on YNPClient.mode.
	 */
	public static String getServerBaseURL() {

		// An explicit YNPClient.serverBaseURL takes priority over mode. Otherwise mode 0 selects
		// production and any other value selects sandbox, so mode 1 gives the sandbox URL. The
		// result is compared with the stored URL, so switching servers invalidates the app info
		// cache.
		String lc_baseUrl = YNPClient.serverBaseURL;
		if (YNPClient.serverBaseURL == null) {
			switch (YNPClient.mode) {
				case 0:
					lc_baseUrl = YNP_SERVER_BASE_URL_PRODUCTION;
					break;

				default:
					lc_baseUrl = YNP_SERVER_BASE_URL_SANDBOX;
					break;
			}

		}

		return lc_baseUrl;
	}

	/**
	 * Supplies the request fields common to every call, reading each value from the context at the
	 * moment it is asked for.
	 */
	public static class SendParameterProvider implements YNPSendRequest.SendRequestParameterProvider {

		private Context context;

		public SendParameterProvider(Context context) {
			this.context = context;
		}

		@Override
		public String getApplicationName() {
			return context.getPackageName();
		}

		@Override
		public String getApplicationRelease() {

			try {
				// Reports versionName, or "Na" when the package lookup fails.
				return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			}
			catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, e.getMessage());
				return "Na";
			}
		}

		@Override
		public String getPhoneID() {
			// The handle methods check this id against DEVICE_ID_PATTERN before sending: two
			// groups of 1 to 16 hex digits joined by a colon, such as "0a1b:ff".
			return YNPIDManager.getFullID(context);
		}

		@Override
		public String getPlatform() {

			// Returns null when YNPClient reports no platform.
			YNPPlatform platform = YNPClient.getPlatform(context);
			if (platform != null) {
				return platform.getYNPPlatform();
			}

			return null;
		}

		@Override
		public String getLibVersion() {
			return "1.9";

		}

	}

	/**
	 * Adds device, locale, time zone, token and user fields. handleSendAppInfo compares these with
	 * the last stored parameters to decide whether a request is needed. oldPhoneID and ignore
	 * start as null and false, and only handleSendAppInfo changes them.
	 */
	public static class SendAppInfoParameterProvider extends SendParameterProvider implements
			YNPSendAppInfoRequest.SendAppInfoRequestRequestParameterProvider {

		private String token;
		private String userID;
		private String oldPhoneID;
		private boolean ignore;

		public SendAppInfoParameterProvider(Context context, String token, String inUserID) {
			super(context);
			this.token = token;
			this.userID = inUserID;
			this.oldPhoneID = null;
			this.ignore = false;

		}

		@Override
		public String getDevice() {
			// Joins manufacturer and model with a dash, so manufacturer "MAKER" and model "M1"
			// give "MAKER-M1".
			StringBuilder lc_strBuilder = new StringBuilder(Build.MANUFACTURER);
			lc_strBuilder.append("-");
			lc_strBuilder.append(Build.MODEL);
			return lc_strBuilder.toString();
		}

		@Override
		public String getLanguage() {
			// Locale, OS version and time zone are read on each call, so the values current at
			// send time are the ones reported.
			return Locale.getDefault().getLanguage();
		}

		@Override
		public String getOldPhoneID() {
			return this.oldPhoneID;
		}

		public void setOldPhoneID(String oldPhoneID) {
			this.oldPhoneID = oldPhoneID;
		}

		@Override
		public String getUserID() {
			return this.userID;
		}

		@Override
		public String getPhoneOsVersion() {
			return Build.VERSION.RELEASE;
		}

		@Override
		public TimeZone getTimeZone() {
			return TimeZone.getDefault();
		}

		@Override
		public String getToken() {
			return this.token;
		}

		@Override
		public Date getTimeZoneReferenceDate() {
			// A new Date on every call, so the reference is the moment the value is read.
			return new Date();
		}

		@Override
		public boolean isIgnore() {
			return this.ignore;
		}

		/**
		 * Set by handleSendAppInfo when unchanged parameters are resent after the ignore interval
		 * has passed.
		 */
		public void setIgnore(boolean ignore) {
			this.ignore = ignore;
		}

	}

	/**
	 * Queues the ungrouped pending keys, then each pending group, as new SEND_DKS intents. The
	 * return value tells whether anything was pending before queuing. The queued intents store the
	 * keys as pending again until their own request succeeds.
	 */
	private boolean retrySendDiscriminatorKeys(Context context) {
		boolean lcHadToSend = hasPendingDiscriminatorKeys(context);

		if (YNPPersitanceStore.hasPendingDiscriminatorKeys(context)) {
			List<String> dks = YNPPersitanceStore.getPendingDiscriminatorKeys(context);
			if (dks != null) {
				sendDiscriminatorKeys(context, null, dks);
			}
		}
		Set<String> groups = YNPPersitanceStore.getAllPendingDiscriminatorKeysGroup(context);
		if (groups != null) {
			for (String group : groups) {

				List<String> dks = YNPPersitanceStore.getPendingDiscriminatorKeys(context, group);
				if (dks != null) {
					sendDiscriminatorKeys(context, group, dks);
				}

			}
		}

		return lcHadToSend;
	}

	private boolean retrySendNotificationIds(Context context) {
		boolean lcHadToSend = YNPPersitanceStore.hasPendingNotificationIds(context);

		if (lcHadToSend) {
			// The queued intent carries no id extra; the handler then sends only the stored
			// pending ids.
			Intent serviceIntent = new Intent(SEND_NOTIFICATION_ID_INTENT);
			runIntentInService(context, serviceIntent, YNPClient.serviceClassName);
		}

		return lcHadToSend;
	}

	private void handleSendAppInfo(Context context, Intent intent) {
		// The started broadcast goes out before any validation, so it is also followed by the
		// local errors below.
		Intent msgIntent = createPackageIntent(context, "fr.seldavia.ynp.androidlib.SEND_APP_INFO_STARTED");
		msgIntent.setPackage(context.getApplicationContext().getPackageName());
		sendPrivateBroadcast(msgIntent);

		String lc_token = intent.getStringExtra(SEND_APP_INFO_EXTRA_TOKEN);

		// A null or empty token fails locally with the missing-registration error and makes no
		// request.
		if (lc_token != null && lc_token.length() != 0) {
			String lcUserID = intent.getStringExtra(SEND_APP_INFO_EXTRA_USER_ID);
			boolean lc_forceUpdate = intent.getBooleanExtra(SEND_APP_INFO_EXTRA_FORCE_UPDATE, false);
			SendAppInfoParameterProvider lc_parameters = new SendAppInfoParameterProvider(context, lc_token,
					lcUserID);
			String lcDeviceID = lc_parameters.getPhoneID();
			if (lcDeviceID != null && DEVICE_ID_PATTERN.matcher(lc_parameters.getPhoneID()).matches()) {
				// The stored date, base URL and parameters drive the cache decision below and the
				// phone-ID-change check after it.
				Date lc_lastSentDate = YNPPersitanceStore.getLastSentAppInfoDate(context);
				String lcLastSentBaseURL = YNPPersitanceStore.getLastSentBaseUrl(context);
				YNPSendAppInfoRequest.SendAppInfoRequestRequestParameterProvider lc_persistantParameters = YNPPersitanceStore
						.getLastSentAppInfoParameters(context);

				// With an ignore interval of one hour, raised to the four-hour minimum, and
				// unchanged parameters sent at time T: at T+2h the call is skipped, at T+5h the
				// request is sent with ignore set, and at T+8 days (past seven days) it is sent
				// normally. A different base URL or forceUpdate also sends normally.
				if (!lc_forceUpdate && lc_lastSentDate != null) {
					Date lc_actualDate = new Date();

					// the cached app info is still valid and was sent to the same server
					if (lc_lastSentDate.getTime() + YNP_APP_INFO_CACHE_MAX_LIVE_TIME >= lc_actualDate.getTime()
							&& getServerBaseURL().equals(lcLastSentBaseURL)) {
						YNPSendAppInfoRequest.SendAppInfoRequestRequestParameterProvider.Comparator comparator = new YNPSendAppInfoRequest.SendAppInfoRequestRequestParameterProvider.Comparator();
						if (comparator.compare(lc_parameters, lc_persistantParameters) == 0) {
							// YNP_APP_INFO_CACHE_MINIMUM_LIVE_TIME is 14,400,000 ms (four hours),
							// so a smaller configured interval cannot cause more frequent sends.
							long lc_ignoreInterval = YNPClient.registerAppInfoServerIgnoreInterval;
							if (lc_ignoreInterval < YNP_APP_INFO_CACHE_MINIMUM_LIVE_TIME)
								lc_ignoreInterval = YNP_APP_INFO_CACHE_MINIMUM_LIVE_TIME;

							// unchanged parameters sent within the ignore interval: skip the server update,
							// otherwise send them flagged as ignorable
							if (lc_lastSentDate.getTime() + lc_ignoreInterval >= lc_actualDate.getTime()) {
								// Even when skipped, success is reported with serverUpdated false,
								// and pending keys and ids are retried, since the device is
								// already registered.
								onSendAppInfoSuccess(context, false);
								retrySendDiscriminatorKeys(context);
								retrySendNotificationIds(context);
								return;
							}
							else {
								lc_parameters.setIgnore(true);
							}
						}
					}
				}

				// Phone ID has changed
				if (lc_persistantParameters != null) {
					// When the stored phone ID differs from the current one, the request carries
					// the old ID as well.
					String lc_oldPhoneID = lc_persistantParameters.getPhoneID();
					String lc_phoneID = lc_parameters.getPhoneID();
					if (lc_oldPhoneID != null && lc_phoneID != null && !lc_phoneID.equals(lc_oldPhoneID)) {
						lc_parameters.setOldPhoneID(lc_oldPhoneID);
					}
				}

				YNPSendAppInfoRequest lc_request = null;

				// The factory may be null or may return null; either way the default request class
				// is used.
				if (requestFactory != null) {
					lc_request = requestFactory.getYNPSendAppInfoRequest(getServerBaseURL(), YNPClient.apiKey,
							YNPClient.sharedSecret, lc_parameters);
				}

				if (lc_request == null) {
					lc_request = new YNPSendAppInfoRequest(getServerBaseURL(), YNPClient.apiKey, YNPClient.sharedSecret,
							lc_parameters);
				}

				try {

					lc_request.execute();

					// save serverRegistrationID
					YNPPersitanceStore.setServerRegistrationId(context, lc_request.getServerRegistrationId());

					// not yet known by server before this registration
					boolean lc_wasFirstRegister = !isDeviceAlreadyKnownByServer(context);

					// save last sent app infos
					YNPPersitanceStore.setLastSentAppInfoParameters(context, getServerBaseURL(), lc_parameters);

					onSendAppInfoSuccess(context, true);
					boolean lcHadDkToSend = retrySendDiscriminatorKeys(context);
					// On a first registration with the reset option on and no pending keys, a send
					// is queued with null keys and null group. That produces an intent with
					// neither extra.
					if (YNPClient.resetDiscriminatorKeysOnFirstRegistering && lc_wasFirstRegister && lcHadDkToSend == false) {
						sendDiscriminatorKeys(context, null, null);
					}

					retrySendNotificationIds(context);

				}
				catch (YNPRequestException e) {
					// Report the wrapped cause.
					onSendAppInfoFailed(context, e.getCause());

				}

			}
			else {
				// A missing or malformed device id fails locally and makes no request.
				YNPException e = new YNPException(YNPException.TYPE_LOCAL,
						YNPException.LOCAL_CODE_BAD_DEVICE_ID,
						YNPException.LOCAL_MESSAGE_BAD_DEVICE_ID);
				onSendAppInfoFailed(context, e);
			}

		}
		else {
			YNPException e = new YNPException(YNPException.TYPE_LOCAL,
					YNPException.LOCAL_CODE_MISSING_REGISTERED_ID,
					YNPException.LOCAL_MESSAGE_MISSING_REGISTERED_ID);
			onSendAppInfoFailed(context, e);
		}

	}

	private void handleSendDiscriminatorKeys(Context context, Intent intent) {
		List<String> dks = intent.getStringArrayListExtra(SEND_DKS_EXTRA_DKS);
		String group = intent.getStringExtra(SEND_DKS_EXTRA_GROUP);

		// The group travels on the started broadcast as on the result broadcasts.
		Intent msgIntent = createPackageIntent(context, "fr.seldavia.ynp.androidlib.SEND_DKS_STARTED");
		msgIntent.setPackage(context.getApplicationContext().getPackageName());
		if (group != null)
			msgIntent.putExtra(SEND_DKS_EXTRA_GROUP, group);
		sendPrivateBroadcast(msgIntent);

		// Keys are stored as pending before any check and cleared only after a successful request,
		// so any failure path leaves them in place for retrySendDiscriminatorKeys.
		if (group != null) {
			YNPPersitanceStore.setPendingDiscriminatorKeys(context, group, dks);
		}
		else {
			YNPPersitanceStore.setPendingDiscriminatorKeys(context, dks);
		}

		if (!isDeviceAlreadyKnownByServer(context)) {
			// Before any app info has been sent, the keys stay pending and are re-queued after the
			// next app info send that succeeds or is skipped.
			onSendDiscriminatorKeysFailed(context, group, YNPException.notRegisteredException);
		}
		else {

			SendParameterProvider lc_parameters = new SendParameterProvider(context);

			String lcDeviceID = lc_parameters.getPhoneID();
			if (lcDeviceID != null && DEVICE_ID_PATTERN.matcher(lc_parameters.getPhoneID()).matches()) {

				YNPSendDiscriminatorKeysRequest lc_request = null;

				if (requestFactory != null) {
					lc_request = requestFactory.getYNPSendDiscriminatorKeysRequest(getServerBaseURL(),
							YNPClient.apiKey,
							YNPClient.sharedSecret, lc_parameters, group, dks);
				}

				if (lc_request == null) {
					lc_request = new YNPSendDiscriminatorKeysRequest(getServerBaseURL(), YNPClient.apiKey,
							YNPClient.sharedSecret,
							lc_parameters, group, dks);
				}

				try {
					lc_request.execute();
					// Clears only the slot that was sent, either the named group or the ungrouped
					// set.
					if (group != null) {
						YNPPersitanceStore.clearPendingDiscriminatorKeys(context, group);
					}
					else {
						YNPPersitanceStore.clearPendingDiscriminatorKeys(context);
					}
					onSendDiscriminatorKeysSucess(context, group);
				}
				catch (YNPRequestException e) {
					// Report the wrapped cause.
					onSendDiscriminatorKeysFailed(context, group, e.getCause());
				}
			}
			else {
				YNPException e = new YNPException(YNPException.TYPE_LOCAL,
						YNPException.LOCAL_CODE_BAD_DEVICE_ID,
						YNPException.LOCAL_MESSAGE_BAD_DEVICE_ID);
				onSendDiscriminatorKeysFailed(context, group, e);
			}
		}

	}

	private void handleSendNotificationIds(Context context, Intent intent) {
		// A new id from the intent goes after the stored ones, so stored ["a","b"] plus extra "c"
		// are sent in the order a, b, c.
		String lcId = intent.getStringExtra(YIDN_KEY);
		SendParameterProvider lc_parameters = new SendParameterProvider(context);
		List<String> lcPendingIds = null;
		if (YNPPersitanceStore.hasPendingNotificationIds(context)) {
			lcPendingIds = YNPPersitanceStore.getPendingNotificationIds(context);
		}

		if (lcPendingIds == null) {
			lcPendingIds = new ArrayList<String>();
		}
		if (lcId != null)
			lcPendingIds.add(lcId);

		// The started broadcast is sent only when there is at least one id to send.
		if (lcPendingIds.size() > 0) {
			Intent msgIntent = createPackageIntent(context, "fr.seldavia.ynp.androidlib.SEND_NOTIFICATION_IDS_STARTED");
			msgIntent.setPackage(context.getApplicationContext().getPackageName());
			sendPrivateBroadcast(msgIntent);
		}

		String lcDeviceID = lc_parameters.getPhoneID();
		if (lcDeviceID != null && DEVICE_ID_PATTERN.matcher(lc_parameters.getPhoneID()).matches()) {

			// One request per id. The head is removed only after success, and the first failure
			// ends the loop, so if "b" fails then ["b","c"] remain.
			while (lcPendingIds.size() > 0) {
				lcId = lcPendingIds.get(0);
				YNPSendNotificationIdsRequest lcRequest = null;

				if (requestFactory != null) {
					lcRequest = requestFactory.getYNPSendNotificationIdsRequest(getServerBaseURL(),
							YNPClient.apiKey, YNPClient.sharedSecret, lc_parameters, lcId);
				}

				if (lcRequest == null) {
					lcRequest = new YNPSendNotificationIdsRequest(getServerBaseURL(), YNPClient.apiKey,
							YNPClient.sharedSecret, lc_parameters, lcId);
				}

				try {
					lcRequest.execute();
					onSendNotificationIdsSuccess(context);
					lcPendingIds.remove(0);

				}
				catch (YNPRequestException e) {
					// Report the wrapped cause.
					onSendNotificationIdsFailed(context, e.getCause());
					break;

				}

			}

		}
		else {
			// With an invalid device id, no request is made and every collected id stays pending.
			YNPException e = new YNPException(YNPException.TYPE_LOCAL,
					YNPException.LOCAL_CODE_BAD_DEVICE_ID,
					YNPException.LOCAL_MESSAGE_BAD_DEVICE_ID);
			onSendNotificationIdsFailed(context, e);
		}

		// Remaining ids overwrite the stored list; an empty list clears any stored entry.
		if (lcPendingIds.size() > 0) {
			YNPPersitanceStore.setPendingNotificationIds(context, lcPendingIds);
		}
		else if (YNPPersitanceStore.hasPendingNotificationIds(context)) {
			YNPPersitanceStore.clearPendingNotificationIds(context);
		}
	}

	/**
	 * Sends the application infos to the server
	 * 
	 * @param context : your main activity
	 * @param in_token : given through C2DM Receiver provided by google
	 * @param inUserID : unique ID for your client to ensure unicity of contact
	 * @param in_forceUpdate : allow to bypass yp data cache
	 */
	public static void sendAppInfo(Context context, String in_token, String inUserID, boolean in_forceUpdate) {
		// A null token is still queued and is rejected in handleSendAppInfo. The force flag is
		// added only when true, since the reader defaults to false.
		Intent intent = new Intent(SEND_APP_INFO_INTENT);
		intent.putExtra(SEND_APP_INFO_EXTRA_TOKEN, in_token);
		if (inUserID != null)
			intent.putExtra(SEND_APP_INFO_EXTRA_USER_ID, inUserID);
		if (in_forceUpdate)
			intent.putExtra(SEND_APP_INFO_EXTRA_FORCE_UPDATE, in_forceUpdate);
		runIntentInService(context, intent, YNPClient.serviceClassName);
	}

	/**
	 * This methods can be called to send user interests if serverRegistrationID exist
	 * 
	 * @param context: your main activity
	 * @param group: you send discriminator keys by group when group is not null and all at the same time when group is
	 *            null. You can de something like group = context.getPackageName() + "." + androidId to respect
	 *            exclusivity of your key between possible concurrent apps on device.
	 * @param dks: the discriminator keys to send
	 */
	public static void sendDiscriminatorKeys(Context context, String group, List<String> dks) {
		Intent intent = new Intent(SEND_DKS_INTENT);
		// The keys are copied into an ArrayList for the string-list extra. Null keys add no extra,
		// and an empty group is treated as ungrouped.
		if (dks != null)
			intent.putStringArrayListExtra(SEND_DKS_EXTRA_DKS, new ArrayList<String>(dks));
		if (group != null && group.length() > 0)
			intent.putExtra(SEND_DKS_EXTRA_GROUP, group);
		runIntentInService(context, intent, YNPClient.serviceClassName);

	}

	/**
	 * Return true if there is a Discriminator Keys pending wainting for device registration
	 * 
	 * @param context
	 */
	public static boolean hasPendingDiscriminatorKeys(Context context) {
		// True when either the ungrouped set or at least one group has keys pending.
		Set<String> lcGroups = YNPPersitanceStore.getAllPendingDiscriminatorKeysGroup(context);
		if (YNPPersitanceStore.hasPendingDiscriminatorKeys(context) || (lcGroups != null && lcGroups.size() > 0))
			return true;
		return false;
	}

	/**
	 * Test if the device is known by YNP server
	 * 
	 * @param context
	 */
	public static boolean isDeviceAlreadyKnownByServer(Context context) {
		// The device counts as known once any last sent app info date is stored.
		Date lc_lastSentDate = YNPPersitanceStore.getLastSentAppInfoDate(context);
		if (lc_lastSentDate != null)
			return true;
		return false;
	}

	/**
	 * Send the notification ID (yidn) to server if put in extra from the intent passed when your app open through
	 * notification
	 * 
	 * @param context
	 * @param intent
	 */
	public static void sendOpenedFromNotification(Context context, Intent intent) {
		Intent serviceIntent = new Intent(SEND_NOTIFICATION_ID_INTENT);
		// Nothing is queued unless the intent has a "ynpNotificationBundle" holding a yidn value.
		Bundle lcBundle = intent.getBundleExtra("ynpNotificationBundle");
		if (lcBundle != null) {
			String lcId = lcBundle.getString(YIDN_KEY);
			if (lcId != null) {
				serviceIntent.putExtra(YIDN_KEY, lcId);
				runIntentInService(context, serviceIntent, YNPClient.serviceClassName);
			}
		}

	}

}
