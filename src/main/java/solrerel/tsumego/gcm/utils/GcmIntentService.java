/*
 * Handles intents delivered by GCM on an IntentService worker thread: registration intents and
 * send-error or deleted message types are only logged, while ordinary messages become a status-bar
 * notification. The text comes from the "message" extra, falling back to "default". Every intent,
 * including one with empty extras, ends by calling GcmBroadcastReceiver.completeWakefulIntent.
 * Notifications are skipped when the "push_notify" preference is false, and tapping one opens
 * LogoActivity.
 */
package solrerel.tsumego.gcm.utils;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Random;

import jp.co.pelbetor.android.common.DebugLog;

import solrerel.tsumego.LogoActivity;
import solrerel.tsumego.R;

/**
 * 受け取ったイベント処理(Notification)をする
 */
public class GcmIntentService extends IntentService {
	private static final String INTENT_NAME = "GcmIntentService";

	public GcmIntentService() {
		// IntentService uses this name for its worker thread.
		super(INTENT_NAME);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		// Empty extras skip every branch, yet the wakeful call below still runs.
		if (!extras.isEmpty()) {
			// The registration action is tested before message types, so such intents never reach
			// the notification branch.
			if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent
					.getAction())) {
				DebugLog.i(INTENT_NAME, "Register: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				DebugLog.e(INTENT_NAME, "messageType: " + messageType
						+ ",body:" + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				DebugLog.d(INTENT_NAME, "messageType: " + messageType
						+ ",body:" + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				DebugLog.i(INTENT_NAME, "Received: " + extras.toString());
				String message = extras.getString("message");
				if (message == null) {
					// If neither extra is present, the notification is built with a null text.
					message = extras.getString("default");
				}

				sendNotification(message);
			}
		}
		// Outside the extras check, so it runs once per handled intent whatever its type.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void sendNotification(String msg) {
		// Read from default preferences with true as default, so notifications show until the
		// setting is turned off.
		boolean isNotificationEnabled = PreferenceManager
				.getDefaultSharedPreferences(this).getBoolean(
						"push_notify", true);
		if (isNotificationEnabled) {
			NotificationManager notificationManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// Ids 0–999 let most notifications coexist. Equal ids replace the earlier
			// notification. The id is also the intent's request code, so cancelling the current
			// intent leaves the other notifications' intents alone.
			int notificationID = new Random().nextInt(1000);

			Intent intent = new Intent(this, LogoActivity.class);
			// Lets LogoActivity tell a launch from a notification apart from a normal start.
			intent.putExtra("fromNotification", true);

			PendingIntent contentIntent = PendingIntent.getActivity(this, notificationID,
					intent, PendingIntent.FLAG_CANCEL_CURRENT);

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
					this);

			notificationBuilder.setSmallIcon(R.drawable.s_global_icon);

			notificationBuilder.setContentTitle(getString(R.string.AppName));

			// Shows the full message when expanded; setContentText gives the collapsed single
			// line.
			notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));

			notificationBuilder.setContentText(msg);

			// DEFAULT_ALL turns on the default sound, vibration and lights.
			notificationBuilder.setDefaults(Notification.DEFAULT_ALL);

			notificationBuilder.setWhen(System.currentTimeMillis());

			notificationBuilder.setContentIntent(contentIntent);

			Notification notify = notificationBuilder.build();

			// Auto-cancel removes the notification once the user taps it.
			notify.flags |= Notification.FLAG_AUTO_CANCEL;

			notificationManager.notify(notificationID, notify);

		}
	}

}
