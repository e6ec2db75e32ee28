/*
 * Drives the app from its launcher into one city-service row per test and checks what it shows, or
 * the page address it loads, against the local server's answers. Each test calls open first, which
 * prepares a fresh device, pins the server clock and the device location, and stores the main tab
 * activity in tabs for tap, rows and back. Lists fill in after network work, so reads wait through
 * AppDriver.until.
 */
package jaltetix.phone.city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import jaltetix.phone.AppDriver;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.session.UserSession;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The city modules of 市政服務 › 城市服務, each from the main tab screen against the local server. */
@RunWith(RobolectricTestRunner.class)
public class CityModulesTest {
    private MainTabActivity tabs;

    /** The device near 美麗島站 at 08:05 Taipei time; the app at the main tabs, then the row tapped. */
    private void open(String row) throws Exception {
        AppDriver.prepareDevice();
        ZoneId taipei = ZoneId.of("Asia/Taipei");
        // A fixed clock makes the server's next-bus times the same on every run, as the expected
        // arrivals require.
        AppDriver.server.city.clock = Clock.fixed(ZonedDateTime.of(2024, 5, 6, 8, 5, 0, 0, taipei).toInstant(), taipei);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.6300);
        here.setLongitude(120.3000);
        // The stop and food distances expected below are measured from this last known fix.
        shadowOf((LocationManager) AppDriver.app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // With no reader signed in, the timetable row asks for an account in a dialog.
        UserSession.getInstance().clearSession();
        tabs = AppDriver.launchUntil(MainTabActivity.class);
        MainTabActivity.tabHost.setCurrentTabByTag("1200");
        tap(AppResources.IdRes.listView, row);
    }

    /** Taps the row of the list that shows the text, once the list shows it. */
    private void tap(int list, String text) {
        // The wait also ensures that the scan below finds the row within the adapter's count.
        AppDriver.until(() -> rows(list).contains(text));
        ListView view = tabs.findViewById(list);
        int position = 0;
        // Rows are rendered afresh and searched in order, so a text shown in two rows picks the
        // upper one.
        while (!AppDriver.texts(view.getAdapter().getView(position, null, view)).contains(text)) {
            position++;
        }
        // The position doubles as the row id; no row view is passed.
        view.performItemClick(null, position, position);
        AppDriver.idle();
    }

    /** The texts of the rows of the list now shown, none until it has an adapter. */
    private List<String> rows(int list) {
        AdapterView<?> view = tabs.findViewById(list);
        List<String> texts = new ArrayList<>();
        // A list missing from the layout, or one still without an adapter, gives no rows.
        Adapter adapter = view == null ? null : view.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            texts.addAll(AppDriver.texts(adapter.getView(i, null, view)));
        }
        return texts;
    }

    private List<String> await(int list) {
        // Rows are read again after the wait, as they stand once the list first shows anything.
        AppDriver.until(() -> !rows(list).isEmpty());
        return rows(list);
    }

    private void back() {
        // The key reaches the activity's onKeyDown as a device back press would.
        tabs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppDriver.idle();
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void busRoutesThenArrivalsOfARouteBothWays() throws Exception {
        open("公車路線");
        List<String> routes = Arrays.asList("紅1", "小港站-高雄車站", "橘1", "西子灣-大寮", "9117", "高雄車站-墾丁");
        assertEquals(routes, await(AppResources.IdRes.listView_KaohsiungBus));

        tap(AppResources.IdRes.listView_KaohsiungBus, "紅1");
        // the next bus at each stop at 08:05; the car only of one at or coming to the stop
        assertEquals(Arrays.asList("08:20", "小港站", "08:06", "前鎮高中", "KKA-101", "08:12", "三多商圈", "08:18", "中央公園",
                "08:24", "美麗島站", "08:10", "高雄車站"), await(AppResources.IdRes.kaohsiungbus_listitem));
        // The other direction lists the stops reversed and shows car KKA-102 instead of KKA-101.
        tabs.findViewById(AppResources.IdRes.togglebutton).performClick();
        AppDriver.idle();
        assertEquals(Arrays.asList("08:20", "高雄車站", "08:06", "美麗島站", "KKA-102", "08:12", "中央公園", "08:18", "三多商圈",
                "08:24", "前鎮高中", "08:10", "小港站"), await(AppResources.IdRes.kaohsiungbus_listitem));

        back();
        // Back from the arrivals shows the route list again.
        assertEquals(routes, await(AppResources.IdRes.listView_KaohsiungBus));
    }

    @Test
    public void nearestStopsByDistanceThenTheArrivalsOfTheirRoute() throws Exception {
        open("附近站牌");
        // Nearest first (0.25, 0.28, 0.47, 0.68 km), each row giving stop, route and distance;
        // 美麗島站 appears once per route.
        assertEquals(Arrays.asList("美麗島站", "紅1", "0.25", "美麗島站", "橘1", "0.28", "市議會", "橘1", "0.47", "中央公園", "紅1", "0.68"),
                await(AppResources.IdRes.listView_KaohsiungBusStop));

        // 市議會 is on 橘1, so the arrivals run between that route's ends, 西子灣 and 大寮.
        tap(AppResources.IdRes.listView_KaohsiungBusStop, "市議會");
        assertEquals(Arrays.asList("08:30", "西子灣", "08:05", "鹽埕埔站", "KKB-202", "08:10", "市議會", "08:15", "美麗島站",
                "08:22", "文化中心", "08:10", "大寮"), await(AppResources.IdRes.kaohsiungbus_listitem));
    }

    @Test
    public void foodsNearestFirst() throws Exception {
        open("美食地圖");
        // Each food is its distance, name, then kind with address, ascending from 0.22 to 3.79 km.
        assertEquals(Arrays.asList("0.22", "六合夜市海產粥", "小吃 高雄市新興區六合二路60號", "1.75", "鹽埕老街肉燥飯", "小吃 高雄市鹽埕區大仁路110號",
                "1.88", "三多路木瓜牛奶", "飲品 高雄市苓雅區三多三路210號", "2.08", "文化中心鍋燒意麵", "麵食 高雄市苓雅區五福一路80號",
                "3.79", "旗津海產街", "海鮮 高雄市旗津區廟前路30號"), await(AppResources.IdRes.listView));
    }

    /** A row of the syncable list shows its point on the bundle's map page. */
    @Test
    public void aFoodOnTheMap() throws Exception {
        open("美食地圖");
        tap(AppResources.IdRes.listView, "鹽埕老街肉燥飯");
        WebView map = tabs.findViewById(AppResources.IdRes.webViewMap);
        assertEquals("file:///android_asset/map.html", shadowOf(map).getLastLoadedUrl());
        // The shadow WebView runs no page, so the finished callback is raised by hand; the app
        // then loads setLocation with longitude before latitude.
        shadowOf(map).getWebViewClient().onPageFinished(map, "file:///android_asset/map.html");
        assertEquals("javascript:setLocation(120.2845, 22.6235)", shadowOf(map).getLastLoadedUrl());
        assertTrue(AppDriver.texts(tabs.getWindow().getDecorView()).contains("鹽埕老街肉燥飯"));
    }

    @Test
    public void classTimetableOfTheSignedInReader() throws Exception {
        // reader01 has 8 characters, so the student page is expected.
        String html = timetable("reader01", "pass1234", "http://localhost:18080/city/class/student?id=reader01");
        assertTrue(html, html.contains("王小明 學生課表") && html.contains("資料結構") && !html.contains("會計學"));
    }

    /** A reader id that is not 8 characters long is a teacher's: the teacher page opens. */
    @Test
    public void aTeachersIdOpensTheTeacherTimetable() throws Exception {
        String html = timetable("T1001", "teach001", "http://localhost:18080/city/class/teacher?id=T1001");
        assertTrue(html, html.contains("資料結構") && html.contains("程式設計實習") && !html.contains("計算機概論"));
    }

    /** Signs in from the timetable row and gives the page loaded, which must be at the url. */
    private String timetable(String id, String pw, String url) throws Exception {
        open("課表查詢");
        // The dialog shows because open cleared the session.
        AlertDialog login = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) login.findViewById(AppResources.IdRes.account)).setText(id);
        ((EditText) login.findViewById(AppResources.IdRes.pw)).setText(pw);
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WebView page = tabs.findViewById(AppResources.IdRes.web);
        // The load follows the sign-in reply, so its url is awaited.
        AppDriver.until(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        // The shadow WebView keeps only the url, so the page is fetched from the server.
        return fetch(url);
    }

    @Test
    public void copyQueryFormsOpenTheSampleResults() throws Exception {
        open("公證書查詢");
        // Each form holds the row to tap, its query button text, the sample pressed, the copy
        // number in the url and a text of the result.
        String[][] forms = {{"公證書查詢", "查詢公證書", "範例1", "110-000123", "授權書"}, {"大陸公證書查詢", "查詢大陸公證書", "範例4", "112-007788", "學歷公證書"},
                {"大陸公證書查詢（附證書）", "查詢（附證書）", "範例3", "112-000089", "親屬關係公證書"}, {"大陸公證書查詢（未申請）", "查詢（未申請）", "範例5", "113-000001", "查無此公證書"}};
        for (String[] form : forms) {
            // Two back presses return to the list of forms before the next row is tapped.
            if (form != forms[0]) {
                back();
                back();
                tap(AppResources.IdRes.listView, form[0]);
            }
            View content = tabs.findViewById(AppResources.IdRes.realtabcontent);
            assertEquals(Arrays.asList(form[1], "清除", "範例1", "範例2", "範例3", "範例4", "範例5"), AppDriver.texts(content));
            ArrayList<View> sample = new ArrayList<>();
            // A text view matches when its text contains the sample's label, ignoring case; the
            // first match is pressed.
            content.findViewsWithText(sample, form[2], View.FIND_VIEWS_WITH_TEXT);
            sample.get(0).performClick();
            AppDriver.idle();
            String url = shadowOf((WebView) tabs.findViewById(AppResources.IdRes.web)).getLastLoadedUrl();
            assertEquals("http://localhost:18080/city/copyquery?no=" + form[3], url);
            assertTrue(fetch(url).contains(form[4]));
        }
    }
}
