/*
 * Fragment that shows an HTML page in a WebView. The page is read from a copy on external storage
 * when one exists, and otherwise from the app's bundled assets. onCreate reads the node id, menu
 * type, target type, file name and title from the arguments. onCreateView then sets the titles,
 * hides the toolbar unless the toolbar display mode is requested, and loads the page. Links are
 * intercepted: tel links start a call, mobilegip links become in-app navigation or a maps view,
 * and all other links go through the default WebView handling. A version placeholder in the page
 * text is replaced before loading.
 */
package jaltetix.phone.targettype;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.menu.BaseFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class TargetTypeHtmlFragment extends BaseFragment
{
  private String targetType;
  private String title;
  private String nodeId;
  private String menuType;

  private View rootView;
  private String htmlFileName;
  
  private ProgressBar progressBar;
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    AppConfig.logIfEnabled("TargetTypeHtml", "onCreate");

    // getArguments must be non-null here; a fragment created without arguments fails on the first
    // read.
    Bundle configs = this.getArguments();

    this.nodeId = configs.getString(AppConfig.idKey);
    this.menuType = configs.getString(AppConfig.menuTypeKey);
    this.targetType = configs.getString(AppConfig.targetTypeKey);
    htmlFileName = configs.getString(AppConfig.targetPathKey);
    title = configs.getString(AppConfig.textKey);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    
    MainTabActivity.setTitleText(this.title);
    AppConfig.setActionBarTitles(this.getActivity(), this.title, null);
    // Existing children of the container are removed before inflating, so this page replaces
    // whatever the container was showing.
    container.removeAllViews();
    this.rootView = inflater.inflate(AppResources.LayoutRes.targettype_html, container, false);
    
    progressBar = (ProgressBar) rootView.findViewById(AppResources.IdRes.progress_bar);
    progressBar.setVisibility(View.VISIBLE);
    
    Bundle configs = this.getArguments();
    String displayTool = configs.getString(AppConfig.displayToolKey);
    // A null display tool means no toolbar; the toolbar shows only on an exact match with the
    // toolbar webview type.
    boolean toolMode = displayTool == null ? false : displayTool.equals(AppConfig.webviewWithToolbarType);
    
    if(!toolMode)
    {
      LinearLayout toolbar = (LinearLayout) rootView.findViewById(AppResources.IdRes.webToolbar);
      toolbar.setVisibility(View.GONE);
    }
    loadWebView();
    // loadWebView reads the page text and hands it to the WebView on this thread, so the progress
    // bar is hidden as soon as that call returns.
    progressBar.setVisibility(View.GONE);

    return rootView;
  }

  private void loadWebView()
  {
    final WebView web = (WebView) rootView.findViewById(AppResources.IdRes.web);
    web.requestFocus(View.FOCUS_DOWN);
    // Taking focus on touch down and up lets text inputs in the page receive keyboard input.
    // Returning false leaves the touch to the WebView's own handling.
    web.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        switch (event.getAction())
        {
          case MotionEvent.ACTION_DOWN:
          case MotionEvent.ACTION_UP:
            if (!v.hasFocus())
            {
              v.requestFocus();
            }
            break;
        }
        return false;
      }
    });

    /* Webview Setting */
    WebSettings setting = web.getSettings();
    setting.setJavaScriptEnabled(true);
    setting.setSupportZoom(true);
    setting.setBuiltInZoomControls(true);
    setting.setDefaultFontSize(this.getActivity().getResources().getInteger(AppResources.DimenRes.html_default_size));
    String rootPath = Environment.getExternalStorageDirectory() + "/" + AppConfig.assetsFolder;
    
    final String url;
    String htmlPath = rootPath + "/html/" + htmlFileName;
    // An external copy wins over the asset. For example, for htmlFileName a.html the file
    // rootPath/html/a.html is used if it exists; otherwise the asset under the assets folder's
    // html directory is used.
    if (new File(htmlPath).isFile())
    {
      url = "file://" + htmlPath;
    }
    else
    {
      url = "file:///android_asset/" + AppConfig.assetsFolder + "/html/" + htmlFileName;
    }

    AppConfig.logIfEnabled("TargetTypeHtml", url);

    web.setWebViewClient(new WebViewClient()
    {      
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {  
        boolean handled = false;
        Log.e("mydebug", "download for url=" + url);
        if (url.startsWith("tel:"))
        {
          Intent intent = new Intent(Intent.ACTION_CALL);
          intent.setData(Uri.parse(url));
          getActivity().startActivity(intent);
          handled = true;
        }
        else if(url.startsWith("mobilegip://"))
        {
          Log.d("mydebug", "mobilegip URL"+url);
          
          Uri uri = Uri.parse(url);
          String host = uri.getHost();
          
          Log.d("mydebug", "host = "+host+"@TargetTypeHtml");
          // Only the lp, cp, map and customized hosts act. Any other host, or a known host whose
          // required query parameter is missing, is still reported handled, so the WebView does
          // not load the link.
          if(host.equalsIgnoreCase("lp"))
          {
            String nodeId = uri.getQueryParameter("nodeId");
            if(nodeId != null)
            {
              Bundle args = new Bundle();
              args.putString(AppConfig.targetTypeKey, "lp");
              args.putString(AppConfig.targetIdKey, nodeId);
              args.putString(AppConfig.updateModeKey, "updatable");
              AppConfig.navigateToTarget(getActivity(), args, 0);
            }
          }
          else if(host.equalsIgnoreCase("cp")) 
          {
            String customizedId = uri.getQueryParameter("icuitem");
            if(customizedId != null)
            {
              Bundle args = new Bundle();
              args.putString(AppConfig.targetTypeKey, "cp");
              args.putString(AppConfig.targetIdKey, customizedId);
              args.putString(AppConfig.updateModeKey, "updatable");
              AppConfig.navigateToTarget(getActivity(), args, 0);
            }
          }
          else if(host.equalsIgnoreCase("map")) 
          {
            String coordinate = uri.getQueryParameter("coordinate");
            if(coordinate != null)
            {
                // The coordinate is used both as the route destination and as the map centre, at
                // zoom level 18.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("https://www.google.com/maps/dir//"+coordinate+"/@"+coordinate+",18z"));                    
                startActivity(intent);
            }
          }
          else if(host.equalsIgnoreCase("customized")) 
          {
            Log.d("mydebug", "case customized");
            String controller = uri.getQueryParameter("controller");
            Log.d("mydebug", "controller = "+controller);
            if(controller != null)
            {
              Bundle args = new Bundle();
              args.putString(AppConfig.targetTypeKey, "customized");
              args.putString(AppConfig.controllerKey, controller);
              AppConfig.navigateToTarget(getActivity(), args, 0);
            }
          }
          
          handled = true;
        }
        else
        {
          // The default implementation returns false, so the WebView loads the link itself.
          handled = super.shouldOverrideUrlLoading(view, url);
        }

        return handled;
      }
    });

    StringBuilder buf = new StringBuilder();
    try
    {
      // Asset URLs are opened through the AssetManager with the asset prefix stripped; file URLs
      // are opened by path with the file scheme removed.
      BufferedReader in = new BufferedReader(url.startsWith("file:///android_asset/")
          ? new InputStreamReader(getActivity().getAssets().open(url.replace("file:///android_asset/", "")), "UTF-8")
          : new FileReader(url.replace("file://", "")));
      String str;
      while ((str = in.readLine()) != null)
        buf.append(str).append('\n');
      in.close();
    }
    catch (IOException e)
    {
      // After a read failure, the page still loads with whatever text was read so far, which may
      // be nothing.
      Log.e("TargetTypeHtml", e.getLocalizedMessage());
    }

    String content = buf.toString();
    content = content.replace("{$$version$$}", AppConfig.version);
    Log.d("TargetTypeHtml", "loadData:" + content);
    // The source URL is given as the base URL, so relative links, images and scripts in the page
    // resolve against the HTML file's own folder.
    web.loadDataWithBaseURL(url,"" + content,"text/html", "UTF-8", "");
  }
}
