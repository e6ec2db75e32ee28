/*
 * Robolectric tests of the launch path, driven from the package's launcher intent. On a fresh
 * device that path runs through the IndexCheck splash (permissions, bundle copy) to the Guide
 * pages and then MainTabActivity. When a menu and settings from an earlier start are already
 * present, it goes straight to the tabs or to IndexPage. Tests share state through the static
 * MainTabActivity.tabHost, ShadowDialog's latest dialog and SharedPreferences, and some steps need
 * AppDriver.idle or AppDriver.until before the next assertion can see their effect. A published
 * newer version puts a reminder dialog in the way, and launching does not continue until it is
 * answered or cancelled.
 */
package jaltetix.phone.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabWidget;
import android.widget.TextView;

import jaltetix.phone.AppDriver;
import jaltetix.phone.targettype.busstop.BusNearestStopFragment;
import jaltetix.phone.targettype.busstop.TargetListFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The start: splash, first-run pages, main tabs, grid home and the update reminder. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void device() throws Exception {
        AppDriver.prepareDevice();
    }

    /**
     * Resolves the launcher activity through the package manager, so each test starts wherever the
     * manifest points; the splash test relies on that being IndexCheck.
     */
    private static Intent launcher() {
        return AppDriver.app().getPackageManager().getLaunchIntentForPackage(AppDriver.app().getPackageName());
    }

    /** The bundle on storage and the settings an earlier start leaves; menu.xml as given. */
    private static void earlierStart(String menu) throws Exception {
        // Same relative path as the packaged asset gip/menu.xml; the splash test expects files
        // such as gip/images/tab.png here once copying ends.
        File dir = new File(Environment.getExternalStorageDirectory(), "gip");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "menu.xml"))) {
            out.write(menu.getBytes(StandardCharsets.UTF_8));
        }
        // With these values a launch skips the Guide pages: the never-again test, which calls this
        // first, lands on MainTabActivity, while a fresh launch lands on Guide. commit writes
        // synchronously, so the values are in place before the launch.
        AppDriver.app().getSharedPreferences("USER_SETTING", 0).edit()
                .putBoolean("COPY_FILE_STATE", false).putInt("APP_VERSION", 1).commit();
    }

    /**
     * Tests change this text with String.replace and hand it to earlierStart. A replace that finds
     * no match leaves the menu unchanged, and the test then fails on the screens it expects.
     */
    private static String assetMenu() throws Exception {
        try (InputStream in = AppDriver.app().getAssets().open("gip/menu.xml")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static AlertDialog shownDialog() {
        // Dialogs can appear after further looper work, so this polls until the most recent one is
        // showing; the cast assumes it is an AlertDialog.
        AppDriver.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void splashAsksForPermissionsCopiesTheBundleAndGoesToTheFirstRunPages() throws Exception {
        // The order matters, because the assertion compares these four with the requested ones as
        // ordered lists.
        String[] needed = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        shadowOf(AppDriver.app()).denyPermissions(needed);
        IndexCheck splash = (IndexCheck) AppDriver.start(launcher());
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(needed), Arrays.asList(asked));
        shadowOf(AppDriver.app()).getNextStartedActivity();

        shadowOf(AppDriver.app()).grantPermissions(asked);
        // new int[n] is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every permission
        // reads as granted under request code 1.
        splash.onRequestPermissionsResult(1, asked, new int[asked.length]);
        Intent next = AppDriver.nextStartedActivity();

        assertEquals(Guide.class.getName(), next.getComponent().getClassName());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "gip/images/tab.png").isFile());
        assertEquals(100, ((ProgressBar) splash.findViewById(AppResources.IdRes.progress_bar)).getProgress());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void firstRunPagesShowTheGuideImagesAndSkipOpensTheTabs() throws Exception {
        AppDriver.start(launcher());
        Guide guide = (Guide) AppDriver.start(AppDriver.nextStartedActivity());
        // The first-run pager holds three pages.
        assertEquals(3, ((ViewPager) guide.findViewById(AppResources.IdRes.main_pager)).getAdapter().getCount());

        guide.findViewById(AppResources.IdRes.btn_skip).performClick();
        Intent next = AppDriver.nextStartedActivity();

        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
        // Skip opens the tabs on node id "100" at position 0.
        assertEquals("100", next.getStringExtra("id"));
        assertEquals(0, next.getIntExtra("position", -1));
    }

    @Test
    public void theFirstRunPageShowsItsImageAgainAfterTheScreenTurns() throws Exception {
        AppDriver.start(launcher());
        // recreate() rebuilds the activity as a rotation does; the page must set its image again,
        // or getDrawable returns null.
        Guide guide = Robolectric.buildActivity(Guide.class, AppDriver.nextStartedActivity()).setup().recreate().get();
        ImageView image = guide.findViewById(AppResources.IdRes.img_guide_page);
        assertNotNull(image.getDrawable());
    }

    @Test
    public void mainTabsFollowTheMenuAndBackGoesToThePreviousPageThenAsksBeforeClosing() throws Exception {
        MainTabActivity tabs = AppDriver.launchUntil(MainTabActivity.class);
        TabWidget widget = MainTabActivity.tabHost.getTabWidget();
        // The packaged menu gives 15 tabs. The selected first tab shows tab_selected_icon, the
        // others tab_icon, and only right_more is visible.
        assertEquals(15, widget.getTabCount());
        assertEquals("最新消息", ((TextView) widget.getChildTabViewAt(0).findViewById(AppResources.IdRes.tab_text)).getText().toString());
        assertEquals(View.VISIBLE, widget.getChildTabViewAt(0).findViewById(AppResources.IdRes.tab_selected_icon).getVisibility());
        assertEquals(View.VISIBLE, widget.getChildTabViewAt(1).findViewById(AppResources.IdRes.tab_icon).getVisibility());
        assertEquals(View.VISIBLE, tabs.findViewById(AppResources.IdRes.right_more).getVisibility());
        assertEquals(View.GONE, tabs.findViewById(AppResources.IdRes.left_more).getVisibility());

        // Tapping the tab at index 5 makes "600" current and moves the selected icon from tab 0 to
        // tab 5.
        widget.getChildTabViewAt(5).performClick();
        AppDriver.idle();
        assertEquals("600", MainTabActivity.tabHost.getCurrentTabTag());
        assertEquals(View.VISIBLE, widget.getChildTabViewAt(5).findViewById(AppResources.IdRes.tab_selected_icon).getVisibility());
        assertEquals(View.GONE, widget.getChildTabViewAt(0).findViewById(AppResources.IdRes.tab_selected_icon).getVisibility());

        // A list target with id "108" built with AppConfig's keys; navigateToTarget pushes it as
        // exactly one back-stack entry.
        Bundle sub = new Bundle();
        sub.putString(AppConfig.idKey, "108");
        sub.putString(AppConfig.menuTypeKey, "list");
        sub.putString(AppConfig.textKey, "更多服務");
        AppConfig.navigateToTarget(tabs, sub, 0);
        AppDriver.idle();
        assertEquals(1, tabs.getSupportFragmentManager().getBackStackEntryCount());
        // Clicks every ImageButton in the toolbar, which takes in its navigation button;
        // afterwards the back stack must be empty again.
        for (int i = 0; i < tabs.toolbar.getChildCount(); i++) {
            if (tabs.toolbar.getChildAt(i) instanceof ImageButton) {
                tabs.toolbar.getChildAt(i).performClick();
            }
        }
        AppDriver.idle();
        assertEquals(0, tabs.getSupportFragmentManager().getBackStackEntryCount());

        // With nothing left to pop, Back asks in a dialog first, and only the positive button
        // finishes the activity.
        tabs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = shownDialog();
        assertFalse(tabs.isFinishing());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertTrue(tabs.isFinishing());
    }

    @Test
    public void cityModuleTabsShowTheirOwnScreens() throws Exception {
        // Swaps two list nodes of the packaged menu for module nodes. The tabs tagged "1000" and
        // "1100" must then show BusNearestStopFragment and TargetListFragment in realtabcontent.
        earlierStart(assetMenu().replace("menutype=\"list\" targetType=\"tpml2\"", "targetType=\"module\" targetModule=\"KaohsiungBusNearestStop\"")
                .replace("menutype=\"list\" targetType=\"nqu\"", "targetType=\"module\" targetModule=\"KaohsiungFoods\" targetId=\"1\""));
        MainTabActivity tabs = AppDriver.launchUntil(MainTabActivity.class);
        MainTabActivity.tabHost.setCurrentTabByTag("1000");
        AppDriver.idle();
        assertTrue(tabs.getSupportFragmentManager().findFragmentById(AppResources.IdRes.realtabcontent) instanceof BusNearestStopFragment);
        MainTabActivity.tabHost.setCurrentTabByTag("1100");
        AppDriver.idle();
        assertTrue(tabs.getSupportFragmentManager().findFragmentById(AppResources.IdRes.realtabcontent) instanceof TargetListFragment);
    }

    @Test
    public void gridHomeShowsTheMenuAndOpensTheTabsOnTheTappedNode() throws Exception {
        // Turning displayGridHome on makes the launch end at IndexPage instead of the tabs.
        earlierStart(assetMenu().replace("displayGridHome=\"false\"", "displayGridHome=\"true\""));
        IndexPage home = AppDriver.launchUntil(IndexPage.class);
        AppDriver.idle();
        GridView grid = home.findViewById(AppResources.IdRes.inde_grid_view);
        assertEquals(15, grid.getAdapter().getCount());

        // Tapping grid item 2 passes id "300" and position 2, and starting that intent selects tab
        // "300".
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        Intent next = AppDriver.nextStartedActivity();
        assertEquals("300", next.getStringExtra("id"));
        assertEquals(2, next.getIntExtra("position", -1));

        AppDriver.start(next);
        assertEquals("300", MainTabActivity.tabHost.getCurrentTabTag());
        List<String> texts = AppDriver.texts(MainTabActivity.tabHost.getTabWidget());
        assertEquals("首頁", texts.get(0));
    }

    @Test
    public void updateReminderWaitsForTheAnswerAndKeepsIt() throws Exception {
        // Publishing version "1.1" for this package makes the reminder dialog appear, and its
        // message names that version.
        AppDriver.server.publish(AppDriver.app().getPackageName(), "1.1");
        AppDriver.start(launcher());
        AlertDialog dialog = shownDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("1.1"));
        // Twenty idle rounds with no activity started show that the start waits for an answer
        // instead of timing out.
        for (int i = 0; i < 20; i++) {
            AppDriver.idle();
        }
        assertNull(shadowOf(AppDriver.app()).peekNextStartedActivity());

        // The neutral answer continues to Guide and stores "1.1" as knownLatestVersion with
        // remindAgain true.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(Guide.class.getName(), AppDriver.nextStartedActivity().getComponent().getClassName());
        SharedPreferences remind = AppDriver.app().getSharedPreferences("upgradeRemind", 0);
        assertEquals("1.1", remind.getString("knownLatestVersion", null));
        assertTrue(remind.getBoolean("remindAgain", false));
    }

    @Test
    public void aCancelledUpdateReminderStillGoesOn() throws Exception {
        AppDriver.server.publish(AppDriver.app().getPackageName(), "1.1");
        AppDriver.start(launcher());
        // Cancelling counts as an answer too, and the start continues to Guide.
        shownDialog().cancel();
        assertEquals(Guide.class.getName(), AppDriver.nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLongerVersionIsNewerAndNeverAgainSilencesIt() throws Exception {
        earlierStart(assetMenu());
        // "1.0.1" must still raise the reminder, so the comparison treats it as newer than the
        // installed version.
        AppDriver.server.publish(AppDriver.app().getPackageName(), "1.0.1");
        AppDriver.start(launcher());
        // The negative answer continues to the tabs and stores remindAgain false.
        shownDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(MainTabActivity.class.getName(), AppDriver.nextStartedActivity().getComponent().getClassName());
        assertFalse(AppDriver.app().getSharedPreferences("upgradeRemind", 0).getBoolean("remindAgain", true));

        // Clears the latest dialog, so a null at the end means the second launch showed none.
        ShadowDialog.reset();
        AppDriver.start(launcher());
        AppDriver.nextStartedActivity();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
