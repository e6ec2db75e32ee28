/*
 * Shows a configured web page inside a WebView, after a login when the arguments ask for one.
 * onCreate reads the URL, title, login flag and theme background, and onCreateView either runs
 * setupViews at once or after the login dialog completes. setupViews shows the progress bar, hides
 * the toolbar unless it was asked for, configures the WebView and its back, forward and refresh
 * buttons, and applies the background image. WebView callbacks then hide the progress bar, turn
 * tel: links into the dialer, pass downloads to other apps and swap the page background between
 * transparent and white. An options-menu item moves the page back.
 */
package jaltetix.phone.targettype;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import jaltetix.phone.session.UserSession;
import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.menu.BaseFragment;

public class TargetTypeUrlFragment extends BaseFragment {

	protected String loginRequired;

	private View rootView;

	private WebView webView;

	private String targetUrl;

	private String title;

	/**
	 * Name of the drawable used behind the page; when set, pages from the app's own site are shown
	 * with a transparent background.
	 */
	private String themeBackground;

	protected ProgressBar progressBar;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.logIfEnabled("TargetTypeUrl", "onCreate");
		/** Getting the arguments to the Bundle object */
		Bundle data = getArguments();
		targetUrl = data.getString(AppConfig.targetUrlKey);
		// Adds the current language as an extra query parameter, e.g. "...?id=3" becomes
		// "...?id=3&xlan=" followed by the language; the appended "&" relies on the URL already
		// having a query part.
		if (targetUrl != null && targetUrl.contains("icuitem") && (AppConfig.currentLang != null)) {
			targetUrl += "&xlan=" + AppConfig.currentLang;
		}
		title = data.getString(AppConfig.textKey);
		loginRequired = data.getString(AppConfig.needLoginKey);
		themeBackground = data.getString(AppConfig.themeBackgroundKey);
		// 讓Fragement可以使用optionMenu
		setHasOptionsMenu(true);

		Log.d("TargetTypeUrl", "curThemeBackground = " + themeBackground);
	}

	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		MainTabActivity.setTitleText(title);
		AppConfig.setActionBarTitlesAndRefresh(this.getActivity(), title, null);
		container.removeAllViews();//使背景讀取正常化
		rootView = inflater.inflate(AppResources.LayoutRes.targettype_html, container,
				false);
		// Same gate as other target screens: only the string "true" triggers the check, and
		// without a stored id and password the views are built only in the login callback.
		if (loginRequired != null && loginRequired.equals("true")) {
			// 查看是否登入过
			UserSession userSession = UserSession.getInstance();
			if (userSession != null && userSession.getUserId() != null
					&& userSession.getPassword() != null) {
				// 登入過
				AppConfig.logIfEnabled("TargetTypeUrl", "user login OK");
				setupViews();
			} else {
				AppConfig.logIfEnabled("TargetTypeUrl", "needs to log in");
				AppConfig.showLoginDialog(getActivity(), new AppConfig.LoginCallback() {

					@Override
					public void onComplete() {
						setupViews();
					}

				}, true, false, null);
			}
		} else {
			AppConfig.logIfEnabled("TargetTypeUrl", "does't need to log in");
			setupViews();
		}
		return rootView;
	}
	/**
	 * Needs rootView to be inflated already, so it is only reached from onCreateView or the login
	 * callback after it.
	 */
	private void setupViews() {

		progressBar = (ProgressBar) rootView.findViewById(AppResources.IdRes.progress_bar);
		progressBar.setVisibility(View.VISIBLE);
		Bundle data = getArguments();
		String displayTool = data.getString(AppConfig.displayToolKey);
		// The toolbar stays visible only for the with-toolbar display type; any other value,
		// including none, hides it.
		if (displayTool != null
				&& displayTool.equals(AppConfig.webviewWithToolbarType)) {
		} else {
			LinearLayout webToolbar = (LinearLayout) rootView
					.findViewById(AppResources.IdRes.webToolbar);
			webToolbar.setVisibility(View.GONE);
		}

		setupWebView();
		setupNavButtons();
		Log.d("TargetTypeUrl", "curThemeBackground = " + themeBackground);

		if (themeBackground != null) {
			setBackgroundImage();
		}
	}

	private void setupNavButtons() {
		ImageView imgPrevPage = (ImageView) rootView
				.findViewById(AppResources.IdRes.imgWebviewPrevPage);
		ImageView imgNextPage = (ImageView) rootView
				.findViewById(AppResources.IdRes.imgWebviewNextPage);
		ImageView imgRefresh = (ImageView) rootView
				.findViewById(AppResources.IdRes.imgWebviewRefresh);

		// 半透明：opacity=(value/255)*100%
		imgPrevPage.setAlpha(150);
		imgNextPage.setAlpha(150);
		imgRefresh.setAlpha(150);

		// These listeners read the webView field at click time, so they rely on setupWebView
		// having run first.
		imgPrevPage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (webView.canGoBack()) {
					webView.goBack();
				}
			}
		});
		imgNextPage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (webView.canGoForward()) {
					webView.goForward();
				}
			}
		});
		imgRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				webView.reload();
			}
		});
	}

	/**
	 * Does nothing when the drawable cannot be loaded or the layout lacks the background view.
	 */
	protected void setBackgroundImage() {
		Drawable d = AppConfig.loadDrawable(this.getActivity(), themeBackground);
		if (d != null) {
			View bgView = rootView.findViewById(AppResources.IdRes.iv_background);
			Log.d("TargetTypeUrl", "bgView = " + bgView);
			if (bgView != null) {
				ImageView backgroundLayout = (ImageView) bgView;
				backgroundLayout.setImageDrawable(d);
			}
		}
	}

	/**
	 * Sets up the client, download listener and chrome client before the first loadUrl, so the
	 * first page already goes through these handlers.
	 */
	protected void setupWebView() {
		// 初始化WebView
		webView = (WebView) rootView.findViewById(AppResources.IdRes.web);
		WebSettings webSettings = webView.getSettings();

		// HTML設定
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setDomStorageEnabled(true);
		AppConfig.logIfEnabled("targetUrl", targetUrl);

		webView.setWebViewClient(new WebViewClient() {
			// 此行程式碼可防止用手機內建瀏覽器開啟超連結

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				/** 攔截 tel: 連結，改為撥打電話 */
				String downloadUrl = url;
				// Returning false lets the WebView load every non-tel: URL itself; tel: links open
				// the dialer and are consumed.
				boolean result = false;
				Log.e("mydebug", "download for url=" + downloadUrl);
				if (url.startsWith("tel:")) {
					Intent i = new Intent(Intent.ACTION_DIAL);
					i.setData(Uri.parse(url));
					getActivity().startActivity(i);
					Log.d("TargetTypeUrl", "shouldOverrideUrl");
					return (result = true);
				}
				return result;
			}

			@Override
			public void onPageFinished(WebView view, final String url) {
				// The progress bar shown in setupViews is hidden when any page finishes, including
				// pages reached later.
				progressBar.setVisibility(View.GONE);
				super.onPageFinished(view, url);

				/* 动态更换Webview背景透明 */
				if (themeBackground != null && themeBackground.length() > 0) {
					Log.d("TargetTypeUrl",
							"set web background to transparent in onPageFinished() of TargetTypeUrl");
					Log.d("TargetTypeUrl",
							"ConstantClass.APP_WEBSITE_CP = "
									+ AppConfig.websiteCp);
					Log.d("TargetTypeUrl", "targetUrl = " + targetUrl);
					// 判断是否是自己站台，若非自己站台便不用改透明 。

					if (isSameSiteUrl(url)) {
						webView.setBackgroundColor(Color.TRANSPARENT);
					} else {
						webView.setBackgroundColor(Color.WHITE);
					}
				}

			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);

				Log.d("TargetTypeUrl", "errorCode:" + errorCode
						+ ",description:" + description + ",failingUrl:"
						+ failingUrl);
			}

		});

		/**
		 * 攔截下載連結，以Intent.ACTION_VIEW交由支援的App開啟
		 */
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Log.d("TargetTypeUrl", "Download url:" + url + ",userAgent;"
						+ userAgent + ",contentDisposition;"
						+ contentDisposition + ",mimetype;" + mimetype
						+ ",contentLength;" + contentLength);
				// Downloads are never fetched by the WebView; the URL is handed to whatever app
				// can view it.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				// URLs containing "-" are sent to the Chrome package specifically.
				if (url.contains("-")) {
					// 用chrome瀏覽器打開網頁
					i.setPackage("com.android.chrome");
				}
				startActivity(i);
			}
		});

		/**
		 * WebChromeClient 可以接收像 javascript 的 window.alert, window.close 的呼叫 .
		 */
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onCreateWindow(WebView view, boolean dialog,
					boolean userGesture, Message resultMsg) {
				Log.d("TargetTypeUrl", "onCreateWindow resultMsg: " + resultMsg);
				return super.onCreateWindow(view, dialog, userGesture,
						resultMsg);
			}

			// Only logs, then keeps the default alert handling.
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				Log.d("TargetTypeUrl", "onJsAlert, url: " + url + ", message:"
						+ message + ", result:" + result);
				return super.onJsAlert(view, url, message, result);
			}

			public void onCloseWindow(WebView window) {
				Log.d("TargetTypeUrl", "onCloseWindow");
				// 無法關閉該頁，解譯為回上一頁
				if (window.canGoBack()) {
					window.goBack();
				}
			}

			// Returning true marks every console message as handled after it has been logged.
			public boolean onConsoleMessage(ConsoleMessage cm) {
				Log.d("TargetTypeUrl",
						cm.message() + " -- From line " + cm.lineNumber()
								+ " of " + cm.sourceId());

				// When a script fails to close its window, the page goes back, or reloads the
				// starting URL if there is no history.
				if ("Scripts may close only the windows that were opened by it."
						.equals(cm.message())) {
					// 無法關閉視窗時，改為回上一頁或重新載入
					if (webView.canGoBack()) {
						webView.goBack();
					} else {
						webView.loadUrl(targetUrl);
					}
				}

				return true;
			}

		});
		// A null URL still reaches loadUrl first; the toast afterwards tells the user the path was
		// missing.
		webView.loadUrl(targetUrl);
		if (targetUrl == null) {
			AppConfig.showToast(getActivity(), getResources().getText(
							AppResources.StringRes.system_error_web_path_null));
		}
		if (themeBackground != null && themeBackground.length() > 0) {
		}
	}

	/***
	 * 確認目前顯示的 url 是否是自己的站台
	 */
	private boolean isSameSiteUrl(String url) {
		// Compares the part of each URL up to and including "wsxd/", ignoring case; e.g.
		// "a/wsxd/b?x=1" gives "a/wsxd/", matching a site value that starts with "A/WSXD/".
		boolean result = false;
		int indexWsxd = url.indexOf("wsxd/");
		// A marker at index 0 or absent counts as not the same site, in either URL.
		if (indexWsxd > 0) {
			String wsxdUri = url.substring(0, url.indexOf("wsxd/") + 5);
			Log.d("TargetTypeUrl", "wsxdUri = " + wsxdUri);
			if (AppConfig.websiteCp.indexOf("wsxd/") > 0) {
				String websiteCpWsxd = AppConfig.websiteCp.substring(0,
						AppConfig.websiteCp.indexOf("wsxd/") + 5);
				if (wsxdUri.equalsIgnoreCase(websiteCpWsxd)) {
					result = true;
				}
			}
		}
		return result;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		// Item id 1 is the back item that onOptionsItemSelected handles; it is always shown in the
		// action bar.
		menu.add(0, 1, 0, "上一頁").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		Log.d("TargetTypeUrl", "onCreateOptionsMenu");
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case 1:
			if (webView.canGoBack()) {
				webView.goBack();
			}
			break;

		default:
			break;
		}
		// Returns false after handling, so the selection is not reported as consumed.
		return false;
	}
}
