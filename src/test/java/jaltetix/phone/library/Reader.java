package jaltetix.phone.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import jaltetix.phone.AppDriver;
import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.guide.R;
import jaltetix.phone.session.UserSession;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** What the library tests do as the reader: start the app, tap rows, sign in through the dialog. */
final class Reader {
    private Reader() {
    }

    static MainTabActivity start() throws Exception {
        UserSession.getInstance().clearSession();
        AppDriver.prepareDevice();
        MainTabActivity tabs = AppDriver.launchUntil(MainTabActivity.class);
        AppDriver.idle();
        return tabs;
    }

    /** The fragment the tab content shows, once of the given class. */
    static <T extends Fragment> T shown(MainTabActivity tabs, Class<T> type) {
        AppDriver.until(() -> type.isInstance(tabs.getSupportFragmentManager().findFragmentById(R.id.realtabcontent)));
        return type.cast(tabs.getSupportFragmentManager().findFragmentById(R.id.realtabcontent));
    }

    /** Back to the tab's list, then taps the row that shows the text of the menu node. */
    static void openRow(MainTabActivity tabs, String tab, String row) throws Exception {
        tabs.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        MainTabActivity.tabHost.setCurrentTabByTag(tab);
        AppDriver.idle();
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(tabs.getAssets().open(AppConfig.assetsFolder + "/menu.xml")).getElementsByTagName("Node");
        for (int i = 0; i < nodes.getLength(); i++) {
            if (row.equals(((Element) nodes.item(i)).getAttribute("id"))) {
                tapRow((ListView) tabs.findViewById(R.id.listView), ((Element) nodes.item(i)).getAttribute("text"));
            }
        }
    }

    /** Taps the row of the list that shows the text. */
    static void tapRow(ListView list, String text) {
        AppDriver.until(() -> row(list, text) >= 0);
        int row = row(list, text);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        AppDriver.idle();
    }

    static int row(ListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (AppDriver.texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** The texts of the rows of a list. */
    static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.append(AppDriver.texts(list.getAdapter().getView(i, null, list))).append('\n');
        }
        return rows.toString();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for a shown dialog whose message holds the text, and gives its message. */
    static String message(String part) {
        AppDriver.until(() -> dialog() != null && dialog().isShowing() && String.valueOf(shadowOf(dialog()).getMessage()).contains(part));
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    /** Types into the shown login dialog and presses its sign-in button. */
    static void signIn(String id, String pw) {
        AppDriver.until(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.pw) != null);
        AlertDialog login = dialog();
        ((EditText) login.findViewById(R.id.account)).setText(id);
        ((EditText) login.findViewById(R.id.pw)).setText(pw);
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    static boolean signedIn(String id) {
        return id.equals(UserSession.getInstance().getUserId());
    }

    /** The badge of the tab at the index. */
    static View badge(int tab) {
        return MainTabActivity.tabHost.getTabWidget().getChildAt(tab).findViewById(R.id.count);
    }
}
