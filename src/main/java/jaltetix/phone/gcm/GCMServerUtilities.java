/*
 * Sends this device's GCM token to the application server as HTTP POSTs with 5-second connect and
 * read timeouts. register saves the token under gcmTokenId in MyPreferences and posts it with
 * retries. It then calls sendFavoriteNodes, which reads the token back and posts the selected
 * notification nodes on a background thread. registerWithUserId posts the saved token with a user
 * id, and unregister posts to the /unregister path. postToServer carries out these three posts and
 * updates GCMRegistrar's registered-on-server flag from the outcome, which GCMIntentService reads.
 */
package jaltetix.phone.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import jaltetix.phone.form.SelectField;
import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.utils.SettingsHelper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Helper class used to communicate with the application server.
 */
public final class GCMServerUtilities {
	/**
	 * Returns without posting when no token is stored or no settings are loaded. Only the first
	 * setting keyed notification_nodes is used. The values of its selected entries are joined with
	 * commas, so selected values 3 and 7 give "3,7". The method returns after starting the post,
	 * even when nothing is selected.
	 */
	public static void sendFavoriteNodes(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences("MyPreferences", 0);

		if (prefs != null) {
			final String deviceToken = prefs.getString("gcmTokenId", "");
			if (deviceToken.length() == 0) {
				return;
			}

			SettingsHelper.init(context);

			if (SettingsHelper.settingItems == null || SettingsHelper.settingItems.size() <= 0) {
				return;
			}

			int count = SettingsHelper.settingItems.size();
			for (int i = 0; i < count; i++) {
				SelectField item = SettingsHelper.settingItems.get(i);
				if (item.key.equals("notification_nodes")) {
					// 從我的最愛取出地點id字串
					String nodes = "";
					int nodeCount = item.items.size();
					for (int j = 0; j < nodeCount; j++) {
						if (item.items.get(j).selected) {
							if (nodes.length() > 0) {
								nodes += ",";
							}
							nodes += item.items.get(j).value;
						}
					}

					// 取得地點id之後，先將地點id字串送至後台
					final Map<String, String> deviceParams = new HashMap<String, String>();
					deviceParams.put("deviceToken", deviceToken);
					deviceParams.put("nodes", nodes);

					final String url = context.getResources().getString(AppResources.StringRes.register_favorite_nodes_url);
					// The post runs on a new thread, so this method returns before it finishes and
					// its outcome reaches only the log.
					try {
						// Create new thread to send request to server
						new Thread(new Runnable() {
							@Override
							public void run() {
								postFavoriteNodes(url, deviceParams);
							}
						}).start();
					} catch (NumberFormatException e) {
						Log.e("mydebug", "error occured when sending favorite nodes");
					}
					return;
				}
			}
		}
	}

	/**
	 * Issue a POST request to the server.
	 * 
	 * @param urlStr
	 *            endpoint url
	 * @param params
	 *            request parameters
	 */
	public static void postFavoriteNodes(String urlStr, Map<String, String> params) {
		try {
			new URL(urlStr);
		} catch (MalformedURLException e) {
			Log.d("mydebug", "invalid url: " + urlStr);
		}

		Log.d("mydebug", "urlStr = " + urlStr);

		HttpPost httppost = new HttpPost(urlStr);

		HttpParams httpParameters = new BasicHttpParams();

		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 5000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

		// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is
		// the timeout for waiting for data.
		int timeoutSocket = 5000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		//client params
		HttpClient httpclient = new DefaultHttpClient(httpParameters);

		// Nothing is reported to the caller. I/O failures are logged, and the connection manager
		// is shut down in every case.
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// The nodes entry expands into one repeated nodes[] field per id, so "3,7" becomes
			// nodes[]=3 and nodes[]=7. An empty string still yields one empty nodes[] field,
			// because splitting "" gives one empty element.
			for (Entry<String, String> entry : params.entrySet()) {
				if (entry.getKey().equals("nodes")) {
					String[] nodes = entry.getValue().split(",");
					for (int i =0; i < nodes.length; i++) {
						nameValuePairs.add(new BasicNameValuePair("nodes[]", nodes[i]));
					}
				} else {
					nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
				}
			}
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			//Execute and get the response.
			HttpResponse response = httpclient.execute(httppost);
			
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				String result = EntityUtils.toString(entity);
			}
		} catch (IOException e) {
			Log.e("mydebug", "error occured when register favorite nodes:" + e.getLocalizedMessage());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	static String TAG = "ServerUtilities";

	/**
	 * register and registerWithUserId each replace this with a fresh map on every call.
	 * postToServer sees it only through its params argument.
	 */
	static private Map<String, String> requestParams;

	private static final Random random = new Random();

	/**
	 * Caps register's attempts. Five attempts allow at most four backoff sleeps.
	 */
	private static final int MAX_ATTEMPTS = 5;

	/*
		Registers the stored GCM token together with the given user id.
	*/
	public static boolean registerWithUserId(final Context context, final String uid) {
		// Makes a single attempt with no retry. It returns false when no token is stored or when
		// postToServer throws an IOException, and otherwise returns postToServer's result.
		String serverUrl = AppConfig.gcmServer;
		
		String gcmTokenId = context.getSharedPreferences("MyPreferences", 0).getString("gcmTokenId", "");
		Log.d("mydebug", "in registerWithUserId, gcmTokenId = " + gcmTokenId);

		requestParams = new HashMap<String, String>();

		Log.e("serverUrl", serverUrl);

		if (gcmTokenId.length() > 0) {
			requestParams.put("regId", gcmTokenId);
			requestParams.put("userId", uid);

			try {
				boolean result = postToServer(context, serverUrl, requestParams);
				Log.d("mydebug", "registerWithUserId result = " + result);
				return result;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * Register this account/device pair within the server.
	 * 
	 * @return whether the registration succeeded or not.
	 */
	static public boolean register(final Context context, final String regId) {
		Log.i(TAG, "registering device (regId = " + regId + ")");

		String serverUrl = AppConfig.gcmServer;

		// The token is committed before any network call, so sendFavoriteNodes and
		// registerWithUserId can read it back even if every post fails.
		SharedPreferences prefs = context.getSharedPreferences("MyPreferences", 0);

		//將所取得的裝置驗證碼記錄在本機
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("gcmTokenId", regId);
		editor.commit();

		requestParams = new HashMap<String, String>();

		Log.e("serverUrl", serverUrl);
		Log.e("register regId", "" + regId);
		requestParams.put("regId", regId);
		AppConfig.extraSetting = regId;

		//以亂數決定Retry時間
		long backoff = GCMServerUtilities.random.nextInt(1000) + 2000;
		//將裝置驗證碼送至後端做註冊

		for (int i = 1; i <= MAX_ATTEMPTS; i++) {

			// The first wait is a random 2000 to 2999 ms and doubles after each failure. Starting
			// at 2500 ms, the sleeps before attempts two to five are 2500, 5000, 10000 and 20000
			// ms.
			Log.e(TAG, "Attempt #" + i + " to register");

			try {
				// Only an IOException leads to a retry. A false result from a rejected reply or a
				// non-200 status is returned at once. sendFavoriteNodes runs after any attempt
				// that does not throw.
				Boolean result = postToServer(context, serverUrl, requestParams);

				String message = context.getString(AppResources.StringRes.server_registered);
				sendFavoriteNodes(context);

				return result;
			} catch (IOException e) {
				// Here we are simplifying and retrying on any error.
				Log.e(TAG, "Failed to register on attempt " + i, e);

				if (i == MAX_ATTEMPTS) {
					break;
				}
				try {
					Log.d(TAG, "Sleeping for " + backoff + " ms before retry");
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					Log.d(TAG, "Thread interrupted: abort remaining retries!");
					// Restoring the interrupt status lets callers see the interruption after the
					// remaining retries are abandoned.
					Thread.currentThread().interrupt();
					return false;
				}

				// increase backoff exponentially
				backoff *= 2;
			}
		}

		String message = context.getString(AppResources.StringRes.server_register_error, MAX_ATTEMPTS);

		return false;
	}

	/**
	 * Unregister this account/device pair within the server.
	 */
	static public void unregister(final Context context, final String regId) {
		Log.i(TAG, "unregistering device (regId = " + regId + ")");

		// Makes one attempt. The flag is cleared only when postToServer returns without throwing,
		// which overrides the true that an OK reply sets.
		String serverUrl = AppConfig.gcmServer + "/unregister";
		Map<String, String> params = new HashMap<String, String>();

		params.put("regId", regId);
		try {
			postToServer(context, serverUrl, params);
			com.google.android.gcm.GCMRegistrar.setRegisteredOnServer(context, false);
			String message = context.getString(AppResources.StringRes.server_unregistered);
		} catch (IOException e) {
			String message = context.getString(AppResources.StringRes.server_unregister_error, e.getMessage());
		}
	}

	/**
	 * Issue a POST request to the server.
	 * 
	 * @param endpoint
	 *            endpoint url
	 * @param params
	 *            request parameters
	 */
	public static Boolean postToServer(Context context, String endpoint, Map<String, String> params) throws IOException {
		URL url;

		// A malformed endpoint surfaces as IllegalArgumentException rather than IOException, so
		// register's retry loop does not catch it.
		try {
			url = new URL(endpoint);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("invalid url: " + endpoint);
		}

		// This body feeds only the log line below. The request itself is sent from dataParams.
		StringBuilder bodyBuilder = new StringBuilder();
		Iterator<Entry<String, String>> iterator = params.entrySet().iterator();
		//將要參數接成一個字串
		while (iterator.hasNext()) {
			Entry<String, String> param = iterator.next();
			if (param.getKey().equals("regId")) {
				bodyBuilder.append("token").append('=').append(param.getValue());
			}

			if (iterator.hasNext()) {
				bodyBuilder.append('&');
			}
		}
		String body = bodyBuilder.toString();
		Log.e(TAG, "Posting '" + body + "' to " + url);

		HttpPost httppost = new HttpPost(endpoint);

		HttpParams httpParameters = new BasicHttpParams();

		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 5000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

		// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is
		// the timeout for waiting for data.
		int timeoutSocket = 5000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		//client params
		HttpClient httpclient = new DefaultHttpClient(httpParameters);

		Log.e("endpoint", "" + endpoint);
		// The fields sent are userId (empty when absent), OS, app_id, AppId from resources, and
		// regId under both deviceToken and token.
		List<NameValuePair> dataParams = new ArrayList<NameValuePair>();
		//有user id時傳user id，否則傳空字串
		String userId = params.get("userId");
		if (userId != null) {
			dataParams.add(new BasicNameValuePair("userId", userId));
		} else {
			dataParams.add(new BasicNameValuePair("userId", ""));
		}

		dataParams.add(new BasicNameValuePair("OS", "Android"));
		dataParams.add(new BasicNameValuePair("app_id", "1"));
		dataParams.add(new BasicNameValuePair("AppId", context.getString(AppResources.StringRes.gcm_application_id)));

		//註冊後台
		dataParams.add(new BasicNameValuePair("deviceToken", params.get("regId")));

		dataParams.add(new BasicNameValuePair("token", params.get("regId")));

		Log.e("dataParams", "" + dataParams.toString());

		// A ClientProtocolException clears the flag and returns false. Any other IOException
		// clears it and is rethrown so register can retry. Any other exception clears it and falls
		// through to return false.
		try {
			httppost.setEntity(new UrlEncodedFormEntity(dataParams, "UTF-8"));

			//Execute and get the response.
			HttpResponse response = httpclient.execute(httppost);
			int state = response.getStatusLine().getStatusCode();

			// Success means a 200 response whose body is exactly OK or contains "success":"YES",
			// and either case sets the flag. Any other 200 body clears the flag. A non-200 status
			// returns false and leaves the flag unchanged.
			if (state == 200) {
				HttpEntity entity = response.getEntity();
				String strResults = EntityUtils.toString(entity);

				Log.e("strResults", "" + strResults);

				//後台回復訊息
				if (strResults.equals("OK")) {
					com.google.android.gcm.GCMRegistrar.setRegisteredOnServer(context, true);

					Log.e("register", "sucess:" + strResults);
					return true;
				} else if (strResults.indexOf("\"success\":\"YES\"") >= 0) {
					//application server註冊成功
					com.google.android.gcm.GCMRegistrar.setRegisteredOnServer(context, true);

					Log.e("register", "sucess:" + strResults);
					return true;
				} else {
					//application server註冊失敗
					com.google.android.gcm.GCMRegistrar.setRegisteredOnServer(context, false);

					Log.e("register", "error:" + strResults);
					return false;
				}
			} else {
				//application server狀態異常
				Log.e("register", "sever not 200 state");
				return false;
			}
		} catch (ClientProtocolException e) {
			//application server連結失敗
			com.google.android.gcm.GCMRegistrar.setRegisteredOnServer(context, false);
			Log.e("GCMServerUtilities ", "ClientProtocolException");
			return false;
		} catch (IOException e) {
			//application server連結失敗
			com.google.android.gcm.GCMRegistrar.setRegisteredOnServer(context, false);
			Log.e("GCMServerUtilities ", "IOException");
			throw e;
		} catch (Exception e) {
			com.google.android.gcm.GCMRegistrar.setRegisteredOnServer(context, false);
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return false;

	}
}
