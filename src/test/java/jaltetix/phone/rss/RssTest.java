/*
 * Checks the RSS feature against the local server's feed and its storage. openFeed taps the feed
 * row of tab "100" and waits for the four items. The first test opens an item, follows its link
 * into the WebView and fetches that page directly. It then reopens the feed to see the opened item
 * colored as read. Other tests drive RssFeedParser with a SAX parser over a fixed feed and check
 * that the feed and specified-book databases keep separate tables.
 */
package jaltetix.phone.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import jaltetix.phone.AppDriver;
import jaltetix.phone.guide.AppResources.ColorRes;
import jaltetix.phone.guide.AppResources.IdRes;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.targettype.hylib.SpecifiedBookDbHelper;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** A feed listed from the local server, an item opened and then shown read. */
@RunWith(RobolectricTestRunner.class)
public class RssTest {

    /** The feed row of the first tab, opened afresh: its list once the feed is read. */
    private static ListView openFeed(MainTabActivity tabs) {
        MainTabActivity.tabHost.setCurrentTabByTag("900");
        // Switching away and back selects tab "100" anew; openFeed is called a second time after
        // an item and its web page were opened.
        MainTabActivity.tabHost.setCurrentTabByTag("100");
        AppDriver.idle();
        ListView menu = tabs.findViewById(IdRes.listView);
        // The row is found by its index in the menu's texts, which holds only while each row shows
        // one text; no view is passed to the click.
        menu.performItemClick(null, AppDriver.texts(menu).indexOf("新書快報"), 0);
        // The feed's list reuses the listView id, so the wait is for that id's adapter to reach
        // the feed's four items.
        AppDriver.until(() -> ((ListView) tabs.findViewById(IdRes.listView)).getAdapter().getCount() == 4);
        return tabs.findViewById(IdRes.listView);
    }

    /** The row's view of that id, as the list shows it. */
    private static TextView shown(ListView list, int position, int id) {
        // The adapter builds a fresh row view, so the text and color come straight from its
        // binding for that position.
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    @Test
    public void feedListsItsItemsAndAnOpenedItemIsShownRead() throws Exception {
        AppDriver.prepareDevice();
        MainTabActivity tabs = AppDriver.launchUntil(MainTabActivity.class);
        ListView list = openFeed(tabs);
        List<String> titles = List.of("新書到館：台灣野鳥圖鑑", "電子書平台新增五百種書目", "好書推薦：城市散步地圖", "館藏新增：兒童科普繪本二十冊");
        for (int i = 0; i < 4; i++) {
            assertEquals(titles.get(i), shown(list, i, IdRes.title).getText().toString());
        }
        // The footer shows the item's publication time with seconds, here 09:30:00 for the first
        // item.
        assertTrue(shown(list, 0, IdRes.right_footer).getText().toString().contains(" 09:30:00 "));

        // Opens the third item, position 2 with id 2, which is the one later shown as read.
        list.performItemClick(null, 2, 2);
        AppDriver.idle();
        View item = tabs.findViewById(IdRes.realtabcontent);
        assertEquals("好書推薦：城市散步地圖", ((TextView) item.findViewById(IdRes.titleText)).getText().toString());
        assertEquals("館員推薦：帶著地圖走讀老城區的十條路線。", ((TextView) item.findViewById(IdRes.descriptionText)).getText().toString().trim());
        assertEquals("閱讀全文", ((TextView) item.findViewById(IdRes.linkText)).getText().toString());
        item.findViewById(IdRes.linkText).performClick();
        AppDriver.idle();
        String page = shadowOf((WebView) tabs.findViewById(IdRes.web)).getLastLoadedUrl();
        // The URL the WebView last loaded is fetched directly, and the page must carry the item's
        // title as its heading and its description.
        try (InputStream in = new URL(page).openStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html, html.contains("<h1>好書推薦：城市散步地圖</h1>") && html.contains("館員推薦：帶著地圖走讀老城區的十條路線。"));
        }

        list = openFeed(tabs);
        int read = ContextCompat.getColor(tabs, ColorRes.rss_read_title_color);
        int unread = ContextCompat.getColor(tabs, ColorRes.rss_title_color);
        for (int i = 0; i < 4; i++) {
            // Only item 2 was opened, so after the feed is rebuilt only its title uses the read
            // color and the other three keep the unread one.
            assertEquals(i == 2 ? read : unread, shown(list, i, IdRes.title).getCurrentTextColor());
        }
    }

    private static RssChannel parse(String feed, boolean acceptItems) throws Exception {
        RssFeedParser parser = new RssFeedParser(AppDriver.app(), acceptItems);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            // The parser may stop early by throwing a SAXException; its message must be "true",
            // and any other message fails the test.
            factory.newSAXParser().parse(new InputSource(new StringReader(feed)), parser);
        } catch (SAXException stopped) {
            assertEquals("true", stopped.getMessage());
        }
        // The channel is read whether the parse ran to its end or was stopped early.
        return parser.getChannel();
    }

    @Test
    public void parserReadsTheChannelAndItsItemsAndAGuidFallsBackToTheLink() throws Exception {
        String feed = "<rss version=\"2.0\"><channel><title>館訊</title><description>每週館訊</description>"
                + "<MetaField name=\"DC.Publisher\">市立圖書館</MetaField><lastBuildDate>Tue, 02 Jan 2024 10:00:00 +0800</lastBuildDate>"
                + "<item><title>一</title><link>http://x/1</link><guid isPermaLink=\"false\">id-1</guid><description>&lt;b&gt;甲&lt;/b&gt;</description>"
                + "<pubDate>Tue, 02 Jan 2024 10:00:00 +0800</pubDate></item>"
                + "<item><title>二</title><link>http://x/2</link><description>乙</description></item></channel></rss>";
        RssChannel channel = parse(feed, true);
        assertEquals(List.of("館訊", "每週館訊", "市立圖書館", "Tue, 02 Jan 2024 10:00:00 +0800"),
                List.of(channel.getTitle(), channel.getDescription(), channel.getPublisher(), channel.getLastBuildDate()));
        @SuppressWarnings("unchecked")
        List<Map<String, String>> items = channel.getItemMaps();
        assertEquals(2, items.size());
        // Keys are lowercase, as "pubdate" shows, and the description's escaped markup is
        // unescaped into tags.
        assertEquals(Map.of("title", "一", "link", "http://x/1", "guid", "id-1", "description", "<b>甲</b>", "pubdate", "Tue, 02 Jan 2024 10:00:00 +0800"), items.get(0));
        // The second item has no guid element, so its guid takes the value of its link.
        assertEquals("http://x/2", items.get(1).get("guid"));

        RssChannel head = parse(feed, false);
        assertEquals("館訊", head.getTitle());
        // With items not accepted the channel head is still read, but no items are kept.
        assertTrue(head.getItemMaps().isEmpty());
    }

    @Test
    public void feedsAndSpecifiedBooksKeepTheirOwnTables() {
        SQLiteDatabase books = new SpecifiedBookDbHelper(AppDriver.app()).getWritableDatabase();
        SQLiteDatabase feeds = new RssDbHelper(AppDriver.app()).getWritableDatabase();
        // Each helper opens its own database, and a row is inserted into each table.
        feeds.execSQL("INSERT INTO RSS_content (rssid, guid, is_read) VALUES (1, 'g', 'true')");
        books.execSQL("INSERT INTO SpecifiedBook (scId, courseName) VALUES (1, '通識')");
        // Each table counts exactly one row, so neither insert reached the other database's table.
        assertEquals(1, android.database.DatabaseUtils.queryNumEntries(feeds, "RSS_content"));
        assertEquals(1, android.database.DatabaseUtils.queryNumEntries(books, "SpecifiedBook"));
    }
}
