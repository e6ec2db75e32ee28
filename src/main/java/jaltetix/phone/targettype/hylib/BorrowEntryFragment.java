/*
 * Shows a self-service borrowing page: it loads an intro text from a server API, then on the first
 * layout pass either asks for login or wires up a scan button. The scan button launches an
 * external barcode scanner app and waits for its result. A CODE_39 barcode is passed to
 * BookDetailFragment through an action string, which replaces this page in the tab content area.
 * If no scanner app is installed, a dialog offers to open its Google Play listing instead.
 */
package jaltetix.phone.targettype.hylib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import jaltetix.phone.session.UserSession;
import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.guide.R;
import jaltetix.phone.task.HistorySyncTask;
import jaltetix.phone.task.LoadCallback;
import jaltetix.phone.parser.ApiResponse;

public class BorrowEntryFragment extends BasePageFragment{

	protected Button scanButton;
	protected String titleText;
	protected String subtitle;
	protected String needLogin;
	protected String title;
	protected RelativeLayout mainLayout;
	protected UserSession readerInfo;
	private TextView contentText;
	private TextView userNameText;
	private ImageView logoView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments must be set. Four keys supply the title, titleText, subtitle and the "true"
		// flag for requiring login.
		Bundle bundle = getArguments();
		title = bundle.getString(AppConfig.textKey);
		titleText = bundle.getString(AppConfig.moduleAttr);
		subtitle = bundle.getString(AppConfig.methodKey);
		needLogin = bundle.getString(AppConfig.needLoginKey);
		// The session is captured once here, and the login check in onGlobalLayout reads this
		// reference.
		readerInfo = UserSession.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		MainTabActivity.setTitleText(title);
		AppConfig.setActionBarTitlesAndRefresh(getActivity(), title, null);
		// Clears the views the container already holds; the new view is inflated with attachToRoot
		// false and returned for the framework to attach.
		container.removeAllViews();

		contentView = inflater.inflate(R.layout.hylib_borrow_entry, container, false);

		mainLayout = (RelativeLayout) contentView.findViewById(R.id.mainLayout);
		contentText = (TextView)contentView.findViewById(R.id.txt_borrow_scanner_content);
		logoView = (ImageView)contentView.findViewById(R.id.logo);
		// The logo keeps the visibility set in the layout unless the showBarcodeLogo resource is
		// true.
		if( getResources().getBoolean(R.bool.showBarcodeLogo) == true )
		{
			logoView.setVisibility(View.VISIBLE);
		}
		// The listener is registered before loadBorrowInfo starts its async request, so the
		// login-or-button decision waits for the first layout pass.
		setupLayoutListener();
		loadBorrowInfo();
		return contentView;
	}

	protected void setupLayoutListener(){
		mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener(){
					@Override
					public void onGlobalLayout() {
						// Only when needLogin is exactly "true" does a missing session, user id or
						// password bring up the login dialog instead of the scan button.
						if (needLogin!= null && needLogin.equals("true")){
							// 沒有登入資訊就導登入
							if (readerInfo == null ||
								readerInfo.getUserId() == null ||
								readerInfo.getPassword() == null ){
								showLoginDialog(true, false, null);
							}else{
								setupScanButton();
							}
						}else{
							setupScanButton();
						}
						// Removing itself makes the check run once; otherwise every later layout
						// pass would reopen the login dialog or rebind the button.
						mainLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				});
	}

	@Override
	protected void loadData(){
		// Rebinding only replaces the click listener and refreshes the greeting, so running it
		// more than once has no extra effect.
		setupScanButton();
	}

	protected void setupScanButton(){
		scanButton = (Button) contentView.findViewById(R.id.btn_scanner);
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checking for a handler first keeps startActivityForResult from throwing
				// ActivityNotFoundException when no scanner app is installed.
				boolean canHandle =
						canHandleIntent("com.google.zxing.client.android.SCAN");
				if (!canHandle){
					// Passing true makes this dialog's OK button open the scanner's store listing.
					showMessageDialog("發生錯誤!","請上Google Play" + "下載" +"條碼掃描器程式",true);
				}else{
					Intent intent = new Intent("com.google.zxing.client.android.SCAN");
					// onActivityResult matches this same AppConfig.requestCode to pick up the scan
					// result.
					startActivityForResult(intent, AppConfig.requestCode);
				}
			}
		});

		userNameText = (TextView)contentView.findViewById(R.id.text_user_name);
		// The name is read from the session singleton each time this runs, not from the readerInfo
		// field.
		String readerName = UserSession.getInstance().getReaderName() + " 您好";
		userNameText.setText(readerName);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		Log.d("TargetTypeBorrowEntry", "resultCode=" + resultCode);
		// Results for other request codes are ignored, and so are cancelled scans whose result is
		// not RESULT_OK.
		if (requestCode == AppConfig.requestCode) {
			Activity activity = getActivity();
			if (resultCode == activity.RESULT_OK) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				String formatName = intent.getStringExtra("SCAN_RESULT_FORMAT");
				Log.d("TargetTypeBorrowEntry", "contents:" + contents.toString() + ",format:" + formatName);
				// Only CODE_39 is accepted, compared case-insensitively; any other format shows a
				// dialog whose OK button just closes it.
				if (formatName.equalsIgnoreCase("CODE_39")){
					showBookFragment(contents);
				}else{
					showMessageDialog("讀取條碼號成功","但格式"+formatName+"不支援",false);
				}
			}
		}
	}

	public void showBookFragment(String code){
		FragmentTransaction ft = this.getActivity().getSupportFragmentManager().beginTransaction();
		Bundle bundle = new Bundle();
		bundle.putString("text", this.title);
		bundle.putString("module", "ReaderOperationsModel");
		bundle.putString("method", "GetBookAndCheckCanLendUsingBarcode");
		bundle.putString("barcode", code);
		bundle.putBoolean("forBorrowDIY", true);
		// For code "A123" this gives
		// "ReaderOperationsModel:GetBookAndCheckCanLendUsingBarcode&parameter=barcode:A123".
		String action = "ReaderOperationsModel" + ":" +
						"GetBookAndCheckCanLendUsingBarcode" + "&" +
						"parameter" + "=" +
						"barcode" + ":" + code;
		bundle.putString("action", action);

		Fragment fm = new BookDetailFragment();
		fm.setArguments(bundle);
		// The fragment replaces the tab content and is added to the back stack, so pressing Back
		// returns to this page.
		ft.replace(R.id.realtabcontent, fm);
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		ft.addToBackStack(null);
		ft.commit();
	}

	private boolean canHandleIntent(String action){
		Activity activity = getActivity();
		PackageManager packageManager = activity.getPackageManager();
		Intent intent = new Intent(action);
		// MATCH_DEFAULT_ONLY limits matches to activities in the DEFAULT category, which implicit
		// startActivity calls require.
		List<ResolveInfo> list = packageManager.queryIntentActivities(
				intent, PackageManager.MATCH_DEFAULT_ONLY);
		int size = list.size();
		return size > 0;
	}

	/**
	 * isCub chooses whether pressing OK also sends the user to the scanner's store page.
	 */
	private void showMessageDialog(String title,String message,final boolean isCub){
		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("確認", new DialogInterface.OnClickListener(){

		@Override
		public void onClick(DialogInterface dialog, int which){
			if (isCub){
				String packageName = "com.google.zxing.client.android";
				Intent intentForGooglePlay = new Intent();
				// The market: URI is tried first; if no app handles it, the http store page is
				// opened in whatever handles web links.
				try {
					Uri uri = Uri.parse("market://details?id=" + packageName);
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(i);
				} catch (ActivityNotFoundException anfe) {
					Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" +packageName);
					Intent intent = new Intent(Intent.ACTION_VIEW,uri);
					startActivity(intent);
				}
			}
		}
		});
		builder.show();
	}

	/**
	 * The API name comes from a string resource; content is shown only when the task succeeded,
	 * has a response and its message equals "success".
	 */
	private void loadBorrowInfo(){
		Resources res = getActivity().getResources();
		String borrowBookTxtApi = res.getString(R.string.borrow_book_txt_api);
		final HistorySyncTask task = new HistorySyncTask(getActivity(),null,borrowBookTxtApi);
		task.addListener(new LoadCallback() {

			@Override
	 		public void onLoaded() {

				if(task.getHandler() == null || !task.isSucceeded())
					return;

				ApiResponse response = (ApiResponse) task.getHandler();
				Log.d("TargetTypeBorrowEntry", "borrowBookTxtApi Msg:" + response.getMessage());
				if ("success".equals(response.getMessage())){

					String showMes = response.getContent();
					// The server sends a literal backslash followed by n, so "A\\nB" becomes "A"
					// and "B" on two lines.
					if( showMes.contains("\\n") == true )
					{
						showMes = showMes.replace("\\n", System.getProperty("line.separator"));
					}


					// If the request fails, contentText keeps the visibility the layout gives it.
					contentText.setVisibility(View.VISIBLE);
					contentText.setText(showMes);

				}

			}
		});
		task.execute();

	}



}
