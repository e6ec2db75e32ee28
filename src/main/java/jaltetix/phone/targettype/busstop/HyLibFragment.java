/*
 * Shows a web page in this fragment's WebView, choosing the page from the signed-in user's id.
 * onCreate reads the login flag and the title from the arguments and takes the session.
 * onCreateView inflates the layout and then either opens a login dialog, whose completion callback
 * builds the URL, or builds the URL at once. buildUrl picks a base URL by id length and hands off
 * to showWebPage, which looks up the WebView inside rootView, so rootView must be inflated before
 * either method runs.
 */
package jaltetix.phone.targettype.busstop;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jaltetix.phone.session.UserSession;
import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.guide.MainTabActivity;

/**
 * <ul>
 * <li>如果 needLogin true 就要登入 </li>
 * <li>如果 user id 為 8 碼，呼叫 classUrl</li>
 * <li>其他，就呼叫 fallbackUrl</li>
 * </ul>
 */
public class HyLibFragment extends Fragment {

    /**
     * Base URL used when the id is exactly eight characters after trimming; the untrimmed id is
     * appended to it.
     */
    private String classUrl = AppConfig.studentClassLp;
    /**
     * Base URL for every other id, including an empty or missing one.
     */
    private String fallbackUrl = AppConfig.teacherClassLp;
    private String targetUrl;
    protected View rootView;
    private WebView webView;
    private Context context;
    protected String needLogin;
    private Bundle arguments;
    private UserSession userSession;
    private String title;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        AppConfig.logIfEnabled("TargetTypeHyLibStudentClass", "onCreate");
        arguments = getArguments();
        // Kept as a string: only the exact value "true" asks for login, so "TRUE" or a missing key
        // skips it.
        needLogin = arguments.getString(AppConfig.needLoginKey);
        title = arguments.getString(AppConfig.textKey);
        userSession = UserSession.getInstance();
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // Clears views an earlier fragment left in the container; the layout is inflated with
        // attach set to false because the framework attaches the returned view.
        container.removeAllViews();
        AppConfig.logIfEnabled("TargetTypeHyLibStudentClass", "onCreateView");
        rootView = inflater.inflate(AppResources.LayoutRes.targettype_html, container, false);
        MainTabActivity.setTitleText(title);

        if (needLogin != null && needLogin.equals("true")) {
            // A session with no user id or no password counts as logged out.
            if (userSession == null
                    || userSession.getUserId() == null
                    || userSession.getPassword() == null) {
                AppConfig.logIfEnabled("mydebug", "needs to log in");
                AppConfig.showLoginDialog(getActivity(), new AppConfig.LoginCallback() {
                    @Override
                    public void onComplete() {
                        // The page is built only when the dialog completes, so until then the
                        // returned layout shows no page.
                        buildUrl();
                    }
                }, true, false, null);
            } else {
                AppConfig.logIfEnabled("mydebug", "user login OK");
                buildUrl();
            }

        } else {
            AppConfig.logIfEnabled("mydebug", "does't need to log in");
            buildUrl();
        }
        return rootView;
    }

    /* create URL: 8-character ids use classUrl, all others fallbackUrl */
    private void buildUrl() {
        // The id comes from the session, not from the arguments;
        // a missing session user id is treated as an empty id.
        String id = userSession.getUserId();
        if (id == null) {
            id = "";
        }
        // Example: " 12345678 " trims to 8 characters and picks classUrl, but the value is
        // appended with its spaces; "1234567" goes to fallbackUrl.
        if (id.trim().length() == 8) {
            targetUrl = classUrl + id;
        } else {
            targetUrl = fallbackUrl + id;
        }
        showWebPage();
    }

    private void showWebPage() {
        // web view draw
        webView = (WebView) rootView.findViewById(AppResources.IdRes.web);
        // Setting a client keeps link navigation inside this WebView instead of handing the URL to
        // another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        WebSettings setting = webView.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setSupportZoom(true);
        setting.setBuiltInZoomControls(true);
        // Wide viewport plus overview mode scale the page to fit the screen width, and pinch zoom
        // is allowed.
        setting.setUseWideViewPort(true);
        setting.setLoadWithOverviewMode(true);
        AppConfig.logIfEnabled("targetUrl", targetUrl);
        webView.loadUrl(targetUrl);
        if (targetUrl == null)
            AppConfig.showToast(this.getActivity(), getResources().getText(AppResources.StringRes.system_error_web_path_null));
    }
}
