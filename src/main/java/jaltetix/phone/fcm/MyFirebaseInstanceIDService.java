package jaltetix.phone.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

	/**
	 * Runs when the instance ID token is created or rotated, and the token is written to the debug
	 * log.
	 */
	@Override
	public void onTokenRefresh() {
		// Get updated InstanceID token.
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		Log.d("MyFirebaseIIDService", "Refreshed token: " + refreshedToken);

		sendRegistrationToServer(refreshedToken);
	}

	/**
	 * Hook for handling a refreshed token; currently does nothing.
	 *
	 * @param token The new token.
	 */
	private void sendRegistrationToServer(String token) {
	}
}
