/*
 * Turns each incoming Firebase message into one system notification that opens IndexCheck when
 * tapped. onMessageReceived logs the message in detail only when its notification part has both a
 * title and a body. It then always passes the title, the body and the data map's string form to
 * sendNotification. sendNotification parses that string as JSON for targetId and targetType. When
 * both are non-empty, it attaches them as extras with the action "notification", so the launched
 * activity can route to the target. onSendError only logs.
 */
package jaltetix.phone.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import jaltetix.phone.guide.AppResources;
import jaltetix.phone.guide.IndexCheck;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

		// Log details only when the notification has both a body and a title.
		if(remoteMessage.getNotification() != null && !TextUtils.isEmpty(remoteMessage.getNotification().getBody()) && !TextUtils.isEmpty(remoteMessage.getNotification().getTitle())) {
			Log.d("MyFirebaseMsgService", "Notification Message Body: " + remoteMessage.getNotification().getBody());

			Log.d("MyFirebaseMsgService", "remoteMessage, "
					+ "From:" + remoteMessage.getFrom()
					+ ",CollapseKey:" + remoteMessage.getCollapseKey()
					+ ",MessageId:" + remoteMessage.getMessageId()
					+ ",MessageType:" + remoteMessage.getMessageType()
					+ ",To:" + remoteMessage.getTo()
					+ ",Data:" + remoteMessage.getData().toString()
					+ ",Notification:" + remoteMessage.getNotification()
					+ ",SentTime:" + remoteMessage.getSentTime()
					+ ",Ttl:" + remoteMessage.getTtl()
					+ ",Class:" + remoteMessage.getClass()
			);
			Log.d("MyFirebaseMsgService", "Notification, "
					+ "Body: " + remoteMessage.getNotification().getBody()
					+ ",BodyLocalizationKey:" + remoteMessage.getNotification().getBodyLocalizationKey()
					+ ",ClickAction:" + remoteMessage.getNotification().getClickAction()
					+ ",Color:" + remoteMessage.getNotification().getColor()
					+ ",Icon:" + remoteMessage.getNotification().getIcon()
					+ ",Sound:" + remoteMessage.getNotification().getSound()
					+ ",Tag:" + remoteMessage.getNotification().getTag()
					+ ",Title:" + remoteMessage.getNotification().getTitle()
					+ ",TitleLocalizationKey:" + remoteMessage.getNotification().getTitleLocalizationKey()
			);
		}

		RemoteMessage.Notification notification = remoteMessage.getNotification();
		// Title and body are null when the message has no notification part, so a data-only
		// message still posts a notification, just without text.
		sendNotification(notification != null ? notification.getTitle() : null, notification != null ? notification.getBody() : null, remoteMessage.getData().toString());
	}

	@Override
	public void onSendError(String str, Exception exception) {
		// The superclass handler runs first; the log line below adds only the exception message.
		super.onSendError(str, exception);
		Log.d("MyFirebaseMsgService", "onSendError,"
				+ " str:" + str
				+ ", Exception:" + exception.getMessage()
		);
	}

	private void sendNotification(String title, String messageBody, String additionalData) {
		// CLEAR_TOP means that if IndexCheck is already in the task, the activities above it are
		// finished and it receives this intent instead of a new copy being stacked.
		Intent intent = new Intent(this, IndexCheck.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// These empty defaults mean that a missing or unparsable payload leaves the intent without
		// target extras.
		String targetId = "";
		String targetType = "";

		if(null != additionalData) {
			try {
				JSONObject jsonObject = new JSONObject(additionalData);
				// getString throws when a key is absent. A payload with a targetId but no
				// targetType therefore keeps the parsed id, leaves targetType empty and skips the
				// extras below.
				targetId = jsonObject.getString("targetId");
				targetType = jsonObject.getString("targetType");
				Log.d("MyFirebaseMsgService", "additionalData = " + additionalData);
			} catch (JSONException e) {
				Log.e("MyFirebaseMsgService", "JSONException: " + e.getMessage());
			}
		}

		// Both values must be non-empty, so targetId "42" with an empty targetType launches
		// IndexCheck without a target.
		if(targetType.length() > 0 && targetId.length() > 0) {
				intent.putExtra("TARGET_ID", targetId);
				intent.putExtra("TARGET_TYPE", targetType);
				intent.setAction("notification");
				Log.d("MyFirebaseMsgService", "launch with targetId = " + targetId);
		}

		// The request code is always 0, so every notification maps to the same PendingIntent.
		// FLAG_UPDATE_CURRENT overwrites its extras with this intent's, and FLAG_ONE_SHOT lets it
		// fire only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// Tapping dismisses the notification. The same drawable serves as both the small icon and
		// the decoded large icon.
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(AppResources.DrawableRes.icon)
				.setContentTitle(title)
				.setContentText(messageBody)
				.setAutoCancel(true)
				.setSound(defaultSoundUri)
				.setContentIntent(pendingIntent)
				.setLargeIcon(BitmapFactory.decodeResource(
						getResources(), AppResources.DrawableRes.icon));

		// The id is always 0, so each new message replaces the notification already shown rather
		// than adding another.
		int notificationId = 0 /* ID of notification */;

		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notificationId, notificationBuilder.build());
	}
}
