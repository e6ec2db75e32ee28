/*
 * Holds process-wide configuration in public static fields and the shared helpers that screens
 * call. initialize fills the fields from string and bool resources and from the menu XML returned
 * by IconXmlLoader, then sets up tab styling, SettingsHelper, the language and translations. It
 * must run before translate is called or navigateToTarget is used. navigateToTarget maps the
 * attributes that copyElementAttributes copied from a menu node into a Bundle to a fragment, and
 * swaps that fragment into the tab content area. Other helpers load and tint drawables, pick a
 * list adapter by template code, show the reader login dialog with its push-topic updates, load
 * images with Glide and unescape XML entities.
 */
package jaltetix.phone.guide;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import jaltetix.phone.session.UserSession;
import jaltetix.phone.adapters.BundleAwareAdapter;
import jaltetix.phone.adapters.DetailListAdapter;
import jaltetix.phone.adapters.MenuListAdapter;
import jaltetix.phone.adapters.RichListAdapter;
import jaltetix.phone.adapters.SimpleListAdapter;
import jaltetix.phone.adapters.SimpleListAdapter2;
import jaltetix.phone.adapters.TextListAdapter;
import jaltetix.phone.adapters.ThumbnailListAdapter;
import jaltetix.phone.gcm.GCMServerUtilities;
import jaltetix.phone.branch.BranchListFragment;
import jaltetix.phone.task.LoadCallback;
import jaltetix.phone.task.LoginTask;
import jaltetix.phone.menu.MenuGroupFragment;
import jaltetix.phone.targettype.TargetTypeUrlFragment;
import jaltetix.phone.targettype.TargetTypeFragment;
import jaltetix.phone.targettype.TargetTypeFragment2;
import jaltetix.phone.targettype.TargetTypeHtmlFragment;
import jaltetix.phone.targettype.TargetTypeSetting;
import jaltetix.phone.targettype.TargetTypeListFragment;
import jaltetix.phone.targettype.RssFragment;
import jaltetix.phone.targettype.TwoLevelsListFragment;
import jaltetix.phone.targettype.hylib.BookDetailFragment;
import jaltetix.phone.targettype.hylib.BookDetailFragment2;
import jaltetix.phone.targettype.hylib.BorrowEntryFragment;
import jaltetix.phone.targettype.hylib.EResourceFragment;
import jaltetix.phone.targettype.hylib.LibraryListFragment;
import jaltetix.phone.targettype.hylib.LpListFragment;
import jaltetix.phone.targettype.hylib.NewBookFragment;
import jaltetix.phone.targettype.hylib.QrCodeFragment;
import jaltetix.phone.targettype.hylib.QrCodeOptionFragment;
import jaltetix.phone.targettype.hylib.SpecialClassInfoFragment;
import jaltetix.phone.targettype.hylib.UserInfoFragment;
import jaltetix.phone.targettype.AbsenceClassFragment;
import jaltetix.phone.targettype.busstop.BusNearestStopFragment;
import jaltetix.phone.targettype.busstop.ChinaCopyQueryFragment;
import jaltetix.phone.targettype.busstop.ChinaCopyQueryWithCertFragment;
import jaltetix.phone.targettype.busstop.ChinaCopyQueryWithoutApplyFragment;
import jaltetix.phone.targettype.busstop.CopyQueryFragment;
import jaltetix.phone.targettype.busstop.HyLibFragment;
import jaltetix.phone.targettype.busstop.KaohsiungBusFragment;
import jaltetix.phone.targettype.busstop.ListItemAdapter;
import jaltetix.phone.targettype.busstop.TargetListFragment;
import jaltetix.phone.utils.FileCrypto;
import jaltetix.phone.utils.LanguageSetupFragment;
import jaltetix.phone.utils.SettingsHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every member is static, so a value set by initialize or by any caller is seen by the whole
 * process until something else overwrites it.
 */
public class AppConfig {
    /**
     * Parsed from R.string.tab_count with Integer.parseInt in initialize. A non-numeric resource
     * throws NumberFormatException and leaves every field that initialize sets after it
     * unassigned.
     */
    public static int tabCount;
    /**
     * Maps a language code to a table from English key to translated text. initTranslations fills
     * only the "zh" and "gb" tables, and translate looks them up with currentLang.
     */
    public static HashMap<String, HashMap<String, String>> translations;

    /**
     * Read from SettingsHelper.getSupportedLanguage in initialize. A value that names no table in
     * translations makes translate return keys unchanged.
     */
    public static String currentLang;
    public static Location currentLocation;
    public static String assetsFolder; //網站folder名稱
    public static int assetsFileCount; //assets folder內檔案數量
    /**
     * These endpoint strings are copied verbatim from string resources in initialize; this class
     * stores them and never changes them.
     */
    public static String kaohsiungBusLp;
    public static String kaohsiungBusStopLp;
    public static String kaohsiungBusEstimateTimeLp;
    public static String kaohsiungBusStopStaticLp;
    public static String kaohsiungFoodsLp;
    public static String studentClassLp;
    public static String absenceClassLp;
    public static String teacherClassLp;
    /**
     * websiteCp and websiteLp are read from resources in initialize and are not used elsewhere in
     * this class.
     */
    public static String websiteCp;
    public static String websiteLp;
    public static String serviceRoot;
    /**
     * Starts as R.string.gcm_server, then initialize replaces it with the regURL attribute when
     * the menu XML has exactly one Notification element.
     */
    public static String gcmServer;
    public static String gcmSenderId;
    public static String gcmApplicationId;
    public static String extraSetting;
    /**
     * Kept as a string. The login dialog registers the user with GCMServerUtilities only when this
     * is non-empty and exactly "true".
     */
    public static String openGcm;
    public static String customValue;
    /**
     * Read from a bool resource, not a string. When true, a successful login subscribes to FCM
     * topics.
     */
    public static boolean openFcm;
    /**
     * Prefix for server requests; showLoginDialog appends readerLoginModel to it to build the
     * login target passed to LoginTask.
     */
    public static String dataSource;
    public static String customNavigationBar;
    public static String menuFileName = "menu.xml";
    /**
     * initialize replaces this default with context.getPackageName(). navigateToTarget uses it to
     * look up controller string resources and as the prefix of the class names it loads.
     */
    public static String packageName = "jaltetix.phone.gip";
    public static String version = "1.0";

    /**
     * Overwritten from R.string.isShowLog. logIfEnabled writes only when it equals "true" exactly,
     * so "True" or "yes" keeps logging off.
     */
    public static String isShowLog = "false";

    public static String tabBarImagePath = "images/tabbar00.png"; //預設顯示圖檔
    public static String defaultTabColor = "#E3E3E3"; //使用圖檔或預設顏色(若沒有圖檔則以預設顏色顯示)
    public static String navigationBarNode = "NavigationBar"; //Menu.xml中NavigationBar節點
    public static int designHeight = 800; //圖檔設計寬高
    public static int designWidth = 480;
    /**
     * navigateToTarget compares menutype only against listType; a match there wins over any
     * targetType on the same node.
     */
    public static String listType = "list"; //GIP Menu.xml中MenuType設定
    public static String groupType = "group"; //GIP Menu.xml中MenuType設定
    public static String segmentType = "segment"; //GIP Menu.xml中MenuType設定
    public static String gridType = "grid"; //GIP Menu.xml中MenuType設定

    public static String pageType = "page"; //GIP Menu.xml中MenuType設定

    public static String readerLpType = "readerlp";   //GIP Menu.xml中TargetType設定  讀者服務
    public static String lpType = "lp"; //GIP Menu.xml中TargetType設定lp : 圖書館省組檔清單
    public static String cpType = "cp"; //GIP Menu.xml中TargetType設定cp : 圖書館行動頁、行動報(行動用資訊內容) 格式
    public static String htmlType = "html";     //GIP Menu.xml中TargetType設定
    public static String urlType = "url"; //GIP Menu.xml中TargetType設定
    public static String rssType = "rss"; //GIP Menu.xml中TargetType設定
    public static String telType = "tel"; //GIP Menu.xml中TargetType設定
    public static String hyLibType = "hylib"; //GIP Menu.xml中TargetType設定
    public static String hyLibCpType = "hylib_cp"; //GIP Menu.xml中TargetType設定
    public static String hyLibSdiType = "hylib_sdi"; //GIP Menu.xml中TargetType設定
    public static String hyLibHyCollType = "hylib_hycoll"; //GIP Menu.xml中TargetType設定
    public static String hyLibReserveType = "hylib_reserve"; //GIP Menu.xml中TargetType設定
    public static String hyLibIllType = "hylib_ill"; //GIP Menu.xml中TargetType設定
    public static String syncableLpType = "syncableLp"; //GIP Menu.xml中TargetType設定
    /**
     * Read in navigateToTarget for lp targets; only a case-insensitive "true" selects the
     * two-level list.
     */
    public static String displayTwoLevelsKey = "displayTwoLevels";
    /**
     * Used as a targetType value: nodes with targetType "module" are routed by their targetModule
     * attribute.
     */
    public static String moduleValue = "module";
    /**
     * Used as a targetType value in navigateToTarget, with targetFunction choosing between
     * received messages and the settings screen.
     */
    public static String pushNotificationKey = "pushNotification";
    public static String targetFunctionKey = "targetFunction";

    public static String enableLocalSearchKey = "enableLocalSearch";
    public static String searchHintKey = "searchHint";

    public static String bookQueryModel = "BookSearchModel:BookQuery";      //圖書搜尋method
    public static String bookBarCodeModel = "BookSearchModel:BookBarCode";  //條碼搜尋method
    /**
     * Appended to dataSource to form the request target that the login dialog gives to LoginTask.
     */
    public static String readerLoginModel = "ReaderInfoModel:ReaderLogin";
    public static String mySdiQueryModel = "BookSearchModel:MySDIQueryItems";
    public static String myCollectionQueryModel = "ReaderInfoModel:MyCollectionQueryItems";
    public static String reserveQueryModel = "BookSearchModel:ReserveQueryItems";
    public static String illHoldByMarcIdMethod = "BookSearchModel:getIllHoldByMarcId";

    public static String requiredKey = "required";
    public static String actionKey = "action";
    public static String moduleAttr = "module";   //GIP Menu.xml中各node屬性  module="BookSearchModel"
    public static String targetModuleKey = "targetModule";
    public static String methodKey = "method";  //GIP Menu.xml中各node屬性  method="BookQuery"
    public static String needLoginKey = "needLogin";        //GIP Menu.xml中各node屬性 needLogin="true"
    public static String idKey = "id";
    public static String iconKey = "icon";  //GIP Menu.xml中各node屬性 icon，未點選前之圖示
    public static String selectedIconKey = "selected_icon"; //GIP Menu.xml中各node屬性 selectedicon，被點選時之圖示
    public static String gridIconKey = "gridicon";
    public static String textKey = "text";
    public static String menuTypeKey = "menutype"; //GIP Menu.xml中各node屬性 menutype : list, group, segment or grid.
    public static String backgroundImageKey = "backgroundimage"; //GIP Menu.xml中GlobalSetting屬性 backgroundimage
    public static String logoImageKey = "logoimage"; //GIP Menu.xml中GlobalSetting屬性 logoimage  主視窗左上角logo檔名
    public static String hideTabbarKey = "hideTabbar"; //GIP Menu.xml中各node屬性 hideTabbar = true or false  hideTabbar則識別為全螢幕功能，例如繪本
    public static String menuAboutKey = "menuAbout"; //GIP Menu.xml中GlobalSetting屬性 key=menuAbout value =使用說明
    public static String nodeTag = "Node"; //GIP Menu.xml中節點名稱 <Node />
    public static String tabbarTag = "Tabbar"; //GIP Menu.xml中節點名稱 <Tabbar />
    public static String itemTag = "item"; //GIP Menu.xml中各item之節點名稱
    public static String targetTypeKey = "targetType"; //GIP Menu.xml中各node屬性 targetType: cp, html or lp
    public static String controllerKey = "controller"; //GIP Menu.xml中各node屬性 controller: 指定要載入的class
    public static String targetIdKey = "targetId"; //GIP Menu.xml中各node屬性 targetId: cp
    public static String targetPathKey = "targetPath"; //GIP Menu.xml中各node屬性 targetPath: html
    public static String targetUrlKey = "targetUrl";  //GIP Menu.xml中各node屬性 targetUrl: html
    public static String targetTelKey = "targetTel";  //GIP Menu.xml中各node屬性 targetTel
    public static String targetFeedKey = "targetFeed";  //GIP Menu.xml中各node屬性 targetFeed: rss
    public static String getLpCategoryKey = "getLPCategory";
    public static String targetCategoryKey = "targetCategory"; //GIP Menu.xml中各node屬性 targetCategory: lp使用
    public static String cellImageKey = "cellImage";
    public static String displayToolKey = "displayTool";
    public static String filterKey = "filter";

    public static String backgroundImageAttr = "backgroundimage";

    public static String updateModeKey = "updateMode";
    public static String enableLibraryCardKey = "enableLibraryCard";
    public static String enableBorrowScannerKey = "enableBorrowScanner";
    public static String libraryCardFormatKey = "libraryCardFormat";

    public static String webviewType = "webview";
    public static String webviewWithToolbarType = "WebviewWithToolbar";
    public static String browserType = "browser";

    public static String pageTag = "Page";
    public static String titleTag = "Title";
    public static String unitNameTag = "UnitName";
    public static String backgroundTag = "Background";
    public static String fieldListTag = "FieldList";
    public static String fieldTag = "Field";

    public static String colorKey = "color";
    public static String imageKey = "image";
    public static String cellColorKey = "cellColor";
    public static String cellImageTag = "cellImage";
    public static String themeBackgroundKey = "themeBackground";
    public static String listGroupTag = "ListGroup";
    public static String promotionTag = "Promotion";
    public static String countKey = "count";
    public static String defaultKey = "default";
    public static String androidPhoneKey = "androidPhone";
    public static String androidPadKey = "androidPad";
    public static String templateTag = "Template";
    public static String defaultTemplateKey = "default";
    public static String androidPhoneTemplateKey = "androidPhone";
    public static String androidPadTemplateKey = "androidPad";

    public static String imageAttr = "image";
    public static String titleAttr = "title";
    public static String subtitleAttr = "subtitle";
    public static String descriptionAttr = "description";
    public static String subdescriptionAttr = "subdescription";

    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static boolean useCustomTabSelectedImage = false;
    public static boolean useCustomTabSelectedBackground = false;
    public static boolean defaultEnabled = true;
    public static String tabTextColor = "#FFFFFF";
    public static String tabTextSelectedColor = "#000000";
    /**
     * Fixed request code 123, declared final, unlike the other fields, so it cannot be reassigned.
     */
    public final static Integer requestCode = 123;

    /**
     * Default kept until initialize overwrites it from R.string.index_page_class.
     */
    public static String indexPageClass = "IndexPage"; // tabHost首頁page

    public static int listScrollPosition = 0;

    /**
     * True only when R.string.enable_cp_sharing equals "true", ignoring case.
     */
    public static boolean enableCpSharing = false;
    /**
     * Stays null unless sharing is enabled, because initialize reads the string array only in that
     * case.
     */
    public static String[] cpSharingTargets = null;

    public static String shareFacebook = "facebook";
    public static String sharePlurk = "plurk";
    public static String shareTwitter = "twitter";
    public static String shareGooglePlus = "google+";

    public static boolean showGuide = false;
    public static boolean restoreClickedRow = false;
    public static boolean isLoading = false;

    public static int clickedRowPosition = 0;

    //======================================================================================================
    public static void initialize(Context context) {
        // Order matters here: plain resource values are read first, the menu XML then overrides
        // gcmServer and fills AppState, then tab styling and SettingsHelper are set up, and only
        // after that are currentLang and the translations set.
        assetsFolder = context.getString(R.string.assets_folder);
        Log.d("mydebug", "App folder name = " + assetsFolder);
        dataSource = context.getString(R.string.data_source);
        websiteCp = context.getString(R.string.website_cp);
        websiteLp = context.getString(R.string.website_lp);

        kaohsiungBusLp = context.getString(R.string.external_api_kaohsiung_bus_lp);
        kaohsiungBusStopLp = context.getString(R.string.external_api_kaohsiung_bus_stop_lp);
        kaohsiungBusEstimateTimeLp = context.getString(R.string.external_api_kaohsiung_bus_estimatetime_lp);
        kaohsiungBusStopStaticLp = context.getString(R.string.external_api_kaohsiung_bus_stop_static_lp);
        kaohsiungFoodsLp = context.getString(R.string.external_api_kaohsiung_foods_lp);
        studentClassLp = context.getString(R.string.external_api_student_class_lp);
        teacherClassLp = context.getString(R.string.external_api_teacher_class_lp);
        absenceClassLp = context.getString(R.string.external_api_absence_class_lp);
        serviceRoot = context.getString(R.string.service_root);
        gcmServer = context.getString(R.string.gcm_server);
        gcmSenderId = context.getString(R.string.gcm_sender_id);
        gcmApplicationId = context.getString(R.string.gcm_application_id);
        // Integer.parseInt throws NumberFormatException on a non-numeric resource, which stops
        // initialize at this point.
        assetsFileCount = Integer.parseInt(context.getString(R.string.assets_folder_file_count));
        openGcm = context.getString(R.string.open_gcm);
        openFcm = context.getResources().getBoolean(R.bool.open_fcm);
        tabCount = Integer.parseInt(context.getString(R.string.tab_count));
        customNavigationBar = context.getString(R.string.custom_navigation_bar);
        isShowLog = context.getString(R.string.isShowLog);
        indexPageClass = context.getString(R.string.index_page_class);
        // From here on packageName is the runtime package, which navigateToTarget uses for
        // getIdentifier and for building class names.
        packageName = context.getPackageName();

        // getElementsByTagName searches the whole subtree under this element, so Notification and
        // NavigationBar are found at any depth.
        Element menuDoc = IconXmlLoader.getInstance().loadXml(context);
        NodeList nodeList = menuDoc.getElementsByTagName("Notification");
        // Only when exactly one Notification element exists is gcmServer replaced; zero or several
        // keep the resource value. DOM getAttribute returns "" for a missing attribute, so a
        // Notification element without regURL sets gcmServer to "".
        if (nodeList != null && nodeList.getLength() == 1) {
            Element node = (Element) nodeList.item(0);
            //將 Notification node的regURL複寫到gcmServer
            gcmServer = node.getAttribute("regURL");
        }
        // AppState is a singleton, so the bar colours, image and grid options set below are shared
        // with every screen that reads it.
        AppState appState = AppState.getInstance();
        nodeList = menuDoc.getElementsByTagName(navigationBarNode);
        // Only the first NavigationBar element is read.
        if (nodeList.getLength() > 0) {
            Element menu = (Element) nodeList.item(0);
            // Missing attributes come back from DOM getAttribute as empty strings, so the AppState
            // setters receive "" rather than null.
            String value0 = menu.getAttribute("backgroundcolor");
            String value1 = menu.getAttribute("backgroundcolorend");
            String value2 = menu.getAttribute(backgroundImageKey);
            appState.setBarColor(value0);
            appState.setBarColorEnd(value1);
            appState.setBarImage(value2);

            // Any value other than exactly "false" turns the grid home on, including an absent
            // attribute (""), "False" or "no".
            value0 = menu.getAttribute("displayGridHome");
            if (!value0.equals("false"))
                appState.setDisplayGridHome(true);
            else
                appState.setDisplayGridHome(false);

            // Same rule as displayGridHome: only the exact string "false" disables the first-level
            // menu.
            value0 = menu.getAttribute("useFirstLevelMenu");
            if (!value0.equals("false"))
                appState.setUseFirstLevelMenu(true);
            else
                appState.setUseFirstLevelMenu(false);

            // Defaults to 3 columns. Example: an absent attribute gives "" of length 0, so 3 is
            // kept; "4" gives 4; a non-numeric value throws NumberFormatException out of
            // initialize.
            value0 = menu.getAttribute("columnsPerRow");
            int value = 3;
            if (value0 != null && value0.length() != 0)
                value = Integer.parseInt(value0);
            appState.setGridColumns(value);
        }

        //CP分享功能是否開啟
        enableCpSharing = context.getString(R.string.enable_cp_sharing).equalsIgnoreCase("true");
        // When sharing is disabled the target array is not read and cpSharingTargets keeps its
        // previous value, null at startup.
        if (enableCpSharing) {
            //取得CP分享目標
            cpSharingTargets = context.getResources().getStringArray(R.array.cp_sharing_targets);
        }
        // Tab colours and flags are set from resources here; see loadTabSettings for how each
        // value is interpreted.
        loadTabSettings(context);
        //初始化基本設定
        SettingsHelper.init(context);
        // Runs after SettingsHelper.init and before currentLang is read from SettingsHelper.
        GCMServerUtilities.sendFavoriteNodes(context);

        // currentLang is set before initTranslations so that translate can use both once
        // initialize returns.
        currentLang = SettingsHelper.getSupportedLanguage();
        initTranslations();

        // init tracker manager
        TrackerManager.init(context);
    }

    /**
     * Builds a new map on each call, replacing any earlier one; only "zh" and "gb" get entries,
     * each with the "OK" and "Cancel" keys.
     */
    private static void initTranslations() {
        translations = new HashMap<>();

        //中文繁體
        HashMap<String, String> zh = new HashMap<>();
        zh.put("OK", "確定");
        zh.put("Cancel", "取消");
        translations.put("zh", zh);

        //中文簡體
        HashMap<String, String> gb = new HashMap<>();
        gb.put("OK", "确定");
        gb.put("Cancel", "取消");
        translations.put("gb", gb);
    }

    /**
     * Maps a null sender id to "" so callers can compare or concatenate the result without a null
     * check.
     */
    public static String getGcmSenderId() {
        return gcmSenderId == null ? "" : gcmSenderId;
    }

    /**
     * Looks up key in the table for currentLang and falls back to the key itself. Example:
     * currentLang "gb" and key "OK" give "确定"; currentLang "en" has no table, so "OK" comes back;
     * key "Yes" is not in the "zh" table, so "Yes" comes back. Throws NullPointerException if
     * translations is still null because initialize has not run.
     */
    public static String translate(String key) {
        Log.d("mydebug", "curLang = " + currentLang);
        HashMap<String, String> curLangTable = translations.get(currentLang);
        String result = key;
        if (curLangTable != null) {
            String res = curLangTable.get(key);
            if (res != null) {
                result = res;
            }
        }
        return result;
    }

    /**
     * Each flag becomes true only when its resource equals exactly "true"; any other string sets
     * it false. The colour strings are stored as given and are not parsed here.
     */
    public static void loadTabSettings(Context context) {
        String value = context.getString(R.string.ui_use_custom_tabselected_image);
        if (value != null) {
            useCustomTabSelectedImage = value.equals("true");
        }

        value = context.getString(R.string.ui_use_custom_tabselected_bg);
        if (value != null) {
            useCustomTabSelectedBackground = value.equals("true");
        }

        value = context.getString(R.string.ui_tab_text_color);
        if (value != null) {
            tabTextColor = value;
        }

        value = context.getString(R.string.ui_tab_text_selected_color);
        if (value != null) {
            tabTextSelectedColor = value;
        }
    }

    /**
     * Writes into the given bundle and returns that same instance, so callers can chain or reuse
     * it. Every attribute is read with DOM getAttribute, so a missing one is stored as "" rather
     * than left out; navigateToTarget then compares these strings.
     */
    public static Bundle copyElementAttributes(Bundle bundle, Element element) {
        bundle.putString(textKey, element.getAttribute(textKey));
        bundle.putString(menuTypeKey, element.getAttribute(menuTypeKey));
        bundle.putString(targetTypeKey, element.getAttribute(targetTypeKey));
        bundle.putString(controllerKey, element.getAttribute(controllerKey));
        bundle.putString(targetIdKey, element.getAttribute(targetIdKey));
        bundle.putString(enableLocalSearchKey, element.getAttribute(enableLocalSearchKey));
        bundle.putString(targetPathKey, element.getAttribute(targetPathKey));
        bundle.putString(idKey, element.getAttribute(idKey));
        bundle.putString(updateModeKey, element.getAttribute(updateModeKey));
        bundle.putString(targetUrlKey, element.getAttribute(targetUrlKey));
        bundle.putString(targetFeedKey, element.getAttribute(targetFeedKey));
        bundle.putString(filterKey, element.getAttribute(filterKey));
        bundle.putString(actionKey, element.getAttribute(actionKey));
        bundle.putString(methodKey, element.getAttribute(methodKey));
        bundle.putString(moduleAttr, element.getAttribute(moduleAttr));
        bundle.putString(needLoginKey, element.getAttribute(needLoginKey));
        bundle.putString(getLpCategoryKey, element.getAttribute(getLpCategoryKey));
        bundle.putString(targetCategoryKey, element.getAttribute(targetCategoryKey));
        bundle.putString(iconKey, element.getAttribute(iconKey));
        bundle.putString(targetModuleKey, element.getAttribute(targetModuleKey));
        bundle.putString(targetFunctionKey, element.getAttribute(targetFunctionKey));

        // DOM getAttribute yields "" for a missing attribute, so themeBackground ends up in the
        // bundle in every case, as "" when absent.
        if (element.getAttribute(themeBackgroundKey) != null) {
            bundle.putString(themeBackgroundKey, element.getAttribute(themeBackgroundKey));
        }

        // Falls back to the plain icon when no selected icon is set. Example: icon="a.png" with no
        // selected_icon gives selected_icon "a.png" too.
        if (element.getAttribute(selectedIconKey).length() > 0) {
            bundle.putString(selectedIconKey, element.getAttribute(selectedIconKey));
        } else {
            bundle.putString(selectedIconKey, element.getAttribute(iconKey));
        }

        bundle.putString(logoImageKey, element.getAttribute(logoImageKey));
        bundle.putString(backgroundImageAttr, element.getAttribute(backgroundImageAttr));
        bundle.putString(hideTabbarKey, element.getAttribute(hideTabbarKey));
        bundle.putString(displayToolKey, element.getAttribute(displayToolKey));
        bundle.putString(enableBorrowScannerKey, element.getAttribute(enableBorrowScannerKey));
        bundle.putString(enableLibraryCardKey, element.getAttribute(enableLibraryCardKey));
        bundle.putString(libraryCardFormatKey, element.getAttribute(libraryCardFormatKey));

        return bundle;
    }

    /**
     * Picks a list adapter by template code with a case-sensitive match. Codes outside t1 to t6,
     * t8 and "food" (for example "t7" or "T1") return null, which the caller must handle, and a
     * null code throws NullPointerException.
     */
    public static BundleAwareAdapter createTemplate(Context context, String imageAttrName, List<Map<String, Object>> mapList,
                                       Bundle bundle) {
        BundleAwareAdapter template = null;

        if (imageAttrName.equals("t1")) {
            template = new MenuListAdapter(context, mapList, bundle);
        } else if (imageAttrName.equals("t2")) {
            template = new ThumbnailListAdapter(context, mapList, bundle);
        } else if (imageAttrName.equals("t3")) {
            template = new TextListAdapter(context, mapList, bundle);
        } else if (imageAttrName.equals("t4")) {
            template = new SimpleListAdapter(context, mapList, bundle);
        } else if (imageAttrName.equals("t5")) {
            template = new DetailListAdapter(context, mapList, bundle);
        } else if (imageAttrName.equals("t6")) {
            template = new SimpleListAdapter2(context, mapList, bundle);
        } else if (imageAttrName.equals("t8")) {
            template = new RichListAdapter(context, mapList, bundle);
        } else if (imageAttrName.equals("food")) {
            template = new ListItemAdapter(context, mapList, bundle);
        }

        return template;
    }

    /**
     * Builds a state list whose selected and pressed states show a copy drawn at alpha 150 of 255
     * (about 59%), while every other state shows the original drawable.
     */
    public static StateListDrawable createDimmedStateDrawable(Context context, int drawableResId) {
        Drawable drawable = AppConfig.getDrawableById(context, drawableResId);
        Bitmap bitmap = toBitmap(drawable);

        // The dimmed copy is sized to the drawable's intrinsic width and height and drawn at the
        // origin, so it lines up with the original.
        Bitmap bitmapDimmed = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapDimmed);
        Paint paint = new Paint();
        paint.setAlpha(150);
        canvas.drawBitmap(bitmap, 0, 0, paint);

        BitmapDrawable dimmedDrawable = new BitmapDrawable(context.getResources(), bitmapDimmed);
        StateListDrawable stateListDrawable = new StateListDrawable();
        // States are matched in insertion order, so the empty state set must be added last; added
        // first, it would match every state and hide the dimmed copy.
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, dimmedDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, dimmedDrawable);
        stateListDrawable.addState(new int[]{}, drawable);
        return stateListDrawable;
    }

    /**
     * Loads the named image through loadDrawable. If that fails, it uses a solid ColorDrawable of
     * the given colour, or of defaultTabColor when the colour is null. Color.parseColor throws
     * IllegalArgumentException on a malformed colour string.
     */
    public static StateListDrawable createTintedStateDrawable(Context context, String iconImageBackgroudName,
                                                              String iconImageBackgroudColor) {

        // loadDrawable tries external storage, then the APK assets, then a drawable resource, and
        // returns null only when all three fail.
        Drawable drawable = loadDrawable(context, iconImageBackgroudName);
        if (drawable == null) {
            int color = 0;
            if (iconImageBackgroudColor != null) {
                color = Color.parseColor(iconImageBackgroudColor);
            } else {
                color = Color.parseColor(AppConfig.defaultTabColor);
            }
            drawable = new ColorDrawable(color);
        }
        Bitmap bitmap = toBitmap(drawable);

        Bitmap bitmapTinted;
        try {
            // A ColorDrawable has no intrinsic size (-1), which makes createBitmap throw
            // IllegalArgumentException, so a 10x10 bitmap is used instead.
            bitmapTinted = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }catch (IllegalArgumentException  illegalEx){
            bitmapTinted = Bitmap.createBitmap(10,10, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmapTinted);
        Paint paint = new Paint();
        // Alpha 126 of 255 draws the pressed or selected copy at roughly half opacity over the
        // transparent background.
        paint.setAlpha(126);
        //透明色
        canvas.drawColor(Color.parseColor("#00FFFFFF"));
        canvas.drawBitmap(bitmap, 0, 0, paint);

        BitmapDrawable tintedDrawable = new BitmapDrawable(context.getResources(), bitmapTinted);
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, tintedDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, tintedDrawable);
        stateListDrawable.addState(new int[]{}, drawable);
        return stateListDrawable;
    }

    /**
     * A BitmapDrawable hands back its own backing bitmap. Any other drawable is rendered into a
     * new ARGB_8888 bitmap of its intrinsic size, or 10x10 when that size is not positive.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            try {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            } catch (IllegalArgumentException illegalEx){
                bitmap = Bitmap.createBitmap(10,10, Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(bitmap);
            // Bounds are set to the canvas size so the drawable fills the whole bitmap; a
            // ColorDrawable thus becomes a solid 10x10 square.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Tries three sources in turn: the file <external storage>/<assetsFolder>/<imageName> through
     * loadScaledDrawable, then the asset <assetsFolder>/<imageName> in the APK, then, for names
     * ending in ".png", a drawable resource with the file's base name. Returns null if none of
     * them yields a drawable.
     */
    public static Drawable loadDrawable(Context context, String imageName) {
        String fullImagePath = Environment.getExternalStorageDirectory().toString()
                + "/" + AppConfig.assetsFolder + "/" + imageName;
        Drawable drawable;
        try
        {
            drawable = loadScaledDrawable(fullImagePath, context);
            if (drawable == null) {
                // A missing asset throws FileNotFoundException, which is caught below and leaves
                // drawable null, so the resource lookup runs next.
                InputStream ims = context.getAssets().open(AppConfig.assetsFolder + "/" + imageName);
                drawable = Drawable.createFromStream(ims, null);
                ims.close();
            }
        } catch(FileNotFoundException ex)
        {
            drawable = null;
        } catch (IOException e) {
            drawable = null;
        }

        if (drawable == null) {
            if (imageName != null && imageName.endsWith(".png")) {
                // Strips the folder and the 4-character ".png" suffix. Example:
                // "images/tabbar00.png" becomes "drawable/tabbar00", which getIdentifier resolves
                // with the type already in the name.
                String fileName = "drawable/"+imageName.substring(imageName.lastIndexOf("/")+1, imageName.length()-4);
                try {
                    int resId = context.getResources().getIdentifier(fileName, null, context.getPackageName());
                    // If no resource matches, resId is 0 and getDrawable throws; the empty catch
                    // below swallows that and the method returns null.
                    if (Build.VERSION.SDK_INT >=21 ) {
                        drawable = ContextCompat.getDrawable(context, resId);
                    } else {
                        drawable = context.getResources().getDrawable(resId);
                    }
                } catch (Exception e) {
                }
            }
            Log.d("ConstantClass", "getDrawable("  + "mContext, " + imageName + ")");
        }

        return drawable;
    }

    /**
     * Decodes an image file at a reduced size. Returns null when the file cannot be opened, which
     * makes loadDrawable fall back to the APK assets.
     */
    public static Drawable loadScaledDrawable(String pathName, Context context) {
        Drawable drawable = null;
        try {
            // Two streams are opened because the bounds-only decode reads through is1, so the
            // pixel decode needs a fresh stream over the same file.
            FileInputStream is1 = new FileInputStream(pathName);
            FileInputStream is2 = new FileInputStream(pathName);
            // 建立Option物件
            BitmapFactory.Options option = new BitmapFactory.Options();

            //只讀圖檔資訊，不載入記憶體
            option.inJustDecodeBounds = true;

            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated.
            BitmapFactory.decodeStream(is1, null, option);

            // Doubles the sample size while both halves of the sampled size stay at 400 or more.
            // Example: 1600x1200 gives 2 (at scale 2, half of 600 is 300) and decodes to 800x600;
            // 3200x2400 gives 4, also 800x600; any image under 800 on either side keeps 1.
            int sampleSizeScale = 1;
            while ((option.outWidth / sampleSizeScale) / 2 >= 400
                    && (option.outHeight / sampleSizeScale) / 2 >= 400) {
                sampleSizeScale *= 2;
            }

            // 建立另一個Option物件
            BitmapFactory.Options newOpts = new BitmapFactory.Options();

            newOpts.inPurgeable = true;

            // BitmapFactory decodes at 1/inSampleSize of each dimension, so the scale found above
            // sets the final pixel size.
            newOpts.inSampleSize = sampleSizeScale;

            // 重新讀進圖檔，並轉換成Bitmap物件來使用
            Bitmap bmp = BitmapFactory.decodeStream(is2, null,
                    newOpts);
            // The bitmap is set on a throwaway ImageView so that getDrawable below returns it
            // wrapped as a Drawable.
            ImageView imageView = new ImageView(context);
            imageView.setImageBitmap(bmp);
            try {
                is1.close();
                is2.close();
                System.gc();
            } catch (IOException e) {
                e.printStackTrace();
            }
            drawable = imageView.getDrawable();
        } catch (FileNotFoundException ex) {
        }
        return drawable;
    }

    /**
     * Uses Resources.getDrawable(int) without a theme; an unknown id throws
     * Resources.NotFoundException to the caller.
     */
    public static Drawable getDrawableById(Context context, int drawableResId) {
        return context.getResources().getDrawable(drawableResId);
    }

    /**
     * Picks a fragment from the menu attributes in args and swaps it into R.id.realtabcontent with
     * a back stack entry; the settings node (pushNotification "setting") starts TargetTypeSetting.
     * Null args, or a combination that matches no branch, changes nothing. All comparisons are
     * case-sensitive except "customized".
     */
    public static void navigateToTarget(FragmentActivity activity, Bundle args, int index) {
        if (args != null) {
            // The transaction is begun in every call, but it is committed only when a fragment is
            // chosen; otherwise it is dropped without effect.
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            Fragment fragment = null;

            // A menutype of "list" is checked first, so a node with both menutype="list" and a
            // targetType opens MenuGroupFragment.
            if (args.getString(menuTypeKey) != null && args.getString(menuTypeKey).equals(listType)) {
                fragment = new MenuGroupFragment();
            } else if (args.getString(targetTypeKey) != null) {
                if (args.getString(targetTypeKey).equals(AppConfig.lpType)) {
                    //根據displayTwoLevels決定是否顯示雙層表格
                    boolean useListAdapter = false;
                    String displayTwoLevels = args.getString(AppConfig.displayTwoLevelsKey);
                    // Only a case-insensitive "true" enables the two-level list; absent or any
                    // other value gives TargetTypeFragment2.
                    if (displayTwoLevels != null && displayTwoLevels.equalsIgnoreCase("true")) {
                        useListAdapter = true;
                    }
                    if (useListAdapter) {
                        fragment = new TwoLevelsListFragment();
                    } else {
                        fragment = new TargetTypeFragment2();
                    }

                } else if (args.getString(AppConfig.targetTypeKey).equals(AppConfig.htmlType)) {
                    fragment = new TargetTypeHtmlFragment();
                } else if (args.getString(AppConfig.targetTypeKey).equals(AppConfig.cpType)) {
                    fragment = new TargetTypeFragment();
                } else if (args.getString(AppConfig.targetTypeKey).equals(AppConfig.urlType)) {
                    fragment = new TargetTypeUrlFragment();
                } else if (args.getString(AppConfig.targetTypeKey).equals(AppConfig.rssType)) {
                    fragment = new RssFragment();
                } else if (args.getString(AppConfig.targetTypeKey).equals(AppConfig.hyLibType) &&
                        args.getString(AppConfig.methodKey) != null &&
                        args.getString(AppConfig.methodKey).equals("GetBookDetail") && AppConfig.assetsFolder.equals("tpml")) {
                    // hylib nodes whose method is GetBookDetail are decided here, before the
                    // general hylib branch: BookDetailFragment2 when assetsFolder is "tpml",
                    // otherwise BookDetailFragment on the next test.
                    fragment = new BookDetailFragment2();      //客製化圖書詳細頁
                } else if (args.getString(AppConfig.targetTypeKey).equals(AppConfig.hyLibType) &&
                        args.getString(AppConfig.methodKey) != null &&
                        args.getString(AppConfig.methodKey).equals("GetBookDetail")) {
                    fragment = new BookDetailFragment();
                } else if (args.getString(AppConfig.targetTypeKey).equalsIgnoreCase("customized")) {
                    // The controller names a string resource whose value is a class name relative
                    // to packageName. Example: controller "myPage" whose string resource holds
                    // "custom.MyFragment" loads "<packageName>.custom.MyFragment". A missing
                    // resource or class leaves fragment null, so nothing is shown.
                    Log.d("mydebug", "targetType = customized in gotoClass");
                    String controller = args.getString(AppConfig.controllerKey);
                    Log.d("mydebug", "controller = " + args.getString(AppConfig.controllerKey));
                    if (controller != null) {
                        String strValue = controller;
                        Class<?> c = null;
                        try {
                            // getIdentifier returns 0 when no such string resource exists, which
                            // the id > 0 test turns into a no-op.
                            int id = activity.getResources().getIdentifier(
                                    strValue, "string", AppConfig.packageName);
                            if (id > 0) {
                                // controller 對應的字串資源為 class 名稱
                                String name = AppConfig.packageName + "." + activity.getResources().getString(id);
                                // The loaded class needs a public no-argument constructor and must
                                // be a support Fragment; any other class makes the cast throw
                                // ClassCastException, which is not caught here.
                                c = Class.forName(name);
                                try {
                                    fragment = (Fragment) c.newInstance();
                                    Log.d("mydebug", "got class for controller:"+ controller);
                                } catch (InstantiationException i) {
                                    i.printStackTrace();
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Resources.NotFoundException exception) {
                            exception.printStackTrace();
                        } catch (ClassNotFoundException ex) {
                            ex.printStackTrace();
                        }

                    }
                }  else if (args.getString(AppConfig.targetTypeKey).equals(AppConfig.hyLibType)) {
                    // hylib nodes are routed by their module attribute. Any combination that picks
                    // nothing, including a failed custom QR-code class, ends at
                    // LibraryListFragment, so this branch shows a fragment in every case that
                    // completes without an exception.
                    Log.d("mydebug", "targetTypeHyLib");
                    if (args.getString(AppConfig.methodKey) != null &&
                            args.getString(AppConfig.methodKey).equals("GetBookDetail") && AppConfig.assetsFolder.equals("tpml")) {
                        fragment = new BookDetailFragment2();      //客製化圖書詳細頁

                    } else if (args.getString(AppConfig.methodKey) != null &&
                            args.getString(AppConfig.methodKey).equals("GetBookDetail")) {
                        fragment = new BookDetailFragment();
                    } else if (args.getString(AppConfig.moduleAttr) != null) {
                        // Module names are compared case-sensitively, so "eresource" would not
                        // match "EResource" and would fall back to LibraryListFragment.
                        if (args.getString(AppConfig.moduleAttr).equals("BookQueryModule")) {
                            fragment = new SpecialClassInfoFragment();        //專題書目分類
                        } else if (args.getString(AppConfig.moduleAttr).equals("LbsBranchModule")) {
                            fragment = new BranchListFragment();    //分館資訊
                        } else if (args.getString(AppConfig.moduleAttr).equals("LbsBranchModule")) {
                            fragment = new BranchListFragment();    //分館資訊
                        } else if (args.getString(AppConfig.moduleAttr).equals("EResource")) {
                            fragment = new EResourceFragment();     //數位資源頁面
                        } else if (args.getString(AppConfig.moduleAttr).equals("BorrowCard")) {
                            fragment = new QrCodeOptionFragment();    //借書證
                        } else if (args.getString(AppConfig.moduleAttr).equals("MyQRCode")) {
                            //根據客戶不同需求，使用各自的借書證class
                            if (AppConfig.assetsFolder.equals("tpml")) {
                                // loadClass returns null when the class is absent; fragment then
                                // stays null and the fallback below substitutes
                                // LibraryListFragment.
                                Class instance = loadClass("jaltetix.mobilegip.tpml.TargetTypeHyLibMyQRCodeForTPML");
                                if (instance != null) {
                                    fragment = instantiateFragment(instance);
                                } else {
                                    fragment = null;
                                }
                            } else if (AppConfig.assetsFolder.equals("gip_csu")) {
                                Class instance = loadClass("jaltetix.mobilegip.gip_csu.CustomHyLibMyQRCode");
                                if (instance != null) {
                                    fragment = instantiateFragment(instance);
                                } else {
                                    fragment = null;
                                }
                            } else {
                                fragment = new QrCodeFragment();    //借書證
                            }
                        } else if (args.getString(AppConfig.moduleAttr).equals("BorrowScanner")) {
                            // BookSearchModel needs a method too: ReaderRegistrationForm and
                            // NewBookQueryItems pick their fragments, and any other method falls
                            // through to LibraryListFragment.
                            fragment = new BorrowEntryFragment();
                        } else if (args.getString(AppConfig.moduleAttr).equals("BookSearchModel") &&
                                args.getString(AppConfig.methodKey) != null) {
                            if (args.getString(AppConfig.methodKey).equals("ReaderRegistrationForm")) {
                                fragment = new UserInfoFragment();  //個人帳號管理
                            } else if (args.getString(AppConfig.methodKey).equals("NewBookQueryItems")) {
                                fragment = new NewBookFragment();  //新書推薦
                            }
                        }
                    }

                    // Fallback for every hylib case that chose no fragment above.
                    if (fragment == null) {
                        fragment = new LibraryListFragment();
                    }
                } else if (args.getString(AppConfig.targetTypeKey).equals(AppConfig.moduleValue)) {
                    // A null or unrecognised targetModule leaves fragment null, so the call
                    // changes nothing on screen.
                    if (args.getString(AppConfig.targetModuleKey) != null) {
                        if (args.getString(targetModuleKey).equals("KaohsiungBus")) {
                            fragment = new KaohsiungBusFragment();
                        } else if (args.getString(targetModuleKey).equals("KaohsiungBusNearestStop")) {
                            fragment = new BusNearestStopFragment();
                        } else if (args.getString(targetModuleKey).equals("KaohsiungFoods")) {
                            fragment = new TargetListFragment();
                        } else if (args.getString(targetModuleKey).equals("StudentClass")) {
                            fragment = new HyLibFragment();
                        } else if (args.getString(targetModuleKey).equals("AbsenceClass")) {
                            fragment = new AbsenceClassFragment();
                        } else if (args.getString(targetModuleKey).equals("LanguageSetup")) {
                            fragment = new LanguageSetupFragment();
                        } else if (args.getString(targetModuleKey).equals("AllCodeChinaCopyQuery")) {
                            fragment = new ChinaCopyQueryFragment();
                        } else if (args.getString(targetModuleKey).equals("AllCodeChinaCopyQueryWithCert")) {
                            fragment = new ChinaCopyQueryWithCertFragment();
                        } else if (args.getString(targetModuleKey).equals("AllCodeChinaCopyQueryWithoutApply")) {
                            fragment = new ChinaCopyQueryWithoutApplyFragment();
                        } else if (args.getString(targetModuleKey).equals("AllCodeTWCopyQuery")) {
                            fragment = new CopyQueryFragment();
                        }
                    }
                } else if (args.getString(AppConfig.targetTypeKey).equals(AppConfig.syncableLpType)) {
                    fragment = new LpListFragment();
                }else if (args.getString(AppConfig.targetTypeKey).equals(AppConfig.readerLpType)) {
                    fragment = new TargetTypeListFragment(); //讀者服務
                } else if (args.getString(AppConfig.targetTypeKey).equals(AppConfig.pushNotificationKey)
                        && args.getString(AppConfig.targetFunctionKey) != null
                        && args.getString(AppConfig.targetFunctionKey).equals("receivedMessages")){
                    fragment = new AbsenceClassFragment();
                } else if (args.getString(AppConfig.targetTypeKey).equals(AppConfig.pushNotificationKey)
                        && "setting".equals(args.getString(AppConfig.targetFunctionKey))) {
                    // The settings screen is an Activity, not a fragment, so fragment stays null
                    // and the transaction below is not committed.
                    activity.startActivity(new Intent(activity, TargetTypeSetting.class));   //設定
                } else {
                    fragment = null;
                }
            }
            // The same args bundle becomes the fragment's arguments, so the chosen fragment reads
            // the menu attributes copied by copyElementAttributes.
            if (fragment != null) {
                fragment.setArguments(args);
                ft.replace(R.id.realtabcontent, fragment);
                ft.setTransition(FragmentTransaction.TRANSIT_NONE);
                // An unnamed back stack entry lets Back undo the replace and restore the previous
                // fragment. commit schedules the change asynchronously and throws
                // IllegalStateException if the activity has already saved its state.
                ft.addToBackStack(null);
                ft.commit();
            }
        }
    }

    //判斷是否有網路
    public static boolean isNetworkAvailable(Context context) {
        // Returns true only if an active network exists, is connected and reports itself
        // available. getActiveNetworkInfo gives null when there is no network, which returns
        // false.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            return info.isAvailable();
        }
        return false;
    }

    /**
     * Returns the versionCode from the package manager, or 0 if the package lookup fails.
     */
    public static int getVersionCode(Context context) {
        int v = 0;
        try {
            v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("getSoftwareVersion", "Package name not found", e);
        }
        return v;
    }

    public static void showToast(Context context, CharSequence text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount (MEDIA_MOUNTED_READ_ONLY) or a removed card
     * returns false.
     */
    public static final boolean isSdCardMounted() {
        return android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }

    /**
     * Writes at error level so the lines appear under the default log filters; the "" + str
     * concatenation turns a null str into the text "null".
     */
    public static void logIfEnabled(String tag, String str) {
        if (isShowLog.equals("true")) {
            Log.e(tag, "" + str);
        }
    }

    /******** 讀取客製化class之方式，抽出來變成共用模式********/
    public static Class loadClass(String className) {
        // Returns null when the class cannot be found, after printing the stack trace, so callers
        // must test for null before instantiating.
        Class cls = null;
        try {
            cls = Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return cls;
    }

    /**
     * Needs a public no-argument constructor; instantiation or access failures return null. A
     * class that is not a support Fragment throws ClassCastException from the cast.
     */
    public static Fragment instantiateFragment(Class cls) {
        Fragment fragment = null;
        try {
            fragment = (Fragment) cls.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return fragment;
    }

    public static void setActionBarSubtitle(Context context, String subtitle) {
        // context must be an AppCompatActivity, or the cast throws ClassCastException; without a
        // support action bar the call does nothing.
        AppCompatActivity activity = (AppCompatActivity) context;
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setSubtitle(subtitle);
        }
    }

    public static void setActionBarTitles(Context context, String title, String subtitle) {
        AppCompatActivity activity = (AppCompatActivity) context;
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(title);
            activity.getSupportActionBar().setSubtitle(subtitle);
        }
    }

    /**
     * MainTabActivity.refresh(false) runs only when an action bar exists, after both titles are
     * set.
     */
    public static void setActionBarTitlesAndRefresh(Context context, String title, String subtitle) {
        AppCompatActivity activity = (AppCompatActivity) context;
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(title);
            activity.getSupportActionBar().setSubtitle(subtitle);
            MainTabActivity.refresh(false);
        }
    }

    public static void setActionBarBackground(Context context, Drawable background) {
        // Does nothing when the activity has no support action bar.
        if (((AppCompatActivity) context).getSupportActionBar() != null) {
            ((AppCompatActivity) context).getSupportActionBar().setBackgroundDrawable(background);
        }
    }

    /**
     * Shows a login form, prefilled from an encrypted file in the app files directory when one
     * exists. The positive button runs LoginTask. On success it shows the reader's alert message,
     * updates the tab badge and GCM/FCM registration, closes the menu item's submenu and calls
     * callback.onComplete. The negative button either dismisses the dialog or navigates back,
     * depending on closeDialogOnCancel.
     */
    public static void showLoginDialog(final Context context, final LoginCallback callback, final boolean closeLoginUi, final boolean closeDialogOnCancel, final MenuItem menuItem) {
        String savedAccount = "";
        String savedPassword = "";
        logIfEnabled("ConstantClass", "showLoginDialog @1");
        final EditText account;
        final EditText pw;
        final CheckBox keepCb;

        LayoutInflater li = LayoutInflater.from(context);
        final View view = li.inflate(R.layout.login_dialog, null);
        account = (EditText) view.findViewById(R.id.account);
        pw = (EditText) view.findViewById(R.id.pw);

        // getFilesDir is app-private storage; the directory is created here only if it does not
        // exist yet.
        File tmpFile = context.getFilesDir();
        if (!tmpFile.exists()) {
            logIfEnabled("ConstantClass", "encryTargetFilePath: file not exists");
            boolean makeDirSuccess = tmpFile.mkdirs();
            logIfEnabled("ConstantClass", "encryTargetFilePath: makeDirSuccess = " + makeDirSuccess);
        }

        // Fixed file name inside the files directory holding the encrypted "account,password" pair
        // read below.
        final String encryTargetFilePath = tmpFile.getAbsolutePath() + "/tmp.data";
        logIfEnabled("ConstantClass", "encryTargetFilePath" + encryTargetFilePath + "@2");

        keepCb = (CheckBox) view.findViewById(R.id.keepCb);

        String forgetPwdWebSite = context.getString(R.string.website_forget_pw);
        // The forget-password link stays hidden unless R.string.website_forget_pw is non-empty;
        // clicking it opens that URL with ACTION_VIEW.
        if (forgetPwdWebSite != null & forgetPwdWebSite.length() > 0) {
            TextView forgetPwdTv = (TextView) view.findViewById(R.id.forgetPwd);
            forgetPwdTv.setVisibility(View.VISIBLE);
            forgetPwdTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = context.getString(R.string.website_forget_pw);
                    Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(it);
                }
            });
        }

        // When the file exists it is decrypted with FileCrypto.decryptAes and split on ",".
        // Example: "reader01,abc123" prefills account reader01, password abc123 and ticks the keep
        // checkbox. A decrypt failure, or text with no ",", throws before the text fields are
        // filled and is caught below, leaving the form empty.
        File file = new File(encryTargetFilePath);
        if (file.exists()) {
            logIfEnabled("ConstantClass", "encryTargetFilePath: pwdFile exists");
            byte[] data = FileCrypto.readFileBytes(file);
            try {
                String userNameAndPasswd = new String(FileCrypto.decryptAes(data));
                String[] strArray = userNameAndPasswd.split(",");
                savedAccount = strArray[0];
                savedPassword = strArray[1];
                account.setText(savedAccount);
                pw.setText(savedPassword);
                keepCb.setChecked(true);
            } catch (Exception ex1) {
                logIfEnabled("ConstantClass", "encryTargetFilePath: error @ setting password: " + ex1.getLocalizedMessage());
                ex1.printStackTrace();
            }
        } else {
            logIfEnabled("ConstantClass", "encryTargetFilePath: pwdFile doesn't exist");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.hylib_login_certain);
        builder.setView(view);
        // Not cancelable, so Back and touches outside cannot dismiss it; the key listener also
        // swallows the search key by returning true.
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        // 先前記住的帳號密碼，登入成功後用來判斷是否需要取消舊的FCM頻道
        final String previousAccount = savedAccount;
        final String previousPassword = savedPassword;
        builder.setPositiveButton(R.string.hylib_login_certain,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        String userName = account.getText().toString();
                        String password = pw.getText().toString();
                        logIfEnabled("ConstantClass", "account:" + userName);

                        final String accountText = userName;
                        final String passwordText = password;

                        // The request target is dataSource + readerLoginModel, and the keep
                        // checkbox state is passed to the task when it is created.
                        final LoginTask task = new LoginTask(context, userName, password, AppConfig.dataSource + AppConfig.readerLoginModel, true, keepCb.isChecked());
                        task.addListener(new LoadCallback() {
                            @Override
                            public void onLoaded() {
                                // Everything below runs only after a successful login; a failed
                                // login does nothing here and callback.onComplete is not called.
                                if (task.isLoggedIn()) {
                                    //取得登入成功後回傳的UserSession,並顯示帳號
                                    if (UserSession.getInstance().getAlertMessage() != null && UserSession.getInstance().getAlertMessage().length() > 0) {
                                        //讀者登入成功後，取得該讀者帳號內資訊
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                                        dialog.setMessage("Hello ~ " + UserSession.getInstance().getReaderName() + "\n" + UserSession.getInstance().getAlertMessage());
                                        dialog.setPositiveButton(R.string.common_confirm,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int whichButton) {

                                                    }
                                                });
                                        dialog.show();
                                        // The notice count is logged, and the tab badge is set
                                        // from it, only inside the alert-message branch, and the
                                        // badge only when the count is above zero.
                                        logIfEnabled("ConstantClass", "user count" + UserSession.getInstance().getNoticeCount() + ".....");
                                        //圖書+我的毛+續借+預約筆數
                                        if (UserSession.getInstance().getNoticeCount() > 0) {
                                            MainTabActivity.resetTabView(UserSession.getInstance().getNoticeCount(), true);   //登入登出徽章
                                        }
                                    }
                                    // The token is only checked and logged here; it is not stored
                                    // or passed on by this method.
                                    final String tokenId = UserSession.getInstance().getTokenId();
                                    if (!TextUtils.isEmpty(tokenId)) {
                                        Log.d("ConstantClass", "login tokenId received");
                                    }
                                    if (menuItem != null) {
                                        menuItem.getSubMenu().close();
                                    }
                                    //將使用者GCM資訊由guest更新為使用者資訊
                                    if (!TextUtils.isEmpty(AppConfig.openGcm) && "true".equals(AppConfig.openGcm)) {
                                        // GCM registration with the account name runs on a new
                                        // thread, so onLoaded continues without waiting for it.
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                GCMServerUtilities.registerWithUserId(context, accountText);
                                            }
                                        }.start();
                                    }

                                    //FCM
                                    if (AppConfig.openFcm) {
                                        // && binds tighter than ||: unsubscribe when the saved
                                        // account is non-empty and differs from the typed one, or
                                        // the saved password is non-empty and differs. Example:
                                        // saved "a", typed "b" leaves the topic
                                        // R.string.specified_channel + "a", lowercased.
                                        if (!TextUtils.isEmpty(previousAccount) && !previousAccount.equals(accountText)
                                                || !TextUtils.isEmpty(previousPassword) && !previousPassword.equals(passwordText)) {
                                            String specified_channel_name = (context.getString(R.string.specified_channel) + previousAccount).toLowerCase();
                                            FirebaseMessaging.getInstance().unsubscribeFromTopic(specified_channel_name);
                                            Log.d("ConstantClass", "FCM unsubscribeFromTopic");
                                        }
                                        // Each successful login subscribes to the shared
                                        // all-registered topic and to R.string.specified_channel
                                        // followed by the account, lowercased so it matches the
                                        // name used when unsubscribing.
                                        String all_registered_channel_name = context.getString(R.string.all_registered_channel);
                                        FirebaseMessaging.getInstance().subscribeToTopic(all_registered_channel_name);

                                        String specified_channel_name = (context.getString(R.string.specified_channel) + accountText).toLowerCase();
                                        FirebaseMessaging.getInstance().subscribeToTopic(specified_channel_name);

                                        //顯示FCM的token
                                        Log.d("ConstantClass", "FCM channel2:" + specified_channel_name + ",token: " + FirebaseInstanceId.getInstance().getToken());
                                    }
                                    // Called last, after the dialog, badge and push updates have
                                    // been started.
                                    callback.onComplete();
                                }
                            }
                        });
                        // The login dialog has already closed when its button was pressed, so the
                        // outcome is shown only through the callback and the follow-up alert.
                        task.execute();
                    }
                });

        builder.setNegativeButton(R.string.hylib_login_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With closeDialogOnCancel the dialog is dismissed and the menu item's
                        // submenu closed. Otherwise the top back stack entry is popped, or, when
                        // the stack is empty, the first tab is selected; this path needs context
                        // to be a FragmentActivity.
                        if (closeDialogOnCancel) {
                            dialog.dismiss();
                            if (menuItem != null) {
                                if (menuItem.getSubMenu() != null) {
                                    menuItem.getSubMenu().close();
                                }
                            }
                        } else {
                            //判斷有無back stack，若無則返回第一個tab
                            if (((FragmentActivity) context).getSupportFragmentManager().getBackStackEntryCount() > 0) {
                                ((FragmentActivity) context).getSupportFragmentManager().popBackStack();
                            } else {
                                logIfEnabled("ConstantClass", "login cancel");
                                // Falls back to tab 0 so the user is not left on a screen that
                                // needs a login.
                                MainTabActivity.tabHost.setCurrentTab(0);
                            }
                        }
                    }
                });
        builder.create().show();
    }

    /**
     * 顯示網路錯誤提示
     */
    public static void showNetworkErrorDialog(final Context context) {
        // Shows a title and message from resources with one confirm button; a null listener means
        // the button only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final String title = context.getResources().getText(R.string.network_error_title).toString();
        final String msg = context.getResources().getText(R.string.network_error_msg).toString();

        // show() both creates and displays the dialog, so the builder is not kept.
        builder.setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.common_confirm, null)
                .show();
    }

    /**
     * 根據指定URL載入圖片
     */
    public static void loadImage(final Context context, String imageUrl, final ImageView imageView, final ProgressBar progressBar) {
        // A null context makes the call a no-op. The disk cache is turned off, so each load goes
        // back to imageUrl rather than reusing a stored file.
        if (context != null) {
            // Glide's request is tied to the context's lifecycle; the listener below controls the
            // progress bar and the view's visibility.
            Glide.with(context)
                    .load(imageUrl)
                    .apply(new com.bumptech.glide.request.RequestOptions()
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE))
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                    .apply(com.bumptech.glide.request.RequestOptions.fitCenterTransform())
                    .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                        // On failure the progress bar is hidden, but imageView keeps its current
                        // visibility; returning false lets Glide still apply any error
                        // placeholder.
                        @Override
                        public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            Log.d("ConstantClass", "Class:" + context.getClass().toString() + ",Exception:" + e.toString());
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            imageView.setVisibility(View.VISIBLE);
                            // Returning false lets Glide set the resource on imageView with the
                            // cross-fade; this listener only changes visibility.
                            return false;
                        }
                    })
                    .into(imageView);
        }
    }

    /**
     * 取代html unescape
     */
    public static String unescapeXml(String str) {
        // replaceAll takes a regex, and none of these entity patterns contain regex
        // metacharacters, so they match literally. Example: "a &lt;b&gt; &quot;c&quot;" becomes a
        // <b> "c".
        if (str.contains("&lt;"))
            str = str.replaceAll("&lt;", "<");
        if (str.contains("&gt;"))
            str = str.replaceAll("&gt;", ">");
        // &amp; is handled after &lt; and &gt;, so "&amp;lt;" turns into "&lt;" rather than "<". A
        // null str throws NullPointerException. Numeric entities are left as they are.
        if (str.contains("&amp;"))
            str = str.replaceAll("&amp;", "&");
        if (str.contains("&apos;"))
            str = str.replaceAll("&apos;", "'");
        if (str.contains("&quot;"))
            str = str.replaceAll("&quot;", "\"");
        return str;
    }

    /**
     * showLoginDialog calls onComplete only after a successful login, once the push-topic updates
     * have been started.
     */
    public interface LoginCallback {
        void onComplete();
    }
}
