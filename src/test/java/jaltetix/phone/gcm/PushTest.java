/*
 * Plays the device's surroundings around the app's push handling: GCM through deliver and
 * runService, the system through starting activities and intent services, and the operator through
 * send to the local server's push endpoint. startRegistered brings a fresh device to a registered
 * state and stores the token the server knows it by. The tests then act and check both the
 * server's record of the device and what the app shows. Each launch sets tabs, which tapRow reads.
 */
package jaltetix.phone.gcm;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gcm.GCMRegistrar;
import com.google.firebase.messaging.FirebaseMessaging;

import jaltetix.phone.AppDriver;
import jaltetix.phone.fcm.MyFirebaseMessagingService;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.guide.Guide;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.session.UserSession;
import jaltetix.phone.targettype.TargetTypeFragment;
import jaltetix.phone.targettype.TargetTypeSetting;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import localserver.Push;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Push registration, a notification that opens its page, notification items, language, received messages. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private MainTabActivity tabs;
    private String token;

    @Test
    public void theDeviceRegistersAndIsBoundToTheReaderOnLogin() throws Exception {
        startRegistered();
        // The server's record for this token; its fields change as the app reports to the server,
        // so later checks wait on them.
        Push.Device device = AppDriver.server.push.device(token);
        assertEquals("Android", device.os);
        assertEquals("", device.reader);
        // Both notification items, nodes 100 and 101, are reported after registration, in that
        // order.
        AppDriver.until(() -> device.nodes.size() == 2);
        assertEquals(Arrays.asList("100", "101"), List.copyOf(device.nodes));

        // Row 4 of tab 1200 asks for a sign-in.
        tapRow("1200", 4);
        signIn("reader01", "pass1234");
        AppDriver.until(() -> device.reader.equals("reader01"));
        // After sign-in the app holds three topics, the per-reader one named from the id.
        for (String topic : new String[] {"all_devices", "all_registered", "reader_reader01"}) {
            assertTrue(topic, FirebaseMessaging.getInstance().isSubscribed(topic));
        }
    }

    @Test
    public void aMessageWithACpTargetShowsANotificationThatOpensThePage() throws Exception {
        startRegistered();
        // The server answers with each payload it sent; the first is handed to the app as GCM
        // would hand it.
        deliver(send("token=" + token + "&message=" + URLEncoder.encode("新書到館", "UTF-8") + "&targetType=cp&targetId=20").getJSONObject(0));
        NotificationManager manager = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("新書到館", notification.extras.getString(Notification.EXTRA_TITLE));

        // The notification's saved intent is started and followed, skipping the guide, until the
        // main tabs show.
        Activity current = AppDriver.start(shadowOf(notification.contentIntent).getSavedIntent());
        while (!(current instanceof MainTabActivity)) {
            if (current instanceof Guide) {
                current.findViewById(AppResources.IdRes.btn_skip).performClick();
            }
            current = AppDriver.start(AppDriver.nextStartedActivity());
        }
        AppDriver.idle();
        Fragment page = ((MainTabActivity) current).getSupportFragmentManager().findFragmentById(AppResources.IdRes.realtabcontent);
        // The tab content must be the page for target 20 from the message.
        assertTrue(String.valueOf(page), page instanceof TargetTypeFragment);
        assertEquals("20", page.getArguments().getString("targetId"));

        // An FCM message given as intent extras and run through the service's start command.
        Intent fcm = new Intent().putExtra("title", "講座").putExtra("body", "作家有約").putExtra("targetId", "21").putExtra("targetType", "cp");
        Robolectric.buildService(MyFirebaseMessagingService.class, fcm).create().startCommand(0, 1);
        notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("講座", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap intent carries action notification and the target id as TARGET_ID.
        assertEquals("notification", tap.getAction());
        assertEquals("21", tap.getStringExtra("TARGET_ID"));

        // A message with no title or body still posts a notification carrying its target.
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent().putExtra("targetId", "22").putExtra("targetType", "cp")).create().startCommand(0, 1);
        assertEquals("22", shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent().getStringExtra("TARGET_ID"));
    }

    @Test
    public void theChosenNotificationItemsAreSavedAndSentToTheServer() throws Exception {
        startRegistered();
        TargetTypeSetting settings = openSettings();
        List<String> shown = AppDriver.texts(settings.getWindow().getDecorView());
        // The defaults: both items chosen, traditional Chinese as language.
        assertTrue(String.valueOf(shown), shown.containsAll(Arrays.asList("接收通知項目", "最新消息, 活動公告", "語言", "正體中文", "圖書館簡介")));

        // Tapping option 0 of the items row leaves only node 101 on the server and 活動公告 as the
        // row's summary.
        choose(settings, 0, 0);
        Push.Device device = AppDriver.server.push.device(token);
        AppDriver.until(() -> device.nodes.size() == 1);
        assertEquals("[101]", device.nodes.toString());
        assertTrue(AppDriver.texts(settings.getWindow().getDecorView()).contains("活動公告"));
        // A send to node 100 now reaches no device, while one to node 101 reaches this token.
        assertEquals(0, send("node=100&message=x").length());
        assertEquals(token, send("node=101&message=x").getJSONObject(0).getString("token"));
    }

    @Test
    public void simplifiedChineseIsSavedAndShownInTheMenu() throws Exception {
        // No registration is needed for the language setting.
        AppDriver.prepareDevice();
        tabs = AppDriver.launchUntil(MainTabActivity.class);
        TargetTypeSetting settings = openSettings();
        // Option 1 of row 1 is simplified Chinese; the settings page switches at once.
        choose(settings, 1, 1);
        assertTrue(AppDriver.texts(settings.getWindow().getDecorView()).containsAll(Arrays.asList("接收通知项目", "语言", "简体中文")));

        // A new launch from the launcher shows the tab names in simplified Chinese, so the choice
        // was saved.
        tabs = AppDriver.launchUntil(MainTabActivity.class);
        List<String> shown = AppDriver.texts(tabs.getWindow().getDecorView());
        assertTrue(String.valueOf(shown), shown.containsAll(Arrays.asList("市政服务", "读者专区")));
    }

    @Test
    public void receivedMessagesListThoseSentToTheDeviceAndTheReader() throws Exception {
        startRegistered();
        // Only a message to this device is sent; the second text expected below is not sent here,
        // so it is one the server already holds for reader01.
        send("token=" + token + "&message=" + URLEncoder.encode("新書到館", "UTF-8") + "&targetType=cp&targetId=20");
        tapRow("1200", 4);
        signIn("reader01", "pass1234");
        AppDriver.until(() -> AppDriver.texts(tabs.getWindow().getDecorView()).contains("新書到館"));
        List<String> shown = AppDriver.texts(tabs.findViewById(AppResources.IdRes.absence_class_listview));
        // Positions 1 and 3 of the list's texts hold the device's message and the reader's.
        assertEquals("新書到館", shown.get(1));
        assertEquals("您預約的「Java 程式設計」已到館，請於七日內取書", shown.get(3));
    }

    @Test
    public void anUnregisteredDeviceIsRemovedFromTheServer() throws Exception {
        startRegistered();
        assertTrue(GCMRegistrar.isRegisteredOnServer(AppDriver.app()));
        // Unregistering starts the GCM service again; running it must drop the device from the
        // server and clear the registered flag.
        GCMRegistrar.unregister(AppDriver.app());
        runService();
        assertNull(AppDriver.server.push.device(token));
        assertFalse(GCMRegistrar.isRegisteredOnServer(AppDriver.app()));
    }

    /** A fresh device with Google services: the app starts, and GCM delivers the registration it asks for. */
    private void startRegistered() throws Exception {
        AppDriver.prepareDevice();
        UserSession.getInstance().clearSession();
        // Each topic is unsubscribed first, so the subscription checks only see what this run
        // adds.
        for (String topic : new String[] {"all_devices", "all_registered", "reader_reader01"}) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        }
        // With com.google.android.gsf installed, the device has Google services for the app's GCM
        // start.
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        shadowOf(AppDriver.app().getPackageManager()).installPackage(gsf);
        tabs = AppDriver.launchUntil(MainTabActivity.class);
        // The registration request the app started is run here; the token it received is then read
        // from MyPreferences.
        runService();
        token = AppDriver.app().getSharedPreferences("MyPreferences", 0).getString("gcmTokenId", "");
        assertTrue(AppDriver.server.push.device(token) != null);
    }

    /** Plays the system: runs the intent service that the app's GCM receiver started. */
    private static void runService() {
        Intent[] next = new Intent[1];
        // Waits for the next service the app started, then runs its onHandleIntent on this thread.
        AppDriver.until(() -> (next[0] = shadowOf(AppDriver.app()).getNextStartedService()) != null);
        Robolectric.buildIntentService(GCMIntentService.class, next[0]).create().handleIntent();
    }

    /** Plays GCM: hands a payload from the server's send to the app's receiver. */
    private static void deliver(JSONObject payload) throws Exception {
        // The GCM receive action, limited to the app's package, with the payload's message and
        // additionalData as extras.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(AppDriver.app().getPackageName());
        message.putExtra("message", payload.getString("message"));
        message.putExtra("additionalData", payload.getString("additionalData"));
        AppDriver.app().sendBroadcast(message);
        // The receiver hands the message on to the intent service, which is run here.
        runService();
    }

    /** The operator's send on the app server; answers the payloads sent. */
    private static JSONArray send(String form) throws Exception {
        // A form-encoded POST; the JSON answer lists the payloads under sent, which is an empty
        // array when no device matched.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:18080/push/send").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(form.getBytes(UTF_8));
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), UTF_8)).getJSONArray("sent");
    }

    private void tapRow(String tab, int position) {
        // The tab is chosen by tag and given a looper turn before its list is clicked.
        MainTabActivity.tabHost.setCurrentTabByTag(tab);
        AppDriver.idle();
        ((ListView) tabs.findViewById(AppResources.IdRes.listView)).performItemClick(null, position, position);
        AppDriver.idle();
    }

    private static void signIn(String id, String pw) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(AppResources.IdRes.account)).setText(id);
        ((EditText) dialog.findViewById(AppResources.IdRes.pw)).setText(pw);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The settings row of the city-services tab. */
    private TargetTypeSetting openSettings() throws Exception {
        // Row 10 of tab 1200 starts the settings activity, which is brought up from the next
        // started intent.
        tapRow("1200", 10);
        TargetTypeSetting settings = (TargetTypeSetting) AppDriver.start(AppDriver.nextStartedActivity());
        AppDriver.idle();
        return settings;
    }

    /** Taps a setting, then the option in its dialog, then OK. */
    private static void choose(TargetTypeSetting settings, int row, int option) {
        ((ListView) settings.findViewById(AppResources.IdRes.listView)).performItemClick(null, row, row);
        AppDriver.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The option is tapped in the dialog's list, then OK saves it.
        dialog.getListView().performItemClick(null, option, option);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }
}
