/*
 * Defines the action names and extra keys for status broadcasts about sending app info,
 * discriminator keys ("DKS") and notification ids, and about C2DM registration, and turns each
 * received broadcast into one call on an abstract callback. A subclass implements all twelve
 * callbacks, and each of the four groups has a started, success and error step. The receiver is
 * registered with the filter from receiverIntentFilter, so the actions listed there must match the
 * ones checked in onReceive.
 */
package fr.seldavia.ynp.androidlib.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * {@link BroadcastReceiver} to receive YNP data or messages.
 */
public abstract class YNPAbstractBroadcastReceiver extends BroadcastReceiver {
	
	/**
	 * These values are compared exactly in onReceive, so the code that sends the broadcasts must
	 * use the same strings.
	 */
	public static final String MESSAGE_C2DM_REGISTERED = "fr.seldavia.ynp.androidlib.C2DM_REGISTERED";
	public static final String MESSAGE_C2DM_UNREGISTERED = "fr.seldavia.ynp.androidlib.C2DM_UNREGISTERED";
	public static final String MESSAGE_C2DM_ERROR = "fr.seldavia.ynp.androidlib.C2DM_ERROR";
	public static final String MESSAGE_SEND_APP_INFO_STARTED = "fr.seldavia.ynp.androidlib.SEND_APP_INFO_STARTED";
	public static final String MESSAGE_SEND_APP_INFO_SUCCESS = "fr.seldavia.ynp.androidlib.SEND_APP_INFO_SUCCESS";
	public static final String MESSAGE_SEND_APP_INFO_ERROR = "fr.seldavia.ynp.androidlib.SEND_APP_INFO_ERROR";
	/**
	 * This extra key is not read here; a subclass reads it from the intent it is handed.
	 */
	public static final String EXTRA_SEND_APP_INFO_SERVER_UPDATED = "serverUpdated";
	public static final String MESSAGE_SEND_DKS_STARTED = "fr.seldavia.ynp.androidlib.SEND_DKS_STARTED";
	public static final String MESSAGE_SEND_DKS_SUCCESS = "fr.seldavia.ynp.androidlib.SEND_DKS_SUCCESS";
	public static final String MESSAGE_SEND_DKS_ERROR = "fr.seldavia.ynp.androidlib.SEND_DKS_ERROR";
	public static final String MESSAGE_SEND_NOTIFICATION_IDS_STARTED = "fr.seldavia.ynp.androidlib.SEND_NOTIFICATION_IDS_STARTED";
	public static final String MESSAGE_SEND_NOTIFICATION_IDS_SUCCESS = "fr.seldavia.ynp.androidlib.SEND_NOTIFICATION_IDS_SUCCESS";
	public static final String MESSAGE_SEND_NOTIFICATION_IDS_ERROR = "fr.seldavia.ynp.androidlib.SEND_NOTIFICATION_IDS_ERROR";
	/**
	 * Like the other extra keys, this one is only defined here and is read by subclasses.
	 */
	public static final String EXTRA_SEND_DKS_GROUP = "group";
	
	/**
	 * These error extra keys and type values are never read by onReceive; they are handed on
	 * unchanged inside the intent.
	 */
	public static final String EXTRA_ERROR_TYPE = "errorType";
	public static final String EXTRA_ERROR_YNP_TYPE = "errorYnpType";
	public static final String EXTRA_ERROR_CODE = "errorCode";
	public static final String EXTRA_ERROR_MSG = "errorMsg";
	public static final String ERROR_TYPE_C2DM = "C2DM";
	public static final String ERROR_TYPE_YNP = "YNP";
	public static final String ERROR_TYPE_OTHER = "OTHER";
	
	/**
	 * Each callback receives the original intent, so it can read the extras defined above.
	 */
	protected abstract void onSendAppInfo(Context context, Intent intent);
	protected abstract void onSendAppInfoSuccess(Context context, Intent intent);
	protected abstract void onSendAppInfoError(Context context, Intent intent);
	
	protected abstract void onSendDiscriminatorKeys(Context context, Intent intent);
	protected abstract void onSendDiscriminatorKeysSuccess(Context context, Intent intent);
	protected abstract void onSendDiscriminatorKeysError(Context context, Intent intent);
	
	protected abstract void onSendNotificationIds(Context context, Intent intent);
	protected abstract void onSendNotificationIdsSuccess(Context context, Intent intent);
	protected abstract void onSendNotificationIdsError(Context context, Intent intent);
	
	protected abstract void onC2dmRegistered(Context context, Intent intent);
	protected abstract void onC2dmUnregistered(Context context, Intent intent);
	protected abstract void onC2dmError(Context context, Intent intent);
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// A null action would throw a NullPointerException here, and an action that matches no
		// branch is dropped without any callback.
		if (intent.getAction().equals(MESSAGE_SEND_APP_INFO_STARTED)) {
			onSendAppInfo(context, intent);
			
		} else if (intent.getAction().equals(MESSAGE_SEND_APP_INFO_SUCCESS)) {
			onSendAppInfoSuccess(context, intent);
			
		} else if (intent.getAction().equals(MESSAGE_SEND_APP_INFO_ERROR)) {
			onSendAppInfoError(context, intent);
			
		} else if (intent.getAction().equals(MESSAGE_SEND_DKS_STARTED)) {
			onSendDiscriminatorKeys(context, intent);
			
		} else if (intent.getAction().equals(MESSAGE_SEND_DKS_SUCCESS)) {
			onSendDiscriminatorKeysSuccess(context, intent);
			
		} else if (intent.getAction().equals(MESSAGE_SEND_DKS_ERROR)) {
			onSendDiscriminatorKeysError(context, intent);
			
		} else if (intent.getAction().equals(MESSAGE_SEND_NOTIFICATION_IDS_STARTED)) {
			onSendNotificationIds(context, intent);
			
		} else if (intent.getAction().equals(MESSAGE_SEND_NOTIFICATION_IDS_SUCCESS)) {
			onSendNotificationIdsSuccess(context, intent);
			
		} else if (intent.getAction().equals(MESSAGE_SEND_NOTIFICATION_IDS_ERROR)) {
			onSendNotificationIdsError(context, intent);
			
		} else if (intent.getAction().equals(MESSAGE_C2DM_REGISTERED)) {
			onC2dmRegistered(context, intent);
			
		} else if (intent.getAction().equals(MESSAGE_C2DM_UNREGISTERED)) {
			onC2dmUnregistered(context, intent);
			
		} else if (intent.getAction().equals(MESSAGE_C2DM_ERROR)) {
			onC2dmError(context, intent);
		}
	}
	
	/**
	 * Get the {@link IntentFilter} to filter YNPBroadcastReceiver.
	 * @param inContext The context.
	 * @return The {@link IntentFilter}.
	 */
	public static IntentFilter receiverIntentFilter(final Context inContext) {
		IntentFilter filter = new IntentFilter();
		// An intent passes Android's filter only if every category it carries is listed here, so a
		// broadcast tagged with another package's category is rejected, while one with no category
		// still passes.
		filter.addCategory(inContext.getApplicationContext().getPackageName());
		
		// A new action constant must be added both here and in onReceive: without the filter entry
		// it never arrives, and without the branch it arrives but is ignored.
		filter.addAction(MESSAGE_C2DM_REGISTERED);
		filter.addAction(MESSAGE_C2DM_UNREGISTERED);
		filter.addAction(MESSAGE_C2DM_ERROR);
		
		filter.addAction(MESSAGE_SEND_APP_INFO_STARTED);
		filter.addAction(MESSAGE_SEND_APP_INFO_SUCCESS);
		filter.addAction(MESSAGE_SEND_APP_INFO_ERROR);
		
		filter.addAction(MESSAGE_SEND_DKS_STARTED);
		filter.addAction(MESSAGE_SEND_DKS_SUCCESS);
		filter.addAction(MESSAGE_SEND_DKS_ERROR);
		
		filter.addAction(MESSAGE_SEND_NOTIFICATION_IDS_STARTED);
		filter.addAction(MESSAGE_SEND_NOTIFICATION_IDS_SUCCESS);
		filter.addAction(MESSAGE_SEND_NOTIFICATION_IDS_ERROR);
		
		return filter;
	}
}
