/*
 * Walks each menu from the launcher as a user does. Each test runs on a cleared session and a
 * newly launched MainTabActivity. select, screen and shown idle the main looper before reading the
 * tab content, so pending fragment work settles first. tap finds a row by its texts, started scans
 * the queue of started activities for an action, and clickIcon finds a grid icon by the label
 * beside it. The expected rows and news titles come from the app's menu assets and the local
 * server's data.
 */
package jaltetix.phone.menu;

import static jaltetix.phone.AppDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import jaltetix.phone.AppDriver;
import jaltetix.phone.guide.AppResources.IdRes;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.session.UserSession;
import jaltetix.phone.targettype.RssFragment;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Each menu, from the launcher: its rows, and a tap opening the row's screen. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {
    /**
     * Replaced in the screen-turning test by the recreated activity, so helpers read the new
     * instance.
     */
    private MainTabActivity tabs;

    @Before
    public void start() throws Exception {
        // A signed-in reader changes menu rows, for example "登入" becomes "登出", so each test starts
        // signed out.
        UserSession.getInstance().clearSession();
        AppDriver.prepareDevice();
        tabs = AppDriver.launchUntil(MainTabActivity.class);
    }

    private View select(String tab) {
        MainTabActivity.tabHost.setCurrentTabByTag(tab);
        return screen();
    }

    private View screen() {
        // Idling first lets tab switches and fragment transactions finish before the content view
        // is looked up.
        AppDriver.idle();
        return tabs.findViewById(IdRes.realtabcontent);
    }

    private Fragment shown() {
        AppDriver.idle();
        return tabs.getSupportFragmentManager().findFragmentById(IdRes.realtabcontent);
    }

    /** Taps the row of the list that shows the text, as a user does. */
    private static void tap(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView builds a fresh row view rather than reading the one on screen; it is passed
            // to performItemClick with the row's position and id as a real tap would.
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // A missing row fails with every text of the list, which shows what the menu held instead.
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /** The activity the app started last with that action. */
    private Intent started(String action) {
        // Each getNextStartedActivity call removes one intent from the queue; intents with other
        // actions are dropped, and the first match in order is returned.
        for (Intent intent; (intent = shadowOf(tabs).getNextStartedActivity()) != null; ) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError("nothing started with " + action);
    }

    @Test
    public void listMenuOpensItsRowsAndSignsInAndOut() {
        View tab = select("100");
        assertEquals(List.of("活動公告", "圖書館簡介", "開放時間", "圖書館網站", "新書快報", "讀者服務", "更多服務"), texts(tab));
        tap((ListView) tab.findViewById(IdRes.listView), "更多服務");
        View sub = screen();
        assertEquals(List.of("服務指南", "講座", "使用者帳號", "登入"), texts(sub));
        assertNotNull(((ImageView) sub.findViewById(IdRes.iv_background)).getDrawable());

        // Without a session the account row raises the login dialog; after sign-in the row shows
        // the reader's name and the last row changes from "登入" to "登出".
        tap((ListView) sub.findViewById(IdRes.listView), "使用者帳號");
        AlertDialog login = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) login.findViewById(IdRes.account)).setText("reader01");
        ((EditText) login.findViewById(IdRes.pw)).setText("pass1234");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.until(() -> texts(screen()).contains("登出"));
        assertEquals(List.of("服務指南", "講座", "王小明", "登出"), texts(screen()));

        tap((ListView) screen().findViewById(IdRes.listView), "王小明");
        // Tapping the name row signs out; the wait needs both the empty session and the first
        // tab's list, since the switch back may come after the session clears.
        AppDriver.until(() -> UserSession.getInstance().getUserId() == null && texts(screen()).contains("活動公告"));
    }

    @Test
    public void segmentMenuShowsOneListPerSegment() {
        View tab = select("700");
        assertEquals(List.of("消息", "簡介", "活動公告"), texts(tab));
        ((TabHost) tab.findViewById(IdRes.TabHost01)).setCurrentTabByTag("720");
        assertEquals(List.of("消息", "簡介", "圖書館簡介", "新書快報"), texts(screen()));
        tap((ListView) screen().findViewById(IdRes.listView), "新書快報");
        assertTrue(shown() instanceof RssFragment);
        // Back leaves the feed and shows the segment menu again, its first segment's rows in view.
        tabs.onBackPressed();
        assertEquals(List.of("消息", "簡介", "活動公告"), texts(screen()));
        tap((ListView) screen().findViewById(IdRes.listView), "活動公告");
        MainTabActivity.tabHost.getTabWidget().getChildAt(0).performClick();
        // Tapping the first tab's widget leaves the segment menu for the list menu of tab "100".
        assertEquals(List.of("活動公告", "圖書館簡介", "開放時間", "圖書館網站", "新書快報", "讀者服務", "更多服務"), texts(screen()));
    }

    @Test
    public void groupMenuShowsItsGroupsOpenAndItemsOpenTheirScreens() {
        List<String> rows = List.of("館藏介紹", "圖書館簡介", "開放時間", "線上服務", "圖書館網站", "新書快報");
        View tab = select("600");
        assertEquals(rows, texts(tab));
        ExpandableListView list = tab.findViewById(IdRes.mExpandableListView);
        // Position 5 is the sixth flat entry of groups and items, the item "新書快報", which opens a
        // feed.
        list.performItemClick(list.getChildAt(5), 5, 0);
        assertTrue(shown() instanceof RssFragment);
        // Popping the back stack returns to the group menu with the same six rows.
        tabs.getSupportFragmentManager().popBackStackImmediate();
        assertEquals(rows, texts(screen()));
    }

    @Test
    public void pageMenuSwipesBetweenGridsAndDialsATelItem() {
        View tab = select("800");
        ViewPager pager = tab.findViewById(IdRes.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(clickIcon(tab, "總機"));
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Tapping the icon only asks first; the call is started only after the positive button.
        assertEquals("確定要撥打電話到07-1234-5678#1嗎？", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // The dialed URI keeps only the digits and turns the extension mark into a comma pause.
        assertEquals("tel:0712345678,1", started(Intent.ACTION_CALL).getDataString());

        pager.setCurrentItem(1);
        // screen() idles after the page change, so the second page's grid is searched.
        assertTrue(clickIcon(screen(), "新書快報"));
        assertTrue(shown() instanceof RssFragment);
    }

    @Test
    public void thePageMenuShowsItsGridAgainAfterTheScreenTurnsAndStillDials() {
        // A second activity is built from the same intent and taken through setup, which runs its
        // creation and resume.
        ActivityController<MainTabActivity> turning = Robolectric.buildActivity(MainTabActivity.class, tabs.getIntent()).setup();
        MainTabActivity.tabHost.setCurrentTabByTag("800");
        AppDriver.idle();
        // recreate destroys and rebuilds the activity as a screen turn does, so the grid must be
        // shown again by the new instance.
        tabs = turning.recreate().get();
        assertTrue(clickIcon(screen(), "總機"));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals("tel:0712345678,1", started(Intent.ACTION_CALL).getDataString());
    }

    /** Clicks the grid icon of the label with the text: the view just before the label. */
    private static boolean clickIcon(View view, String text) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // A match needs an exact label at child index above zero, since the icon is taken
                // as the child just before it.
                if (i > 0 && child instanceof TextView && text.equals(((TextView) child).getText().toString())) {
                    // performClick returns true only when a click listener ran, so a label whose
                    // icon has no listener still ends the search, with false.
                    return group.getChildAt(i - 1).performClick();
                }
                if (clickIcon(child, text)) {
                    return true;
                }
            }
        }
        // Reached when no label in this branch matches, so the search goes on with the next
        // sibling.
        return false;
    }

    @Test
    public void templateMenuListsItsRowsAndOpensThem() {
        View tab = select("900");
        assertEquals(List.of("活動公告", "圖書館簡介", "新書快報"), texts(tab));
        tap((ListView) tab.findViewById(IdRes.listView), "新書快報");
        assertTrue(shown() instanceof RssFragment);
    }

    @Test
    public void newsTitleMenuListsTheLibraryNewsAndOpensOne() {
        View tab = select("1100");
        // The titles come from the server, so the list is empty at first; four titles mean the
        // load has finished.
        AppDriver.until(() -> texts(screen()).size() == 4);
        assertEquals(List.of("元旦連假休館公告", "銀髮族平板入門班", "作家有約：旅行與寫作", "親子共讀講座"), texts(screen()));
        tap((ListView) screen().findViewById(IdRes.listView), "作家有約：旅行與寫作");
        // A news row opens its page outside the app through a VIEW intent rather than a fragment.
        assertEquals("http://localhost:18080/web/news/1", started(Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void weekNewsMenuShowsTheWeeksNewsAndStepsToTheNextWeek() {
        select("1000");
        AppDriver.until(() -> texts(screen()).contains("作家有約：旅行與寫作"));
        assertTrue(texts(screen()).contains("親子共讀講座"));
        // The next-week button replaces the list: the later week's item appears and the earlier
        // week's title is gone.
        screen().findViewById(IdRes.nextWeekBtn).performClick();
        AppDriver.until(() -> texts(screen()).contains("銀髮族平板入門班"));
        assertFalse(texts(screen()).contains("作家有約：旅行與寫作"));
        tap((ListView) screen().findViewById(IdRes.listView), "銀髮族平板入門班");
        assertEquals("http://localhost:18080/web/news/2", started(Intent.ACTION_VIEW).getDataString());
    }
}
