/*
 * Answers the catalogue requests from LibraryData's Book, Copy, Loan, Branch, Course and LpItem
 * tables, writing XML through Reply or a StringBuilder. Every book list (search, new books and
 * course reserves) goes through books, which copies each book row, adds a text of its copy and
 * available counts, then sorts and pages the rows with Reply and links each one to GetBookDetail
 * and to a cover address on this same server. A copy counts as out exactly when a Loan row carries
 * its barcode. The branch filter for BookQuery and NewBookQuery comes from branches, which gathers
 * every keepsite parameter, and a book passes when one of its copies is at a chosen branch. New
 * books are those whose added day, compared as text, is no earlier than LibraryData.day of minus
 * the days asked, defaulting to 30. Nothing is kept between calls, so reset does nothing.
 */
package localserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The library system's catalogue: BookSearchModel:BookQueryItems (the search fields and options),
 * BookQuery (books found by field, type and branches, paged and sorted), GetBookDetail with its
 * actions, GetHoldByBid (the copies by branch), BookCover (a plain cover picture), NewBookList,
 * NewBookQueryItems and NewBookQuery (books catalogued lately), SpecialClassInfo and
 * SClassBookSearchHoldResult (course reserves), and GIPInfoModel:LP (the library's GIP lists).
 */
class Catalog implements LibraryService.Part {
    static final String COVER = "http://localhost:" + LocalServer.PORT + "/hylib?action=BookSearchModel:BookCover&parameter=id:";
    private static final String[] FIELDS = {"關鍵字", "any", "書名", "title", "作者", "author", "出版者", "publisher", "ISBN", "isbn"};
    private static final String[] TYPES = {"全部", "all", "圖書", "book", "視聽資料", "av"};
    private final LibraryData data;

    Catalog(LibraryData data) {
        this.data = data;
    }

    @Override
    public void register(LibraryService library) {
        library.register("BookSearchModel:BookQueryItems", call -> call.xml(queryItems()));
        library.register("BookSearchModel:BookQuery", this::bookQuery);
        library.register("BookSearchModel:GetBookDetail", this::detail);
        library.register("BookSearchModel:GetHoldByBid", this::holdings);
        library.register("BookSearchModel:BookCover", this::cover);
        library.register("BookSearchModel:NewBookList", call -> call.xml(books(newBooks(30, "all"), call, "added", true, "書名")));
        library.register("BookSearchModel:NewBookQueryItems", call -> call.xml(newBookQueryItems()));
        library.register("BookSearchModel:NewBookQuery", this::newBookQuery);
        library.register("BookSearchModel:SpecialClassInfo", call -> call.xml(courses()));
        library.register("BookSearchModel:SClassBookSearchHoldResult", this::courseBooks);
        library.register("GIPInfoModel:LP", this::lp);
    }

    @Override
    public void reset() throws IOException {
    }

    /** The search fields, the data types and the branches (several may be chosen). */
    private String queryItems() {
        StringBuilder xml = new StringBuilder("<Root><items id=\"field\">");
        options(xml, FIELDS);
        xml.append("</items><items id=\"type\">");
        options(xml, TYPES);
        xml.append("</items><items id=\"keepsite\" multiSection=\"true\" multiValueSeperator=\",\"><item value=\"\" text=\"全部館別\"/>");
        for (Map<String, String> branch : data.table("Branch")) {
            xml.append("<item").append(Reply.attrs("value", branch.get("id"), "text", branch.get("name"))).append("/>");
        }
        return xml.append("</items></Root>").toString();
    }

    private static void options(StringBuilder xml, String[] textValues) {
        for (int i = 0; i < textValues.length; i += 2) {
            xml.append("<item").append(Reply.attrs("value", textValues[i + 1], "text", textValues[i])).append("/>");
        }
    }

    private void bookQuery(LibraryService.Call call) throws IOException {
        String input = call.parameter("input") == null ? "" : call.parameter("input").trim().toLowerCase();
        String field = call.parameter("field") == null ? "any" : call.parameter("field");
        List<Map<String, String>> found = new ArrayList<>();
        if (!input.isEmpty()) {
            for (Map<String, String> book : data.table("Book")) {
                String text = "any".equals(field) ? book.get("title") + " " + book.get("author") + " " + book.get("publisher") + " " + book.get("isbn")
                        : book.getOrDefault(field, "");
                if (text.toLowerCase().contains(input) && ofType(book, call.parameter("type")) && atBranches(book, branches(call))) {
                    found.add(book);
                }
            }
        }
        call.xml(books(found, call, "title", false, input.isEmpty() ? "請輸入查詢條件" : "查無符合「" + input + "」的書目"));
    }

    private static boolean ofType(Map<String, String> book, String type) {
        return type == null || type.isEmpty() || "all".equals(type) || type.equals(book.getOrDefault("type", "book"));
    }

    /** The branches chosen: every keepsite parameter, each a comma list; empty for all. */
    static List<String> branches(LibraryService.Call call) {
        List<String> branches = new ArrayList<>();
        for (String parameter : call.request.params("parameter")) {
            if (parameter.startsWith("keepsite:")) {
                for (String branch : parameter.substring("keepsite:".length()).split(",")) {
                    if (!branch.isEmpty()) {
                        branches.add(branch);
                    }
                }
            }
        }
        return branches;
    }

    private boolean atBranches(Map<String, String> book, List<String> branches) {
        for (Map<String, String> copy : data.all("Copy", "book", book.get("id"))) {
            if (branches.isEmpty() || branches.contains(copy.get("branch"))) {
                return true;
            }
        }
        return false;
    }

    /** Books as list rows that open their detail: one page of them, sorted, with the sort fields. */
    private String books(List<Map<String, String>> books, LibraryService.Call call, String sortBy, boolean descending, String empty) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> book : books) {
            Map<String, String> row = new LinkedHashMap<>(book);
            row.put("holdings", holdings(book));
            rows.add(row);
        }
        Reply.sort(rows, call, sortBy, descending);
        Reply reply = new Reply().root("totalCount", rows.size());
        if (rows.isEmpty()) {
            reply.root("message", empty);
        }
        reply.column("書名", "title", "title").column("作者", "author", "normal").column("出版者", "publisher", "normal")
                .column("出版年", "year", "normal").column("館藏", "holdings", "notice").column("", "imgUrl", "image");
        for (Map<String, String> row : Reply.page(rows, call)) {
            reply.open("Row", "targetType", "hylib", "module", "BookSearchModel", "method", "GetBookDetail")
                    .value("sid", row.get("id")).value("title", row.get("title")).value("author", row.get("author"))
                    .value("publisher", row.get("publisher")).value("year", row.get("year")).value("holdings", row.get("holdings"))
                    .value("imgUrl", COVER + row.get("id"))
                    .add("Param", "name", "id", "value", row.get("id")).close("Row");
        }
        return reply.add("SortField", "name", "書名", "paramName", "sortfield:title")
                .add("SortField", "name", "出版年", "paramName", "sortfield:year")
                .add("SortField", "name", "到館日", "paramName", "sortfield:added").toString();
    }

    private String holdings(Map<String, String> book) {
        int copies = 0, out = 0;
        for (Map<String, String> copy : data.all("Copy", "book", book.get("id"))) {
            copies++;
            if (data.find("Loan", "barcode", copy.get("barcode")) != null) {
                out++;
            }
        }
        return "館藏 " + copies + " 冊，可借 " + (copies - out) + " 冊";
    }

    private void detail(LibraryService.Call call) throws IOException {
        Map<String, String> book = data.find("Book", "id", call.parameter("id"));
        Reply reply = new Reply();
        if (book == null) {
            call.xml(reply.root("message", "查無此書").toString());
            return;
        }
        String id = book.get("id");
        int copies = data.all("Copy", "book", id).size();
        reply.column("書名", "title", "title").column("作者", "author", "normal").column("出版者", "publisher", "normal")
                .column("出版年", "year", "normal").column("ISBN", "isbn", "normal").column("館藏", "holdings", "notice")
                .column("", "cover", "image")
                .open("Row").value("title", book.get("title")).value("author", book.get("author")).value("publisher", book.get("publisher"))
                .value("year", book.get("year")).value("isbn", book.get("isbn")).value("holdings", holdings(book)).value("cover", COVER + id);
        action(reply, "加入收藏", "BookSearchModel", "MyCollectionQueryItems", "id", id);
        action(reply, "館際調閱", "BookSearchModel", "GetIllHoldByMarcId", "id", id);
        action(reply, "預約", "BookSearchModel", "GetReserveHoldByMarcId", "id", id);
        action(reply, "預約", "ReaderOperationsModel", "BookReservedAdd", "titleId", id);
        reply.open("ItemAction", "name", "分享", "module", "share", "method", "share")
                .add("Param", "name", "url", "value", "http://localhost:" + LocalServer.PORT + "/web/book?id=" + id).close("ItemAction");
        reply.open("ItemAction", "name", "館藏(" + copies + ")", "module", "BookSearchModel", "method", "GetHoldByBid")
                .add("Param", "name", "id", "value", id).close("ItemAction");
        call.xml(reply.close("Row").toString());
    }

    private static void action(Reply reply, String name, String module, String method, String param, String value) {
        reply.open("ItemAction", "name", name, "module", module, "method", method, "needLogin", "true")
                .add("Param", "name", param, "value", value).close("ItemAction");
    }

    /** The copies of a book with their branch and whether they are out, by branch or barcode. */
    private void holdings(LibraryService.Call call) throws IOException {
        String branchFilter = call.parameter("ksCode");
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> copy : data.all("Copy", "book", call.parameter("id"))) {
            if (branchFilter == null || branchFilter.isEmpty() || branchFilter.equals(copy.get("branch"))) {
                Map<String, String> loan = data.find("Loan", "barcode", copy.get("barcode"));
                Map<String, String> row = new LinkedHashMap<>(copy);
                row.put("branchName", data.find("Branch", "id", copy.get("branch")).get("name"));
                row.put("status", loan == null ? "在架" : "借出，到期日 " + loan.get("due"));
                rows.add(row);
            }
        }
        Reply.sort(rows, call, "branch", false);
        Reply reply = new Reply().root("totalCount", rows.size()).root("message", "此館無館藏")
                .column("館別", "branchName", "title").column("條碼", "barcode", "normal").column("狀態", "status", "notice");
        for (Map<String, String> row : Reply.page(rows, call)) {
            reply.open("Row").value("branchName", row.get("branchName")).value("barcode", row.get("barcode"))
                    .value("status", row.get("status")).value("KeepSiteId", row.get("branch")).close("Row");
        }
        reply.add("SortField", "name", "館別", "paramName", "sortfield:branch").add("SortField", "name", "條碼", "paramName", "sortfield:barcode")
                .open("Locations", "name", "館藏地篩選", "defaultValue", branchFilter == null ? "" : branchFilter).add("Location", "text", "全部", "value", "");
        for (Map<String, String> branch : data.table("Branch")) {
            reply.add("Location", "text", branch.get("name"), "value", branch.get("id"));
        }
        call.xml(reply.close("Locations").toString());
    }

    /** A plain cover: one solid rectangle in a colour of the book's own. */
    private void cover(LibraryService.Call call) throws IOException {
        BufferedImage image = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((Math.abs(String.valueOf(call.parameter("id")).hashCode()) % 360) / 360f, 0.5f, 0.8f));
        g.fillRect(0, 0, 60, 80);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        call.request.exchange.getResponseHeaders().set("Content-Type", "image/png");
        call.request.exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = call.request.exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }

    /** Books catalogued within the last days, of the type (all for any). */
    private List<Map<String, String>> newBooks(int days, String type) {
        List<Map<String, String>> books = new ArrayList<>();
        for (Map<String, String> book : data.table("Book")) {
            if (book.get("added") != null && book.get("added").compareTo(LibraryData.day(-days)) >= 0 && ofType(book, type)) {
                books.add(book);
            }
        }
        return books;
    }

    private String newBookQueryItems() {
        String[] days = {"7 天內", "7", "14 天內", "14", "30 天內", "30", "90 天內", "90"};
        Reply reply = new Reply().open("TabList", "text", "新書查詢").open("Tab", "text", "依館別")
                .field(new String[]{"type", "keepSiteSelect", "name", "keepsite", "text", "館別", "readonly", "false", "required", "false"})
                .field(new String[]{"type", "select", "name", "days", "text", "到館期間", "defaultValue", "30", "readonly", "false", "required", "true"}, days)
                .close("Tab").open("Tab", "text", "依類型")
                .field(new String[]{"type", "select", "name", "type", "text", "資料類型", "defaultValue", "all", "readonly", "false", "required", "true"}, TYPES)
                .field(new String[]{"type", "select", "name", "days", "text", "到館期間", "defaultValue", "30", "readonly", "false", "required", "true"}, days)
                .close("Tab").close("TabList");
        return reply.add("InsertAction", "name", "NewBookQueryItem", "submitModule", "BookSearchModel", "submitMethod", "NewBookQuery",
                "submitType", "query").toString();
    }

    private void newBookQuery(LibraryService.Call call) throws IOException {
        List<Map<String, String>> books = newBooks(Reply.number(call.parameter("days"), 30), call.parameter("type"));
        books.removeIf(book -> !atBranches(book, branches(call)));
        call.xml(books(books, call, "added", true, "這段期間沒有新到圖書"));
    }

    private String courses() {
        StringBuilder xml = new StringBuilder("<Root>");
        for (Map<String, String> course : data.table("Course")) {
            xml.append("<row><scId>").append(course.get("id")).append("</scId><className>").append(LibraryService.esc(course.get("name")))
                    .append("</className><orgName>").append(LibraryService.esc(course.get("department"))).append("</orgName><teacherName>")
                    .append(LibraryService.esc(course.get("teacher"))).append("</teacherName><count>")
                    .append(course.get("books").split(",").length).append("</count></row>");
        }
        return xml.append("</Root>").toString();
    }

    private void courseBooks(LibraryService.Call call) throws IOException {
        Map<String, String> course = data.find("Course", "id", call.parameter("scId"));
        List<Map<String, String>> books = new ArrayList<>();
        for (String id : course == null ? new ArrayList<String>() : Arrays.asList(course.get("books").split(","))) {
            books.add(data.find("Book", "id", id));
        }
        call.xml(books(books, call, "title", false, "本課程沒有指定書目"));
    }

    /** The articles of a GIP list node: links, or lists (targetType lp) of other nodes. */
    private void lp(LibraryService.Call call) throws IOException {
        StringBuilder xml = new StringBuilder("<Root><Articles>");
        for (Map<String, String> item : data.all("LpItem", "node", call.parameter("nodeID"))) {
            xml.append("<Article").append(item.get("url") == null ? Reply.attrs("targetType", item.get("targetType"), "targetId", item.get("targetId"))
                    : Reply.attrs("targetType", "url", "targetUrl", item.get("url"))).append("><title>")
                    .append(LibraryService.esc(item.get("title"))).append("</title><subtitle>").append(LibraryService.esc(item.get("subtitle")))
                    .append("</subtitle></Article>");
        }
        call.xml(xml.append("</Articles></Root>").toString());
    }
}
