/*
 * Builds a user info screen with a login panel inside a scroll view, an online apply panel and a
 * logged-in panel. When the shared UserSession already has a password it skips the login and calls
 * loadData. The login button checks for a non-empty account and password and runs a LoginTask
 * against ReaderInfoModel:ReaderLogin; on success it may greet the reader, update the tab badge,
 * then switch panels and call loadData. The apply agree button runs a HistorySyncTask and opens
 * TargetTypeHyLibForm with the first insert action and the tab data it returns. Saved credentials
 * in tmp.data prefill the form.
 */
package jaltetix.phone.targettype.hylib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import jaltetix.phone.session.UserSession;
import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.task.HistorySyncTask;
import jaltetix.phone.task.LoadCallback;
import jaltetix.phone.task.LoginTask;
import jaltetix.phone.parser.ApiResponse;
import jaltetix.phone.utils.FileCrypto;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserInfoFragment extends LibraryListFragment
{
	/**
	 * These are read from the arguments in onCreate; moduleName and actionName are joined with a
	 * colon to request the apply form.
	 */
	private String moduleName;
	private String actionName;
	private String logoImage;
	
	private ScrollView scrollView;
	
	private RelativeLayout	applyLayout;
	private RelativeLayout	loginLayout;
	private RelativeLayout	loggedInLayout;
	private TextView applyInfoView;
	private Button applyButton;
	
	/**
	 * Read from the form at click time and passed to LoginTask.
	 */
	private String account;
	private String password;
	
	/**
	 * The same "tmp.data" name in the files directory as LibraryLoginFragment uses, so both
	 * screens read one saved-credentials file.
	 */
	private String tmpFileName,tmpFilePath;
	private CheckBox keepCheckBox;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A fragment created without arguments throws here, because args is used without a null
        // check.
        Bundle args = getArguments();

        moduleName = args.getString(AppConfig.moduleAttr);
        actionName = args.getString(AppConfig.methodKey);
        logoImage = args.getString(AppConfig.logoImageKey);
        
    	// Assigned after the arguments are read, so these inherited fields always hold these fixed
    	// values on this screen.
    	this.action = "ReaderInfoModel:userInfoFunctions";
    	this.method="userInfoFunctions";
    	this.module="ReaderInfoModel";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	AppConfig.setActionBarTitlesAndRefresh(getActivity(),this.title,null);
    	container.removeAllViews();
    	// Assigns the inherited accountManager field, whose password decides just below whether
    	// the login step is skipped.
    	accountManager = UserSession.getInstance();
        initViews(inflater, container);
        
        // A non-null password counts as logged in: the login scroll view is hidden and the list
        // loads right away.
        if (accountManager != null && accountManager.getPassword() != null)
		{
			scrollView.setVisibility(View.GONE);
			loggedInLayout.setVisibility(View.VISIBLE);
			this.loadData();
		}
        
        return this.contentView;
    }

    /**
     * The empty body adds no menu items and does not call the superclass version.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) { }

    private void initViews(LayoutInflater inflater, ViewGroup container)
    {
    	this.contentView = inflater.inflate(AppResources.LayoutRes.hylib_user_info_function, container, false);
    	
    	scrollView = (ScrollView)contentView.findViewById(AppResources.IdRes.user_info_layout);
    	
    	loggedInLayout = (RelativeLayout)this.contentView.findViewById(AppResources.IdRes.lp_hylib_layout);
    	loginLayout = (RelativeLayout)this.contentView.findViewById(AppResources.IdRes.loginPageLayout);
        applyLayout = (RelativeLayout)this.contentView.findViewById(AppResources.IdRes.applyPageLayout);
        applyInfoView = (TextView)contentView.findViewById(AppResources.IdRes.applyInfoContent);
        applyInfoView.setMovementMethod(new ScrollingMovementMethod());
        
        applyButton = (Button)this.contentView.findViewById(AppResources.IdRes.applyBtn);
        // A resource string equal to "false", in any case, hides the apply button; nothing is
        // hidden when the fragment is detached.
        if (getActivity() != null 
        		&& getActivity().getResources().getString(AppResources.StringRes.show_online_apply_card).equalsIgnoreCase("false"))
    	{
        	applyButton.setVisibility(View.GONE);
    	}
        
        ImageView logo = (ImageView)contentView.findViewById(AppResources.IdRes.logoImageView);
        logo.setBackgroundResource(AppResources.DrawableRes.logo_name);
        
        // The same view as applyButton, since it uses the same id, so it gets its listener even
        // when hidden.
        Button onlineApply = (Button)this.contentView.findViewById(AppResources.IdRes.applyBtn); 
        onlineApply.setOnClickListener(new Button.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				// Swaps the login panel for the terms panel inside the scroll view.
				loginLayout.setVisibility(View.GONE);
				applyLayout.setVisibility(View.VISIBLE);
			}
		});
        
        Button loginButton = (Button)this.contentView.findViewById(AppResources.IdRes.loginBtn);
        loginButton.setOnClickListener(new Button.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				account = ((EditText)contentView.findViewById(AppResources.IdRes.account)).getText().toString();
				password = ((EditText)contentView.findViewById(AppResources.IdRes.pw)).getText().toString();
			
				// getText().toString() never yields null, so in practice this check is that both
				// fields are non-empty; otherwise an error alert is shown.
				if (account != null && account.length() > 0 && 
	        	        password != null && password.length() > 0)
				{
		        	LoginTask loginTask = new LoginTask(getActivity(), account, password, AppConfig.dataSource +"ReaderInfoModel:ReaderLogin", 
		        			true,keepCheckBox.isChecked());
		        	loginTask.addListener(new LoadCallback()
		        	{
		        		@Override
		        		public void onLoaded() 
		        		{
		        			// The fragment may be detached when the task finishes; returning
		        			// avoids building dialogs without an activity.
		        			if (getActivity() == null)
		        				return;
		        			if(loginTask.isLoggedIn())
		        			{
		        				// The greeting and the tab badge update both happen only when the
		        				// session has a non-empty alert message.
		        				if(UserSession.getInstance().getAlertMessage()!=null&&UserSession.getInstance().getAlertMessage().length()>0)
		        				{
		        				AlertDialog dialog = new AlertDialog.Builder(getActivity()).setMessage("Hello ~ " + UserSession.getInstance().getReaderName() + "\n" + UserSession.getInstance().getAlertMessage())
		        						.setPositiveButton(AppResources.StringRes.common_confirm,new DialogInterface.OnClickListener() {
	        		        			@Override
	        		        			public void onClick(DialogInterface dialog, int which) 
	        		        			{
	        		        				 
	        		        			}})
		        						.show();	        		
			        		        	
		        				AppConfig.logIfEnabled("user count",UserSession.getInstance().getNoticeCount()+".....");
		        				
		        				if(UserSession.getInstance().getNoticeCount()>0) {
		        					MainTabActivity.resetTabView(UserSession.getInstance().getNoticeCount(), true);
		        				}
		        				}
		        				// The panel switch and loadData run on every successful login,
		        				// with or without the greeting.
		        				scrollView.setVisibility(View.GONE);
		        				loggedInLayout.setVisibility(View.VISIBLE);
		        				loadData();
		        			}
		        		}
		        	});
		        	loginTask.execute();
				}
				else
					new AlertDialog.Builder(getActivity())
						.setTitle(AppResources.StringRes.common_error)
						.setMessage(getActivity().getString(AppResources.StringRes.hylib_login_error_msg_account_pw_cant_be_empty))
						.setPositiveButton(AppResources.StringRes.common_confirm,null)
						.show();
			}
		});
        
        //申請填寫表單
        Button applyAgreeBtn = (Button)this.contentView.findViewById(AppResources.IdRes.applyAgreeBtn); 
        applyAgreeBtn.setOnClickListener(new Button.OnClickListener()
        {
			@SuppressWarnings({ "unchecked" })
			@Override
			public void onClick(View v)
			{
				//進入申請頁
				HistorySyncTask	historyTask = new HistorySyncTask(getActivity(), null, moduleName + ":" + actionName);
				// The request name is moduleName and actionName joined with a colon; for example
				// "M" and "a" give "M:a".
				historyTask.addListener(new LoadCallback()
	        	{
	        		
	        		@Override
	        		public void onLoaded()
	        		{
	        			if (getActivity() == null)
	        				return;
	        			// Results are read only when the task succeeded and produced a handler,
	        			// which is cast to ApiResponse.
	        			if (historyTask.getHandler() != null && historyTask.isSucceeded())
	        			{
	        				ArrayList<Map<String, Object>>	tabList = ((ApiResponse)historyTask.getHandler()).getTabList();
	        				Map<String, Object> tabListAttributes = ((ApiResponse)historyTask.getHandler()).getTabListAttributes();
	        				List<Map<String, String>> itemList = ((ApiResponse)historyTask.getHandler()).getInsertActionAttributes();
	        				
	        				Map<String, String> item = null;
	        				// With no insert action the method returns and no form opens.
	        				if (itemList != null && (itemList != null && itemList.size() != 0))
	        				{
	        					// Only the first insert action is used.
	        					item = itemList.get(0);
	        				}
	        				else
	        				{
	        					return;
	        				}
	        				
		        			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
	        				Fragment targetFragment = new TargetTypeHyLibForm();
	        				Bundle bundle = new Bundle();
	        				bundle.putString("title", item.get("name").toString());
	        				// The submit action joins submitModule and submitMethod; for example
	        				// "Mod" and "save" give "Mod:save".
	        				bundle.putString("action", item.get("submitModule").toString() + ":" + item.get("submitMethod").toString());
	        				bundle.putString("name", item.get("name").toString());
	        				// The tab list and its attributes are cast to Serializable so they can
	        				// travel in the Bundle.
	        				bundle.putSerializable("tabList", (Serializable)tabList);
	        				bundle.putSerializable("tabListAttributes", (Serializable)tabListAttributes);
	        				
	        				targetFragment.setArguments(bundle);
	        				
	        				// Replaces the tab content container and adds to the back stack, so
	        				// Back returns to this screen.
	        				transaction.replace(AppResources.IdRes.realtabcontent, targetFragment);
	        				transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
	        				transaction.addToBackStack(null);
	        				transaction.commit();

	        			}
	        			
	        		}
	        		
	        	});
				historyTask.execute();
				
			}
		});
        
        Button applyCancelBtn = (Button)this.contentView.findViewById(AppResources.IdRes.applyCancelBtn); 
        applyCancelBtn.setOnClickListener(new Button.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				// Returns from the terms panel to the login panel.
				loginLayout.setVisibility(View.VISIBLE);
				applyLayout.setVisibility(View.GONE);
			}
		});

        // Restore the saved credentials, if any
        this.tmpFileName = "tmp.data";
        // Points to the same file that LibraryLoginFragment writes when credentials are kept.
        this.tmpFilePath = getActivity().getFilesDir().getAbsolutePath() + "/" + this.tmpFileName;
        
        this.keepCheckBox = (CheckBox) contentView.findViewById(AppResources.IdRes.keepCb);
        
        File dataFile = new File(this.tmpFilePath);
        if (dataFile.exists())
		{
			byte[] fileData = FileCrypto.readFileBytes(dataFile);
			
			try
			{
				fileData = FileCrypto.decryptAes(fileData);
				String id = new String(fileData);
				// Expects "account,password"; text with no comma throws at index 1, and the catch
				// leaves the box unchecked after the account is already filled.
				String[] userId = id.split(",");
				((EditText)contentView.findViewById(AppResources.IdRes.account)).setText(userId[0]);
				((EditText)contentView.findViewById(AppResources.IdRes.pw)).setText(userId[1]);
				
				
				// Ticked only after both fields are filled from the file.
				this.keepCheckBox.setChecked(true);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
        
        String forgetPwLink = getActivity().getString(AppResources.StringRes.website_forget_pw);
        // The forgot-password link is shown only when its resource string is non-empty.
        if (forgetPwLink != null & forgetPwLink.length() > 0)
        {
        	TextView	forgetPW = (TextView)contentView.findViewById(AppResources.IdRes.forgetPW);
        	forgetPW.setVisibility(View.VISIBLE);
        	forgetPW.setOnClickListener(new Button.OnClickListener()
        	{
        		@Override
        		public void onClick(View v) 
        		{
        			// The URL is read again at click time rather than reusing the value checked
        			// above.
        			String forgetPwUrl = getActivity().getString(AppResources.StringRes.website_forget_pw);
    				
    				Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(forgetPwUrl));
    				startActivity(intent);
        		}
        	});
        }
        Button cancelBtn = (Button)contentView.findViewById(AppResources.IdRes.cancelBtn);
        // The layout may not contain a cancel button, hence the null check.
        if (cancelBtn != null)
        {
        	cancelBtn.setOnClickListener(new Button.OnClickListener()
        	{
        		// Clears only the two fields; the saved file and the keep checkbox are left as
        		// they are.
        		@Override
        		public void onClick(View v) 
        		{
        			((EditText)contentView.findViewById(AppResources.IdRes.account)).setText("");
					((EditText)contentView.findViewById(AppResources.IdRes.pw)).setText("");
        		}
        	});
        }
    }
}
