/*
 * Shows one content page for a target id as local HTML in a WebView, with optional category tabs,
 * a favorite toggle and an options menu of share links and page actions. onCreate reads the
 * arguments and creates LoadCpTask, which onCreateView starts. Depending on the update mode, the
 * task's background step downloads the page XML into external storage under assetsFolder/cp/<id>
 * and parses it with PageXmlHandler. It then writes either one tab_N.html per tab or a single
 * index.html. Back on the UI thread the task configures the WebView, loads the generated HTML with
 * the version placeholder filled in, draws the tab bar and favorite button, and replaces the
 * static menu items with the parsed actions. The parser, tabs, selectedTab, arrActions and
 * optionsMenu are shared fields that these steps fill in that order.
 */
package jaltetix.phone.targettype;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.guide.R;
import jaltetix.phone.guide.TrackerManager;
import jaltetix.phone.menu.BaseFragment;
import jaltetix.phone.parser.PageXmlHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;

public class TargetTypeFragment extends BaseFragment {

    /**
     * Fetches the whole response body of a GET request into memory and returns it as one array.
     * Data is copied in 1 KB chunks until read() reports end of stream with -1. Only the connect
     * timeout (30 s) is set here. Any network or HTTP error is thrown to the caller; downloadCpXml
     * catches it and marks the download as failed. Both finally blocks run on every path, so the
     * input stream is closed first and then the connection is disconnected.
     */
    public static byte[] downloadBytes(String url) throws Exception {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        URL u = new URL(url);
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        try {
            c.setRequestMethod("GET");
            c.setConnectTimeout(30000);
            InputStream in = c.getInputStream();
            try {
                byte[] buffer = new byte[1024];
                int bytesRead = 0;
                while ((bytesRead = in.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                return outputStream.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            c.disconnect();
        }
    }

    /**
     * Looked up from rootView in onPreExecute and hidden in onPostExecute, so the task must not
     * start before onCreateView has inflated rootView.
     */
    private ProgressBar progressBar;
    /**
     * The hosting activity captured in onCreate; used for views, SharedPreferences, system
     * services and network checks.
     */
    private Context context;

    /**
     * Kept from onCreateOptionsMenu so onPostExecute can later clear the share items and add the
     * parsed actions; it is null until the framework has called onCreateOptionsMenu.
     */
    private Menu optionsMenu;

    /**
     * Item ids for the share entries, matched in onOptionsItemSelected. Parsed actions use 5000
     * plus their list index, so the two ranges never collide.
     */
    private final int menuFacebook = 3001;
    private final int menuPlurk = 3002;
    private final int menuTwitter = 3003;
    private final int menuGooglePlus = 3004;
    private final int extraMenuId = 3005;

    /**
     * Assigned only inside setupWebView's network-available branch; tab clicks in drawCategoryTabs
     * load new HTML into this view.
     */
    private MyWebView webView;
    private String webViewUrl;
    private View rootView;

    /**
     * Chooses the work done in doInBackground: "offline" skips fetching, "online" fetches and
     * converts, and "updatable", empty or null fetches and converts only when the download
     * succeeded.
     */
    private String updateMode;
    private String node1Id;
    /**
     * Copied into saved favorite entries and used as the folder name when convertXmlToHtml locates
     * cp.xml.
     */
    private String targetType;
    /**
     * URL-encoded in onCreate. The encoded form is used in the download URL, in folder names (with
     * dots written as _2E) and as the key of favorite entries.
     */
    private String targetId;
    private String title;
    private String serviceRoot;
    private String themeBackground;

    /**
     * SAX handler filled by convertXmlToHtml. Its tabs, actions, content URL and unit name are
     * read afterwards by the UI-thread steps.
     */
    PageXmlHandler xmlParser = new PageXmlHandler();
    // parameters for tracker events
    private HashMap<String, String> cpParams;
    /**
     * Action maps from the parsed XML. Each map is read through its "type" and "ActionName" keys,
     * and a menu item for entry i gets id i + 5000.
     */
    private ArrayList<HashMap<String, Object>> arrActions;

    private String sourceParam = "";
    // to check load process
    private boolean xmlSuccess = true;
    /**
     * Set to false only when writing index.html fails; xmlSuccess, by contrast, gates the
     * conversion step in updatable mode.
     */
    private boolean htmlSuccess = true;

    /**
     * Null means the page was written as a single index.html. A non-empty list means tab_0.html,
     * tab_1.html and so on exist, and a tab bar is drawn.
     */
    private ArrayList<PageXmlHandler.TabSection> tabs;

    /**
     * Index of the highlighted tab. Clicks compare against it so that re-tapping the current tab
     * does nothing.
     */
    private int selectedTab;

    /**
     * Base64 PNG data for the link badges, computed once in buildPageHtml. An empty string means
     * the drawable was not found; it is not looked up again, and plain text is emitted instead of
     * a badge.
     */
    private String googlePlayBase64;
    private String officialSiteBase64;

    private String cachedName = "";
    private String cachedDesc = "";

    private Boolean pendingFlag = false;

    public TargetTypeFragment() {
        // Starts with no tab selected; setupWebView sets tab 0 once it knows tabs exist, before
        // drawCategoryTabs draws the highlight.
        selectedTab = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppConfig.logIfEnabled("TargetTypeCp", "onCreate");
        context = getActivity();

        // Arguments must be present; every later lookup, including setupWebView and
        // toggleFavorite, reads from this bundle.
        Bundle bundle = getArguments();
        node1Id = bundle.getString(AppConfig.idKey);

        sourceParam = bundle.getString(AppConfig.menuTypeKey);

        targetType = bundle.getString(AppConfig.targetTypeKey);
        targetId = bundle.getString(AppConfig.targetIdKey);

        // Encoding makes the id safe to append to the download URL; for example, a space becomes
        // "+". The encoded value is what is stored, so folder names and favorite keys use it too.
        // cpParams is only created here, so it stays null when no id was passed.
        if (targetId != null) {
            try {
                targetId = URLEncoder.encode(targetId, "utf-8");
                cpParams = new HashMap<String, String>();
                cpParams.put("cpId", targetId);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Title falls back from the text key to the title tag and finally to an empty string, so
        // later string concatenation never sees null. The parsed unit name may replace it after
        // conversion.
        title = bundle.getString(AppConfig.textKey);

        if (title == null)
            title = bundle.getString(AppConfig.titleTag);

        if (title == null)
            title = "";

        updateMode = bundle.getString(AppConfig.updateModeKey);
        serviceRoot = AppConfig.serviceRoot;

        Log.d("TargetTypeCp", "updateMode = " + updateMode + "@onCreate");
        Log.d("mydebug", "serviceRoot = " + serviceRoot);

        Log.e("de", "TargetTypeCp Node1Id=" + node1Id);
        // Created once per fragment instance. An AsyncTask runs at most once, which is why
        // onCreateView falls back to setupWebView when the task has already finished.
        loadTask = new LoadCpTask();
        themeBackground = bundle.getString(AppConfig.themeBackgroundKey);

        // Without this the framework would not call onCreateOptionsMenu, optionsMenu would stay
        // null, and onPostExecute would fail when adding actions.
        setHasOptionsMenu(true);

        TrackerManager.logView(title);
    }

    /**
     * Applies the theme image only when the named drawable loads and the layout has an
     * iv_background view. rootView must already be inflated, so this runs from onCreateView after
     * inflation.
     */
    protected void applyBackground() {
        Drawable insideBitmap = AppConfig.loadDrawable(context, themeBackground);

        if (insideBitmap != null) {
            View bgView = rootView.findViewById(R.id.iv_background);
            Log.d("TargetTypeCP", "bgView = " + bgView);

            if (bgView != null) {
                ((ImageView) bgView).setImageDrawable(insideBitmap);
            }
        }
    }

    /**
     * Builds the initial menu from the configured sharing targets and keeps the Menu so parsed
     * actions can be added later.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        optionsMenu = menu;
        int cnt = 0;
        // Target names are compared case-insensitively against the known share constants, and
        // unrecognized names are skipped. For example, two entries matching the first and third
        // constants produce items 3001 and 3003, and cnt becomes 2.
        if (AppConfig.enableCpSharing && AppConfig.cpSharingTargets != null) {
            int shareTargetCnt = AppConfig.cpSharingTargets.length;
            for (int i = 0; i < shareTargetCnt; i++) {

                String target = AppConfig.cpSharingTargets[i];

                if (target.equalsIgnoreCase(AppConfig.shareFacebook)) {
                    optionsMenu.add(Menu.NONE, menuFacebook, Menu.NONE, "分享至Facebook");
                    cnt++;
                } else if (target.equalsIgnoreCase(AppConfig.sharePlurk)) {
                    optionsMenu.add(Menu.NONE, menuPlurk, Menu.NONE, "分享至Plurk");
                    cnt++;
                } else if (target.equalsIgnoreCase(AppConfig.shareTwitter)) {
                    optionsMenu.add(Menu.NONE, menuTwitter, Menu.NONE, "分享至Twitter");
                    cnt++;
                } else if (target.equalsIgnoreCase(AppConfig.shareGooglePlus)) {
                    optionsMenu.add(Menu.NONE, menuGooglePlus, Menu.NONE, "分享至Google+");
                    cnt++;
                }
            }

        }

        // With no share item the menu still gets a placeholder whose id is Menu.NONE (0);
        // onOptionsItemSelected returns early for id 0.
        if (cnt == 0) {
            optionsMenu.add(Menu.NONE, Menu.NONE, Menu.NONE, "無選項");
        }

        menuItemCount = cnt;
    }

    private int menuItemCount = 0;

    /**
     * Rebuilds the tab bar from tabs and selectedTab, then appends a favorite button when a
     * myFavorite action exists. It is called again after every tab change, so it must rebuild from
     * scratch. Any exception, such as a missing view or an action without "type", is only logged
     * and can leave the bar half drawn.
     */
    private void drawCategoryTabs() {

        if (tabs != null && tabs.size() != 0) {

            AppConfig.logIfEnabled("TargetTypeCP", "drawCategoryTabs");
            try {
                HorizontalScrollView scrTab = (HorizontalScrollView) rootView
                        .findViewById(R.id.scr_category_container);
    
                scrTab.setVisibility(LinearLayout.VISIBLE);
    
                LinearLayout tabLayout = (LinearLayout) rootView
                        .findViewById(R.id.category_container);
                // Clearing first is required because this method is re-entered on each tab click;
                // without it the buttons and favorite button would be duplicated.
                tabLayout.removeAllViews();
    
                int size = tabs.size();
    
                for (int i = 0; i < size; i++) {
                    final Button button = new Button(context);
                    final String name = tabs.get(i).name;
                    button.setText(name);
    
                    // Unselected tabs use the plain background and grey text; the selected one
                    // uses the highlighted background and black text.
                    if (i != selectedTab) {
    
                        button.setBackgroundResource(R.drawable.rectangle_button_bg);
    
                        button.setTextColor(0xff666666);
                    } else {
                        button.setBackgroundResource(R.drawable.selected_rectangle_button_bg);
    
                        button.setTextColor(0xff000000);
                    }
    
                    button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
    
                    // The tab index travels as a string tag and is parsed back in the click
                    // handler, so one listener shape serves every button.
                    button.setTag(String.valueOf(i));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int tab = Integer.parseInt((String) view.getTag());
                            if (tab != selectedTab) {
                                selectedTab = tab;
    
                                // Event name includes the tab label, for example "CP_Tab_News" for
                                // a tab named News; cpParams may be null when no target id was
                                // given.
                                TrackerManager.logEvent("CP_Tab_" + name, cpParams);
    
                                // Redrawing updates the highlight and also recreates the favorite
                                // button with its current state.
                                drawCategoryTabs();
    
                                final StringBuilder contentBuilder = new StringBuilder();
    
                                try {
                                    // Same layout that convertXmlToHtml writes: for example, an id
                                    // "a.b" and tab 2 give
                                    // <external>/<assetsFolder>/cp/a_2Eb/tab_2.html.
                                    String path = Environment.getExternalStorageDirectory()
                                            .toString() + "/" + AppConfig.assetsFolder + "/cp/"
                                            + targetId.replace(".", "_2E") + "/" + "tab_"
                                            + selectedTab + ".html";
                                    BufferedReader input = new BufferedReader(new FileReader(
                                            path));
                                    String line;
                                    while ((line = input.readLine()) != null) {
                                        contentBuilder.append(line);
                                        contentBuilder.append('\n');
                                    }
    
                                    input.close();
                                } catch (IOException e) {
                                    // A missing or unreadable file leaves the builder empty, so an
                                    // empty page is loaded instead of an error being shown.
                                    AppConfig.logIfEnabled("TargetTypeCP",
                                            "error occured when read html file");
                                }
    
                                String cpContent = contentBuilder.toString();
                                // The version placeholder is filled in at load time, when the HTML
                                // is shown.
                                cpContent = cpContent.replace("{$$version$$}", AppConfig.version);
                                // Content is loaded as data rather than through a file URL.
                                // Relative image and link paths are rewritten by the onload script
                                // that buildPageHtml embeds.
                                webView.loadDataWithBaseURL("", cpContent, "text/html", "UTF-8", "");
                            }
                        }
                    });
                    tabLayout.addView(button);
                }
    
                // The favorite button wraps its width and fills the tab bar's height.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    
                Log.d("TargetTypeCP", "favorite check point 0");
    
                // onPostExecute calls this method before it assigns arrActions, so on the first
                // draw the actions are taken from the parser here.
                if (arrActions == null) {
                    arrActions = xmlParser.getActions();
                }
    
                if (arrActions != null) {
                    int idx = -1;
                    for (int i = 0; i < arrActions.size(); i++) {
    
                        // Only the first myFavorite action is used; its NodeType picks the
                        // preferences entry to check.
                        if (arrActions.get(i).get("type").equals("myFavorite")) {
                            idx = i;
                            break;
                        }
                    }
                    if (idx >= 0) {
    
                        boolean isFavorited = false;
    
                        String nodeType = (String) arrActions.get(idx).get("NodeType");
    
                        // Mode 0 is private storage. The "MyFavorites" file holds one JSON string
                        // per node type, keyed by target id.
                        SharedPreferences favoritePreference = context.getSharedPreferences(
                                "MyFavorites", 0);
    
                        String jsonStr = favoritePreference.getString(nodeType, null);
                        if (jsonStr != null) {
                            try {
                                JSONObject favorites = new JSONObject(jsonStr);
                                // Membership is by the encoded targetId. Unparsable stored JSON is
                                // logged and treated as not favorited.
                                if (favorites.has(targetId)) {
                                    isFavorited = true;
                                }
                            } catch (Exception ex) {
                                Log.e("TargetTypeCP", "favorite exception 1");
                            }
                        }
    
                        favoriteButton = new ImageButton(context);
                        favoriteButton.setImageDrawable(context.getResources().getDrawable(
                                isFavorited ? R.drawable.btn_favorite_added : R.drawable.btn_favorite));
                        favoriteButton.setBackgroundResource(R.drawable.rectangle_button_bg);
                        favoriteButton.setLayoutParams(params);
                        // The handler looks up the myFavorite action again at click time rather
                        // than capturing idx, so it acts on whatever arrActions holds then.
                        favoriteButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (arrActions != null) {
                                    for (int i = 0; i < arrActions.size(); i++) {
    
                                        HashMap<String, Object> actionHash = arrActions.get(i);
                                        if (actionHash.get("type").equals("myFavorite")) {
                                            HashMap<String, Object> action = actionHash;
                                            toggleFavorite(action);
                                            break;
                                        }
                                    }
                                }
                            }
                        });
    
                        tabLayout.addView(favoriteButton);
    
                    }
    
                }
            } catch (Exception ex) {

                AppConfig.logIfEnabled("TargetTypeCP", "drawCategoryTabs ex:" + ex.getLocalizedMessage());
            }
        }

    }

    /**
     * Recreated by each drawCategoryTabs call; toggleFavorite swaps its icon after saving.
     */
    private ImageButton favoriteButton;

    /**
     * Adds or removes this target in the favorites JSON stored under the action's NodeType, logs a
     * tracker event, commits the change and updates the button icon. Missing or unparsable stored
     * data starts from an empty object, so malformed content is replaced on save. Nothing happens
     * when the action has no NodeType.
     */
    private void toggleFavorite(HashMap<String, Object> action) {

        // The ActionName of the first myFavorite action is used only to name the tracker event;
        // when none is found, no event is logged.
        String myFavoriteActionName = null;
        if (arrActions != null) {

            for (int i = 0; i < arrActions.size(); i++) {

                HashMap<String, Object> actionHash = arrActions.get(i);
                if (actionHash.get("type").equals("myFavorite")) {
                    myFavoriteActionName = actionHash.get("ActionName").toString();
                    break;
                }
            }
        }

        if (action != null && action.containsKey("NodeType")) {
            String nodeType = (String) action.get("NodeType");

            SharedPreferences favoritePreference = context.getSharedPreferences("MyFavorites", 0);
            String jsonStr = favoritePreference.getString(nodeType, null);
            JSONObject favorites = null;
            if(jsonStr == null){
                favorites = new JSONObject();
            }else{
                try {
                    favorites = new JSONObject(jsonStr);
                } catch (Exception ex) {
                    favorites = new JSONObject();
                }
            }
            
            // Becomes true only after an entry was added, which selects the "added" icon below; it
            // stays false when an existing entry was removed.
            boolean cancelFavorite = false;

            // Present means favorited, so a second tap removes it. The removal is logged with the
            // same action name plus a cancel suffix.
            if (favorites.has(targetId)) {
                favorites.remove(targetId);

                if (myFavoriteActionName != null) {
                    TrackerManager.logEvent("CP_Action_" + myFavoriteActionName + "(取消收藏)",
                            cpParams);
                }
            } else {
                JSONObject targetObject = new JSONObject();

                // Every key of the action map is copied into the stored entry, with each value
                // treated as a String.
                Iterator it = action.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    String key = pair.getKey().toString();
                    String val = (String) pair.getValue();
                    try {
                        targetObject.put(key, val);
                    } catch (Exception ex) {
                    }
                }

                try {
                    // targetType and targetId are stored so a favorites screen can navigate back.
                    // All fragment arguments are then copied with getString, and they are written
                    // after these two keys.
                    targetObject.put("targetType", targetType);
                    targetObject.put("targetId", targetId);

                    Bundle extraInfo = getArguments();
                    for (String keyName : extraInfo.keySet()) {
                        targetObject.put(keyName, extraInfo.getString(keyName));
                    }

                } catch (Exception ex) {
                }

                try {
                    // The entry is keyed by the encoded targetId, the same key that
                    // drawCategoryTabs checks.
                    favorites.put(targetId, targetObject);
                    cancelFavorite = true;

                    if (myFavoriteActionName != null) {
                        TrackerManager.logEvent("CP_Action_" + myFavoriteActionName, cpParams);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                SharedPreferences.Editor editor = favoritePreference.edit();
                editor.putString(nodeType, favorites.toString());

                // commit() writes synchronously, so the saved state is on disk before the icon
                // changes.
                editor.commit();

                if (favoriteButton != null) {
                    Drawable drawable = context.getResources().getDrawable(cancelFavorite ? R.drawable.btn_favorite_added : R.drawable.btn_favorite);
                    favoriteButton.setImageDrawable(drawable);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Handles share items, parsed action items and the placeholder. For a share item it builds a
     * share URL around the encoded content URL; for an action it opens a URL or starts a calendar
     * insert. Any id other than 0 reports the item as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;

        super.onOptionsItemSelected(item);

        int id = item.getItemId();

        int startAppEnabled = 1;

        String startAppUrl = null;

        // startAppEnabled is a constant 1, so the content URL is always encoded here. If encoding
        // throws, startAppUrl stays null.
        if (startAppEnabled != 0) {
            try {
                startAppUrl = URLEncoder.encode(xmlParser.getContentUrl(), "UTF-8");
            } catch (Exception e) {
            }
        }

        String type = "";
        String url = null;

        // Id 0 is the "no options" placeholder added when no share target matched; returning false
        // leaves it unhandled.
        if (id == 0) {
            // action do nothing
            return isHandled;
        } else if (id == menuFacebook) {
            // share to fb
            Log.d("mydebug", "share to fb for:" + xmlParser.getContentUrl());
            url = "https://www.facebook.com/sharer/sharer.php?u=" + startAppUrl;
            type = "url";
        } else if (id == menuPlurk) {
            // share to plurk
            url = "http://www.plurk.com/m?qualifier=shares&content=" + startAppUrl;
            type = "url";
        } else if (id == menuTwitter) {
            // share to twitter
            url = "http://twitter.com/home/?status=" + startAppUrl;
            type = "url";
        } else if (id == menuGooglePlus) {
            // share to google+
            url = "https://plus.google.com/share?url=" + startAppUrl;
            type = "url";
        } else if (arrActions != null && id >= 5000 && id < arrActions.size() + 5000) {
            // 把現有的 id 映射到內部 item 的 index
            HashMap<String, Object> action = arrActions.get(id - 5000);
            type = action.get("type").toString();

            String actionName = action.get("ActionName").toString();

            if (type.equals("url")) {
                url = action.get("targetUrl").toString();
                TrackerManager.logEvent("CP_Action_" + actionName, cpParams);

            } else if (type.equals("addToCalendar")) {
                // EventTime is expected in yyyy-MM-dd form. Appending " 08:00" and " 17:00" turns
                // one day into an 08:00–17:00 event in the device's local time zone.
                String eventTitle = action.get("EventTitle").toString();
                String eventTime = action.get("EventTime").toString();

                AppConfig.logIfEnabled("targetTypeCP", "eventDate = " + eventTime
                        + ", eventTitle = " + eventTitle);

                // ACTION_EDIT with the event MIME type opens a calendar editor prefilled with
                // title, description and times; the title doubles as the description.
                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setType("vnd.android.cursor.item/event");

                intent.putExtra("title", eventTitle);
                intent.putExtra("description", eventTitle);

                Date beginTime = null;
                Date endTime = null;

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                try {

                    beginTime = sdf.parse(eventTime + " 08:00");
                    endTime = sdf.parse(eventTime + " 17:00");
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // When parsing fails, the event starts now and no end time is passed.
                if (beginTime != null)
                    intent.putExtra("beginTime", beginTime.getTime());
                else {
                    beginTime = new Date();
                    intent.putExtra("beginTime", beginTime.getTime());
                }

                if (endTime != null)
                    intent.putExtra("endTime", endTime.getTime());

                TrackerManager.logEvent("CP_Action_" + actionName, cpParams);

                startActivity(intent);
            }

        }

        // Only share items and url-type actions reach this step; addToCalendar has already started
        // its own activity, and its url stays null.
        if (type.equalsIgnoreCase("url") && url != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
        Log.d("mydebug", "itemId = " + item.getItemId());

        isHandled = true;

        return isHandled;
    }

    /**
     * Sets the page title, inflates the HTML layout and starts loading. The container is emptied
     * first, so views left by a previous fragment are removed before inflation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainTabActivity.setTitleText(title);
        AppConfig.setActionBarTitlesAndRefresh(getActivity(), title, null);

        container.removeAllViews();

        rootView = inflater.inflate(R.layout.targettype_html, container,false);

        AppConfig.logIfEnabled("state", loadTask.getStatus().toString());

        // The task is executed unless it has finished. A finished task cannot run again, so a
        // recreated view goes straight to setupWebView and uses the files produced by the earlier
        // run.
        if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.execute();
        } else {
            setupWebView();
        }

        Log.d("TargetTypeCP", "curThemeBackground = " + themeBackground);
        // Only a non-empty background name triggers the image lookup.
        if (themeBackground != null && themeBackground.length() > 0) {
            applyBackground();
        }

        return rootView;
    }

    /**
     * Downloads the page XML and replaces <external>/<assetsFolder>/cp/<id>/cp.xml with it. The
     * full body is fetched before any file is touched, so a failed request leaves the previous
     * cp.xml in place. Any failure sets xmlSuccess to false, which makes updatable mode skip
     * conversion.
     */
    private void downloadCpXml() {

        // The language is appended as "&xlan=<lang>", so websiteCp is expected to end inside a
        // query string, for example with an id parameter.
        String url_path = AppConfig.websiteCp + targetId;
        if (AppConfig.currentLang != null) {
            url_path += ("&xlan=" + AppConfig.currentLang);
        }
        Log.e("de", "url_path=" + url_path);
        try {
            // assets + cp(folder)和assets+cp+targetId(folder)
            byte[] ba1 = downloadBytes(url_path);
            

            String path = Environment.getExternalStorageDirectory().toString() + "/" + AppConfig.assetsFolder + "/cp";
            File folder = new File(path);
            AppConfig.logIfEnabled("cp!!!", folder.exists() + "");
            // mkdir creates a single level, so the assetsFolder directory itself must already
            // exist on external storage.
            if (!folder.exists()) {
                // folder 不存在

                folder.mkdir();
            }
            // The count is only logged. If the folder still does not exist, listFiles returns
            // null, and the resulting exception marks the download as failed.
            int count = folder.listFiles().length;
            AppConfig.logIfEnabled("folder.listFiles()", count + "");
            // dots in the target id are written as _2E in folder names
            String path2 = Environment.getExternalStorageDirectory().toString() + "/" + AppConfig.assetsFolder + "/cp/"
                            + targetId.replace(".", "_2E");
            File folder2 = new File(path2);
            AppConfig.logIfEnabled("targetId!!!", folder2.exists() + "");
            if (!folder2.exists()) {
                // folder2 不存在
                folder2.mkdir();
            }
            // assets+cp+targetId(folder)+cp.xml

            String xmlPath = Environment.getExternalStorageDirectory().toString() + "/" + AppConfig.assetsFolder + "/cp/"
                            + targetId.replace(".", "_2E") + "/cp.xml";
            AppConfig.logIfEnabled("TargetTypeCp", "cp.xml path = " + xmlPath);

            File deleteFile = new File(xmlPath);
            if (deleteFile.exists() == true) {
                // 刪這個cp.xml
                deleteFile.delete();

            }

            // write the bytes in file
            File xmlCp = new File(xmlPath);
            FileOutputStream fos = new FileOutputStream(xmlCp);
            fos.write(ba1);
            fos.close();

        } catch (FileNotFoundException e) {
            xmlSuccess = false;
            Log.e("mydebug", "error @ download cp xml:" + e.getLocalizedMessage());
        } catch (IOException e) {
            xmlSuccess = false;
        } catch (Exception e) {
            xmlSuccess = false;
        }
    }

    /**
     * Parses cp.xml into xmlParser and writes the HTML files that setupWebView and the tab buttons
     * later read. When targetType is "cp", the XML path is the one downloadCpXml writes. If that
     * file is missing or empty, the bundled asset at the same relative path is used. Parse
     * failures are only logged, and no HTML is written.
     */
    private void convertXmlToHtml() {

        AppConfig.logIfEnabled("TargetTypeCp XmltoHtml()", "cp:" + targetType + "/" + targetId + "/cp.xml");

        InputStream inSt;

        try {
            String pathToCpFiles = targetType + "/" + targetId.replace(".", "_2E") + "/" + "cp.xml";

            final String sdcardXMLPath = Environment.getExternalStorageDirectory() + "/"
                    + AppConfig.assetsFolder + "/" + pathToCpFiles;
            File sdcardFile = new File(sdcardXMLPath);

            AppConfig.logIfEnabled("TargetTypeCp", "sdcardXMLPath = " + sdcardXMLPath);

            // use the downloaded xml if present, else the bundled asset
            if (sdcardFile.isFile() && sdcardFile.length() > 0) {
                inSt = new FileInputStream(sdcardXMLPath);
            } else {
                inSt = getActivity().getAssets().open(AppConfig.assetsFolder + "/" + pathToCpFiles);
            }

            SAXParserFactory spf = SAXParserFactory.newInstance();

            SAXParser sp = spf.newSAXParser();

            try {
                // External general and parameter entities are turned off so the parser does not
                // fetch outside resources. A parser that lacks these features throws, and that
                // exception is ignored.
                sp.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
                sp.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // the parser may not support these features
            }

            InputSource iSource = new InputSource(inSt);
            // Forcing UTF-8 overrides any encoding the XML declares.
            iSource.setEncoding("UTF-8");

            sp.parse(iSource, xmlParser);

            // A non-empty unit name from the XML replaces the title argument; onPostExecute then
            // shows it.
            if (xmlParser.getUnitName() != null && xmlParser.getUnitName().length() > 0) {
                title = xmlParser.getUnitName();
            }

            final StringBuffer sb = new StringBuffer();

            StringBuilder sbScript = new StringBuilder();
            sbScript.append("<script>");
            sbScript.append("var serviceRoot = '" + serviceRoot + "';");
            sbScript.append("window.onload = function(){");
            sbScript.append("	var imageTags = document.getElementsByTagName('img');");
            sbScript.append("	for(var i = 0; i < imageTags.length; i++){");
            sbScript.append("		var imgTag = imageTags[i];");
            sbScript.append("		var src = imgTag.getAttribute('src');");
            sbScript.append("		src=src.trim();");

            if (serviceRoot.length() > 0) {
                sbScript.append("		if(src.indexOf('http') != 0){");
                sbScript.append("			src = serviceRoot + src;");
                sbScript.append("			imgTag.setAttribute('src', src);");
                sbScript.append("		}");
            }
            sbScript.append("		imgTag.removeAttribute('width');imgTag.removeAttribute('height');imgTag.style.maxWidth = '98%';")
            .append("	}")
            .append("	var linkTags = document.getElementsByTagName('a');")
            .append("	for(var i = 0; i < linkTags.length; i++){")
            .append("		var linkTag = linkTags[i];")
            .append("		var href = linkTag.getAttribute('href');")
            .append("		href=href.trim();")
            .append("		if((href.indexOf('http') != 0) && (href.indexOf('tel') != 0)){")
            .append("			href = serviceRoot + href;")
            .append("			linkTag.setAttribute('href', href);")
            .append("		}")
            .append("	}")
            .append("};")
            .append("</script>");

            String referenceRoot = sbScript.toString();

            tabs = xmlParser.getTabs();

            AppConfig.logIfEnabled("TargetTypeCP", "tabs = " + tabs);

            // 如果有 tab 存在的話， 分別產生 file
            if (tabs != null) {
                for (int i = 0; i < tabs.size(); i++) {
                    PageXmlHandler.TabSection tab = tabs.get(i);
                    String tabHtmlFile = Environment.getExternalStorageDirectory().toString()
                            + "/" + AppConfig.assetsFolder + "/" + "cp" + "/"
                            + targetId.replace(".", "_2E") + "/" + "tab_" + i + ".html";

                    try {
                        BufferedWriter output = new BufferedWriter(new FileWriter(tabHtmlFile));

                        String pageHtml = buildPageHtml(tab.elements,null,null);
                        pageHtml.replace("{$$version$$}", AppConfig.version);

                        output.write(pageHtml);
                        output.close();
                        Log.d("TargetTypeCp", "write html to " + tabHtmlFile);

                    } catch (IOException e) {

                        AppConfig.logIfEnabled("TargetTypeCp XmltoHtml() Exception",e.getMessage());
                    }
                }

            } else {

                String htmlFile = Environment.getExternalStorageDirectory().toString() + "/"
                        + AppConfig.assetsFolder + "/" + "cp" + "/"
                        + targetId.replace(".", "_2E") + "/index.html";
                // 真正要產生的Html檔案
                try {
                    ArrayList<Map<String, String>> fieldList = xmlParser.getFieldList();
                    ArrayList<String> fields = xmlParser.getFields();
                    ArrayList<PageXmlHandler.PageElement> contents = xmlParser.getContents();

                    BufferedWriter output = new BufferedWriter(new FileWriter(htmlFile));
                    String pageHtml = buildPageHtml(contents, fieldList, fields);
                    pageHtml.replace("{$$version$$}", AppConfig.version);
                    output.write(pageHtml);
                    output.close();

                    Log.d("TargetTypeCp", "write html to " + htmlFile);
                } catch (IOException e) {
                    AppConfig.logIfEnabled("TargetTypeCp XmltoHtml() Exception",e.getMessage());
                    htmlSuccess = false;
                }
            }

        } catch (Exception e) {

            Log.e("e", "e = " + e.getMessage());
        }
    }

    /**
     * Renders parsed elements into one XHTML string. The head holds an onload script and the page
     * title; the body holds optional header fields followed by each element. Any exception inside
     * returns the empty string, so a failed page is written as an empty file. contents must not be
     * null, and fields must be at least as long as fieldList.
     */
    private String buildPageHtml(ArrayList<PageXmlHandler.PageElement> contents,
            ArrayList<Map<String, String>> fieldList, ArrayList<String> fields) {
        String pageHtml = "";

        final StringBuffer sb = new StringBuffer();
        String packageName = "";
        String imgPath = "";

        try {
            StringBuilder sbScript = new StringBuilder();
            sbScript.append("<script>");
            // The script fixes relative paths when the page is shown: on load, every img src and a
            // href not starting with "http" gets serviceRoot prefixed. Links starting with "tel"
            // are also left alone, and images lose their fixed size and are capped at 98% width.
            sbScript.append("var serviceRoot = '" + serviceRoot + "';");
            sbScript.append("window.onload = function(){");
            sbScript.append("	var imageTags = document.getElementsByTagName('img');");
            sbScript.append("	for(var i = 0; i < imageTags.length; i++){");
            sbScript.append("		var imgTag = imageTags[i];");
            sbScript.append("		var src = imgTag.getAttribute('src');");
            sbScript.append("		src=src.trim();");

            // Only the image rewrite is conditional. Links are always prefixed, which with an
            // empty serviceRoot leaves them unchanged anyway.
            if (serviceRoot.length() > 0) {
                sbScript.append("		if(src.indexOf('http') != 0){");
                sbScript.append("			src = serviceRoot + src;");
                sbScript.append("			imgTag.setAttribute('src', src);");
                sbScript.append("		}");
            }
            sbScript.append("		imgTag.removeAttribute('width');imgTag.removeAttribute('height');imgTag.style.maxWidth = '98%';")
            .append("	}")
            .append("	var linkTags = document.getElementsByTagName('a');")
            .append("	for(var i = 0; i < linkTags.length; i++){")
            .append("		var linkTag = linkTags[i];")
            .append("		var href = linkTag.getAttribute('href');")
            .append("		href=href.trim();")
            .append("		if((href.indexOf('http') != 0) && (href.indexOf('tel') != 0)){")
            .append("			href = serviceRoot + href;")
            .append("			linkTag.setAttribute('href', href);")
            .append("		}")
            .append("	}")
            .append("};")
            .append("</script>");

            String referenceRoot = sbScript.toString();

            // fieldList and fields are parallel lists. Entry i's "type" decides the role of
            // fields[i]: "title" overwrites this.title, "image" sets the header image, and
            // "description" is written raw at the start of the body.
            if (fieldList != null) {
                for (int i = 0; i < fieldList.size(); i++) {
                    if (fields.get(i) != null) {
                        // 各div的列表
                        if (fieldList.get(i).get("type").equals("title")) {
                            title = fields.get(i);
                        } else if (fieldList.get(i).get("type").equals("image")) {
                            imgPath = fields.get(i);
                            Log.d("mydebug", "image gotten:" + imgPath);
                        } else if (fieldList.get(i).get("type").equals("description")) {
                            packageName = fields.get(i);
                        }
                    }
                }
            }

            // The title inserted here is this.title, so a "title" field handled above or the
            // parsed unit name appears in the document head.
            sb.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD "
                    +
                    "XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">")
            .append(referenceRoot)
            .append("<title>" + title
                    +
                    "</title><link href=\"../style.css\" rel=\"stylesheet\" type=\"text/css\" /></head><body>");
            sb.append(packageName);
            if (imgPath.length() > 0) {

                sb.append("<p><img src=\"" + imgPath + "\" /></p>");
            }

            // elements
            if (!contents.isEmpty()) {
                for (int i = 0; i < contents.size(); i++) {

                    PageXmlHandler.PageElement field = contents.get(i);
                    Log.d("TargetTypeCp", "field.fieldType = " + field.type);
                    if (field.type.equalsIgnoreCase("title")){
                        sb.append("<H3>" + field.content + "</H3>");
                    }
                    else
                    if (field.type.equalsIgnoreCase("text")) {
                        boolean outputLinkElement = false;

                        if (field.linkType != null) {
                            // A GooglePlay link type replaces the text with a badge image embedded
                            // as a data URI and linked to the trimmed content. If the badge
                            // drawable is unavailable, the plain text paragraph is written
                            // instead.
                            if (field.linkType.equalsIgnoreCase("GooglePlay")) {
                                if (googlePlayBase64 == null) {
                                    googlePlayBase64 = encodeDrawableBase64("btn_googleplay");
                                }
                                if (googlePlayBase64 != null && googlePlayBase64.length() > 0) {
                                    AppConfig.logIfEnabled("TargetTypeCP", "Google play url:"
                                            + field.content.trim());
                                    sb.append("<p><a href=\"" + field.content.trim()
                                            + "\"><img src=\"data:image/png;base64,"
                                            + googlePlayBase64
                                            + "\" style=\"width:50%;max-width:50%;\"></a></p>");
                                    outputLinkElement = true;
                                }
                            } else if (field.linkType.equalsIgnoreCase("OfficialWebsite")) {
                                if (officialSiteBase64 == null) {
                                    officialSiteBase64 = encodeDrawableBase64("btn_official_website");
                                }
                                if (officialSiteBase64 != null && officialSiteBase64.length() > 0) {
                                    AppConfig.logIfEnabled("TargetTypeCP", "Google play url:"
                                            + field.content.trim());
                                    sb.append("<p><a href=\""
                                            + field.content.trim()
                                            + "\" target=\"_blank\"><img src=\"data:image/png;base64,"
                                            + officialSiteBase64
                                            + "\" style=\"width:50%;max-width:50%;\"></a></p>");
                                    outputLinkElement = true;
                                }
                            }

                        }

                        if (!outputLinkElement) {
                            sb.append("<P>" + field.content.replace("\n", "<br/>\n") + "</P>");
                        }

                    } else if (field.type.equalsIgnoreCase("image")) {
                        sb.append("<P><img src=\"" + field.content + "\"/></P>");
                    } else if (field.type.equalsIgnoreCase("html")) {
                        sb.append("<P>" + field.content + "</P>");
                    }
                }
            }

            sb.append("</body></html>");

            pageHtml = sb.toString();
        } catch (Exception e) {

            AppConfig.logIfEnabled("TargetTypeCP", "");
        }

        return pageHtml;
    }

    /**
     * Turns a drawable resource named by fileName into Base64 PNG data for embedding in HTML.
     * getIdentifier returns 0 when no such drawable exists in the app package, and then the empty
     * string is returned. A decode or compress failure is logged and also yields the empty string.
     */
    private String encodeDrawableBase64(String fileName) {
        String path = "drawable/" + fileName;
        int imgId = getResources().getIdentifier(path, null, getActivity().getPackageName());

        String imgStr = "";

        if (imgId != 0) {
            try {
                Bitmap itemBitmap = BitmapFactory.decodeResource(getActivity().getResources(),
                        imgId);
                ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                itemBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
                byte[] b = byteArrayBitmapStream.toByteArray();
                imgStr = Base64.encodeToString(b, Base64.DEFAULT);
            } catch (Exception e) {
                AppConfig.logIfEnabled("TargetTypeCP", "error @ getting png base 64:" + fileName);
            }
        }

        return imgStr;

    }

 

    /**
     * Configures the WebView, picks the HTML file to show and loads it. The toolbar is shown only
     * when the displayTool argument equals webviewWithToolbarType. Without a network connection it
     * just shows a toast, and the WebView is not configured at all.
     */
    private void setupWebView() {

        String displayTool = getArguments().getString(AppConfig.displayToolKey);
        boolean isWebviewToolbarVisible = displayTool != null
                && displayTool.equals(AppConfig.webviewWithToolbarType);

        if (!isWebviewToolbarVisible) {
            LinearLayout toolbar = (LinearLayout) rootView.findViewById(R.id.webToolbar);
            toolbar.setVisibility(View.GONE);
        }

        if (!AppConfig.isNetworkAvailable(getActivity()))
            AppConfig.showToast((Context) getActivity(), (CharSequence) getString(R.string.common_networkDisconnectkMsg));
        else {

            webView = (MyWebView) rootView.findViewById(R.id.web);

            // The view is switched to software rendering before content is loaded.
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            WebSettings settings = webView.getSettings();

            // JavaScript must be on, or the embedded onload script that rewrites image and link
            // paths would not run.
            settings.setJavaScriptEnabled(true);
            settings.setDefaultFontSize(getActivity().getResources().getInteger(
                    R.integer.html_default_size));

            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);

            // Any download the WebView reports is passed to another app by opening its URL with
            // ACTION_VIEW.
            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent,
                        String contentDisposition, String mimetype,
                        long contentLength) {
                    Log.d("mydebug", "onDownloadStart");
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            });

            webView.requestFocus(View.FOCUS_DOWN);
            // Tapping the view restores focus so that inputs inside the page can receive keys.
            // Returning false lets the WebView still handle the touch itself.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }
                    return false;
                }
            });

            String htmlPath = "";

            // The first tab is selected by default; this runs before drawCategoryTabs in
            // onPostExecute, so tab 0 is drawn highlighted.
            if (tabs != null && tabs.size() > 0) {
                selectedTab = 0;
                htmlPath = Environment.getExternalStorageDirectory().toString() + "/"
                        + AppConfig.assetsFolder + "/" + "cp" + "/"
                        + targetId.replace(".", "_2E") + "/" + "tab_" + selectedTab + ".html";
            } else {
                htmlPath = Environment.getExternalStorageDirectory() + "/"
                        + AppConfig.assetsFolder + "/" + "cp" + "/"
                        + targetId.replace(".", "_2E") + "/" + "index.html";

            }

            final String sdcardHtmlPath = htmlPath;
            final File sdcardHtmlFile = new File(sdcardHtmlPath);

            AppConfig.logIfEnabled("TargetTypeCp", "sdcardHtmlPath = " + sdcardHtmlPath);

            // webViewUrl is set only when storage is mounted and the file exists. Otherwise a
            // toast explains which condition failed, and webViewUrl remains null.
            if (AppConfig.isSdCardMounted()) {
                if (sdcardHtmlFile.isFile()) {
                    webViewUrl = "file://" + sdcardHtmlPath;
                } else {
                    AppConfig.showToast(
                            getActivity(),
                            (CharSequence) getResources().getText(R.string.sdcard_file_notfound));
                }
            } else {
                AppConfig.showToast((Context) getActivity(),
                        (CharSequence) getResources().getText(R.string.sdcard_unmounted));
            }

            // Routes link taps. Returning true means the link was handled here and the WebView
            // stays on the current page; returning false lets the WebView load the URL.
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.e("mydebug", "download for url=" + url);
                    boolean fileDwn = false;
                    // Any URL containing "filename=" is queued with DownloadManager into the
                    // public Downloads folder, named by its filename query parameter. It counts as
                    // handled even when the download is refused.
                    if (url.toLowerCase().contains("filename=")) {
                        DownloadManager manager;
                        manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                        Uri Download_Uri = Uri.parse(url);
                        File dirDownload = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
                        if (!dirDownload.exists()) {
                            dirDownload.mkdir();
                        }
                        DownloadManager.Request request = new DownloadManager.Request(
                                Download_Uri);
                        String fileName = Download_Uri.getQueryParameter("filename");
                        File dstFile = new File(dirDownload, fileName);
                        // The download is enqueued only when the resolved file stays inside
                        // Downloads. For example, a filename of "../x" resolves outside the
                        // folder, so nothing is queued.
                        if (isInsideFolder(dirDownload, dstFile)) {
                            request.setDestinationUri(Uri.fromFile(dstFile));
                            manager.enqueue(request);
                            Toast.makeText(context, "開始下載至: " + Environment.DIRECTORY_DOWNLOADS + "/" + fileName, Toast.LENGTH_SHORT).show();
                        }
                        fileDwn = true;
                    } else if (url.startsWith("tel:")) {
                        // ACTION_CALL dials directly, and the platform requires the CALL_PHONE
                        // permission for it.
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse(url));

                        getActivity().startActivity(intent);
                        fileDwn = true;
                    } else if (url.startsWith("https://play.google.com/store/apps/details")) {
                        String marketUrl = url.replace("https://play.google.com/store/apps/details", "market://details");
                        try {
                            getActivity().startActivity(
                                    new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
                            fileDwn = true;
                        } catch (ActivityNotFoundException anfe) {
                            getActivity().startActivity(
                                    new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            fileDwn = true;
                        }
                    } else if (url.startsWith("mobilegip://")) {
                        Log.d("mydebug", "mobilegip URL" + url);
                        Uri uri = Uri.parse(url);
                        String host = uri.getHost();

                        if (host.equalsIgnoreCase("lp")) {
                            String nodeId = uri.getQueryParameter("nodeId");
                            if (nodeId != null) {
                                // local promote
                                Bundle bundle = new Bundle();
                                bundle.putString(AppConfig.targetTypeKey, "lp");
                                bundle.putString(AppConfig.targetIdKey, nodeId);
                                bundle.putString(AppConfig.updateModeKey, "updatable");

                                AppConfig.navigateToTarget(getActivity(), bundle, 0);
                            }
                        } else if (host.equalsIgnoreCase("cp")) {
                            String icuItem = uri.getQueryParameter("icuitem");
                            if (icuItem != null) {
                                Bundle bundle = new Bundle();
                                bundle.putString(AppConfig.targetTypeKey, "cp");
                                bundle.putString(AppConfig.targetIdKey, icuItem);
                                bundle.putString(AppConfig.updateModeKey, "updatable");

                                AppConfig.navigateToTarget(getActivity(), bundle, 0);
                            }
                        } else if (host.equalsIgnoreCase("map")) {
                            String navLoc = uri.getQueryParameter("coordinate");
                            if (navLoc != null) {
                                // The coordinate is used twice, once as the destination and once
                                // as the map center at zoom 18; for example, "25,121" gives
                                // ".../dir//25,121/@25,121,18z".
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir//"
                                        + navLoc + "/@" + navLoc + ",18z"));

                                startActivity(intent);
                            }
                        } else if (host.equalsIgnoreCase("customized")) {
                            String controller = uri.getQueryParameter("controller");
                            if (controller != null) {
                                Bundle bundle = new Bundle();
                                bundle.putString(AppConfig.targetTypeKey, "customized");
                                bundle.putString(AppConfig.controllerKey, controller);

                                AppConfig.navigateToTarget(getActivity(), bundle, 0);
                            }
                        }

                        fileDwn = true;
                    } else {
                        // Document and audio URLs return false so the WebView loads them itself,
                        // which triggers the download listener above. Everything else gets the
                        // default WebViewClient answer.
                        if (isDownloadableFile(url)) {
                            fileDwn = false;
                        } else {
                            fileDwn = super.shouldOverrideUrlLoading(view, url);
                        }
                    }

                    return fileDwn;
                }
            });
            Log.d("TargetTypeCp", "webViewPath = " + webViewUrl);

            // Local files are read into a string so that the version placeholder can be replaced
            // before display. A read failure loads whatever was read so far, possibly nothing.
            if (webViewUrl != null && webViewUrl.startsWith("file://")) {
                if (sdcardHtmlFile != null) {
                    final StringBuilder contentBuilder = new StringBuilder();

                    try {
                        BufferedReader input = new BufferedReader(
                                new FileReader(sdcardHtmlFile));
                        String line;
                        while ((line = input.readLine()) != null) {
                            contentBuilder.append(line);
                            contentBuilder.append('\n');
                        }

                        input.close();
                    } catch (IOException e) {

                    }

                    String cpContent = contentBuilder.toString();
                    cpContent = cpContent.replace("{$$version$$}", AppConfig.version);
                    webView.loadDataWithBaseURL("", cpContent, "text/html", "UTF-8", "");

                } else {
                    webView.loadUrl(webViewUrl);

                    Log.d("mydebug", "sdcardHtmlFile is null");
                }
            } else {
                webView.loadUrl(webViewUrl);
            }
            Log.d("mydebug", "add action Menu items when actionMenu is " + optionsMenu);
            if (optionsMenu != null) {
            }

            // A transparent WebView lets the theme background image behind it show through.
            if (themeBackground != null && themeBackground.length() > 0) {
                webView.setBackgroundColor(0x00000000);
            }

        }
    }

    /**
     * Checks whether file lies under folder after both are resolved to canonical paths. The
     * trailing separator keeps a sibling such as "Downloads2" from matching "Downloads". If a path
     * cannot be resolved, the answer is false.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Matches the text after the last dot of the lower-cased URL against a fixed extension list.
     * For example, ".../Report.PDF" gives "pdf" and matches, while ".../a.pdf?x=1" gives "pdf?x=1"
     * and does not. A URL without a dot is compared as a whole and does not match.
     */
    private boolean isDownloadableFile(String url) {
        boolean isDwn = false;

        String[] ext = new String[]{
                "pdf", "xls", "xlsx",
                "doc", "docx", "mp3"
        };

        String fileUrl = url.toLowerCase();
        String[] segment = fileUrl.split("\\.");

        if (segment.length > 0) {
            String postfix = segment[segment.length - 1];

            isDwn = Arrays.asList(ext).contains(postfix);
        }
        return isDwn;
    }

    @Override
    public void onPause() {

        // A task still running when the fragment pauses is cancelled with interruption. The cancel
        // result is logged.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
            AppConfig.logIfEnabled("TargetTypeCp", "onPause:" + loadTask.cancel(true));
        AppConfig.logIfEnabled("TargetTypeCp", "onPause");
        super.onPause();
    }

    @Override
    public void onStop() {

        AppConfig.logIfEnabled("TargetTypeCp", "onStop");
        super.onStop();
    }

    /**
     * Runs the fetch and convert steps off the UI thread, then builds the UI from their results.
     * onPreExecute needs rootView, so execute must follow inflation in onCreateView.
     */
    public class LoadCpTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... v) {

            AppConfig.logIfEnabled("doInBackground", "doInBackground");

            Log.d("TargetTypeCp", "updateMode = " + updateMode);

            // Offline mode does no work here and shows whatever HTML is already on storage. Online
            // mode converts even when the download failed, so it can fall back to the existing or
            // bundled cp.xml.
            if (updateMode != null && updateMode.equals("offline")) {
            } else if (updateMode != null && updateMode.equals("online")) {
                if (AppConfig.isSdCardMounted() && AppConfig.isNetworkAvailable(context)) {
                    downloadCpXml();
                    convertXmlToHtml();
                }

            } else if (updateMode == null
                    || (updateMode != null && (updateMode.equals("updatable") || updateMode
                            .length() == 0))) {
                Log.d("TargetTypeCp", "updateMode = updatable");
                if (AppConfig.isSdCardMounted()) {
                    Log.d("TargetTypeCp", "haveSdCard");
                    if (AppConfig.isNetworkAvailable(context)) {
                        Log.d("TargetTypeCp", "haveInternet");

                        downloadCpXml();

                        AppConfig.logIfEnabled("xmlSuccess", "" + xmlSuccess);
                        if (xmlSuccess) {
                            convertXmlToHtml();
                        }

                    }
                }

            }

            try {
                // A short pause before the result is returned to the UI thread; an interrupt, such
                // as from the cancel in onPause, only logs.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                AppConfig.logIfEnabled("!!!!!!!!!!!", e.getMessage());
            }

            return null;
        }

        @Override
        protected void onCancelled() {

            AppConfig.logIfEnabled("onCancelled", "onCancelled");

            super.onCancelled();

        }

        /**
         * Runs on the UI thread after loading. setupWebView must come before drawCategoryTabs so
         * that selectedTab is already 0 when the tabs are drawn.
         */
        @Override
        protected void onPostExecute(Void result) {
            AppConfig.logIfEnabled("onPostExecute", "onPostExecute");

            progressBar.setVisibility(View.GONE);

            setupWebView();

            drawCategoryTabs();

            MainTabActivity.setTitleText(title);

            super.onPostExecute(result);

            arrActions = xmlParser.getActions();

            // Parsed actions replace the share entries: the menu is cleared once, just before the
            // first non-favorite action is added. If every action is myFavorite, the share items
            // stay. Ids keep each action's original list index; for example, [myFavorite, url,
            // addToCalendar] yields ids 5001 and 5002. This relies on optionsMenu having been set
            // by onCreateOptionsMenu.
            if (arrActions != null) {

                // 加入Actions項目
                int first = 0;
                for (int i = 0; i < arrActions.size(); i++) {

                    HashMap<String, Object> actionHash = arrActions.get(i);
                    if (actionHash.get("type").equals("myFavorite")) {
                        continue;
                    }

                    if (first == 0) { // 第一个Item之前，把静态项移除
                        optionsMenu.clear();
                    }

                    // Calendar actions are shown in the action bar with their text when there is
                    // room; other actions go to the overflow menu.
                    if (actionHash.get("type").equals("addToCalendar")) {
                        MenuItem addItem = optionsMenu.add(Menu.NONE, i + 5000, Menu.NONE,
                                (String) actionHash.get("ActionName"));

                        addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                    } else {
                        optionsMenu.add(Menu.NONE, i + 5000, Menu.NONE,
                                (String) actionHash.get("ActionName"));
                    }
                    first++;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            AppConfig.logIfEnabled("onPreExecute", "onPreExecute");

            // The progress bar is found and shown before the background work starts.
            progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();

        }
    }

    /**
     * Created in onCreate and executed at most once from onCreateView. Its status decides whether
     * a new view loads content or reuses the generated files.
     */
    AsyncTask<Void, Integer, Void> loadTask;
}
