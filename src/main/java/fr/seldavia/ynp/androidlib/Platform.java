package fr.seldavia.ynp.androidlib;

import java.util.regex.Pattern;

/**
 * A push platform: its ids, package names, receiver class and sender id rules.
 */
public interface Platform {

	int getPlatformId();

	String getPlatformName();

	/**
	 * @return the platform's name for the YNP server.
	 */
	String getYNPPlatform();

	Pattern getSenderIdPattern();

	/**
	 * @return the lowest Android SDK version the platform runs on.
	 */
	int getMinBuildVersion();

	/**
	 * @return the prefix of the platform's intent actions.
	 */
	String getPackageName();

	String getBroadcastReceiverClassname();

	/**
	 * @return the package of the platform's push service on the device.
	 */
	String getGSFPackage();

	/**
	 * @return whether YNPClient.senderId is a valid sender id for this platform.
	 */
	boolean isSenderIdValid();
}
