/*
 * Drives the app's main tab activity under Robolectric to check the content pages a local CMS
 * serves: single pages in a web view, plain and two-level lists, paging and search, and links
 * handed on to other apps. Before each test, start prepares the device and launches
 * MainTabActivity afresh. Each test then moves by tab tag and by tapping rows whose text matches,
 * waiting on conditions with AppDriver.until. The helpers look up the tab content again on every
 * call, because each tap can change what it holds. Some tests point AppConfig's static addresses
 * or language elsewhere and restore them in finally, because those statics outlive the test.
 */
package jaltetix.phone.targettype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import jaltetix.phone.AppDriver;
import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.guide.MainTabActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The CMS's content pages, lists, two-level lists, reader-service list, HTML and URL pages. */
@RunWith(RobolectricTestRunner.class)
public class ContentPagesTest {
    /**
     * Set again before every test, so no test sees another test's activity.
     */
    private MainTabActivity tabs;

    @Before
    public void start() throws Exception {
        AppDriver.prepareDevice();
        tabs = AppDriver.launchUntil(MainTabActivity.class);
    }

    /**
     * Looked up on each call rather than kept, because tapping a row or switching tabs changes
     * what this container holds.
     */
    private View content() {
        return tabs.findViewById(AppResources.IdRes.realtabcontent);
    }

    private List<String> shown() {
        return AppDriver.texts(content());
    }

    private void waitFor(String... texts) {
        // Returns once every given text is among the shown texts at the same moment; the order and
        // any extra texts don't matter, since containsAll ignores both.
        AppDriver.until(() -> shown().containsAll(Arrays.asList(texts)));
    }

    /** Taps the list row that shows the text, as a user does (after scrolling to it). */
    private void tapRow(String text) {
        AppDriver.until(() -> row(text) >= 0);
        ListView list = list();
        // The index is found again after the wait, because the list may have been rebuilt between
        // the wait's last check and now.
        int i = row(text);
        // The row's view is built fresh with getView(i, null, list), so the row need not be on
        // screen; its position also serves as its id.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // Lets the work the click queued run before the caller's next step looks at the screen.
        AppDriver.idle();
    }

    /** The texts of the list's rows, one string a row. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            // Each row's texts are joined with single spaces, so a row showing "A" and "B" becomes
            // "A B".
            rows.add(String.join(" ", AppDriver.texts(list().getAdapter().getView(i, null, list()))));
        }
        return rows;
    }

    private int row(String text) {
        ListView list = list();
        // Returns -1 while there is no list or adapter yet, so the wait in tapRow keeps polling
        // instead of failing on null.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // A row matches only when one of its texts equals the whole string, not when it merely
            // contains it; the first matching row wins.
            if (AppDriver.texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the view whose text this is, or its parent when the text itself is not clickable. */
    private void tap(String text) {
        waitFor(text);
        TextView view = find(content(), text);
        (view.hasOnClickListeners() ? view : (View) view.getParent()).performClick();
    }

    /**
     * Depth-first, parent before children: it returns the first TextView whose whole text equals
     * the string, or null when none does.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Tab 100, row 更多服務, row 服務指南 (lp 12 with its categories), then a category and a row of it. */
    private void openGuide(String category, String row) {
        // Each tapRow waits for its own row, so the four taps follow the screens as they open one
        // after another.
        MainTabActivity.tabHost.setCurrentTabByTag("100");
        tapRow("更多服務");
        tapRow("服務指南");
        tapRow(category);
        tapRow(row);
    }

    private WebView web() {
        return content().findViewById(AppResources.IdRes.web);
    }

    private String page() {
        WebView web = web();
        // The HTML last passed to loadDataWithBaseURL, or "" when there is no web view or nothing
        // has been loaded yet, so a wait on it keeps polling; a page loaded by URL does not show
        // up here.
        return web == null || shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private void waitForPage(String text) {
        AppDriver.until(() -> page().contains(text));
    }

    private ListView list() {
        return content().findViewById(AppResources.IdRes.listView);
    }

    private void swipe(float fromY, float toY) {
        // A down, move, up gesture at x 100, with times 0, 10 and 20 ms; the move goes to the
        // midpoint, so swipe(400, 100) passes through y 250, and a larger fromY drags upward.
        list().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        list().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        list().dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void cpPageShowsTheServersPageWithItsTabsActionsAndLinks() throws Exception {
        openGuide("圖書館資訊", "圖書館簡介");
        waitFor("簡介", "沿革", "交通");
        waitForPage("市立圖書館以總館與十餘所分館組成服務網");
        // Tapping a tab loads its page into the same web view, so the wait below sees the new
        // page's text.
        tap("交通");
        waitForPage("高雄市前鎮區新光路61號");
        ViewGroup tabRow = content().findViewById(AppResources.IdRes.category_container);
        // Clicking the last child of the tab row must store this page under key "20" in the "cp"
        // JSON of the MyFavorites preferences.
        tabRow.getChildAt(tabRow.getChildCount() - 1).performClick();
        assertTrue(new JSONObject(tabs.getSharedPreferences("MyFavorites", 0).getString("cp", "{}")).has("20"));

        // Calls the web view client's URL hook directly, as a tapped link would, with the app's
        // own scheme; the page named by icuitem must then load.
        shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), "mobilegip://cp?icuitem=1007");
        waitForPage("精選館藏老照片");
        Fragment event = tabs.getSupportFragmentManager().findFragmentById(AppResources.IdRes.realtabcontent);
        // Selecting item 5000 on the fragment now shown must start an ACTION_EDIT intent that
        // carries the event's title.
        event.onOptionsItemSelected(new RoboMenuItem(5000));
        Intent calendar = AppDriver.nextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("館藏特展：百年老照片", calendar.getStringExtra("title"));
    }

    @Test
    public void lpListShowsTheServersRowsAndOpensAnArticle() {
        MainTabActivity.tabHost.setCurrentTabByTag("100");
        tapRow("更多服務");
        tapRow("講座");
        waitFor("閱讀講座：繪本的力量");
        // Exact equality, so the rows must come in the server's order with nothing extra.
        assertEquals(Arrays.asList("閱讀講座：繪本的力量", "科普講座：星空下的天文學", "城市歷史講座：港都百年", "作家有約：旅行與寫作",
                "理財講座：小資族的第一堂課", "健康講座：銀髮族的飲食保健"), rows());
        tapRow("作家有約：旅行與寫作");
        waitForPage("從一張車票開始");
        assertTrue(page().contains("總館 B1 演講廳"));
    }

    @Test
    public void twoLevelListsShowCategoriesAsTabsOrSections() {
        MainTabActivity.tabHost.setCurrentTabByTag("200");
        waitFor("總覽", "旅行文學", "科普新知", "經典繪本", "月亮忘記了");
        tap("科普新知");
        // Waiting for a first-category title to disappear keeps the next assertion from seeing a
        // mix of both categories.
        AppDriver.until(() -> !shown().contains("月亮忘記了"));
        // The category names stay in the shown texts above the rows, so the categories act as
        // tabs.
        assertEquals(Arrays.asList("總覽", "旅行文學", "科普新知", "經典繪本", "宇宙的第一堂課", "王天文 著", "身體裡的微生物", "李小菌 著"), shown());

        MainTabActivity.tabHost.setCurrentTabByTag("1500");
        waitFor("新書展示", "本月新書", "館員推薦", "得獎好書", "金鼎獎得獎作品");
        ((View) find(content(), "館員推薦").getParent().getParent().getParent()).findViewById(AppResources.IdRes.btn_goto_target).performClick();
        waitForPage("館員從新書中挑選的推薦書單");
        // Going back must return to the sections, not leave the tab.
        tabs.onBackPressed();
        waitFor("新書展示", "館員推薦", "得獎好書");
    }

    @Test
    public void readerServiceListOpensAnItemInTheBrowser() {
        openGuide("讀者服務", "讀者服務");
        // The action bar title shows when the reader-service list has opened.
        AppDriver.until(() -> "讀者服務".equals(String.valueOf(tabs.getSupportActionBar().getTitle())));
        tapRow("借閱服務");
        waitFor("借書證申辦", "預約取書", "續借說明");
        tap("預約取書");
        // An item of this list opens in an outside browser through an ACTION_VIEW intent, not in
        // the app's web view.
        Intent browser = AppDriver.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:18080/web/article/3002", browser.getDataString());
    }

    @Test
    public void htmlPageFromTheBundleAndUrlPages() {
        MainTabActivity.tabHost.setCurrentTabByTag("100");
        tapRow("開放時間");
        waitForPage("週二至週日 10:00-22:00");
        // A tel: link must turn into an ACTION_CALL intent with the same URI.
        shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), "tel:07-5360238");
        Intent call = AppDriver.nextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:07-5360238", call.getDataString());

        tabs.onBackPressed();
        openGuide("圖書館資訊", "圖書館網站");
        // A URL page is loaded by URL, so it is checked through getLastLoadedUrl; page() only sees
        // loadDataWithBaseURL.
        AppDriver.until(() -> web() != null && "http://localhost:18080/web/home".equals(shadowOf(web()).getLastLoadedUrl()));
        tabs.onBackPressed();
        tabs.onBackPressed();
        tapRow("讀者服務");
        tapRow("電子資源");
        // This row opens in the browser directly instead of showing a page.
        Intent browser = AppDriver.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:18080/web/eresource", browser.getDataString());
    }

    /** Opens 活動公告 and swipes from its 20th row to the second page, which holds the last two. */
    private void openTheSecondPageOfNotices() {
        openGuide("圖書館資訊", "活動公告");
        // The first page holds 20 rows.
        AppDriver.until(() -> list().getAdapter() != null && list().getAdapter().getCount() == 20);
        // Selecting the last row, index 19, puts the list at its end, so the upward swipe asks for
        // the next page.
        list().setSelection(19);
        AppDriver.idle();
        swipe(400, 100);
        // The second page replaces the first rather than adding to it, and holds exactly two rows.
        AppDriver.until(() -> rows().equals(Arrays.asList("書法展：翰墨傳香", "圖書館利用教育")));
    }

    @Test
    public void listPagesBySwipeAndSearchesOnTheServer() {
        openTheSecondPageOfNotices();
        // A downward swipe goes back to the first page of 20.
        swipe(100, 400);
        AppDriver.until(() -> list().getAdapter().getCount() == 20);

        search("繪本");
        AppDriver.until(() -> rows().equals(Arrays.asList("閱讀講座：繪本的力量", "英語繪本說故事", "插畫展：繪本畫家的工作室")));
    }

    @Test
    public void aSearchFromTheSecondPageStartsAtTheFirstMatch() {
        openTheSecondPageOfNotices();
        // Searching from page two must list from the first match, not from the second page's
        // offset.
        search("繪本");
        AppDriver.until(() -> rows().equals(Arrays.asList("閱讀講座：繪本的力量", "英語繪本說故事", "插畫展：繪本畫家的工作室")));
    }

    private void search(String keyword) {
        ((EditText) content().findViewById(AppResources.IdRes.searchEditText)).setText(keyword);
        content().findViewById(AppResources.IdRes.searchIconBtn).performClick();
    }

    @Test
    public void aListLoadsAgainOnceTheServerIsBack() {
        MainTabActivity.tabHost.setCurrentTabByTag("100");
        tapRow("更多服務");
        tapRow("講座");
        waitFor("閱讀講座：繪本的力量");
        String website = AppConfig.websiteLp;
        // Port 1 on the local host cannot be reached, so this list request fails; the old address
        // is put back in finally so the retry and later tests reach the server.
        AppConfig.websiteLp = "http://localhost:1/cms/lp?id=";
        try {
            search("繪本");
            AppDriver.until(() -> "目前沒有網路連線".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            AppConfig.websiteLp = website;
        }
        // The same search after the address is restored must load again and show the single
        // matching lecture.
        search("繪本");
        AppDriver.until(() -> rows().equals(Arrays.asList("閱讀講座：繪本的力量")));
    }

    @Test
    public void storedPagesShowWhenTheServerIsNotReached() {
        MainTabActivity.tabHost.setCurrentTabByTag("100");
        tapRow("更多服務");
        tapRow("講座");
        tapRow("作家有約：旅行與寫作");
        waitForPage("從一張車票開始");
        tabs.onBackPressed();
        String cp = AppConfig.websiteCp;
        String lp = AppConfig.websiteLp;
        // Only the page address is pointed away here: the article viewed before must still show,
        // from what was stored.
        AppConfig.websiteCp = "http://localhost:1/cms/cp?id=";
        try {
            tapRow("作家有約：旅行與寫作");
            waitForPage("從一張車票開始");
            tabs.onBackPressed();
            tabs.onBackPressed();

            tapRow("服務指南");
            tapRow("讀者服務");
            tapRow("讀者服務");
            waitFor("借閱服務");
            // From here list requests fail as well; the list rows below must still come up.
            AppConfig.websiteLp = "http://localhost:1/cms/lp?id=";
            tapRow("線上資源");
            waitFor("電子書", "電子期刊");
        } finally {
            AppConfig.websiteCp = cp;
            AppConfig.websiteLp = lp;
        }
    }

    @Test
    public void listsAndPagesComeInTheChosenLanguage() {
        String language = AppConfig.currentLang;
        // The "gb" language must give the simplified-script rows and page below; the setting is
        // static, so it is restored in finally.
        AppConfig.currentLang = "gb";
        try {
            MainTabActivity.tabHost.setCurrentTabByTag("100");
            tapRow("更多服務");
            tapRow("讲座");
            tapRow("阅读讲座：绘本的力量");
            waitForPage("绘本作家分享如何挑选绘本");
        } finally {
            AppConfig.currentLang = language;
        }
    }
}
