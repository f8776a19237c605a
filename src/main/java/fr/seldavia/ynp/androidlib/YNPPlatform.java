package fr.seldavia.ynp.androidlib;

/**
 * A push platform that the library serves, and the intent actions it uses.
 */
public abstract class YNPPlatform implements Platform {

	/** Indexed by platform id. */
	private static final YNPPlatform[] INSTANCES = { new Google(), new Nokia() };

	/**
	 * @return the platform of the given id, null when there is none.
	 */
	public static YNPPlatform getInstance(int id) {
		return (id >= 0 && id < INSTANCES.length ? INSTANCES[id] : null);
	}

	public String getIntentRegister() {
		return getPackageName() + ".intent.REGISTER";
	}

	public String getIntentRegistration() {
		return getPackageName() + ".intent.REGISTRATION";
	}

	public String getIntentReceive() {
		return getPackageName() + ".intent.RECEIVE";
	}

	public String getIntentRetry() {
		return getPackageName() + ".intent.RETRY";
	}
}
