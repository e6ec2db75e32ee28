package localserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * RSS 2.0 feeds at /rss/<name>.xml, built from data/rss.xml: the feed's items newest first, each
 * with its link (also its permalink guid), its publication date and its HTML description; the
 * link's page at /web/rss/<name>/<id>.
 */
class Rss {
    static final String BASE = "http://localhost:" + LocalServer.PORT + "/web/rss/";

    void handle(Request request) throws IOException {
        String name = request.path.replaceFirst("^/rss/", "").replaceFirst("\\.xml$", "");
        Element feed = feed(name);
        if (feed == null) {
            request.reply(404, "text/plain", "no feed " + name);
            return;
        }
        List<Element> items = new ArrayList<>();
        NodeList list = feed.getElementsByTagName("Item");
        for (int i = 0; i < list.getLength(); i++) {
            items.add((Element) list.item(i));
        }
        items.sort((a, b) -> published(b).compareTo(published(a)));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>")
                .append("<title>").append(LibraryService.esc(feed.getAttribute("title"))).append("</title>")
                .append("<link>").append(BASE).append(name).append("</link>")
                .append("<description>").append(LibraryService.esc(feed.getAttribute("description"))).append("</description>")
                .append("<MetaField name=\"DC.Publisher\">").append(LibraryService.esc(feed.getAttribute("publisher"))).append("</MetaField>");
        if (!items.isEmpty()) {
            xml.append("<lastBuildDate>").append(rfc822(published(items.get(0)))).append("</lastBuildDate>");
        }
        for (Element item : items) {
            String link = BASE + name + "/" + item.getAttribute("id");
            xml.append("<item><title>").append(LibraryService.esc(item.getAttribute("title"))).append("</title>")
                    .append("<link>").append(link).append("</link>")
                    .append("<guid isPermaLink=\"true\">").append(link).append("</guid>")
                    .append("<pubDate>").append(rfc822(published(item))).append("</pubDate>")
                    .append("<description>").append(LibraryService.esc(item.getTextContent().trim())).append("</description></item>");
        }
        request.reply(200, "application/rss+xml", xml.append("</channel></rss>").toString());
    }

    /** An item's page, /web/rss/<feed>/<id> (its link): its title and its description. */
    void page(Request request) throws IOException {
        String[] path = request.path.substring("/web/rss/".length()).split("/");
        Element feed = feed(path[0]);
        NodeList items = feed == null || path.length < 2 ? null : feed.getElementsByTagName("Item");
        for (int i = 0; items != null && i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            if (item.getAttribute("id").equals(path[1])) {
                Cms.page(request, item.getAttribute("title"), item.getTextContent().trim());
                return;
            }
        }
        Cms.page(request, null, null);
    }

    /** The feed of that name in data/rss.xml (read afresh, so it never needs a reset), or null. */
    private static Element feed(String name) throws IOException {
        try {
            NodeList feeds = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(LocalServer.read("rss.xml").getBytes(StandardCharsets.UTF_8)))
                    .getElementsByTagName("Feed");
            for (int i = 0; i < feeds.getLength(); i++) {
                if (((Element) feeds.item(i)).getAttribute("name").equals(name)) {
                    return (Element) feeds.item(i);
                }
            }
            return null;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** When an item was published: its date in days from today, at its time of day. */
    private static Date published(Element item) {
        String[] time = item.getAttribute("time").split(":");
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, Integer.parseInt(item.getAttribute("date").replace("+", "")));
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(time[1]));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static String rfc822(Date date) {
        return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(date);
    }
}
