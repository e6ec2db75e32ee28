/*
 * Turns GCM callbacks into app actions: registration and unregistration go to GCMServerUtilities,
 * and an incoming message with a "message" extra becomes a notification that opens the app's
 * launch activity. GCMRegistrar's registered-on-server flag links the callbacks, since
 * onUnregistered reads it and onError clears it.
 */
package jaltetix.phone.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
		Log.d("mydebug", "GCMIntentService(" + AppConfig.getGcmSenderId() + ")");
	}

	

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.e("mydebug", "Device registered: regId = " + registrationId);
		GCMServerUtilities.register(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.e("mydebug", "Device unregistered");
		// The server is contacted only when the registered-on-server flag is set. postToServer
		// updates that flag after each post.
		if (com.google.android.gcm.GCMRegistrar.isRegisteredOnServer(context)) {
			GCMServerUtilities.unregister(context, registrationId);
		} else {
			Log.e("GCMIntentService", "Ignoring unregister callback");
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.e("GCMIntentService", "Received message");
		
		AppConfig.initialize(context);
		
		CharSequence message = intent.getStringExtra("message");
		String targetId = "";
		String targetType = "";

		// targetId and targetType stay empty unless additionalData parses and has both keys.
		// getString throws for a missing key, so a payload with only targetId still fails the
		// check below.
		try {
			if (intent.getStringExtra("additionalData") !=null) {
				JSONObject jsonObj = new JSONObject(intent.getStringExtra("additionalData"));
				targetId = jsonObj.getString("targetId");
				targetType = jsonObj.getString("targetType");
			}
		} catch(JSONException e) {}

		Intent intent2 = this.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

		// The extras and the "notification" action are added only when both values are non-empty.
		// Otherwise tapping the notification just opens the app.
		if (targetType.length() > 0 && targetId.length() > 0) {
			intent2.putExtra("TARGET_ID", targetId);
			intent2.putExtra("TARGET_TYPE", targetType);
			Log.d("mydebug", "launch with targetId = " + targetId);
			intent2.setAction("notification");
		}

		// A message without a "message" extra produces no notification.
		if (message != null) {
			String text = message.toString();

			int icon = AppResources.DrawableRes.icon;
			Notification.Builder builder = new Notification.Builder(context).setContentTitle(text).setContentText(text).setSmallIcon(icon).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), AppResources.DrawableRes.icon));

			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
			// extras, so the latest message's target is the one opened.
			builder.setContentIntent(PendingIntent.getActivity(context, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT));

			Notification notification = builder.build();
			// Assigning flags replaces whatever the builder set, and auto-cancel removes the
			// notification once it is tapped.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;

			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The fixed id 0 makes each new message replace the previous notification instead of
			// stacking.
			manager.notify(0, notification);
		}
	}

	
	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.e("GCMIntentService", "Received deleted messages notification");
		String message = getString(AppResources.StringRes.gcm_deleted, total);
	}

	
	@Override
	public void onError(Context context, String errorId) {
		Log.e("mydebug", "Received error: " + errorId);
		
		com.google.android.gcm.GCMRegistrar.setRegisteredOnServer(this.getApplicationContext(), false);
	}

	
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.e("GCMIntentService", "Received recoverable error: " + errorId);
		// The base class's return value decides whether GCM retries.
		return super.onRecoverableError(context, errorId);
	}
}
