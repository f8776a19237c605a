package fr.seldavia.ynp.androidlib;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

/**
 * Makes the notification shown for a push message.
 */
public interface YNPNotificationFactory {

	Notification getNotification(Context context, Intent intent);

	int getNotificationId(Context context, Intent intent);

	/**
	 * The app's label and icon with the "message" extra; opening it launches the app with the
	 * push's extras as the "ynpNotificationBundle" extra, which YNPService.sendOpenedFromNotification
	 * reads.
	 */
	class DefaultFactory implements YNPNotificationFactory {

		@Override
		public Notification getNotification(Context context, Intent intent) {
			ApplicationInfo lc_appInfo = context.getApplicationInfo();
			Intent lc_launch = new Intent(Intent.ACTION_MAIN);
			lc_launch.addCategory(Intent.CATEGORY_LAUNCHER);
			lc_launch.setPackage(context.getPackageName());
			lc_launch.putExtra("ynpNotificationBundle", intent.getExtras());
			// One pending intent per notification id, each with its own push's extras.
			PendingIntent lc_contentIntent = PendingIntent.getActivity(context, getNotificationId(context, intent),
					lc_launch, PendingIntent.FLAG_UPDATE_CURRENT);
			return new Notification.Builder(context)
					.setSmallIcon(lc_appInfo.icon)
					.setContentTitle(lc_appInfo.loadLabel(context.getPackageManager()))
					.setContentText(intent.getStringExtra("message"))
					.setContentIntent(lc_contentIntent)
					.setAutoCancel(true)
					.build();
		}

		/**
		 * @return the "yidn" extra, 0 without one.
		 */
		@Override
		public int getNotificationId(Context context, Intent intent) {
			String lc_yidn = intent.getStringExtra("yidn");
			return (lc_yidn != null ? Integer.parseInt(lc_yidn) : 0);
		}
	}
}
