/*
 * Describes the Nokia X push platform to the YNP client through fixed values: a platform id and
 * names, a minimum build version, the push service package names, a sender-id pattern and the
 * receiver class for its broadcasts. isSenderIdValid reads the shared static YNPClient.senderId,
 * so that value must be set before the check is useful.
 */
package fr.seldavia.ynp.androidlib;

import fr.seldavia.ynp.androidlib.c2dm.NNABroadcastReceiver;

import java.util.regex.Pattern;

class Nokia extends YNPPlatform {

    public static final String YNP_PLATEFORM = "Nokia";
    public static final String PLATFORM = "NOKIA X";
    public static final int PLATFORM_ID = 1;
    public static final int MIN_BUILD_VERSION = 16;
    public static final String PACKAGE_NAME = "com.nokia.pushnotifications";
    /**
     * Lowercase letters and digits, with hyphens only inside; with a full match, "ab-1" passes and
     * "ab-" fails because the optional group must end on a letter or digit.
     */
    private static Pattern sPattern = Pattern.compile("[a-z0-9]+([-a-z0-9]*[a-z0-9])?");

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
        // Given as a fully qualified class name so callers can refer to the receiver by string.
        return NNABroadcastReceiver.class.getName();
    }

    @Override
    public String getGSFPackage() {
        return "com.nokia.pushnotifications.service";
    }

    @Override
    public boolean isSenderIdValid() {
        String senderId = YNPClient.senderId;
        // Length must be 1 to 255, and a leading or trailing hyphen is rejected here, e.g. "-abc",
        // before any character is scanned.
        if (senderId == null || senderId.length() <= 0 || senderId.length() >= 256 || senderId.startsWith("-")
                || senderId.endsWith("-")) {
            return false;
        }

        // Only ASCII letters, digits and '-' are accepted
        for (int i = 0; i < senderId.length(); ++i) {
            // A character fails only when it is outside all four cases, so "ab_c" returns false at
            // index 2 on '_'.
            if ((senderId.charAt(i) < 'a' || senderId.charAt(i) > 'z')
                    && (senderId.charAt(i) < 'A' || senderId.charAt(i) > 'Z')
                    && (senderId.charAt(i) < '0' || senderId.charAt(i) > '9')
                    && (senderId.charAt(i) != '-')) {
                return false;
            }
        }
        return true;
    }

}
