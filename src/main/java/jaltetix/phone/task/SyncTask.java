/*
 * Base class for background requests that fetch XML with a GET to AppConfig.dataSource plus an
 * action and parse it into a subclass-supplied SAX handler. The constructor builds the URL, adding
 * credentials from the session when present. It calls createHandler and switches on
 * MainTabActivity's progress indicator, which is switched off on completion, cancellation or no
 * network. When doInBackground returns true, listeners fire on the UI thread and read the parsed
 * data through getHandler or subclass accessors. A false result clears the listeners and shows the
 * network error dialog.
 */
package jaltetix.phone.task;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.session.UserSession;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public abstract class SyncTask extends AsyncTask<Void, Integer, Boolean> {

	/**
	 * Filled by the parse, and subclasses cast it back to their own handler type.
	 */
	protected DefaultHandler handler;
	private ArrayList<LoadCallback> listeners;
	protected String title;
	private WeakReference<Context> contextRef;
	private String requestUrl;
	/**
	 * True only when parsing finished without an exception, unlike the Boolean result, which is
	 * also true when there is no network.
	 */
	private boolean succeeded = false;

	public abstract void createHandler();

	public SyncTask(Context context, UserSession session, String action) {
		contextRef = new WeakReference<Context>(context);		
		listeners = new ArrayList<LoadCallback>();
		// Credentials are added only when there is a session with a user id. The id is
		// URL-encoded, while the password is appended as stored, which LoginTask has already
		// encoded when isPwUrlEncode is "true".
		if(session != null && session.getUserId() != null)
			this.requestUrl = AppConfig.dataSource + action + "&id=" + URLEncoder.encode(session.getUserId()) +  "&pw=" + session.getPassword();
		else
			this.requestUrl = AppConfig.dataSource + action;		
		// Runs before the subclass constructor body, so fields set there, such as PatronSyncTask's
		// title, are not yet set inside createHandler.
		createHandler();
		
		AppConfig.logIfEnabled("de HylibSynchronizeTask action", "action=" + action);
		// log the request without the credentials
		AppConfig.logIfEnabled("HylibSynchronizeTask", "request=" + AppConfig.dataSource + action);
		MainTabActivity.setProgressVisible(true);
	}

	public void addListener(LoadCallback l) {
		listeners.add(l);
	}

	@Override
	protected void onPreExecute() {
		MainTabActivity.setProgressVisible(true);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		MainTabActivity.setProgressVisible(false);
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		// Fails before any network access if a subclass's createHandler left no handler.
		if (handler == null)
			throw new NullPointerException("handler is null in HylibSynchronizeTask");

		// With no network, publishProgress(0) shows the disconnect dialog and true is returned.
		// Listeners still fire with an unparsed handler, and succeeded stays false.
		if (!AppConfig.isNetworkAvailable(this.contextRef.get())) {
			publishProgress(0);
			return true;
		} else {
			HttpURLConnection con = null;
			InputStream stream = null;
			try {
				URL urlLink = new URL(requestUrl);
				con = (HttpURLConnection) urlLink.openConnection();
				con.setDefaultUseCaches(false);
				con.setUseCaches(false);
				con.setDoInput(true);
				con.setInstanceFollowRedirects(true);
				con.setConnectTimeout(30000);
				con.setRequestMethod("GET");
				// getResponseCode sends the request. For an HTTP error status, getInputStream then
				// throws, and the catch returns false.
				Log.e("con.getResponseCode() ", ""+con.getResponseCode());
				stream = con.getInputStream();				

				SAXParserFactory factory = SAXParserFactory.newInstance();
				SAXParser saxaParser = factory.newSAXParser();

				InputSource inputSource = new InputSource(stream);
				inputSource.setEncoding("UTF-8");
				saxaParser.parse(inputSource, handler);
				// Set only after a complete parse.
				succeeded = true;
				stream.close();
			} catch (Exception e) {
				AppConfig.logIfEnabled("de", "HylibSynchronizeTask exception..." + e.getMessage());
				return false;
			} finally {
				// The finally block also covers the exception path, closing the stream while
				// ignoring close errors and disconnecting.
				if (stream != null) {
					try {
						stream.close();
					} catch (Exception ignored) {
					}
				}
				if (con != null)
					con.disconnect();
			}
			return true;
		}

	}

	protected void onProgressUpdate(Integer... value) {

		// Only code 0 is handled, and it also hides the progress indicator because no fetch will
		// follow.
		if (value[0] == 0) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this.contextRef.get());
			AlertDialog dialog = builder
					.setTitle(
							this.contextRef.get().getResources().getText(AppResources.StringRes.common_networkDisconnectTitle)
									.toString())
					.setMessage(
							this.contextRef.get().getResources().getText(AppResources.StringRes.common_networkDisconnectkMsg)
									.toString()).setPositiveButton(AppResources.StringRes.common_confirm, null).show();
			MainTabActivity.setProgressVisible(false);
		}

	}

	protected void onPostExecute(Boolean result) {
		onFetchComplete(result);
	}

	protected void onFetchComplete(Boolean result) {
		// A cancelled task does nothing here, since onCancelled has already hidden the progress
		// indicator.
		if(!isCancelled()){
			if (result.booleanValue()) {
				for (LoadCallback l : listeners) {
					l.onLoaded();
				}
			} 
			else {
				Log.e("error", "HylibSynchronizeTask");
				// Listeners are dropped without being called.
				listeners.clear();
				AppConfig.showNetworkErrorDialog(this.contextRef.get());
			}	
			MainTabActivity.setProgressVisible(false);
		}	
	}

	/**
	 * Tells listeners whether the handler holds parsed data, because they are also called on the
	 * no-network path.
	 */
	public boolean isSucceeded() {
		return succeeded;
	}

	public DefaultHandler getHandler() {
		return handler;
	}
}
