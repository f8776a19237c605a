package fr.seldavia.ynp.androidlib;

/**
 * An error told by the YNP server (its type, code and message), or found by the library before
 * anything is sent (type TYPE_LOCAL).
 */
public class YNPException extends Exception {

	public static final String TYPE_LOCAL = "LOCAL";

	public static final int LOCAL_CODE_MISSING_REGISTERED_ID = 1;
	public static final String LOCAL_MESSAGE_MISSING_REGISTERED_ID = "Missing registered id";

	public static final int LOCAL_CODE_BAD_DEVICE_ID = 2;
	public static final String LOCAL_MESSAGE_BAD_DEVICE_ID = "Bad device id";

	/**
	 * The device is not yet known by the server: no app info was sent yet.
	 */
	public static final YNPException notRegisteredException = new YNPException(TYPE_LOCAL, 3,
			"Device not yet registered on the server");

	private final String errorType;
	private final int errorCode;

	public YNPException(String errorType, int errorCode, String message) {
		super(message);
		this.errorType = errorType;
		this.errorCode = errorCode;
	}

	public String getErrorType() {
		return errorType;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
