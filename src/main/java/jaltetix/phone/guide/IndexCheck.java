/*
 * Shows a splash screen that prepares the app and then opens its first page. After permissions are
 * settled, initialize loads stored settings and screen size, sends a server version check, and
 * starts copyThread, which registers for push messages and copies the asset folder to external
 * storage. copyThread posts numbered messages to messageHandler, which updates the background,
 * progress bars and failure toast on the main thread. When copying ends or fails, a 200 ms timer
 * posts ticks to upgradeHandler, which waits for upgradeChecked (set by onResponse or the upgrade
 * dialog) and then opens either the main tabs, possibly through Guide, or IndexPage. Sites for LBS
 * are fetched alongside and stored.
 */
package jaltetix.phone.guide;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gcm.GCMRegistrar;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import jaltetix.phone.gcm.GCMServerUtilities;
import jaltetix.phone.branch.KeepSiteBranch;
import jaltetix.phone.branch.KeepSiteDao;
import jaltetix.phone.branch.KeepSiteSyncTask;
import jaltetix.phone.task.LoadCallback;
import jaltetix.phone.utils.FileDeleter;
import jaltetix.phone.utils.HttpRequester;
import jaltetix.phone.utils.PermissionsChecker;
import jaltetix.phone.utils.ResponseCallback;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Receives the upgrade check reply through onResponse because it registers itself as the
 * HttpRequester listener.
 */
public class IndexCheck extends Activity implements ResponseCallback {
    private Context context;
    private Timer timer;
    private TimerTask timerTask;
    private SharedPreferences settings;
    private String firstMenuId;
    private ProgressBar progressBar;
    private ProgressBar circleProgressBar;
    private String regId;

    private int copiedCount = 0; // 記錄目前複製了幾個檔案
    /**
     * Taken from AppConfig.assetsFileCount in loadDisplayInfo and used as the divisor in
     * messageHandler case 2, so it must be above zero before the first file is copied.
     */
    private int fileCount;
    /**
     * Starts from the stored COPY_FILE_STATE and is forced to true by copyThread when the target
     * folder is missing, the version code grew, or delete_folder is "true".
     */
    private boolean needCopy;
    /**
     * Cleared by copyFile on any exception; once false, copyAssetDir stops copying further files
     * and COPY_FILE_STATE is stored as true so the next launch copies again.
     */
    private boolean copySuccess = true; // 記錄複製檔案是否成功
    private String copyStateKey = "COPY_STATE"; // 複製file的狀態值
    /**
     * Version code stored after the last version-triggered copy; 0 when none has been stored.
     */
    private int appVersion = 0;
    private boolean cleanupOnDestroy = false;
    private Handler upgradeHandler;
    /**
     * Gate for upgradeHandler: ticks are ignored until the upgrade check has been answered,
     * failed, or dismissed.
     */
    public boolean upgradeChecked;
    // --提供複製Assets內檔案的執行緒--//
    private Thread copyThread = new Thread(new Runnable() {
        @Override
        public void run() {
            try {

                // 首先把圖片放上去
                Message msgg = new Message();
                msgg.what = 1;
                messageHandler.sendMessage(msgg);

                // 申請GCM 要有google帳號，若無則略過
                if (AppConfig.openGcm.equals("true") && isPackageInstalled("com.google.android.gsf") && AppConfig.isNetworkAvailable(context)) {// 確定使用google帳號
                    AppConfig.logIfEnabled("getRegId", "start");
                    // If requireConfig throws here, the catch below still starts the timer, but
                    // FCM registration and the asset copy are skipped for this launch.
                    registerGcm();
                    AppConfig.logIfEnabled("getRegId", "end");
                }

                // 註冊FCM
                if (AppConfig.openFcm) {
                    // Every device subscribes to the same topic, whose name comes from the
                    // all_devices_channel string.
                    String channel = getString(AppResources.StringRes.all_devices_channel);
                    FirebaseMessaging.getInstance().subscribeToTopic(channel);
                    String token = FirebaseInstanceId.getInstance().getToken();
                    Log.d(IndexCheck.class.getSimpleName(), "FCM Channel:" + channel + ",token: " + token);
                }

                // 睡眠1秒
                SystemClock.sleep(1000);

                // 開始複製
                if (AppConfig.isSdCardMounted()) {
                    AppConfig.logIfEnabled("copyFileOrDir", "start");
                    AppConfig.logIfEnabled("fileCount", fileCount + "");
                    // The copy target mirrors asset paths under external storage, so an asset at
                    // assetsFolder/x.png ends up at <external>/assetsFolder/x.png.
                    String fullPath = Environment.getExternalStorageDirectory()
                            .getPath() + "/" + AppConfig.assetsFolder;
                    Log.d("de", "fullPath: " + fullPath);
                    File fileDir = new File(fullPath);
                    // Message 4 hides the spinning progress circle before any copy decision is
                    // made.
                    final int k1 = 4;
                    Message msg1 = new Message();
                    msg1.what = k1;
                    messageHandler.sendMessage(msg1);
                    if (!fileDir.isDirectory()) {
                        needCopy = true;
                    }

                    // A first run reads 0 as the stored version, so any real version code forces a
                    // copy. The new code is stored at once, before the copy finishes, so a failed
                    // copy is retried only through COPY_FILE_STATE.
                    if (appVersion < AppConfig.getVersionCode(context)) {
                        needCopy = true;
                        settings
                                .edit()
                                .putInt("APP_VERSION",
                                        AppConfig.getVersionCode(context))
                                .commit();
                    }

                    // With delete_folder set to "true" the folder is deleted and copied again on
                    // every launch.
                    if (getString(AppResources.StringRes.delete_folder).equals("true")) {
                        if (fileDir.isDirectory()) {
                            boolean result = FileDeleter.deleteRecursively(fileDir);
                            AppConfig.logIfEnabled("deleteDirectory result", result + "");
                        }
                        needCopy = true;
                    }

                    if (needCopy) {
                        // Message 3 shows the horizontal bar and is sent before copyAssetDir, so
                        // the bar is looked up before any message 2 arrives, because messages from
                        // one thread are handled in the order sent.
                        final int k2 = 3;
                        Message msg2 = new Message();
                        msg2.what = k2;
                        messageHandler.sendMessage(msg2);
                        // copyFileOrDir建立資產檔案
                        copyAssetDir(AppConfig.assetsFolder);
                        // The guide is only turned on by a fresh copy, so launches that skip
                        // copying go straight to the main page.
                        if (context.getResources().getBoolean(AppResources.BoolRes.should_display_guide)) {
                            AppConfig.showGuide = true; // 確認使否顯示導覽頁
                        }

                    }

                    // COPY_FILE_STATE stores whether a copy is still needed next time: false after
                    // success, true after a failure. When no copy ran, copySuccess is still true,
                    // so false is stored.
                    if (copySuccess) {
                        settings.edit().putBoolean("COPY_FILE_STATE", false)
                                .commit();
                    } else {
                        settings.edit().putBoolean("COPY_FILE_STATE", true)
                                .commit();
                    }

                    AppConfig.logIfEnabled("copyFileOrDir", "end");

                    // 不讓Android Media 自動讀取.nomedia裡所有的檔名
                    String fullPathNomedia = fullPath + "/" + ".Nomedia";
                    FileOutputStream fop = new FileOutputStream(fullPathNomedia);
                    byte[] contentInBytes = " ".getBytes();
                    fop.write(contentInBytes, 0, contentInBytes.length);
                    fop.flush();
                    fop.close();
                    Log.e("nomedia", "nomedia @ fullPath:" + fullPath);
                }
                startProgressTimer(); // 開啟計時器，定時檢查是否可進入下一頁

            } catch (Exception e) {
                e.printStackTrace();
                startProgressTimer(); // 開啟計時器，定時檢查是否可進入下一頁
            }
        }
    });
    /**
     * Built during construction on the main thread, so handleMessage runs on the main thread.
     * Codes: 1 sets the background, 2 counts one copied file, 3 shows the bar, 4 hides the circle,
     * 5 reports a failed copy.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:

                    ImageView backgroundImageView = (ImageView) findViewById(AppResources.IdRes.bg);
                    backgroundImageView.setImageDrawable(AppConfig.loadDrawable(context, "images/bg01.png"));
                    break;

                case 2:
                    // 增加目前複製的檔案數量
                    copiedCount++;
                    // 自定長度 ProgressBar
                    int onePercent = 100 / fileCount;
                    // Integer percent of files copied; with fileCount 40 and copiedCount 10 this
                    // is 10 * 100 / 40 = 25, reaching 100 when all 40 are copied.
                    int myProgress = copiedCount * 100 / fileCount;
                    progressBar.setProgress(myProgress);
                    AppConfig.logIfEnabled("myProgress", copiedCount + "," + myProgress);
                    break;

                // Must run before any message 2, since case 2 uses the progressBar field assigned
                // here.
                case 3:

                    // 已經開始Progressbar
                    progressBar = (ProgressBar) findViewById(AppResources.IdRes.progress_bar);
                    progressBar.setVisibility(ProgressBar.VISIBLE);// 設定可見
                    progressBar.setProgress(copiedCount);
                    break;

                case 4:

                    // 已經開始circleProgressBar
                    circleProgressBar = (ProgressBar) findViewById(AppResources.IdRes.progress_circle_bar);
                    circleProgressBar.setVisibility(ProgressBar.INVISIBLE);// 設定不可見
                    break;

                // Sent by copyFile on its first failure; because copySuccess is then false, no
                // further file is copied, so this arrives at most once per copy. It starts the
                // timer too, which startProgressTimer guards against starting twice.
                case 5:

                    // sdcard不夠
                    AppConfig.logIfEnabled("555555555", "!" + copySuccess);
                    settings.edit().putBoolean("COPY_FILE_STATE", true).commit();
                    AppConfig.showToast(context, getString(AppResources.StringRes.sdcard_no_space)); // SDcard空間不足

                    startProgressTimer(); // 開啟計時器，定時檢查是否可進入下一頁

                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        AppConfig.logIfEnabled("IndexCheck", "onCreate");
        // 設定首頁圖片
        setContentView(AppResources.LayoutRes.index_check);

        initCrashlytics();

        checkPermissions();
    }

    /**
     * The order matters: settings and context must be set before copyThread starts, and
     * startUpgradeCheck must run before it so that timerTask exists when the copy thread starts
     * the timer.
     */
    protected void initialize() {
        settings = this.getSharedPreferences("USER_SETTING", Context.MODE_PRIVATE);
        // 若第一次，set為true，之後若執行過複製file就會變成false
        needCopy = settings.getBoolean("COPY_FILE_STATE", true);
        AppConfig.logIfEnabled("IndexCheck", "recordCopyFileState:" + needCopy);

        needCopy = settings.getBoolean("COPY_FILE_STATE", true);
        try {
            AppConfig.version = getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(getApplicationContext().getPackageName(), 0) // 版本名稱
                    .versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Moves the progress views only when the assets_folder string is "gip_sef", placing them
        // by screen height.
        if (getApplicationContext().getString(AppResources.StringRes.assets_folder).equalsIgnoreCase("gip_sef")) {
            DisplayMetrics m = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(m);
            int height = m.heightPixels;
            @SuppressWarnings("unused")
            int width = m.widthPixels;
            // For a 1920-pixel-high screen, 1920 / 2.77 is about 693.1, rounded to a 693-pixel top
            // margin.
            int marginHeight = (int) Math.round(height / 2.77);
            // 看要判斷不需不需要重新複製來決定要不要設定loading去動態改參數
            if (needCopy) {
                ProgressBar progressBar = (ProgressBar) findViewById(AppResources.IdRes.progress_bar);
                RelativeLayout.LayoutParams progressBar2Param = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
                progressBar2Param.setMargins(0, marginHeight, 0, 0);
                progressBar.setLayoutParams(progressBar2Param);
                ProgressBar progressCircleBar = (ProgressBar) findViewById(AppResources.IdRes.progress_circle_bar);
                progressCircleBar.setVisibility(ProgressBar.INVISIBLE);// 設定不可見
            } else {
                ProgressBar progressCircleBar = (ProgressBar) findViewById(AppResources.IdRes.progress_circle_bar);
                RelativeLayout.LayoutParams progressBarParam = (RelativeLayout.LayoutParams) progressCircleBar.getLayoutParams();
                // Without a copy, the circle is placed 20 pixels higher (673 for the 1920 example)
                // and the text sits below it.
                progressBarParam.setMargins(0, marginHeight - 20, 0, 0);
                progressCircleBar.setLayoutParams(progressBarParam);
                TextView textView = (TextView) findViewById(AppResources.IdRes.progress_bar_text);
                RelativeLayout.LayoutParams textViewParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
                textViewParams.addRule(RelativeLayout.BELOW, AppResources.IdRes.progress_circle_bar);
                textView.setLayoutParams(textViewParams);
            }
        }

        appVersion = settings.getInt("APP_VERSION", 0);
        AppConfig.logIfEnabled("IndexCheck", "version:" + appVersion);
        // Assigned here rather than in onCreate; copyThread, messageHandler and
        // remindVersionUpgrade2 all read it after this point.
        context = IndexCheck.this;
        loadDisplayInfo();// 宣吿螢幕大小
        AppConfig.logIfEnabled("ConstantClass.SCREEN_HEIGHT", AppConfig.screenHeight + "");
        AppConfig.logIfEnabled("ConstantClass.SCREEN_WIDTH", AppConfig.screenWidth + "");

        startUpgradeCheck();
        copyThread.start();
        initLbs();
    }

    private PermissionsChecker permissionHelper;

    /**
     * Below API 23 permissions are granted at install, so initialization runs at once. Otherwise a
     * false return from requestPermissions also initializes at once, and a true return waits for
     * onRequestPermissionsResult.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT < 23) {
            initialize();
            return;
        }

        permissionHelper = new PermissionsChecker(this, null);
        String[] needPermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,

        };
        if (!permissionHelper.requestPermissions(needPermissions)) {
            initialize();
            return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Only request code 1 is handled. If any permission is still missing, the dialog's
                // only button ends the process, so initialize never runs without them.
                if (!permissionHelper.hasMissingPermission(permissions, grantResults)) {
                    initialize();
                } else {
                    new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setMessage("請先提供權限才能使用App完整功能")
                        .setPositiveButton(AppResources.StringRes.common_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        })
                        .show();
                }
                break;
            }
        }
    }

    /**
     * Builds the handler and timer task that drive navigation, then sends a GET request with the
     * OS name and package name. The reply comes back to onResponse with callback tag "upgrade",
     * which is how onResponse tells it apart.
     */
    private void startUpgradeCheck() {
        upgradeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.d("upgrade", "upgradeChecked = " + upgradeChecked);

                // Ticks arrive every 200 ms from the timer thread; while the check is pending each
                // is dropped, so navigation waits for the user's dialog choice.
                if (upgradeChecked == false) {
                    return;
                }
                // Canceling the timer stops further ticks, so navigation normally runs once per
                // launch.
                timer.cancel();
                IconXmlLoader.getInstance().reset();
                Element root = IconXmlLoader.getInstance().loadXml(getApplicationContext());
                AppState appState = AppState.getInstance();
                // Without the home grid, the first menu is opened; otherwise the index page.
                AppConfig.logIfEnabled("navigationBar.getDisplayGridHome()!!!", appState.getDisplayGridHome() + "");
                // The display grid flag is compared by its text form, so only a value printing
                // exactly "false" opens the first menu.
                if (appState.getDisplayGridHome().toString().equals("false")) {
                    AppConfig.logIfEnabled("getDisplayGridHome", "false");
                    firstMenuId = null;
                    NodeList root_menus = root.getElementsByTagName("Menu");
                    // The outer loop stops once firstMenuId is set, so it is the id of the first
                    // element child of the first Menu that has one. With Menus whose first
                    // children are "a" and "b", the result is "a". It stays null if no Menu has
                    // an element child.
                    for (int i = 0; i < root_menus.getLength() && firstMenuId == null; i++) {
                        NodeList Levels = root_menus.item(i).getChildNodes();
                        for (int j = 0; j < Levels.getLength(); j++) {
                            Node level = Levels.item(j);
                            if (level.getNodeType() == Node.ELEMENT_NODE) {
                                Element levelElement = (Element) level;
                                firstMenuId = levelElement.getAttribute("id");
                                break;
                            }
                        }
                    }
                    // May pass a null id when no Menu has an element child.
                    gotoMainActivity(firstMenuId);
                } else {
                    gotoIndexPage();
                }

                super.handleMessage(msg);
            }
        };
        // Runs on the Timer's own thread, so it only posts a message and leaves the work to
        // upgradeHandler on the main thread.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                upgradeHandler.sendMessage(message);
            }
        };

        HashMap<String, String> params = new HashMap<>();
        params.put("OS", "Android");
        params.put("packageName", getApplicationContext().getPackageName());
        HttpRequester requester = new HttpRequester();
        requester.listener = this;
        requester.callbackTag = "upgrade";
        String urlString = getString(R.string.upgrade_check_url);
        requester.requestForm(urlString, "GET", params);
    }

    private AsyncTask<Void, Void, Void> regIdTask;

    /**
     * Runs only with a network connection and the isOpenLBS string equal to "true"; otherwise
     * previously stored sites stay as they are.
     */
    private void initLbs() {
        if (AppConfig.isNetworkAvailable(this)
                && getResources().getString(AppResources.StringRes.isOpenLBS).equalsIgnoreCase("true")) {
            // Get the site lists 取回LBS所需資訊
            final KeepSiteSyncTask syncTask = new KeepSiteSyncTask(this);
            syncTask.addListener(new LoadCallback() {
                @Override
                public void onLoaded() {
                    // A null status or "fail" leaves the stored sites untouched.
                    if (syncTask.getRootStatus() == null || syncTask.getRootStatus().equals("fail")) {
                        return;
                    }
                    // A successful sync replaces every stored site with the fetched list, while a
                    // null list keeps the old sites.
                    List<KeepSiteBranch> list = syncTask.getBranches();
                    if (list != null) {
                        KeepSiteDao dao = new KeepSiteDao(IndexCheck.this);
                        // Clean up all previous data
                        if (dao.count() > 0) {
                            dao.clearAll();
                        }
                        //插入資料
                        for (int i = 0; i < list.size(); i++) {
                            // Insert the site and its information
                            dao.insert(list.get(i));
                        }
                    }
                }
            });
            syncTask.execute();
        }
    }

    /**
     * fileCount is read only after AppConfig.initialize has run with this activity, and screen
     * size is stored before that call.
     */
    private void loadDisplayInfo() {
        readScreenSize(); // 取得screen size
        AppConfig.initialize(this);
        fileCount = AppConfig.assetsFileCount;
    }

    /**
     * Every 200 ms, starting immediately. A failed copy asks for it from two threads; the timer
     * starts once.
     */
    private synchronized void startProgressTimer() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(timerTask, 0, 200);
        }
    }

    /**
     * Always finishes the splash after starting the next activity, so Back does not return to it.
     * Any exception is only logged, which leaves the splash open.
     */
    public void gotoMainActivity(String menuId) {
        Intent intent;
        String action = "";
        if (getIntent().getAction() != null) {
            action = getIntent().getAction();
        }
        // Notification的Intent將會內容物重新存起后再放回intent
        if (action.equalsIgnoreCase("notification")) {
            intent = new Intent("NOTIFICATION");
            intent.putExtra("TARGET_ID", getIntent().getStringExtra("TARGET_ID"));
            intent.putExtra("TARGET_TYPE", getIntent().getStringExtra("TARGET_TYPE"));
            intent.putExtra("MESSAGE", getIntent().getStringExtra("MESSAGE"));
        } else {
            intent = new Intent();
        }

        final Bundle b = new Bundle();
        // The next screen opens the given menu id at position 0; with the guide, StartActivity
        // names MainTabActivity for the guide to open next.
        b.putString("id", menuId);
        b.putInt("position", 0);
        try {
            if (AppConfig.showGuide) { // 需要顯示GUIDE導頁
                b.putString("StartActivity", "MainTabActivity");
                intent.putExtras(b);
                intent.setClass(IndexCheck.this, Guide.class);
                startActivity(intent);
                finish();

            } else { // 沒有 GUIDE導頁，直接進主頁
                intent.putExtras(b);
                intent.setClass(IndexCheck.this, MainTabActivity.class);
                startActivity(intent);
                finish();
            }
        } catch (Exception e) {
            Log.e("mydebug", "exception @ gotoMainActivity:" + e.getLocalizedMessage());
        }
    }

    public void gotoIndexPage() {
        AppConfig.logIfEnabled("gotoIndexPageActivity in trunk", "true");
        Intent intent = new Intent();
        intent.setClass(IndexCheck.this, IndexPage.class);
        startActivity(intent);
        finish();
    }

    @SuppressWarnings("unused")
    private void registerGcm() {
        requireConfig(AppConfig.gcmServer, "SERVER_URL");
        requireConfig(AppConfig.gcmSenderId, "SENDER_ID");

        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);

        regId = GCMRegistrar.getRegistrationId(this);
        AppConfig.logIfEnabled("de", "=========regId===================" + regId);
        // The id is kept in AppConfig.customValue before the check, so it can be an empty string
        // on a first registration.
        AppConfig.customValue = regId;
        if (regId.equals("")) {
            // Registers with GCM since no registration id exists yet.
            AppConfig.logIfEnabled("de", "regId is tmp!!!  GCMRegistrar.register");
            AppConfig.logIfEnabled("de", "register(" + AppConfig.gcmSenderId + ")");

            GCMRegistrar.register(this, new String[]{AppConfig.gcmSenderId});

        } else if (GCMRegistrar.isRegisteredOnServer(this)) {
            AppConfig.logIfEnabled("de", "=========isRegisteredOnServer===================");

            // The device was already registered on our backend

        } else {
            // Try to register again, but not on the UI thread.

            AppConfig.logIfEnabled("de", "QQQQQQ=" + regId);

            // Gives copyThread a Looper before the AsyncTask is created on it; copyThread runs
            // once, so this is reached at most once per activity.
            Looper.prepare();
            final IndexCheck activity = this;
            regIdTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    AppConfig.logIfEnabled("de", "=========doInBackground===================");

                    boolean registered = GCMServerUtilities.register(activity, regId);
                    AppConfig.logIfEnabled("de", "registered=" + registered);

                    // Registering with the app server failed, so the device
                    // is unregistered from GCM.
                    if (!registered) {
                        Log.e("IndexCheck", "unregister");
                        // Unregistering clears the GCM registration, so a later launch takes the
                        // empty-id path and registers again.
                        GCMRegistrar.unregister(activity);
                    }
                    AppConfig.logIfEnabled("registered", registered + "");
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Dropping the reference after the task completes lets the task object be
                    // collected.
                    regIdTask = null;
                    GCMRegistrar.isRegisteredOnServer(activity);
                }
            };
            regIdTask.execute(null, null, null);
        }

    }

    /*
     * 由path往下找複製出全部的檔案
     */
    private void copyAssetDir(String path) {

        AssetManager assetManager = this.getAssets();
        String[] files;
        try {
            files = assetManager.list(path);

            if (files.length == 0) {
                // path為檔案時直接複製
                AppConfig.logIfEnabled("path", path);
                File toDelete = new File(
                        Environment.getExternalStorageDirectory() + "/" + path);

                // An existing target file is deleted first, so every copied file replaces the old
                // one.
                if (copySuccess) { // 假如有足夠空間就複製
                    if (toDelete.isFile())
                        toDelete.delete();
                    copyFile(path);
                }

            } else {

                String fullPath = Environment.getExternalStorageDirectory()
                        + "/" + path;
                File dir = new File(fullPath);
                if (!dir.exists()) {// 創立檔案
                    dir.mkdir();
                }
                int j = 0;
                while (j < files.length) {
                    if (copySuccess) {
                        copyAssetDir(path + "/" + files[j]);
                    }
                    j++;
                }

                // 不讓Android Media 自動讀取.nomedia裡所有的檔名
                try {
                    // Each copied directory gets its own marker file, written after its children;
                    // a failure here is only logged and does not clear copySuccess.
                    String fullPathNomedia = fullPath + "/" + ".nomedia";
                    FileOutputStream fop = new FileOutputStream(fullPathNomedia);
                    byte[] contentInBytes = " ".getBytes();
                    fop.write(contentInBytes, 0, contentInBytes.length);
                    fop.flush();
                    fop.close();
                } catch (Exception e) {
                    Log.e("nomedia", "write nomedia file error:" + e.getLocalizedMessage());
                }
                {
                    File testFile = this.getFileStreamPath("test.txt");
                    if (!testFile.exists()) {
                        testFile.createNewFile();
                    }
                }

            }
        } catch (IOException e) {
            AppConfig.showToast(this, e.getMessage());
            AppConfig.logIfEnabled("tag", "I/O Exception:" + e);

        }
    }

    /**
     * Streams one asset to the same relative path under external storage in 1 KB chunks. Success
     * sends message 2 to move the bar, and any exception, such as a full card, clears copySuccess
     * and sends message 5. The finally block closes streams that an exception left open.
     */
    private void copyFile(String path) {
        AssetManager assetManager = this.getAssets();

        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(path);

            // 欲匯入之 SD 卡所儲存的位置與檔案名
            String newFileName = Environment.getExternalStorageDirectory() + "/" + path;
            out = new FileOutputStream(newFileName);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

            in.close();
            out.flush();
            out.close();

            Message msg = new Message();
            msg.what = 2;
            messageHandler.sendMessage(msg);

        } catch (Exception e) {
            copySuccess = false;
            Message msg5 = new Message();
            msg5.what = 5;
            messageHandler.sendMessage(msg5);
            AppConfig.logIfEnabled("IndexCheck copyFile", "Exception:" + e.getMessage());

        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException ignored) {
            }
            try {
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (cleanupOnDestroy) {
        }
        synchronized (this) {
            if (timer == null) {
                timer = new Timer();
            }
            timer.cancel();
        }
        super.onDestroy();
        AppConfig.logIfEnabled("IndexCheck", "onDestroy");
    }

    /**
     * Throws with the error_config string formatted with the given name, for example naming
     * SERVER_URL when the GCM server is null.
     */
    private void requireConfig(Object value, String name) {
        if (value == null) {
            throw new NullPointerException(getString(
                    AppResources.StringRes.error_config, name));
        }
    }

    private void readScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        AppConfig.screenHeight = metrics.heightPixels;
        AppConfig.screenWidth = metrics.widthPixels;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppConfig.logIfEnabled("Page", "onKeyDown");
            finish();
        }
        return true;
    }

    @Override
    public void finish() {
        AppConfig.logIfEnabled("IndexCheck", "finish");
        super.finish();
    }

    /**
     * A missing package is reported as false; the exception is only printed.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packagename,
                    PackageManager.GET_SERVICES);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }



    /**
     * Compares the dot-separated numbers from the left; a missing part counts as 0.
     * "1.2.9" against "1.3" is true, and so is "1.2" against "1.2.1". A part that is not a number
     * ends the comparison with false.
     */
    private boolean isNewVersion2(String myVersion, String latestVersion) {
        Log.d("upgrade", "in isNewVersion(" + myVersion + ", " + latestVersion + ")");

        boolean result = false;
        String[] myVerDigits = myVersion.split("\\.");
        String[] latestVerDigits = latestVersion.split("\\.");
        int iterations = Math.max(myVerDigits.length, latestVerDigits.length);
        for(int i=0; i<iterations; i++) {
            try {
                int myVerDigit = i < myVerDigits.length ? Integer.parseInt(myVerDigits[i]) : 0;
                int latestVerDigit = i < latestVerDigits.length ? Integer.parseInt(latestVerDigits[i]) : 0;
                if(latestVerDigit > myVerDigit) {
                    result = true;
                    break;
                } else if(latestVerDigit == myVerDigit) {
                    continue;
                } else {
                    result = false;
                    break;
                }
            } catch(Exception e) {
                Log.e("upgrade", "ex@isNewVersion("+myVersion+", "+latestVersion+"):"+e.getLocalizedMessage());
                break;
            }
        }
        return result;
    }



    /**
     * Prompts only when the server version is newer than the installed one. It then reminds if no
     * version was recorded, if the server version is newer than the recorded one, or if
     * remindAgain is still true. With 1.0 installed and 1.2 recorded with remindAgain false, a
     * server 1.2 shows nothing, while a server 1.3 shows the dialog. Every path, button and cancel
     * sets upgradeChecked, so navigation always resumes.
     */
    private void remindVersionUpgrade2(final String latestVersion) {
        try {
            String myVersion = AppConfig.version = context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0) // 版本名稱
                    .versionName;
            Log.d("upgrade", "remindVersionUpgrade("+latestVersion+")");

            if(isNewVersion2(myVersion, latestVersion)) {
                final SharedPreferences remindRecord = context.getSharedPreferences("upgradeRemind", 0);
                final SharedPreferences.Editor recordEditor = remindRecord.edit();
                String knownLatestVersion = remindRecord.getString("knownLatestVersion", null);
                boolean needsRemind = false;

                if(knownLatestVersion == null) {
                    needsRemind = true;
                } else if(isNewVersion2(knownLatestVersion, latestVersion)) {
                    needsRemind = true;
                } else {
                    needsRemind = remindRecord.getBoolean("remindAgain", false);
                }

                Log.d("upgrade", "needsRemind = " + needsRemind);

                if(needsRemind) {
                    // Records the version and sets remindAgain before showing the dialog, so
                    // closing the app without answering still reminds next time.
                    recordEditor.putString("knownLatestVersion", latestVersion);
                    recordEditor.putBoolean("remindAgain", true);
                    recordEditor.commit();
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                    dialogBuilder.setTitle("更新確認")
                            .setMessage("新版本 "+latestVersion+" 已上架，您要更新嗎？")
                            .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Log.d("upgrade", "click 立即更新");
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                                    startActivity(intent);
                                    upgradeChecked = true;
                                    Log.d("upgrade", "set upgradeChecked = " + upgradeChecked);
                                }
                            })
                            .setNeutralButton("下次提醒我", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.d("upgrade", "click 下次提醒我");
                                    upgradeChecked = true;
                                    return;
                                }
                            })
                            .setNegativeButton("此版本不再提醒", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Log.d("upgrade", "click 此版本不再提醒");
                                    // Only this choice clears remindAgain, which silences this
                                    // version until the server reports a newer one.
                                    recordEditor.putBoolean("remindAgain", false);
                                    recordEditor.commit();
                                    upgradeChecked = true;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    upgradeChecked = true;
                                }
                            })
                            .show();
                } else {
                    upgradeChecked = true;
                }
            } else {
                upgradeChecked = true;
            }
        } catch(Exception e) {
            Log.e("upgrade", "ex@remindVersionUpgrade:"+e.getLocalizedMessage());
            upgradeChecked = true;
        }
    }

    @Override
    public void onResponse(String tag, String dataType, Object result, Object callbackTag) {
        if ((((String) callbackTag).equals("upgrade") == false)) {
            return;
        }

        Log.d("mydebug", "dataType = " + dataType);
        JSONObject responseJSON = (JSONObject) result;
        boolean reminding = false;
        try {
            if (responseJSON == null) {
                return;
            }
            boolean success = responseJSON.getBoolean("success");
            if (success == false) {
                return;
            }
            String latestVersion = responseJSON.getString("latestVersion");
            if (latestVersion != null) {
                // Set before the call, so the finally block leaves upgradeChecked to the reminder
                // method, which sets it itself or through the dialog.
                reminding = true;
                this.remindVersionUpgrade2(latestVersion);
            }

            Log.d("upgrade", "latestVersion = " + responseJSON.getString("latestVersion"));
        } catch (JSONException ex) {
            ex.printStackTrace();
        } finally {
            // A null reply, success=false and bad JSON move on at once, so a failed check never
            // holds the splash screen. A reminder moves on when its dialog is answered.
            if (!reminding) {
                upgradeChecked = true;
            }
        }
    }

    /**
     * Runs in onCreate before the permission check, so crash reporting is active for the rest of
     * the splash flow.
     */
    private void initCrashlytics() {
        Fabric.with(this, new Crashlytics());
    }
}
