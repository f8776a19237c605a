/*
 * Describes the C2DM push platform as entry 0 of YNPPlatform's table, with fixed ids, names and
 * package strings, and a sender id check that reads the global YNPClient.senderId.
 * YNPClient.getPlatform picks it when the device's SDK is at least 8 and the
 * com.google.android.gsf package is installed.
 */
package fr.seldavia.ynp.androidlib;

import fr.seldavia.ynp.androidlib.c2dm.C2DMBroadcastReceiver;

import java.util.regex.Pattern;

/**
 * Google's C2DM push platform: its ids, package names, receiver class and sender id rules.
 */
class Google extends YNPPlatform {

    public static final String YNP_PLATEFORM = "Android";
    public static final String PLATFORM = "GOOGLE";
    /**
     * Must equal this platform's index in YNPPlatform.INSTANCES, since getInstance(0) is how it is
     * found.
     */
    public static final int PLATFORM_ID = 0;
    public static final int MIN_BUILD_VERSION = 8;
    /**
     * Prefix of the intent actions that YNPPlatform builds, for example
     * com.google.android.c2dm.intent.REGISTER.
     */
    public static final String PACKAGE_NAME = "com.google.android.c2dm";
    /** A sender id is the project number. */
    private static Pattern sPattern = Pattern.compile("[0-9]+");

    @Override
    public int getPlatformId() {
        return PLATFORM_ID;
    }

    @Override
    public String getPlatformName() {
        return PLATFORM;
    }

    @Override
    public String getYNPPlatform() {
        return YNP_PLATEFORM;
    }

    @Override
    public Pattern getSenderIdPattern() {
        return sPattern;
    }

    @Override
    public int getMinBuildVersion() {
        return MIN_BUILD_VERSION;
    }

    @Override
    public String getPackageName() {
        return PACKAGE_NAME;
    }

    @Override
    public String getBroadcastReceiverClassname() {
        return C2DMBroadcastReceiver.class.getName();
    }

    @Override
    public String getGSFPackage() {
        return "com.google.android.gsf";
    }

    @Override
    public boolean isSenderIdValid() {
        String senderId = YNPClient.senderId;
        // A null id fails, and matches() needs the whole id to be digits, so "1234567890" passes
        // while "12a" and "12 " fail.
        return senderId != null && sPattern.matcher(senderId).matches();
    }

}
