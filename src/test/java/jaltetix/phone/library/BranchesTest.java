/*
 * Robolectric tests of the library branch screens against data served by AppDriver.server.library.
 * startSynced launches the app and waits until the branch directory stored through KeepSiteDao has
 * as many rows as the server's Branch table. The tests then open a branch list, a branch page or
 * LibraryMapFragment through Reader and the toolbar menu. Rows are compared as text produced by
 * Reader.rows. Distances depend on the device location set beforehand by locateDeviceAt.
 */
package jaltetix.phone.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jaltetix.phone.AppDriver;
import jaltetix.phone.branch.BranchListFragment;
import jaltetix.phone.branch.KeepSiteBranch;
import jaltetix.phone.branch.KeepSiteDao;
import jaltetix.phone.branch.LibraryMapFragment;
import jaltetix.phone.branch.SiteDetailFragment;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.guide.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Directory sync, branch list, branch page, map and the branches holding a book. */
@RunWith(RobolectricTestRunner.class)
public class BranchesTest {

    /**
     * Names come back in the DAO's order, and the tests compare that order as a string.
     */
    private static List<String> storedBranches() {
        List<String> names = new ArrayList<>();
        for (KeepSiteBranch branch : new KeepSiteDao(AppDriver.app()).findAllByStroke("")) {
            names.add(branch.getName());
        }
        return names;
    }

    /** Starts the app and waits until the directory sync has stored the server's branches. */
    private static MainTabActivity startSynced() throws Exception {
        MainTabActivity tabs = Reader.start();
        // Only the counts are compared; the first test checks which names are stored.
        AppDriver.until(() -> storedBranches().size() == AppDriver.server.library.data.table("Branch").size());
        return tabs;
    }

    /** Chooses an item of the toolbar's menu, as a tap on it does. */
    private static void menu(MainTabActivity tabs, String title) {
        Toolbar bar = tabs.findViewById(R.id.toolbar);
        // A one-element array lets the lambda record the id; 0 means not found, so until keeps
        // checking while the menu is still being filled.
        int[] id = {0};
        AppDriver.until(() -> {
            for (int i = 0; i < bar.getMenu().size(); i++) {
                if (title.equals(String.valueOf(bar.getMenu().getItem(i).getTitle()))) {
                    id[0] = bar.getMenu().getItem(i).getItemId();
                }
            }
            return id[0] != 0;
        });
        // Runs the item's action as a tap on it would, and the idle afterwards lets the fragment
        // redraw.
        bar.getMenu().performIdentifierAction(id[0], 0);
        AppDriver.idle();
    }

    private static void locateDeviceAt(double latitude, double longitude) {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        LocationManager locations = (LocationManager) AppDriver.app().getSystemService(Context.LOCATION_SERVICE);
        // The network provider must be enabled and hold a last known location for the distances in
        // the map's list.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
    }

    private static ListView branchList(MainTabActivity tabs) {
        return (ListView) Reader.shown(tabs, BranchListFragment.class).getView().findViewById(R.id.lbs_branch_list);
    }

    @Test
    public void theStartReplacesTheStoredBranchesWithTheServers() throws Exception {
        AppDriver.prepareDevice();
        // A branch stored before the start; after the sync it is gone, so the sync replaces the
        // stored rows rather than adding to them.
        KeepSiteBranch closed = new KeepSiteBranch();
        closed.setName("已裁撤分館");
        closed.setKeepsiteId("X99");
        closed.setStrokeCount("1");
        new KeepSiteDao(AppDriver.app()).insert(closed);
        assertEquals("[已裁撤分館]", storedBranches().toString());

        startSynced();
        assertEquals("[三民分館, 左營分館, 草衙分館, 總館]", storedBranches().toString());
    }

    @Test
    public void theBranchListGroupsByStrokeCountAndSearches() throws Exception {
        MainTabActivity tabs = startSynced();
        Reader.openRow(tabs, "500", "504");
        ListView list = branchList(tabs);
        // Each stroke-count heading sits in the row of its first branch, with counts 3, 7, 10 and
        // 11 in ascending order.
        assertEquals("[ 3劃, 三民分館]\n[ 7劃, 左營分館]\n[ 10劃, 草衙分館]\n[ 11劃, 總館]\n", Reader.rows(list));

        EditText search = tabs.findViewById(R.id.lbs_search_edit);
        search.requestFocus();
        // Makes the activity report the search box as its focused view before the search icon is
        // tapped.
        shadowOf(tabs).setCurrentFocus(search);
        search.setText("左營");
        tabs.findViewById(R.id.lbs_search_icon).performClick();
        assertEquals("[ 7劃, 左營分館]\n", Reader.rows(branchList(tabs)));
    }

    @Test
    public void theDistrictOrderGroupsTheBranchesOfADistrict() throws Exception {
        MainTabActivity tabs = startSynced();
        Reader.openRow(tabs, "500", "504");
        branchList(tabs);
        menu(tabs, "依行政區");
        // 總館's address lies in 前鎮區, so its row follows 草衙分館 under that heading without a heading
        // of its own.
        assertEquals("[ 三民區, 三民分館]\n[ 前鎮區, 草衙分館]\n[總館]\n[ 左營區, 左營分館]\n", Reader.rows(branchList(tabs)));
    }

    @Test
    public void theBranchPageShowsItsDetailsAndItsNews() throws Exception {
        MainTabActivity tabs = startSynced();
        Reader.openRow(tabs, "500", "504");
        Reader.tapRow(branchList(tabs), "總館");
        SiteDetailFragment page = Reader.shown(tabs, SiteDetailFragment.class);
        // The news arrives after the details, so this waits until the news title is visible.
        AppDriver.until(() -> page.getView().findViewById(R.id.newsListViewTitle).getVisibility() == View.VISIBLE);
        List<String> texts = AppDriver.texts(page.getView());
        assertEquals("總館", texts.get(0));
        assertTrue(texts.toString(), texts.containsAll(List.of("週二至週日 10:00-22:00", "高雄市前鎮區新光路61號", "07-5360238",
                "作家有約：旅行與寫作", "元旦連假休館公告")));
        // These two titles must not appear on this branch's page.
        assertTrue(texts.toString(), !texts.contains("銀髮族平板入門班") && !texts.contains("親子共讀講座"));
    }

    @Test
    public void theMapShowsTheBranchFromTheBundlesPage() throws Exception {
        // From this point, 總館 is listed at 1.1 km.
        locateDeviceAt(22.62, 120.30);
        MainTabActivity tabs = startSynced();
        Reader.openRow(tabs, "500", "504");
        Reader.tapRow(branchList(tabs), "總館");
        Reader.shown(tabs, SiteDetailFragment.class).getView().findViewById(R.id.lbs_address_btn).performClick();
        LibraryMapFragment map = Reader.shown(tabs, LibraryMapFragment.class);
        WebView web = map.getView().findViewById(R.id.lbs_webview);
        AppDriver.until(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        // The map page is passed to loadDataWithBaseURL as data; its HTML must define markParking.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("function markParking("));
        // Robolectric's WebView does not load pages, so the page-finished callback is called by
        // hand; the app then marks the branch through a javascript: URL.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file://");
        AppDriver.until(() -> "javascript:showInfoWindow('0','總館','0');".equals(shadowOf(web).getLastLoadedUrl()));

        menu(tabs, "清單模式");
        assertEquals("[總館, 07-5360238, 距1.1公里]\n", Reader.rows(map.getView().findViewById(R.id.lbs_list)));
    }

    @Test
    public void theListModeOrdersTheBranchesNearestFirst() throws Exception {
        // From this point the branches sort as 360 m, 4.1, 4.8 and 7.5 km, shown in meters below a
        // kilometre and in kilometres with one decimal above.
        locateDeviceAt(22.65, 120.32);
        MainTabActivity tabs = startSynced();
        Reader.openRow(tabs, "500", "504");
        Reader.tapRow(branchList(tabs), "總館");
        Reader.shown(tabs, SiteDetailFragment.class).getView().findViewById(R.id.lbs_address_btn).performClick();
        LibraryMapFragment map = Reader.shown(tabs, LibraryMapFragment.class);
        // Shows every branch on the map, not only the one whose page opened it.
        map.getView().findViewById(R.id.lbs_all_lib).performClick();
        menu(tabs, "清單模式");
        assertEquals("[三民分館, 07-3831545, 距360公尺]\n[左營分館, 07-5822465, 距4.1公里]\n[總館, 07-5360238, 距4.8公里]\n"
                + "[草衙分館, 07-8210850, 距7.5公里]\n", Reader.rows(map.getView().findViewById(R.id.lbs_list)));
    }

    @Test
    public void aBooksMapListsTheBranchesWithACopyOnTheShelf() throws Exception {
        MainTabActivity tabs = startSynced();
        // as the book page's LBS item opens it for the book's id
        Bundle book = new Bundle();
        book.putString("marcId", "b001");
        Fragment map = new LibraryMapFragment();
        map.setArguments(book);
        // Placed in realtabcontent on the back stack, as the app places its own screens.
        tabs.getSupportFragmentManager().beginTransaction().replace(R.id.realtabcontent, map).addToBackStack(null).commit();
        WebView web = Reader.shown(tabs, LibraryMapFragment.class).getView().findViewById(R.id.lbs_webview);
        AppDriver.until(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        menu(tabs, "清單模式");
        // b001's copy at 總館 is on loan; the device has no location, so no distance
        assertEquals("[左營分館, 07-5822465, 距0公尺]\n", Reader.rows(map.getView().findViewById(R.id.lbs_list)));
    }
}
