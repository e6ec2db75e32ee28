/*
 * Drives the member login page through Robolectric: each test resets the device and session, opens
 * the tab tagged 1300, then fills the account and password fields and clicks the login button.
 * Because the app answers asynchronously, each check waits on AppDriver.until. The first test
 * checks a good sign-in: the header, the message rows and the session user. The second test checks
 * that a wrong password is refused. It then signs in, deletes the first message by long press and
 * confirmation, and waits until only the other message is listed.
 */
package jaltetix.phone.targettype.hylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import jaltetix.phone.AppDriver;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.session.UserSession;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The member login page (tab 1300, nsc LoginModule) against the CMS and the library's readers. */
@RunWith(RobolectricTestRunner.class)
public class MemberLoginPageTest {
    private MainTabActivity tabs;

    @Before
    public void start() throws Exception {
        AppDriver.prepareDevice();
        // UserSession is a singleton that keeps the user id between tests. Without this clear, the
        // assertNull in the wrong-password test could still see reader01 from the first test.
        UserSession.getInstance().clearSession();
        tabs = AppDriver.launchUntil(MainTabActivity.class);
        // The static tab host is switched only after launch. The idle call that follows lets the
        // tab's content attach before any view is looked up.
        MainTabActivity.tabHost.setCurrentTabByTag("1300");
        AppDriver.idle();
    }

    private View view(int id) {
        // Views are looked up inside realtabcontent so ids resolve within the shown tab's content.
        // findViewById gives null when the id is not there.
        return tabs.findViewById(AppResources.IdRes.realtabcontent).findViewById(id);
    }

    private void signIn(String account, String password) {
        ((EditText) view(AppResources.IdRes.account)).setText(account);
        ((EditText) view(AppResources.IdRes.pw)).setText(password);
        view(AppResources.IdRes.loginBtn).performClick();
    }

    private List<String> messages() {
        ListView list = (ListView) view(AppResources.IdRes.listView);
        List<String> rows = new ArrayList<>();
        // getView with a null convertView builds each row fresh from the adapter, so rows scrolled
        // out of view are read too. A null adapter gives an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(String.join(" ", AppDriver.texts(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }

    @Test
    public void aReaderSignsInAndSeesTheirMessages() {
        signIn("reader01", "pass1234");
        AppDriver.until(() -> view(AppResources.IdRes.lp_hylib_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(AppResources.IdRes.loginPageLayout).getVisibility());
        // Only the first two texts of the signed-in layout are compared: the reader's name, then
        // the logout label.
        assertEquals(List.of("王小明", "登出"), AppDriver.texts(view(AppResources.IdRes.lp_hylib_layout)).subList(0, 2));
        assertEquals(List.of("預約書到館通知", "圖書即將到期"), messages());
        assertEquals("reader01", UserSession.getInstance().getUserId());
    }

    @Test
    public void aWrongPasswordIsRefusedAndADeletedMessageIsGoneFromTheServer() {
        signIn("reader01", "wrong");
        // The refusal dialog shows up asynchronously after the click, so the test polls for it.
        AppDriver.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("登入失敗", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(View.VISIBLE, view(AppResources.IdRes.loginPageLayout).getVisibility());
        assertNull(UserSession.getInstance().getUserId());
        // The refusal dialog is closed before the second sign-in. The later long press opens its
        // own dialog, which then becomes the latest one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        signIn("reader01", "pass1234");
        AppDriver.until(() -> messages().size() == 2);
        ListView list = (ListView) view(AppResources.IdRes.listView);
        // The long-click listener is called directly with position 0, the first message. The
        // positive button of the dialog it opens confirms the delete.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.until(() -> messages().equals(List.of("圖書即將到期")));
    }
}
