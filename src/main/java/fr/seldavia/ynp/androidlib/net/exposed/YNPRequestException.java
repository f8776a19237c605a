package fr.seldavia.ynp.androidlib.net.exposed;

/**
 * Thrown by a request that failed; its cause tells why.
 */
public class YNPRequestException extends Exception {

	public YNPRequestException(Throwable cause) {
		super(cause);
	}
}
