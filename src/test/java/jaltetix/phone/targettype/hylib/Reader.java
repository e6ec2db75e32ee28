package jaltetix.phone.targettype.hylib;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import jaltetix.phone.AppDriver;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.guide.MainTabActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowDialog;

/** Plays a reader of the library tests: the tabs and rows tapped, the dialogs answered, the sign-in. */
final class Reader {
    static MainTabActivity tabs;

    /** The app from its launcher to the main tabs, with the local server's data fresh. */
    static void start() throws Exception {
        AppDriver.prepareDevice();
        tabs = AppDriver.launchUntil(MainTabActivity.class);
    }

    /** The app started and reader01 signed in through the login dialog that the loans list asks for. */
    static void startSignedIn() throws Exception {
        start();
        tab("500");
        tap("我的借閱");
        tap("借閱中");
        signIn();
        screen(LibraryListFragment.class, "小王子");
    }

    static List<Map<String, String>> table(String name) {
        return AppDriver.server.library.data.table(name);
    }

    static Map<String, String> find(String table, String attribute, String value) {
        return AppDriver.server.library.data.find(table, attribute, value);
    }

    static void tab(String id) {
        MainTabActivity.tabHost.setCurrentTabByTag(id);
        AppDriver.idle();
    }

    /** The Back key, as often as given. */
    static void back(int times) {
        for (int i = 0; i < times; i++) {
            tabs.getSupportFragmentManager().popBackStackImmediate();
            AppDriver.idle();
        }
    }

    static Fragment shown() {
        return tabs.getSupportFragmentManager().findFragmentById(AppResources.IdRes.realtabcontent);
    }

    /** Waits until a screen of the class shows and has drawn the text. */
    static <T> T screen(Class<T> type, String text) {
        until(() -> type.isInstance(shown()) && shown().getView() != null && rows().toString().contains(text));
        return type.cast(shown());
    }

    static ListView list() {
        return (ListView) shown().getView().findViewById(AppResources.IdRes.listView);
    }

    /** The texts of every row of the shown list, whether scrolled into view or not. */
    static List<String> rows() {
        List<String> rows = new ArrayList<>(AppDriver.texts(shown().getView()));
        ListView list = list();
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(String.join(" ", AppDriver.texts(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }

    /** Taps the first row of the shown list that shows the text. */
    static void tap(String text) {
        until(() -> shown() != null && shown().getView() != null && position(text) >= 0);
        ListView list = list();
        int row = position(text);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        AppDriver.idle();
    }

    static int position(String text) {
        ListView list = list();
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (AppDriver.texts(list.getAdapter().getView(i, null, list)).toString().contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** AppDriver.until, telling on a timeout what the screen and the last dialog show. */
    static void until(java.util.function.BooleanSupplier condition) {
        try {
            AppDriver.until(condition);
        } catch (AssertionError e) {
            throw new AssertionError("timed out on " + shown() + " " + (shown() == null || shown().getView() == null ? "" : rows())
                    + " / dialog " + (dialog() == null ? "" : dialog().isShowing() + " " + texts(dialog())));
        }
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for a shown dialog that has the text, and gives its texts. */
    static String dialog(String text) {
        until(() -> dialog() != null && dialog().isShowing() && texts(dialog()).contains(text));
        return texts(dialog());
    }

    static String texts(Dialog dialog) {
        return String.join("\n", AppDriver.texts(dialog.getWindow().getDecorView()));
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE, ...) of the dialog that shows the text. */
    static void press(String text, int button) {
        dialog(text);
        ((AlertDialog) dialog()).getButton(button).performClick();
        AppDriver.idle();
    }

    /** Chooses an item of the shown list dialog. */
    static void choose(String item) {
        dialog(item);
        ListView items = ((AlertDialog) dialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
            }
        }
        AppDriver.idle();
    }

    /** Signs reader01 in through the app's login dialog, which must be showing. */
    static void signIn() {
        dialog("登入");
        Dialog login = dialog();
        ((EditText) login.findViewById(AppResources.IdRes.account)).setText("reader01");
        ((EditText) login.findViewById(AppResources.IdRes.pw)).setText("pass1234");
        ((AlertDialog) login).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        press("王小明", AlertDialog.BUTTON_POSITIVE);
    }

    static View view(int id) {
        return shown().getView().findViewById(id);
    }

    /** Types into a text field, which takes the focus as on a touch. */
    static EditText type(int id, String text) {
        return type((EditText) view(id), text);
    }

    static EditText type(EditText edit, String text) {
        edit.requestFocus();
        focus();
        edit.setText(text);
        return edit;
    }

    /** Robolectric keeps the activity's focused view apart from the window's: tells it the window's. */
    static void focus() {
        shadowOf(tabs).setCurrentFocus(tabs.getWindow().getDecorView().findFocus());
    }

    /** Taps an item of the options menu, as the action bar does. */
    static void menu(int id) {
        shadowOf(tabs).clickMenuItem(id);
        AppDriver.idle();
    }

    /** Picks the entry that reads the text in the spinner of the form or dialog that offers it. */
    static void select(ViewGroup parent, String text) {
        Spinner spinner = spinner(parent, text);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (text.equals(spinner.getAdapter().getItem(i).toString())) {
                spinner.setSelection(i);
            }
        }
        AppDriver.idle();
    }

    /** The spinner of a form or a dialog that offers the text. */
    static Spinner spinner(ViewGroup parent, String text) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof Spinner) {
                for (int j = 0; j < ((Spinner) child).getAdapter().getCount(); j++) {
                    if (text.equals(((Spinner) child).getAdapter().getItem(j).toString())) {
                        return (Spinner) child;
                    }
                }
            } else if (child instanceof ViewGroup && spinner((ViewGroup) child, text) != null) {
                return spinner((ViewGroup) child, text);
            }
        }
        return null;
    }
}
