/*
 * Checks the signed-in reader's lists against the local library server through Reader's static
 * helpers: renewal of loans one at a time and several at once, the branch filter and due notice,
 * catalogue search by field and branch, course reserves, new books, GIP and e-resource lists,
 * sorted and paged history, and how sync tasks report failures. Tests that read rows straight
 * after startSignedIn rely on it opening on the current loans. Assertions look at both the screens
 * and the server's stored rows, and signOut clears the shared session after each test.
 */
package jaltetix.phone.targettype.hylib;

import static jaltetix.phone.targettype.hylib.Reader.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import jaltetix.phone.AppDriver;
import jaltetix.phone.guide.AppResources.IdRes;
import jaltetix.phone.session.UserSession;
import jaltetix.phone.textlist.TextListPageAdapter;

import localserver.LibraryData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The reader's lists, the search, course reserves, new books, GIP lists and the sync tasks. */
@RunWith(RobolectricTestRunner.class)
public class LibraryListsTest {

    /** The session outlives a test in the same process: the next test finds nobody signed in. */
    @After
    public void signOut() {
        UserSession.getInstance().clearSession();
    }

    @Test
    public void loansAreRenewedOneAndSeveralAtOnce() throws Exception {
        startSignedIn();
        tap("小王子");
        choose("續借");
        press("您確定要續借嗎", AlertDialog.BUTTON_POSITIVE);
        // A single renewal moves the due date to LibraryData.day(16).
        press("小王子 續借成功，到期日 " + LibraryData.day(16), AlertDialog.BUTTON_POSITIVE);
        screen(LibraryListFragment.class, "到期日:" + LibraryData.day(16));

        TextListPageAdapter adapter = (TextListPageAdapter) list().getAdapter();
        for (String title : new String[]{"小王子", "原子習慣"}) {
            ((CheckBox) adapter.getView(position(title), null, list()).findViewById(IdRes.checkBox)).performClick();
        }
        adapter.getActionMode().getMenu().performIdentifierAction(1, 0);
        press("您確定要續借嗎", AlertDialog.BUTTON_POSITIVE);
        // One dialog reports both results; 小王子, renewed a second time, is now due on day(30).
        assertTrue(dialog("原子習慣 續借成功").contains("小王子 續借成功，到期日 " + LibraryData.day(30)));
        assertEquals(LibraryData.day(20), find("Loan", "barcode", "31008001").get("due"));
        // The server must show the other loan due on day(20) and two renewals for 小王子, one from
        // each step of this test.
        assertEquals("2", find("Loan", "barcode", "31001001").get("renewals"));
    }

    @Test
    public void loansAreFilteredByBranchAndTheDueNoticeIsSet() throws Exception {
        startSignedIn();
        // Menu item 101 opens the branch filter dialog.
        menu(101);
        select((ViewGroup) dialog().findViewById(IdRes.add_layout), "三民分館");
        press("三民分館", AlertDialog.BUTTON_POSITIVE);
        // Only two of the reader's loans belong to the chosen branch.
        AppDriver.until(() -> list().getAdapter().getCount() == 2);
        String shown = rows().toString();
        assertTrue(shown, shown.contains("臺灣史綱") && shown.contains("原子習慣") && !shown.contains("小王子"));

        ((ViewGroup) view(IdRes.settingLL)).getChildAt(0).performClick();
        ListView notices = (ListView) dialog().findViewById(IdRes.notificationSettingLV);
        // Row 3 of the notice list is stored as dueNotice "3" and shown as 7 days before the due
        // date.
        notices.getAdapter().getView(3, null, notices).performClick();
        press("到期通知已設為：到期前 7 天", AlertDialog.BUTTON_POSITIVE);
        assertEquals("3", find("Reader", "id", "reader01").get("dueNotice"));
        screen(LibraryListFragment.class, "(到期前 7 天)");
    }

    @Test
    public void booksAreFoundByFieldAndBranchAndOpened() throws Exception {
        startSignedIn();
        tab("300");
        screen(SpecialClassInfoFragment.class, "依開課教師");
        // The new-books strip has loaded its six books before any search fields are used.
        AppDriver.until(() -> ((ViewGroup) view(IdRes.new_books_container)).getChildCount() == 6);
        LinearLayout options = (LinearLayout) view(IdRes.spinnerLayout);
        select(options, "書名");
        // The third child of the options row opens the branch picker, where all branches are
        // switched off and one is picked.
        options.getChildAt(2).performClick();
        choose("全部館別");
        choose("左營分館");
        press("左營分館", AlertDialog.BUTTON_POSITIVE);
        type(IdRes.search_edit, "哈利波特");
        view(IdRes.search_btn).performClick();
        screen(LibraryListFragment.class, "哈利波特：阿茲卡班的逃犯");
        // Only titles held at the chosen branch are found.
        assertFalse(rows().toString().contains("神秘的魔法石"));
        tap("阿茲卡班的逃犯");
        screen(BookDetailFragment.class, "ISBN:9789573318354");
    }

    @Test
    public void courseReservesListTheirBooks() throws Exception {
        startSignedIn();
        tab("300");
        screen(SpecialClassInfoFragment.class, "依開課教師");
        tap("依開課教師");
        // Here shown() is Reader's and gives the fragment now shown, so its type tells which
        // screen is open.
        AppDriver.until(() -> shown() instanceof BookGroupFragment);
        ExpandableListView courses = (ExpandableListView) view(IdRes.mExpandableListView);
        assertEquals("林志明", ((java.util.Map<?, ?>) courses.getExpandableListAdapter().getGroup(0)).get("group"));
        // Flat position 1 is the first course under teacher group 0, which sits at position 0.
        courses.performItemClick(courses.getExpandableListAdapter().getChildView(0, 0, false, null, courses), 1, 1);
        screen(LibraryListFragment.class, "演算法導論");
        assertTrue(rows().toString().contains("書名:資料結構"));
    }

    @Test
    public void newBooksAreQueriedByPeriodAndBranches() throws Exception {
        startSignedIn();
        back(2);
        tap("館藏服務");
        tap("新書推薦");
        screen(NewBookFragment.class, "到館期間");
        // The branch spinner is looked up by the "全部" it shows and is null until the form has
        // loaded it.
        AppDriver.until(() -> spinner((ViewGroup) view(IdRes.add_layout), "全部") != null);
        spinner((ViewGroup) view(IdRes.add_layout), "全部").performClick();
        choose("全部館別");
        choose("總館");
        choose("三民分館");
        press("三民分館", AlertDialog.BUTTON_POSITIVE);
        // Together with the two branches chosen above, the period decides which books are found;
        // the assertions check both inclusions and exclusions.
        select((ViewGroup) view(IdRes.add_layout), "7 天內");
        menu(1);
        screen(LibraryListFragment.class, "Python 程式設計入門");
        String found = rows().toString();
        assertTrue(found, found.contains("原子習慣") && found.contains("小王子（有聲書）"));
        assertFalse(found, found.contains("阿茲卡班") || found.contains("臺灣百岳"));
    }

    @Test
    public void eResourcesAndGipListsShowTheirNodes() throws Exception {
        startSignedIn();
        tab("1400");
        screen(LpListFragment.class, "開館時間調整公告");
        tab("500");
        back(2);
        tap("館藏服務");
        tap("圖書館消息");
        screen(LpListFragment.class, "閱讀推廣計畫");
        tap("講座活動");
        screen(LpListFragment.class, "作家有約：旅行與寫作");
        back(2);
        tap("電子資源");
        AppDriver.until(() -> shown() instanceof EResourceFragment);
        view(IdRes.typeLayout2).performClick();
        view(IdRes.ebookTextView).performClick();
        screen(LpListFragment.class, "OverDrive");
    }

    @Test
    public void syncTasksReportNoNetworkAndServerErrors() throws Exception {
        startSignedIn();
        // The current network is kept so it can be put back later in this test; setting it to null
        // makes the device look offline.
        ConnectivityManager connectivity = (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        back(1);
        tap("借閱歷史");
        press("網路未連線", AlertDialog.BUTTON_POSITIVE);
        // The list may never have got an adapter; either way it must show no rows.
        assertEquals(0, list().getAdapter() == null ? 0 : list().getAdapter().getCount());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Clearing the LoanRule table makes the server fail the loans request, so the error comes
        // from the server, not the network.
        table("LoanRule").clear();
        back(1);
        tap("借閱中");
        dialog("無法連線到伺服器");
        // The toolbar progress bar must be hidden again after the failure.
        assertEquals(android.view.View.GONE, tabs.findViewById(IdRes.toolbar_progress_bar).getVisibility());
    }

    @Test
    public void renewalIsRefusedPastTheLimitOverdueOrHeld() throws Exception {
        startSignedIn();
        String shown = rows().toString();
        // Overdue loans and loans others hold are already marked as not renewable in the list.
        assertTrue(shown, shown.contains("已逾期，不可續借") && shown.contains("已有讀者預約，不可續借"));
        tap("人類大歷史");
        choose("續借");
        press("您確定要續借嗎", AlertDialog.BUTTON_POSITIVE);
        dialog("人類大歷史 續借失敗：已達續借上限 2 次");
        // The refused renewal leaves the due date unchanged at day(12).
        assertEquals(LibraryData.day(12), find("Loan", "barcode", "31009001").get("due"));
    }

    @Test
    public void historyIsSortedAndPaged() throws Exception {
        startSignedIn();
        back(1);
        tap("借閱歷史");
        // The history first shows the return date of the earliest return, 45 days ago.
        screen(LibraryListFragment.class, "歸還日:" + LibraryData.day(-45));
        menu(100);
        select((ViewGroup) dialog().findViewById(IdRes.add_layout), "書名");
        press("書名", AlertDialog.BUTTON_POSITIVE);
        screen(LibraryListFragment.class, "書名:Java 程式設計");
        ListView list = list();
        // A page holds 10 rows.
        assertEquals(10, list.getAdapter().getCount());
        list.setSelection(9);
        AppDriver.idle();
        // A down at y 400 and an up at y 100 with no move between, at the last row, ask for the
        // next page.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 100, 0));
        screen(LibraryListFragment.class, "書名:資料結構");
        // The regex strips " 借閱日" and everything up to the next comma or closing bracket, leaving
        // only the titles of the last two rows.
        assertEquals("[書名:被討厭的勇氣, 書名:資料結構]", rows().subList(rows().size() - 2, rows().size()).toString().replaceAll(" 借閱日.*?(,|])", "$1"));
    }

    @Test
    public void anEmptyOrUnmatchedQueryFindsNothing() throws Exception {
        startSignedIn();
        tab("300");
        screen(SpecialClassInfoFragment.class, "依開課教師");
        EditText keyword = type(IdRes.search_edit, "");
        // Enter on an empty keyword shows a toast and stays on the search screen.
        keyword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("請輸入搜尋文字", ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof SpecialClassInfoFragment);
        keyword.setText("不存在的書");
        keyword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        dialog("查無書目資料");
        // The reader reads the message while the list finishes loading its search fields.
        until(() -> list().getAdapter() != null);
        press("查無書目資料", AlertDialog.BUTTON_POSITIVE);
        // Dismissing the message must leave the reader on the search screen.
        AppDriver.until(() -> shown() instanceof SpecialClassInfoFragment);
    }
}
