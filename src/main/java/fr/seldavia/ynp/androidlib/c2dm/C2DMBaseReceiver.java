/*
 * An IntentService that handles C2DM registration results, incoming messages and retry requests
 * while a static partial wake lock keeps the CPU running. C2DMBroadcastReceiver calls
 * runIntentInService, which takes the lock and starts this service, and onHandleIntent then routes
 * each intent by comparing its action with the platform's action names. In the finally block the
 * lock is released once per intent. When registration fails with SERVICE_NOT_AVAILABLE, an alarm
 * schedules a retry broadcast and the stored backoff doubles.
 */
package fr.seldavia.ynp.androidlib.c2dm;

import android.Manifest;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import fr.seldavia.ynp.androidlib.YNPClient;
import fr.seldavia.ynp.androidlib.YNPPlatform;

import java.io.IOException;

/**
 * Base class for C2DM applications.
 * Must be extended, with each method implemented.
 */
public abstract class C2DMBaseReceiver extends IntentService {
	/**
	 * The debug line in handleRegistration is written only when this tag is loggable at DEBUG.
	 */
	private static final String TAG = "C2DMBaseReceiver";

	/**
	 * handleRegistration checks these extras in a fixed order: an unregistered value wins over an
	 * error, and an error wins over a registration id.
	 */
	public static final String EXTRA_UNREGISTERED = "unregistered";

	public static final String EXTRA_ERROR = "error";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";

	/**
	 * Of these codes, only SERVICE_NOT_AVAILABLE leads to a scheduled retry.
	 */
	public static final String ERR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
	public static final String ERR_ACCOUNT_MISSING = "ACCOUNT_MISSING";
	public static final String ERR_AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED";
	public static final String ERR_TOO_MANY_REGISTRATIONS = "TOO_MANY_REGISTRATIONS";
	public static final String ERR_INVALID_PARAMETERS = "INVALID_PARAMETERS";
	public static final String ERR_INVALID_SENDER = "INVALID_SENDER";
	public static final String ERR_PHONE_REGISTRATION_ERROR = "PHONE_REGISTRATION_ERROR";

	private final String senderId;

	private static final String WAKELOCK_KEY = "C2DM_LIB";

	/**
	 * The lock is static, so every instance shares it, and so do the static helpers. It is created
	 * lazily in acquireWakeLock.
	 */
	private static PowerManager.WakeLock mWakeLock;

	/**
	 * IntentService uses this string as the name of its worker thread, and it is also the sender
	 * id passed to register on a retry.
	 */
	public C2DMBaseReceiver(String senderId) {
		super(senderId);
		this.senderId = senderId;
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onC2dmError(Context context, String errorId);

	/**
	 * The default does nothing. An IOException thrown here is only logged, and the registration id
	 * is already stored by the time it is thrown.
	 */
	protected void onRegistered(Context context, String registrationId) throws IOException { }

	protected void onUnregistered(Context context) { }

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	public final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		YNPPlatform platform = YNPClient.getPlatform(context);
		// With unlessHeld true, the lock is taken only if it is not already held. For a single
		// intent, runIntentInService acquires it (count 1), this call does nothing, and the
		// release in finally brings the count back to 0.
		acquireWakeLock(context, true);
		if (platform == null) {
			// A missing platform falls back to this instance, so the action comparisons below
			// always have a platform.
			platform = YNPPlatform.getInstance(0);
		}
		
		try {
			if (intent.getAction().equals(platform.getIntentRegistration())) {
				handleRegistration(context, intent, platform);
			} else if (intent.getAction().equals(platform.getIntentReceive())) {
				onMessage(context, intent);
			} else if (intent.getAction().equals(platform.getIntentRetry())) {
				C2DMessaging.register(context, senderId);
			} else {
				onHandleCustomIntent(intent);
			}
		} finally {
			// Release the power lock, so phone can get back to sleep. The lock
			// is reference counted by default, so multiple messages are ok.

			// If the onMessage() needs to spawn a thread or do something else,
			// it should use it's own lock.
			if (getPackageManager().checkPermission(Manifest.permission.WAKE_LOCK, getPackageName()) == PackageManager.PERMISSION_GRANTED
					&& mWakeLock != null && mWakeLock.isHeld()) {
				mWakeLock.release();
			}
		}
	}

	/**
	 * Runs on the worker thread for any action that matches none of the three platform actions.
	 */
	protected abstract void onHandleCustomIntent(Intent intent);

	/**
	 * Called from the broadcast receiver. Takes a wake lock and starts the
	 * given service with the received intent.
	 */
	public static void runIntentInService(Context context, Intent intent, String serviceClassName) {
		// The lock is taken before startService, so the device stays awake until onHandleIntent
		// runs and releases it.
		acquireWakeLock(context);
		// Setting the class name and the package makes the intent go to this app's own service.
		intent.setClassName(context, serviceClassName);
		intent.setPackage(context.getApplicationContext().getPackageName());
		context.startService(intent);
	}

	private static void acquireWakeLock(Context context) {
		acquireWakeLock(context, false);
	}

	/**
	 * It is synchronized because the receiver's thread and the service worker thread can both
	 * create or acquire the shared lock. Without the WAKE_LOCK permission it does nothing, which
	 * is why the release also checks that permission.
	 */
	private synchronized static void acquireWakeLock(Context context, boolean unlessHeld) {
		if (context.getPackageManager().checkPermission(
				Manifest.permission.WAKE_LOCK, context.getPackageName())
				== PackageManager.PERMISSION_GRANTED) {
			if (mWakeLock == null) {
				PowerManager pm = (PowerManager) context
						.getSystemService(Context.POWER_SERVICE);
				mWakeLock = pm.newWakeLock(
						PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
			}
			if (!unlessHeld || !mWakeLock.isHeld()) {
				mWakeLock.acquire();
			}
		}
	}

	/**
	 * Called when a registration or unregistration message is received.
	 */
	private void handleRegistration(final Context context, Intent intent, YNPPlatform platform) {
		String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
		String error = intent.getStringExtra(EXTRA_ERROR);
		String removed = intent.getStringExtra(EXTRA_UNREGISTERED);

		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "dmControl: registrationId = " + registrationId +
					", error = " + error + ", removed = " + removed);
		}

		if (removed != null) {
			// Remember we are unregistered
			C2DMessaging.clearRegistrationId(context);
			onUnregistered(context);
			return;
		} else if (error != null) {
			// we are not registered, can try again
			C2DMessaging.clearRegistrationId(context);
			// Registration failed
			Log.e(TAG, "Registration error " + error);
			onC2dmError(context, error);
			if (ERR_SERVICE_NOT_AVAILABLE.equals(error)) {
				// For example, if the stored backoff is 30000 ms, the alarm fires 30 s from now on
				// the elapsed-realtime clock and 60000 ms is stored. Repeated failures then wait
				// 30 s, 60 s, 120 s and so on.
				long backoff = C2DMessaging.getBackoff(context);
				Log.d(TAG, "Scheduling registration retry, backoff = " + backoff);
				// This is sent as a broadcast carrying the platform's retry action, and
				// onHandleIntent answers that action by calling register again.
				Intent retryIntent = new Intent(platform.getIntentRetry());
				PendingIntent retryPIntent = PendingIntent.getBroadcast(context,
						0 /* requestCode */, retryIntent, 0 /* flags */);
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				am.set(AlarmManager.ELAPSED_REALTIME,
						SystemClock.elapsedRealtime() + backoff, retryPIntent);

				// Next retry should wait longer.
				backoff *= 2;
				C2DMessaging.setBackoff(context, backoff);
			}
			return;
		}

		try {
			// The id is stored before the callback runs, so it stays stored even if onRegistered
			// throws.
			C2DMessaging.setRegistrationId(context, registrationId);
			onRegistered(context, registrationId);
		} catch (IOException ex) {
			// Registration failed
			Log.e(TAG, "Registration error " + ex.getMessage());
		}
	}
}
