package localserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The library's news: LBSInfolModel:TPLibraryNewsList answers the news of the week from
 * beginDate, or with ksFlag:Y those of the branch keepsiteId; ReaderInfoModel:GIPNewsLP answers
 * all news, newest first.
 */
class News implements LibraryService.Part {
    private final LibraryData data;

    News(LibraryData data) {
        this.data = data;
    }

    @Override
    public void register(LibraryService library) {
        library.register("LBSInfolModel:TPLibraryNewsList", this::newsList);
        library.register("ReaderInfoModel:GIPNewsLP", call -> call.xml(rows(null, null, null)));
    }

    @Override
    public void reset() throws IOException {
    }

    private void newsList(LibraryService.Call call) throws IOException {
        if ("Y".equals(call.parameter("ksFlag"))) {
            call.xml(rows(call.parameter("keepsiteId"), null, null));
        } else {
            String begin = call.parameter("beginDate");
            call.xml(rows(null, begin, LibraryData.plus(begin, 6)));
        }
    }

    /** The news rows of a branch, or of the days from..to, or all; newest first. */
    private String rows(String branch, String from, String to) {
        StringBuilder xml = new StringBuilder("<Root>");
        List<Map<String, String>> news = new ArrayList<>(data.table("News"));
        news.sort((a, b) -> b.get("date").compareTo(a.get("date")));
        for (Map<String, String> item : news) {
            String date = item.get("date");
            if ((branch == null || branch.equals(item.get("branch"))) && (from == null || date.compareTo(from) >= 0 && date.compareTo(to) <= 0)) {
                xml.append("<Row targetType=\"url\" targetUrl=\"").append(LibraryService.esc(item.get("url"))).append("\">")
                        .append("<tabName>").append(LibraryService.esc(item.get("tab"))).append("</tabName>")
                        .append("<title>").append(LibraryService.esc(item.get("title"))).append("</title>")
                        .append("<devisionName>").append(LibraryService.esc(item.get("division"))).append("</devisionName>")
                        .append("<postDate>").append(date).append("</postDate></Row>");
            }
        }
        return xml.append("</Root>").toString();
    }
}
