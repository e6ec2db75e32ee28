/*
 * Checks the rules the menus rest on, each test on a freshly prepared device. Tab tags map to
 * fragment classes by menu type. DateChooser steps its begin date a week at a time, and
 * LibraryNewsTask fetches a week's news from the local server, which NewsListAdapter then lays
 * out. AppConfig.createTemplate maps each template code to an adapter class, or to null for a code
 * it does not know.
 */
package jaltetix.phone.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import jaltetix.phone.AppDriver;
import jaltetix.phone.adapters.DetailListAdapter;
import jaltetix.phone.adapters.MenuListAdapter;
import jaltetix.phone.adapters.NewsListAdapter;
import jaltetix.phone.adapters.RichListAdapter;
import jaltetix.phone.adapters.SimpleListAdapter;
import jaltetix.phone.adapters.SimpleListAdapter2;
import jaltetix.phone.adapters.TextListAdapter;
import jaltetix.phone.adapters.ThumbnailListAdapter;
import jaltetix.phone.branch.LibraryNewsTask;
import jaltetix.phone.branch.RowItem;
import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources.IdRes;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.utils.DateChooser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

import localserver.LibraryData;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the menus rest on: which screen a node opens, the weeks of the news menu, the list templates. */
@RunWith(RobolectricTestRunner.class)
public class MenuRulesTest {

    @Test
    public void eachMenuTabOpensTheFragmentOfItsMenuTypeAndTargetType() throws Exception {
        AppDriver.prepareDevice();
        MainTabActivity tabs = AppDriver.launchUntil(MainTabActivity.class);
        // Map.of has no fixed order, but each tab is checked on its own, so the order of the loop
        // does not matter.
        Map<String, Class<?>> expected = Map.of("100", ListMenuFragment.class, "600", MenuGroupFragment.class,
                "700", SegmentMenuFragment.class, "800", PageMenuFragment.class, "900", ItemMenuFragment.class,
                "1000", DateMenuFragment.class, "1100", TitleMenuFragment.class);
        for (Map.Entry<String, Class<?>> tab : expected.entrySet()) {
            MainTabActivity.tabHost.setCurrentTabByTag(tab.getKey());
            // Changing tabs leaves the fragment transaction pending; executing it first lets
            // findFragmentById see the new fragment, and the tab key as the assertion message
            // names the failing tab.
            tabs.getSupportFragmentManager().executePendingTransactions();
            assertEquals(tab.getKey(), tab.getValue(), tabs.getSupportFragmentManager().findFragmentById(IdRes.realtabcontent).getClass());
        }
    }

    private static List<RowItem> news(MainTabActivity tabs, String beginDate) {
        LibraryNewsTask task = new LibraryNewsTask(tabs, beginDate);
        // A one-element array lets the listener lambda set a flag, since a local boolean it
        // captures must be effectively final.
        boolean[] done = new boolean[1];
        task.addListener(() -> done[0] = true);
        task.execute();
        // getNews is only read after the listener has fired, so the list is complete when
        // returned.
        AppDriver.until(() -> done[0]);
        return task.getNews();
    }

    private static List<String> titles(List<RowItem> news) {
        List<String> titles = new ArrayList<>();
        for (RowItem item : news) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void theDateChooserStepsByWeeksAndTheLibrarySystemAnswersTheNewsOfTheWeek() throws Exception {
        AppDriver.prepareDevice();
        MainTabActivity tabs = AppDriver.launchUntil(MainTabActivity.class);
        List<String> asked = new ArrayList<>();
        DateChooser chooser = new DateChooser(tabs, Robolectric.buildAttributeSet().build());
        // Every begin date the chooser reports is appended to asked in order, giving a record of
        // its steps.
        chooser.setMenuTypeListForTPML2(asked::add);
        chooser.findViewById(IdRes.preWeekBtn).performClick();
        chooser.findViewById(IdRes.nextWeekBtn).performClick();
        chooser.findViewById(IdRes.nextWeekBtn).performClick();
        // The first entry, day(-3), is reported before any click; previous week then gives
        // day(-10), and the two next-week clicks give day(-3) and day(4), each step seven days.
        assertEquals(List.of(LibraryData.day(-3), LibraryData.day(-10), LibraryData.day(-3), LibraryData.day(4)), asked);
        // monthTV shows the first seven characters of the current begin date, taken from day(4)
        // after the last click.
        assertEquals(LibraryData.day(4).substring(0, 7), ((TextView) chooser.findViewById(IdRes.monthTV)).getText().toString());

        // The week starting day(-3) holds two news items and the week starting day(4) holds one,
        // so the server answers by week, not by single day.
        List<RowItem> thisWeek = news(tabs, LibraryData.day(-3));
        assertEquals(List.of("作家有約：旅行與寫作", "親子共讀講座"), titles(thisWeek));
        assertEquals(List.of("銀髮族平板入門班"), titles(news(tabs, LibraryData.day(4))));

        NewsListAdapter adapter = new NewsListAdapter(tabs, null, null);
        adapter.setNewsList(thisWeek);
        List<String> row = AppDriver.texts(adapter.getView(0, null, new ListView(tabs)));
        // Only texts 3 to 5 of the first row are checked: a category, the title and a second
        // category.
        assertEquals(List.of("講座", "作家有約：旅行與寫作", "推廣課"), row.subList(3, 6));
    }

    @Test
    public void eachTemplateCodeListsItsRowsThroughItsOwnLayout() {
        Map<String, Class<?>> codes = Map.of("t1", MenuListAdapter.class, "t2", ThumbnailListAdapter.class, "t3", TextListAdapter.class,
                "t4", SimpleListAdapter.class, "t5", DetailListAdapter.class, "t6", SimpleListAdapter2.class, "t8", RichListAdapter.class);
        for (Map.Entry<String, Class<?>> code : codes.entrySet()) {
            // The row and its list are mutable copies; the same row content is used for every code
            // so only the template differs.
            Map<String, Object> row = new HashMap<>(Map.of("title", "開放時間", "subtitle", "週二至週日", "targetType", "html", "menutype", ""));
            BaseAdapter adapter = AppConfig.createTemplate(AppDriver.app(), code.getKey(), new ArrayList<>(List.of(row)), null);
            // The code as the assertion message names the template that mapped to the wrong
            // adapter class.
            assertEquals(code.getKey(), code.getValue(), adapter.getClass());
            View shown = adapter.getView(0, null, new ListView(AppDriver.app()));
            // Every template's layout has a title view, and each must show the row's title.
            assertEquals(code.getKey(), "開放時間", ((TextView) shown.findViewById(IdRes.title)).getText().toString());
        }
        // "t7" has no template, so createTemplate gives null for it, even with an empty list.
        assertNull(AppConfig.createTemplate(AppDriver.app(), "t7", new ArrayList<>(), null));
    }
}
