/*
 * Shows a login form or, when the shared UserSession already holds a password, a logged-in panel
 * with the reader's name and a list loaded through the base class. The login button stores the
 * typed account and password in fields and runs a LoadTask; every download it makes passes through
 * downloadBytes here, which appends credentials to the request path. When the parsed result
 * reports "logined" as "true", the session is filled and the pair is optionally kept in an
 * encrypted file in app storage. That file refills the form when the view is built and after
 * logout. List items open a target screen, and a long press runs UrlFetchTask, which requests the
 * item's action URL and then reloads the list.
 */
package jaltetix.phone.targettype.hylib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import jaltetix.phone.session.UserSession;
import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.task.LoadCallback;
import jaltetix.phone.targettype.TargetTypeFragment2;
import jaltetix.phone.utils.CipherUtils;
import jaltetix.phone.utils.FileCrypto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class LibraryLoginFragment extends TargetTypeFragment2
{
	private LinearLayout	loginLayout;
	private LinearLayout	loggedInLayout;
	private TextView		userNameView;
	private Button			logoutButton;
	private TextView		forgetPwView;
	private TextView		signUpView;
	private TextView		introView;
	private CheckBox keepCheckBox;
	/**
	 * Both are set only in loadConfigFromFile, so saveCredentials depends on initViews having run
	 * first.
	 */
	private String tmpFileName,tmpFilePath;
	/**
	 * Reset to null before each login and refilled from configParser when the task reports it has
	 * loaded.
	 */
	private Map<String, String>	loginResult;
	/**
	 * The last typed account and password; downloadBytes sends them only while the session has no
	 * password.
	 */
	private String account;
	private String password;
	private UserSession userSession;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		
		// A fragment created without arguments throws here, because args is used without a null
		// check.
		this.title = args.getString(AppConfig.textKey);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Clears whatever the container showed before, so only this screen's view remains in it.
		container.removeAllViews();
		userSession = UserSession.getInstance();
		
		initViews(inflater, container);
		
		if (this.title != null && this.title.length() > 0)
			MainTabActivity.setTitleText(this.title);
		
		// A non-null session password is the marker for being logged in; startLoadTask then loads
		// the list using the session credentials through downloadBytes.
		if (this.userSession != null && this.userSession.getPassword() != null)
		{
			loginLayout.setVisibility(View.GONE);
			loggedInLayout.setVisibility(View.VISIBLE);
			userNameView.setText(this.userSession.getReaderName());
			
			startLoadTask();
		}
		
		return this.rootView;
	}

	private void initViews(LayoutInflater inflater, ViewGroup container)
	{
		this.rootView = inflater.inflate(AppResources.LayoutRes.nsc_user_info_function, container, false);
		
		loggedInLayout = (LinearLayout)this.rootView.findViewById(AppResources.IdRes.lp_hylib_layout);
		
		userNameView = (TextView)this.rootView.findViewById(AppResources.IdRes.userName);
		logoutButton = (Button)this.rootView.findViewById(AppResources.IdRes.logoutBtn);
		logoutButton.setOnClickListener(this.logoutListener);
		
		loginLayout = (LinearLayout)this.rootView.findViewById(AppResources.IdRes.loginPageLayout);
		
		this.forgetPwView = (TextView)this.rootView.findViewById(AppResources.IdRes.hylib_login_forget_pw);
		// Each link URL is stored as the view's tag, so the one shared linkClickListener opens
		// whichever URL the tapped view carries.
		this.forgetPwView.setTag(this.getString(AppResources.StringRes.website_forget_pw));
		this.forgetPwView.setOnClickListener(this.linkClickListener);
		
		this.signUpView = (TextView)this.rootView.findViewById(AppResources.IdRes.hylib_login_sign_up);
		this.signUpView.setTag(this.getString(AppResources.StringRes.website_sign_up));
		this.signUpView.setOnClickListener(this.linkClickListener);
		
		this.introView = (TextView)this.rootView.findViewById(AppResources.IdRes.hylib_login_intro);
		this.introView.setTag(this.getString(AppResources.StringRes.website_indro));
		this.introView.setOnClickListener(this.linkClickListener);
		 
        this.keepCheckBox = (CheckBox) rootView.findViewById(AppResources.IdRes.keepCb); 
        
		Button loginButton = (Button)this.rootView.findViewById(AppResources.IdRes.loginBtn);
		loginButton.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The fields are read at click time, so edits made after the form was prefilled
				// are the ones sent.
				account = ((EditText)rootView.findViewById(AppResources.IdRes.account)).getText().toString();
				password = ((EditText)rootView.findViewById(AppResources.IdRes.pw)).getText().toString();
				
				loginResult = null;
				
				LoadTask loginTask = new LoadTask();
				loginTask.addListener(new LoadCallback()
				{
					@Override
					public void onLoaded()
					{
						loginResult = configParser.getLoginInfo();
						
						// Success needs the parsed login map to carry logined=true; any other
						// outcome, including a null map, takes the alert branch.
						if (loginResult != null && loginResult.get("logined").equals("true"))
						{
							// Runs before the session fields are set and uses the account and
							// password fields captured on this click.
							saveCredentials(keepCheckBox.isChecked());
							
							loginLayout.setVisibility(View.GONE);
							loggedInLayout.setVisibility(View.VISIBLE);
							
							// Later list loads read these session values in downloadBytes instead
							// of the form fields.
							userSession.setUserId(account);
							userSession.setPassword(password);
							userSession.setReaderName(loginResult.get("name"));
							userSession.setTokenId(loginResult.get("tokenId"));
							
							userNameView.setText(userSession.getReaderName());
						}
						else
						{
							new AlertDialog.Builder(getActivity())
								.setMessage("登入失敗")
								.setPositiveButton(AppResources.StringRes.common_confirm, null)
								.show();
						}
					}
				});
				if (loginTask.getStatus() != LoadTask.Status.FINISHED)
					loginTask.execute();
			}
		});
		
        // Besides prefilling the form, this sets tmpFilePath, which saveCredentials needs after a
        // login.
        loadConfigFromFile();
	}

    private void loadConfigFromFile()
    {
        this.tmpFileName = "tmp.data";
        // Built from the same directory and name that openFileOutput uses in saveCredentials, so
        // both refer to one file.
        this.tmpFilePath = getActivity().getFilesDir().getAbsolutePath() + "/" + this.tmpFileName;
        
        File dataFile = new File(this.tmpFilePath);
        if (dataFile.exists())
		{
			byte[] fileData = FileCrypto.readFileBytes(dataFile);
			
			try
			{
				fileData = FileCrypto.decryptAes(fileData);
				String id = new String(fileData);
				// The decrypted text is expected as "account,password"; for example "alice,pw1"
				// fills "alice" and "pw1", while text with no comma throws at index 1 and the
				// catch leaves the box unchecked.
				String[] userId = id.split(",");
				((EditText)rootView.findViewById(AppResources.IdRes.account)).setText(userId[0]);
				((EditText)rootView.findViewById(AppResources.IdRes.pw)).setText(userId[1]);
				
				// Ticked only after both fields are filled, so a failed read leaves the box clear.
				this.keepCheckBox.setChecked(true);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
    }
    
    private void saveCredentials(boolean keepPassword) // stores the encrypted credentials, or removes them
	{	
		if (keepPassword)
		{
			try 
			{	
				// Joined with a comma to match the split in loadConfigFromFile, then encrypted and
				// passed through CipherUtils.encode before it is written.
				String idData = this.account + "," + this.password;
				
				byte[] encryptData = FileCrypto.encryptAes(idData.getBytes());
				idData = new String(CipherUtils.encode(encryptData)); 
			
				File tmpFile = new File(this.tmpFilePath);
				
				if (tmpFile.exists())
				{
					tmpFile.delete();
					AppConfig.logIfEnabled("de", "tmpFile delete in LoginSynchronizeTask");
				}
					
				FileOutputStream fileOutputStream = null;
				
				fileOutputStream = getActivity().openFileOutput(tmpFileName, Context.MODE_PRIVATE);
				
				fileOutputStream.write(idData.getBytes());
				fileOutputStream.close();
				AppConfig.logIfEnabled("de", "tmpFile replace in LoginSynchronizeTask");
			}
			catch (Exception e)
			{
				// Any failure is only logged; if it happens after the old file was deleted, no
				// saved credentials remain.
				AppConfig.logIfEnabled("de", e.toString());
			}
		}
		else
		{
			File tmpFile = new File(this.tmpFilePath);
			if (tmpFile.exists())
			{
				tmpFile.delete();
				AppConfig.logIfEnabled("de", "tmpFile delete in LoginSynchronizeTask");
			}
		}
		
	}
	
	// Appends the session credentials when logged in, otherwise the entered ones
	@Override
	protected byte[] downloadBytes(String path) throws Exception
	{
		Log.e("de", "getXML path=" + path);
		// Logged in means session credentials; otherwise the form fields are used, and before any
		// login click these are null.
		if (this.userSession != null && this.userSession.getPassword() != null)
		{
			// The path must already contain a query string, since parameters are appended with
			// "&".
			path += "&account=" + encodeParam(this.userSession.getUserId()) + "&password=" + encodeParam(this.userSession.getPassword());
		}
		else
			path += "&account=" + encodeParam(this.account) + "&password=" + encodeParam(this.password);

		return super.downloadBytes(path);
	}

	private static String encodeParam(String value) throws UnsupportedEncodingException
	{
		// String.valueOf turns null into the text "null", so the encoder never gets null; for
		// example "a b&c" becomes "a+b%26c".
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	/**
	 * Requests a relative URL under the website base in the background, logs the response, then
	 * reloads the list on the main thread.
	 */
	public class UrlFetchTask extends AsyncTask<Void, Void, Void>
	{
		private String	url;
		
		public UrlFetchTask(String url)
		{
			this.url = url;
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// Calling the superclass method directly skips this class's override, so no
				// account or password is appended to this request.
				byte[] xmlData = LibraryLoginFragment.super.downloadBytes(getString(AppResources.StringRes.website) + this.url);
				Log.e("de", "qq="+new String(xmlData));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			return null;
		}
		
	    protected void onPostExecute(Void data)
	    {
	        onTaskDone(data);
	    }
	    
	    protected void onTaskDone(Void data)
	    {
	    	// Reloads the list so it shows the server's state after the request.
	    	startLoadTask();
	    	
	    	super.onPostExecute(data);
	    }
	}
	
	@Override
	protected void setupListView()
	{
		super.setupListView();
		
		ListView listView = (ListView)this.rootView.findViewById(AppResources.IdRes.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Taps are ignored while the parsed list is empty.
				if (!configParser.getArticleList().isEmpty())
				{
					Bundle bundle = new Bundle();
					// The same position indexes getArticleList and getArticles, so both lists must
					// keep the same order.
					Map<String, String> data = configParser.getArticleList().get(position);
					Set<String> keySet = data.keySet();
					for (String key : keySet)
					{
						String value = data.get(key);
						if ("targetId".equals(key))
						{
							// The session token is appended to targetId; for example "42" becomes
							// "42&tokenId=" followed by the token.
							bundle.putString(key, value + "&tokenId=" + userSession.getTokenId());
						}
						else
							bundle.putString(key, value);
					}
					// The title comes from the article map and is passed on under the "text" key.
					String title = configParser.getArticles().get(position).get("title").toString();
					if (title != null && title.length() > 0)
						bundle.putString("text", title);
					
					AppConfig.navigateToTarget(getActivity(), bundle, position);
				}
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
			{
				AlertDialog dialog = new AlertDialog.Builder(getActivity())
    				.setMessage("是否刪除訊息?")
    				.setNegativeButton("否", null)
    				.setPositiveButton("是", new DialogInterface.OnClickListener()
    				{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
				        	// The item's itemAction map supplies the relative URL that
				        	// UrlFetchTask prefixes with the website base.
				        	Map<String, Object> jsonObject = configParser.getArticles().get(position);
				        	@SuppressWarnings("unchecked")
							Map<String, Object> itemAction = (HashMap<String, Object>)jsonObject.get("itemAction");
				        	String deleteUrl = (String)itemAction.get("url");
						
				        	UrlFetchTask fetchTask = new UrlFetchTask(deleteUrl);
				        	fetchTask.execute();
						}
    				})
    				.show();
				
				// Returning true consumes the long press, so the normal item click does not also
				// fire.
				return true;
			}
		});
	}
	
	/**
	 * Clears the session and the form, shows the login panel, then reloads the saved file, so kept
	 * credentials reappear in the form.
	 */
	private View.OnClickListener	logoutListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (userSession != null)
				userSession.clearSession();
			
			((EditText)rootView.findViewById(AppResources.IdRes.account)).setText("");
			((EditText)rootView.findViewById(AppResources.IdRes.pw)).setText("");
			
			loginLayout.setVisibility(View.VISIBLE);
			loggedInLayout.setVisibility(View.GONE);
			
			loadConfigFromFile();
		}
	};
	
	private View.OnClickListener	linkClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			String link = (String)v.getTag();
			
			// Views with a null or empty tag open nothing.
			if (link != null && link.length() > 0)
			{
				Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(link));
				startActivity(intent);
			}
		}
	};
}
