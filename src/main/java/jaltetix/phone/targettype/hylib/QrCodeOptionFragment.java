/*
 * Shows a reader's QR-code options page and, when the arguments ask for it, requires a login
 * before anything is bound. onCreate reads needLogin and title from the arguments. onCreateView
 * inflates rootView and calls loadAccount, which either opens a login dialog or calls bindViews
 * directly; the dialog's onComplete also calls bindViews. bindViews fills the greeting and wires
 * the generate, switch and logout controls. It then starts an asynchronous fetch of the
 * library-card text and shows or hides the account controls according to a boolean resource.
 */
package jaltetix.phone.targettype.hylib;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.guide.R;
import jaltetix.phone.parser.ApiResponse;
import jaltetix.phone.session.UserSession;
import jaltetix.phone.task.HistorySyncTask;
import jaltetix.phone.task.LoadCallback;

public class QrCodeOptionFragment extends Fragment {

	/**
	 * Kept as the raw argument string; only the exact value "true" makes loadAccount check the
	 * session.
	 */
	protected String needLogin;
	protected UserSession userSession;
	
	private String title;

	private View rootView;

	private TextView userNameText;

	private TextView promptText;
	private TextView libraryCardText;
	private Button switchAccountButton;
	private LinearLayout logoutLayout;
	private Button generateQrButton;
	private ImageView logoView;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		if(getArguments() != null){
			Bundle arguments = getArguments();
			needLogin = arguments.getString(AppConfig.needLoginKey);
			title = arguments.getString(AppConfig.textKey);
			// When the textKey argument is absent, the plain "title" key is used as a fallback.
			if(title == null){
				title = arguments.getString("title");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_target_type_hy_lib_qrcode_option, container, false);
		AppConfig.setActionBarTitlesAndRefresh(getActivity(), title, null);
		// Must run after inflation, because bindViews looks up every view inside rootView.
		loadAccount();
		return rootView;
	}

	private void loadAccount(){
		userSession = UserSession.getInstance();
		if(needLogin != null && needLogin.equals(("true"))){
			// Missing a session, a user id or a password triggers a forced, non-cancelable login
			// dialog; the views stay unbound until that dialog's onComplete calls bindViews.
			if(userSession == null || userSession.getUserId() == null || userSession.getPassword() == null){
				this.ensureLogin(true, false, null);
			} else {
				bindViews();
			}
		} else {
			bindViews();
		}
	}

	private void bindViews(){
		userNameText = (TextView) rootView.findViewById(R.id.text_user_name);
		String userName = UserSession.getInstance().getReaderName();
		String helloMessage = userName+" 您好";
		userNameText.setText(helloMessage);
		promptText = (TextView) rootView.findViewById(R.id.text_qrcode_option_prompt);

		logoView = (ImageView) rootView.findViewById(R.id.logo);
		libraryCardText = (TextView) rootView.findViewById(R.id.txt_library_card_content);
		if(getResources().getBoolean(R.bool.showBarcodeLogo)){
			logoView.setVisibility(View.VISIBLE);
		}

		generateQrButton = (Button) rootView.findViewById(R.id.btn_gen_qrcode);
		generateQrButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Adds the keys below to the fragment's own argument Bundle when there is one, so
				// the target also receives the original arguments.
				Bundle b = getArguments();
				if(b == null){
					b = new Bundle();
				}
				// 60 * 10 = 600 seconds, a ten-minute limit passed as timeLimitInSecond.
				int seconds = 60*10;
				b.putInt("timeLimitInSecond", seconds);
				b.putString(AppConfig.targetTypeKey, AppConfig.hyLibType);
				b.putString(AppConfig.moduleAttr, "MyQRCode");
				AppConfig.navigateToTarget(getActivity(), b, 0);
			}
		});
		switchAccountButton = (Button) rootView.findViewById(R.id.btn_switch_account);
		switchAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		logoutLayout = (LinearLayout) rootView.findViewById(R.id.logout_button_layout);
		logoutLayout .setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The progress dialog is shown and dismissed inside the same handler, around a
				// synchronous clearSession; the handler then returns to the first tab.
				ProgressDialog dialog = ProgressDialog.show(getActivity(), "登出中", "請稍後...");
				if(userSession != null){
					userSession.clearSession();
				}
				dialog.dismiss();
				showHomeTab();
			}
		});

		// Started only after libraryCardText is assigned, because the load callback writes to it.
		loadLibraryCardText();
		updateAccountVisibility();
	}

	/**
	 * The forced and allowCancel flags and the menu item are passed straight to
	 * AppConfig.showLoginDialog.
	 */
	private void ensureLogin(boolean forced, boolean allowCancel, MenuItem loginMenuItem){
		AppConfig.showLoginDialog(this.getActivity(), new AppConfig.LoginCallback() {

			@Override
			public void onComplete() {
				bindViews();
			}

		}, forced, allowCancel, loginMenuItem);
	}
	private void showHomeTab(){
		// Depends on the static tabHost in MainTabActivity already being set; tab 0 is the home
		// tab.
		MainTabActivity.tabHost.setCurrentTab(0);
	}

	private void updateAccountVisibility(){
		// With the module enabled, the logout layout, the multi-account prompt and the switch
		// button are shown; otherwise the logout layout and switch button are hidden and the
		// single-account prompt is used.
		boolean enableMultiAccountModule = getActivity().getResources().getBoolean(R.bool.enableMultiAccountModule);
		if(enableMultiAccountModule){
			logoutLayout.setVisibility(View.VISIBLE);
			promptText.setText(getString(R.string.hylib_qrcode_option_prompt_for_accounts));
			switchAccountButton.setVisibility(View.VISIBLE);
		} else {
			logoutLayout.setVisibility(View.GONE);
			promptText.setText(getString(R.string.hylib_qrcode_option_prompt));
			switchAccountButton.setVisibility(View.GONE);
		}
	}

	private void loadLibraryCardText(){
		String libraryCardTxtApi = getActivity().getResources().getString(R.string.library_card_txt_api);
		final HistorySyncTask task = new HistorySyncTask(getActivity(),null, libraryCardTxtApi);
		task.addListener(new LoadCallback() {
			@Override
			public void onLoaded() {
				// Any result is ignored unless the task succeeded and produced a handler, which is
				// then cast to ApiResponse.
				if(task.getHandler()!=null&&task.isSucceeded()){
					ApiResponse res = (ApiResponse)task.getHandler();
					Log.d("HyLibQrcodeOption", "libraryCardTxtApi Msg:"+res.getMessage());
					// The card text view is made visible only when the message is exactly
					// "success"; otherwise it keeps its layout state.
					if("success".equals(res.getMessage())){
						String text = res.getContent();
						// Replaces the two literal characters backslash and n with the platform
						// line separator, so content "A\nB" shows as two lines.
						text = text.contains("\\n")? text.replace("\\n", System.getProperty("line.separator")):text;
						libraryCardText.setVisibility(View.VISIBLE);
						libraryCardText.setText(text);
					}
				}
			}
		});
		// Runs asynchronously; the listener above fires after this method has returned.
		task.execute();
	}
}
