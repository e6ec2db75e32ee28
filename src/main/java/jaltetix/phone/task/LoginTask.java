/*
 * Performs a login on a background thread while a modal progress dialog is shown. It sends the
 * credentials in the request URL and parses the XML reply with ReaderInfoHandler. On success it
 * stores the user id and password in UserSession, then either saves the credentials encrypted to a
 * private file or deletes any saved copy. Problems are reported through publishProgress codes,
 * where 0 means no network and 1 means rejected, and each shows its own dialog. Listeners are
 * notified whenever doInBackground returns true, so they must check isLoggedIn to tell success
 * from a handled failure.
 */
package jaltetix.phone.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.parser.ReaderInfoHandler;
import jaltetix.phone.session.UserSession;
import jaltetix.phone.utils.CipherUtils;
import jaltetix.phone.utils.FileCrypto;
import jaltetix.phone.utils.HttpHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class LoginTask extends AsyncTask<Void, Integer, Boolean> {

	private String url;
	private ProgressDialog progressDialog;
	private List<LoadCallback> listeners;
	private WeakReference<Context> contextRef;
	/**
	 * When true, confirming the login-failed dialog leaves the login screen.
	 */
	boolean returnOnFailure;
	/**
	 * Set only when the server status equals "success".
	 */
	private boolean loggedIn = false;
	/**
	 * True saves the credentials to tmp.data after a successful login, and false deletes that
	 * file.
	 */
	private boolean keepChecked = false;
	private String username;
	private String password;

	public LoginTask(Context context, String username, String password, String baseUrl, boolean returnOnFailure, boolean keepChecked) {
		contextRef = new WeakReference<Context>(context);		
		 progressDialog = new ProgressDialog(context);
		 listeners = new ArrayList<LoadCallback>();
		 AppConfig.logIfEnabled("url", baseUrl);
		 // When the isPwUrlEncode resource is "true", the password is URL-encoded once, so "a&b"
		 // becomes "a%26b". That encoded form goes into the URL, this.password and the session.
		 // The username is always encoded.
		 if (context.getString(AppResources.StringRes.isPwUrlEncode).equals("true"))
			 password = URLEncoder.encode(password);		 	 
		 this.url = baseUrl+ "&id=" + URLEncoder.encode(username) + "&pw=" + password;		 
		 this.username = username;
		 this.password = password;
		 this.returnOnFailure = returnOnFailure;
		 this.keepChecked = keepChecked;
	}

	public void addListener(LoadCallback l) {
		listeners.add(l);
	}

	@Override
	protected void onPreExecute() {
		progressDialog.setTitle(AppResources.StringRes.common_wait); 
		progressDialog.setMessage(contextRef.get().getString(AppResources.StringRes.logining));
		// Not cancelable, so the user cannot dismiss the dialog while the request runs.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		// With no network, the disconnect dialog is shown and true is returned. Listeners still
		// fire, but loggedIn stays false.
		if (!AppConfig.isNetworkAvailable(this.contextRef.get())) {
			publishProgress(0);
			return true;
		} else {
			try {

				HttpHelper httpHelper = new HttpHelper();
				InputStream stream = httpHelper.request(url, "");
				ReaderInfoHandler handler = new ReaderInfoHandler();
				try {
				
				// parse the login response
				SAXParserFactory factory = SAXParserFactory.newInstance();
				SAXParser saxaParser = factory.newSAXParser();
				InputSource inputSource = new InputSource(stream);
				inputSource.setEncoding("UTF-8");
				saxaParser.parse(inputSource, handler);
				} finally {
				// Closed in finally so the stream is released even when parsing throws.
				stream.close();
				}

				AppConfig.logIfEnabled("LoginSynchronizeTask", "login status" + handler.getStatus());
				// The comparison ignores case. If getStatus returns null, toLowerCase throws, the
				// catch block runs and the task returns false.
				if (handler.getStatus().toLowerCase().equals("success") ) {
					loggedIn = true;
					AppConfig.logIfEnabled("LoginSynchronizeTask", "login status success 1");
					UserSession userSession = UserSession.getInstance();
					userSession.setUserId(username);
					userSession.setPassword(password);
					AppConfig.logIfEnabled("LoginSynchronizeTask", "login status success 2");
					AppConfig.logIfEnabled("LoginSynchronizeTask", "login status success 4");
					// Same file that openFileOutput("tmp.data") writes below, so the delete
					// removes the copy about to be replaced.
					String encryTargetFilePath = contextRef.get().getFilesDir().getAbsolutePath() + "/tmp.data" ;
					AppConfig.logIfEnabled("encryTargetFilePath", "isKeepChecked = "+keepChecked);
					if (keepChecked) {
						try {		
							byte[] convertEncryted = null;
							// An encoded password is decoded back first, so the encrypted text
							// always holds "username,rawPassword". It is AES-encrypted by
							// FileCrypto and then passed through CipherUtils.encode.
							if (contextRef.get().getString(AppResources.StringRes.isPwUrlEncode).equals("true"))
								convertEncryted = FileCrypto.encryptAes((username + "," + URLDecoder.decode(password)).getBytes());
							else 
								convertEncryted = FileCrypto.encryptAes((username + "," + password).getBytes());
							
							String encrytxt = new String(CipherUtils.encode(convertEncryted));
							
							File oldFile = new File(encryTargetFilePath);
							if (oldFile.exists() ){
							    oldFile.delete();
							    AppConfig.logIfEnabled("de", "tmpFile delete in LoginSynchronizeTask");
							}
							// MODE_PRIVATE keeps the file private to the app, and writing replaces
							// any earlier content.
							FileOutputStream fos = contextRef.get().openFileOutput("tmp.data", Context.MODE_PRIVATE);									
							fos.write(encrytxt .getBytes());
							fos.close();							
							AppConfig.logIfEnabled("encryTargetFilePath","pwd file written");
							AppConfig.logIfEnabled("de", "tmpFile replace in LoginSynchronizeTask");
						} catch (Exception e) {
							// A failed write is only logged, and the login still counts as
							// successful.
							AppConfig.logIfEnabled("de",e.toString());
							AppConfig.logIfEnabled("encryTargetFilePath","error @ writing pwd file:" + e.getLocalizedMessage());
						}
					} 
					else{						
						// Without keep-logged-in, any earlier saved credentials are removed.
						File oldFile = new File(encryTargetFilePath);
						if (oldFile.exists() ){
						    oldFile.delete();
						    AppConfig.logIfEnabled("de", "tmpFile delete in LoginSynchronizeTask");
						}							
					}								
				} else {
					// Rejected credentials show the login-failed dialog. doInBackground still
					// returns true, with loggedIn false.
					publishProgress(1);
				}
			} catch (Exception e) {
				AppConfig.logIfEnabled("de", "Login Synchronize Task exception..." + e.getMessage());
				// Any network or parse exception gives false, which onLoginComplete turns into the
				// generic network error dialog.
				return false;
			}
			return true;
		}
	}

	protected void showLoginError(Integer... value) {
		// Code 0 means no network and code 1 means rejected login. Any other value shows nothing.
		if (value[0] == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(contextRef.get());
			AlertDialog dialog = builder
					.setTitle(contextRef.get().getResources().getText(AppResources.StringRes.common_networkDisconnectTitle).toString())
					.setMessage(contextRef.get().getResources().getText(AppResources.StringRes.common_networkDisconnectkMsg).toString())
					.setPositiveButton(AppResources.StringRes.common_confirm, null).show();
		} else if (value[0] == 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.contextRef.get());
			AlertDialog dialog = builder
					.setTitle(contextRef.get().getResources().getText(AppResources.StringRes.common_sorry).toString())
					.setMessage(contextRef.get().getResources().getText(AppResources.StringRes.login_failed).toString())
					.setPositiveButton(AppResources.StringRes.common_confirm, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (returnOnFailure) {
								// leave the login screen: pop the back stack or return to the first tab
								if (((FragmentActivity) contextRef.get()).getSupportFragmentManager().getBackStackEntryCount() > 0) {
									AppConfig.logIfEnabled("!!!login cancel", "FragmentActivity");
									((FragmentActivity) contextRef.get()).getSupportFragmentManager().popBackStack();
								} else {
									AppConfig.logIfEnabled("!!!login cancel", "cancel");
									MainTabActivity.tabHost.setCurrentTab(0);
								}
							}
						}
					}).show();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... value) {
		showLoginError(value);
	}

	protected void onLoginComplete(Boolean result) {
		// After cancellation onCancelled dismisses the dialog instead. The field is nulled here so
		// that onCancelled's null check skips it.
		if(!isCancelled()){
			progressDialog.dismiss();
			progressDialog = null;
			if (result.booleanValue()) {
				for (LoadCallback l : listeners) {
					l.onLoaded();
				}
			} else {
				Log.e("error", "LoginSynchronizeTask");
				listeners.clear();
				AppConfig.showNetworkErrorDialog(contextRef.get());
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		onLoginComplete(result);
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	@Override
	protected void onCancelled() {
		if(progressDialog != null && progressDialog.isShowing())		
			progressDialog.dismiss();
		super.onCancelled();
	}

}
