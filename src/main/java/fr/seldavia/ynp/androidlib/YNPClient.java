package fr.seldavia.ynp.androidlib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import fr.seldavia.ynp.androidlib.service.YNPService;

/**
 * The library's settings, set by the app before it registers.
 */
public class YNPClient {

	/** The app's sender id on the push platform. */
	public static String senderId;
	/** The app's key on the YNP server. */
	public static String apiKey;
	/** The secret that signs each request to the YNP server. */
	public static String sharedSecret;
	/** The app's own id for its user, sent with the app info. */
	public static String userID;
	/** 0: the production server, any other value: the sandbox. */
	public static int mode = 0;
	/** When set, the YNP server's base URL, whatever the mode. */
	public static String serverBaseURL;
	/** The service that handles the platform's intents and the library's requests. */
	public static String serviceClassName = YNPService.class.getName();
	/** How long (ms) unchanged app info is not sent again; at least 4 hours. */
	public static long registerAppInfoServerIgnoreInterval = YNPService.YNP_APP_INFO_CACHE_DEFAULT_LIVE_TIME;
	/** When true, the first registration with the server empties the ungrouped discriminator keys. */
	public static boolean resetDiscriminatorKeysOnFirstRegistering;
	/** When set, is given each push message first. */
	public static YNPMessageHandler messageHandler;
	/** Makes the notification of a push message that no handler consumed. */
	public static YNPNotificationFactory notificationFactory = new YNPNotificationFactory.DefaultFactory();

	/**
	 * @return the first platform, by id, whose push service is installed and that runs on this
	 *         device's SDK; null when there is none.
	 */
	public static YNPPlatform getPlatform(Context context) {
		YNPPlatform lc_platform;
		for (int i = 0; (lc_platform = YNPPlatform.getInstance(i)) != null; i++) {
			if (lc_platform.getMinBuildVersion() <= Build.VERSION.SDK_INT) {
				try {
					context.getPackageManager().getPackageInfo(lc_platform.getGSFPackage(), 0);
					return lc_platform;
				} catch (PackageManager.NameNotFoundException e) {
					// not on this device
				}
			}
		}
		return null;
	}
}
