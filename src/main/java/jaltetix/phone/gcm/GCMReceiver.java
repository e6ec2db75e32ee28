package jaltetix.phone.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * {@link GCMBroadcastReceiver} that receives GCM messages and delivers them to
 * {@link GCMIntentService}.
 */
public class GCMReceiver extends GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		// Delivered messages go to this service; .class follows renames.
		return GCMIntentService.class.getName();
	}

}
