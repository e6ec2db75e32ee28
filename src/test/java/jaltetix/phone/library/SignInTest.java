/*
 * Drives the library sign-in flows under Robolectric. Each test starts through Reader.start, which
 * clears the shared UserSession singleton first, so a reader signed in by an earlier test does not
 * leak in. A test then signs in either through the dialog that row "507" of tab "500" raises or
 * through the account tab's own form. It then checks the greeting dialog, the session, the pages
 * that follow and the tab badge. The expected counts and greetings come from the local server's
 * library data, which one test extends before signing in.
 */
package jaltetix.phone.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import jaltetix.phone.AppDriver;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.guide.R;
import jaltetix.phone.session.UserSession;
import jaltetix.phone.targettype.hylib.QrCodeFragment;
import jaltetix.phone.targettype.hylib.QrCodeOptionFragment;
import jaltetix.phone.targettype.hylib.UserInfoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The login dialog, the account page, logout and the notice badge. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** Opens the account tab and signs in with its own form. */
    private static UserInfoFragment signInOnAccountPage(MainTabActivity tabs, String id, String pw) {
        // Only the tab switch happens here; the fragment may not be attached yet, so Reader.shown
        // waits until the tab content holds a UserInfoFragment before its view is read.
        MainTabActivity.tabHost.setCurrentTabByTag("400");
        UserInfoFragment page = Reader.shown(tabs, UserInfoFragment.class);
        View form = page.getView();
        ((EditText) form.findViewById(R.id.account)).setText(id);
        ((EditText) form.findViewById(R.id.pw)).setText(pw);
        form.findViewById(R.id.loginBtn).performClick();
        // Idling runs the queued click work, but the server's answer can come later, so callers
        // still wait on the greeting with Reader.message before they read the session.
        AppDriver.idle();
        return page;
    }

    @Test
    public void theLoginDialogSignsTheReaderIn() throws Exception {
        MainTabActivity tabs = Reader.start();
        // With the session just cleared, tapping this row raises the login dialog that the next
        // lines wait for.
        Reader.openRow(tabs, "500", "507");
        AppDriver.until(() -> Reader.dialog() != null && Reader.dialog().isShowing());
        AlertDialog login = Reader.dialog();
        // The forgot-password link starts an activity without closing the dialog;
        // getNextStartedActivity takes that intent off the shadow app's queue so its data can be
        // compared with the website_forget_pw string.
        login.findViewById(R.id.forgetPwd).performClick();
        Intent forgot = shadowOf(AppDriver.app()).getNextStartedActivity();
        assertEquals(tabs.getString(R.string.website_forget_pw), forgot.getDataString());

        ((android.widget.CheckBox) login.findViewById(R.id.keepCb)).setChecked(true);
        Reader.signIn("reader01", "pass1234");
        // The greeting has two lines, the reader's name and then a notice about books near their
        // due date, so it also shows that the server's loan data reached the dialog.
        assertEquals("Hello ~ 王小明\n您有圖書即將到期，請留意還書日期", Reader.message("Hello"));
        assertTrue(Reader.signedIn("reader01"));
        // "remember me" fails with the blank key: nothing is stored, and the sign-in stands
        assertFalse(new File(tabs.getFilesDir(), "tmp.data").exists());
        // Signing in through the dialog moves the tab content to the QR code options page, which
        // greets the reader by name.
        QrCodeOptionFragment options = Reader.shown(tabs, QrCodeOptionFragment.class);
        assertTrue(AppDriver.texts(options.getView()).contains("王小明 您好"));
    }

    @Test
    public void theAccountPageShowsTheReadersFunctions() throws Exception {
        MainTabActivity tabs = Reader.start();
        UserInfoFragment page = signInOnAccountPage(tabs, "reader01", "pass1234");
        Reader.message("Hello ~ 王小明");
        ListView functions = (ListView) page.getView().findViewById(R.id.listView);
        AppDriver.until(() -> Reader.row(functions, "我的借書證") >= 0);
        // Two layouts differ only by case: user_info_layout holds the login form and is gone once
        // signed in, while userInfoLayout shows the greeting.
        assertEquals(View.GONE, page.getView().findViewById(R.id.user_info_layout).getVisibility());
        assertTrue(AppDriver.texts(page.getView().findViewById(R.id.userInfoLayout)).contains("Hi~王小明"));
        // Each line is the texts of one row; the loan and hold rows carry counts from the server
        // data (5 and 2), while the history and card rows carry none.
        assertEquals("[借閱中,  5 ]\n[預約中,  2 ]\n[借閱歷史]\n[我的借書證]\n", Reader.rows(functions));

        Reader.tapRow(functions, "我的借書證");
        QrCodeFragment card = Reader.shown(tabs, QrCodeFragment.class);
        // The card text arrives after the fragment is shown, so the test waits on it rather than
        // asserting at once.
        AppDriver.until(() -> AppDriver.texts(card.getView()).contains("reader01(王小明)"));
    }

    @Test
    public void logoutClearsTheSession() throws Exception {
        MainTabActivity tabs = Reader.start();
        UserInfoFragment page = signInOnAccountPage(tabs, "reader01", "pass1234");
        Reader.message("Hello");
        // The logout button is only pressed once the signed-in layout is visible, that is, after
        // the sign-in has fully landed.
        AppDriver.until(() -> page.getView().findViewById(R.id.userInfoLayout).getVisibility() == View.VISIBLE);
        page.getView().findViewById(R.id.logoutBtn).performClick();
        // Logout ends by switching to the first tab, so waiting for tab index 0 marks that it has
        // finished before the session is checked.
        AppDriver.until(() -> MainTabActivity.tabHost.getCurrentTab() == 0);
        assertNull(UserSession.getInstance().getUserId());
        assertNull(UserSession.getInstance().getPassword());
        assertEquals(View.GONE, Reader.badge(3).getVisibility());

        // Reopening the account tab after logout must show the login form again.
        MainTabActivity.tabHost.setCurrentTabByTag("400");
        UserInfoFragment again = Reader.shown(tabs, UserInfoFragment.class);
        assertEquals(View.VISIBLE, again.getView().findViewById(R.id.user_info_layout).getVisibility());
    }

    @Test
    public void theBadgeSumsTheDueClaimedAndArrivedNotices() throws Exception {
        // Both rows are added to the server's tables before the reader signs in, so they are
        // present when the notices are counted.
        MainTabActivity tabs = Reader.start();
        // neither a loan due in three weeks nor a hold still waiting is a notice
        Map<String, String> loan = new HashMap<>(), hold = new HashMap<>();
        loan.put("barcode", "31002001");
        loan.put("reader", "reader01");
        loan.put("due", localserver.LibraryData.day(21));
        hold.put("book", "b002");
        hold.put("reader", "reader01");
        hold.put("status", "waiting");
        AppDriver.server.library.data.table("Loan").add(loan);
        AppDriver.server.library.data.table("Hold").add(hold);

        Reader.openRow(tabs, "500", "507");
        Reader.signIn("reader01", "pass1234");
        Reader.message("Hello");
        // The badge's tab index comes from a string resource rather than a fixed number; the next
        // line checks by its label that it is the account tab.
        int tab = Integer.parseInt(tabs.getString(R.string.tab_notify_location));
        assertEquals("我的帳號", AppDriver.texts(MainTabActivity.tabHost.getTabWidget().getChildAt(tab)).get(0));
        AppDriver.until(() -> Reader.badge(tab).getVisibility() == View.VISIBLE);
        // The count is 3 from the data already on the server; the two rows added above add nothing
        // to it.
        assertEquals("3", ((android.widget.TextView) Reader.badge(tab)).getText().toString());

        // Opening the badge's tab clears it: the badge goes from visible with "3" to gone.
        MainTabActivity.tabHost.getTabWidget().getChildAt(tab).performClick();
        AppDriver.idle();
        assertEquals(View.GONE, Reader.badge(tab).getVisibility());
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldIsRefused() throws Exception {
        MainTabActivity tabs = Reader.start();
        UserInfoFragment page = signInOnAccountPage(tabs, "reader01", "");
        // An empty password is refused with the empty-field message, found by waiting for a dialog
        // whose text contains "空白".
        assertEquals(tabs.getString(R.string.hylib_login_error_msg_account_pw_cant_be_empty), Reader.message("空白"));

        // Dismissing matters: Reader.message waits for a showing dialog, so the next wait can only
        // pass on the new failure dialog.
        Reader.dialog().dismiss();
        ((EditText) page.getView().findViewById(R.id.pw)).setText("wrong");
        page.getView().findViewById(R.id.loginBtn).performClick();
        assertEquals(tabs.getString(R.string.login_failed), Reader.message(tabs.getString(R.string.login_failed)));
        // After the wrong password the session stays empty and the login form stays visible.
        assertNull(UserSession.getInstance().getUserId());
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.user_info_layout).getVisibility());
    }
}
