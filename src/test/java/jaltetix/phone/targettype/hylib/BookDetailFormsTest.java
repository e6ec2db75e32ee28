/*
 * Checks the catalogue book detail with its holdings and holds, and the library's forms, against
 * the local library server through Reader's static helpers. Each test begins with start or
 * startSignedIn, and signOut clears the shared session afterwards. Assertions check both what the
 * screens show and the rows the server stored, read through find and table. openBook and reserve
 * are static and package-visible, so other tests in this package can reuse them.
 */
package jaltetix.phone.targettype.hylib;

import static jaltetix.phone.targettype.hylib.Reader.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import jaltetix.phone.AppDriver;
import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources.IdRes;
import jaltetix.phone.session.UserSession;

import java.util.Map;

import localserver.LibraryData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The book detail with its holdings and holds, and the library's forms. */
@RunWith(RobolectricTestRunner.class)
public class BookDetailFormsTest {

    /** The session outlives a test in the same process: the next test finds nobody signed in. */
    @After
    public void signOut() {
        UserSession.getInstance().clearSession();
    }

    /** Searches the catalogue from the search tab and opens the book found. */
    static void openBook(String title) {
        // The search screen must be showing before the title is typed, or the text would go into a
        // view that isn't there yet.
        tab("300");
        screen(SpecialClassInfoFragment.class, "依開課教師");
        type(IdRes.search_edit, title);
        view(IdRes.search_btn).performClick();
        tap(title);
        screen(BookDetailFragment.class, "書名:");
    }

    /** Reserves the book shown, to be picked up at the branch, through the reservation form. */
    static void reserve(String branch) {
        // The steps follow the screens in order: the reserve action, the hold-count row, the 預約
        // choice, then the form, where the branch is chosen before focus and menu item 1 send it.
        view(IdRes.text_detail_reserve).performClick();
        tap("預約人數");
        choose("預約");
        screen(TargetTypeHyLibForm.class, "預約有效期限");
        select((ViewGroup) view(IdRes.add_layout), branch);
        focus();
        menu(1);
    }

    @Test
    public void aBookShowsItsDetailAndHoldingsAndIsReserved() throws Exception {
        start();
        openBook("消失的密室");
        String detail = rows().toString();
        // The joined rows are also the failure message, so a failing run shows the whole detail.
        assertTrue(detail, detail.contains("作者:J.K.羅琳") && detail.contains("館藏 1 冊，可借 0 冊"));
        AppDriver.until(() -> view(IdRes.image).getVisibility() == View.VISIBLE);
        assertEquals("1", ((TextView) view(IdRes.text_detail_collections_dynamic)).getText().toString());
        view(IdRes.rlt_detail_collections).performClick();
        // The holdings list must show the single copy as on loan, due on LibraryData.day(9).
        screen(LibraryListFragment.class, "借出，到期日 " + LibraryData.day(9));
        back(1);
        // The detail loads again when it shows again, and binds its actions only then.
        screen(BookDetailFragment.class, "書名:");
        view(IdRes.text_detail_reserve).performClick();
        // Tapping reserve while signed out leads to sign-in; afterwards the detail must show the
        // full title again.
        signIn();
        screen(BookDetailFragment.class, "書名:哈利波特：消失的密室");
        reserve("三民分館");
        press("預約成功：哈利波特：消失的密室，取書館 三民分館", AlertDialog.BUTTON_POSITIVE);
        tab("500");
        tap("我的借閱");
        tap("預約中");
        screen(LibraryListFragment.class, "書名:哈利波特：消失的密室");
        // The expected date is LibraryData.day(30) with slashes turned into dashes and one leading
        // zero removed after each dash, which is the form the hold list uses.
        assertTrue(rows().toString().contains("狀態:等待中 預約期限:" + LibraryData.day(30).replace("/", "-").replace("-0", "-")));
    }

    /** The tpml bundle (assets_folder "tpml") has its own detail page and a reservation form of copies. */
    @Test
    public void theTpmlDetailReservesTheCopiesChosenAtANewDefaultBranch() throws Exception {
        startSignedIn();
        // The tpml bundle is chosen after start, so the detail below opens with
        // BookDetailFragment2.
        AppConfig.assetsFolder = "tpml";
        openBook("消失的密室");
        screen(BookDetailFragment2.class, "館藏");
        view(IdRes.detial_reserve_textview).performClick();
        ReserveBookFragment form = screen(ReserveBookFragment.class, "請選擇取書館與要預約的冊次");
        ListView copies = (ListView) view(IdRes.chooseVolumnListView);
        // Ticks the first copy's checkbox on a row view built fresh by the adapter.
        copies.getAdapter().getView(0, null, copies).findViewById(IdRes.checkBox).performClick();
        select((ViewGroup) form.getView(), "三民分館");
        focus();
        menu(1);
        // Saying yes to the default-branch question must also update the reader's pickup branch on
        // the server.
        press("是否設定為預設取書館", AlertDialog.BUTTON_POSITIVE);
        press("預約成功：哈利波特：消失的密室，取書館 三民分館", AlertDialog.BUTTON_POSITIVE);
        Map<String, String> hold = find("Hold", "book", "b005");
        // The hold stores the chosen copy's barcode and the branch code, and the reader's pickup
        // branch must now be that same code.
        assertEquals("31005001 B03 B03", hold.get("copies") + " " + hold.get("branch") + " " + find("Reader", "id", "reader01").get("pickup"));
    }

    @Test
    public void aSuggestionFormSendsItsFieldsAndTheServerAnswers() throws Exception {
        startSignedIn();
        back(1);
        tap("推薦購書");
        screen(LibraryListFragment.class, "書名:沙丘");
        menu(1);
        ViewGroup form = (ViewGroup) screen(TargetTypeHyLibForm.class, "居住地區").getView().findViewById(IdRes.add_layout);
        // Fields are taken by their order among the form's text fields, as fields counts them.
        type(fields(form, 0), "三體");
        type(fields(form, 1), "劉慈欣");
        select(form, "2");
        select(form, "左營分館");
        select(form, "臺北市");
        select(form, "大安區(106)");
        menu(1);
        press("已收到您的薦購：三體", AlertDialog.BUTTON_POSITIVE);
        screen(LibraryListFragment.class, "書名:三體");
        assertTrue(rows().toString().contains("冊數:2 取書館:左營分館"));
        // Index 1, because the table already holds one row before this form is sent, as
        // requiredFieldsAreCheckedByTheFormAndTheServer shows.
        Map<String, String> stored = table("Suggestion").get(1);
        // The area is stored as postal code, city and district joined by "~", so the option
        // 大安區(106) under 臺北市 becomes 106~臺北市~大安區.
        assertEquals("劉慈欣 B02 106~臺北市~大安區", stored.get("author") + " " + stored.get("branch") + " " + stored.get("area"));
    }

    @Test
    public void aLibraryCardIsAppliedForFromMyAccount() throws Exception {
        start();
        tab("400");
        view(IdRes.applyBtn).performClick();
        view(IdRes.applyAgreeBtn).performClick();
        ViewGroup form = (ViewGroup) screen(TargetTypeHyLibForm.class, "領證館").getView().findViewById(IdRes.add_layout);
        type(fields(form, 1), "E123456789");
        type(fields(form, 2), "0933-456789");
        menu(1);
        // With the name left empty, the form refuses to send and names the missing field; the
        // other fields keep what was typed.
        press("必填欄位:姓名", AlertDialog.BUTTON_POSITIVE);
        type(fields(form, 0), "李大華");
        select(form, "三民分館");
        menu(1);
        press("已收到李大華的借書證申請，請攜帶身分證件至三民分館領證", AlertDialog.BUTTON_POSITIVE);
        Map<String, String> stored = table("Registration").get(0);
        // The branch is stored as its code, not its name.
        assertEquals("E123456789 0933-456789 B03", stored.get("idNo") + " " + stored.get("phone") + " " + stored.get("branch"));
    }

    /** The form's text fields in order. */
    static EditText fields(ViewGroup form, int index) {
        // n counts only EditText children, and n++ == index compares before it increments, so
        // index 0 is the first text field; other children are skipped, and null comes back when
        // there are fewer fields than the index.
        for (int i = 0, n = 0; i < form.getChildCount(); i++) {
            if (form.getChildAt(i) instanceof EditText && n++ == index) {
                return (EditText) form.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void requiredFieldsAreCheckedByTheFormAndTheServer() throws Exception {
        startSignedIn();
        back(1);
        tap("推薦購書");
        screen(LibraryListFragment.class, "書名:沙丘");
        menu(1);
        screen(TargetTypeHyLibForm.class, "居住地區");
        focus();
        menu(1);
        press("必填欄位:書名", AlertDialog.BUTTON_POSITIVE);
        // The refused suggestion adds no row; only the one already there remains.
        assertEquals(1, table("Suggestion").size());

        openBook("原子習慣");
        view(IdRes.text_detail_favorite).performClick();
        screen(TargetTypeHyLibForm.class, "收藏資料夾");
        focus();
        menu(1);
        press("必填欄位：請選擇收藏資料夾或輸入新資料夾名稱", AlertDialog.BUTTON_POSITIVE);
        // After the refusal the detail shows again, so the favourite action has to be tapped once
        // more.
        screen(BookDetailFragment.class, "書名:");
        view(IdRes.text_detail_favorite).performClick();
        select((ViewGroup) screen(TargetTypeHyLibForm.class, "收藏資料夾").getView(), "臺灣史");
        focus();
        menu(1);
        press("已加入收藏資料夾「臺灣史」", AlertDialog.BUTTON_POSITIVE);
        // Row 1 is the new entry: the book chosen and the folder picked from the list.
        assertEquals("b008 臺灣史", table("Collection").get(1).get("book") + " " + table("Collection").get(1).get("folder"));
    }

    @Test
    public void aBookHeldOnceIsRefusedASecondHold() throws Exception {
        startSignedIn();
        openBook("消失的密室");
        // Asking for this copy to be sent to another branch creates a hold for the book.
        view(IdRes.text_detail_branch_borrow).performClick();
        tap("總館");
        choose("申請調閱");
        press("將此冊調閱到總館取書", AlertDialog.BUTTON_POSITIVE);
        press("調閱申請成功：哈利波特：消失的密室", AlertDialog.BUTTON_POSITIVE);
        back(1);
        screen(BookDetailFragment.class, "書名:");
        reserve("總館");
        // A second hold on the same book is refused, and the server still holds exactly one Hold
        // row for it.
        press("您已預約此書，不可重複預約", AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, AppDriver.server.library.data.all("Hold", "book", "b005").size());
    }
}
