package localserver;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the CMS, from data/cms.xml. website_cp (/cms/cp?id=..) answers a content page;
 * website_lp (/cms/lp?id=..) answers a list page, newest first, with its categories on showXCat=Y
 * (always for a two-level list), only category xCat, only rows holding curKeyword, and rows
 * fromItemIndex (from 1) to fromItemIndex+pageSize-1 of them. The members' list checks account
 * and password against the library system's readers and lists that reader's messages, which
 * /cms/message/delete?id=..&tokenId=.. removes. xlan=gb answers in Simplified Chinese. /cms/img/
 * serves the images and /web/ the site's pages.
 */
class Cms {
    private final LibraryData library;
    /** Lists by id: their attributes, and their categories under "categories". */
    private final Map<String, Map<String, String>> lists = new LinkedHashMap<>();
    private final Map<String, List<Map<String, String>>> categories = new LinkedHashMap<>();
    /** Articles, messages and web pages: attributes plus their text under "text". */
    private final List<Map<String, String>> articles = new ArrayList<>();
    private final List<Map<String, String>> messages = new ArrayList<>();
    private final Map<String, Map<String, String>> web = new LinkedHashMap<>();
    private final Map<String, Element> pages = new LinkedHashMap<>();

    Cms(LibraryData library) {
        this.library = library;
    }

    synchronized void reset() throws IOException {
        lists.clear();
        categories.clear();
        articles.clear();
        messages.clear();
        web.clear();
        pages.clear();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Element root = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(LocalServer.read("cms.xml").getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            for (Element e : children(root)) {
                Map<String, String> row = row(e);
                switch (e.getTagName()) {
                    case "List":
                        lists.put(row.get("id"), row);
                        List<Map<String, String>> cats = new ArrayList<>();
                        for (Element c : children(e)) {
                            cats.add(row(c));
                        }
                        categories.put(row.get("id"), cats);
                        break;
                    case "Article":
                        articles.add(row);
                        break;
                    case "Message":
                        messages.add(row);
                        break;
                    case "Web":
                        web.put(row.get("path"), row);
                        break;
                    case "Page":
                        pages.put(row.get("id"), e);
                        break;
                }
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                list.add((Element) nodes.item(i));
            }
        }
        return list;
    }

    private static Map<String, String> row(Element e) {
        Map<String, String> row = new LinkedHashMap<>();
        NamedNodeMap attributes = e.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            String value = attributes.item(i).getNodeValue();
            row.put(attributes.item(i).getNodeName(), value.matches("[+-]\\d+") ? LibraryData.day(Integer.parseInt(value.replace("+", ""))) : value);
        }
        row.put("text", e.getTextContent().trim());
        return row;
    }

    void handle(Request request) throws Exception {
        String path = request.path;
        if (path.startsWith("/cms/img/")) {
            image(request, path.substring("/cms/img/".length()));
            return;
        }
        String xml;
        if (path.equals("/cms/cp")) {
            xml = page(request.param("id"));
        } else if (path.equals("/cms/lp")) {
            xml = list(request);
        } else if (path.equals("/cms/message/delete")) {
            xml = "<Root status=\"" + (deleteMessage(request.param("id"), request.param("tokenId")) ? "success" : "fail") + "\"/>";
        } else {
            xml = null;
        }
        if (xml == null) {
            request.reply(404, "text/xml", "<Root status=\"fail\"/>");
        } else {
            request.xml("gb".equals(request.param("xlan")) ? ZhConverterUtil.toSimple(xml) : xml);
        }
    }

    /** A list page in the form HomeHandler, ColumnHomeHandler and ListPageDao read, or null. */
    private synchronized String list(Request request) {
        Map<String, String> list = lists.get(request.param("id"));
        if (list == null) {
            return null;
        }
        String id = list.get("id");
        String keyword = request.param("curKeyword");
        String category = request.param("xCat");
        StringBuilder xml = new StringBuilder("<Page><UnitName>市立圖書館</UnitName><Title>").append(LibraryService.esc(list.get("title")))
                .append("</Title><Template default=\"t1\"/><FieldList>");
        for (String field : list.getOrDefault("fields", "title,subtitle").split(",")) {
            xml.append("<Field name=\"").append(field).append("\" type=\"text\" sortable=\"false\" textcolor=\"")
                    .append(field.equals("title") ? "#212121" : "#757575").append("\" prefix=\"\"/>");
        }
        xml.append("</FieldList>");
        if ("true".equals(list.get("search"))) {
            xml.append("<Search enabled=\"true\" hint=\"").append(LibraryService.esc(list.get("hint")))
                    .append("\" curKeyword=\"").append(LibraryService.esc(keyword)).append("\"/>");
        }

        List<Map<String, String>> rows = new ArrayList<>();
        Map<String, String> reader = null;
        if ("true".equals(list.get("members"))) {
            reader = library.reader(request.param("account"), request.param("password"));
            for (Map<String, String> message : messages) {
                if (reader != null && reader.get("id").equals(message.get("reader"))) {
                    rows.add(message);
                }
            }
        } else {
            for (Map<String, String> article : articles) {
                if (id.equals(article.get("list"))) {
                    rows.add(article);
                }
            }
        }
        List<Map<String, String>> all = new ArrayList<>(rows);
        rows.removeIf(row -> category != null && !category.isEmpty() && !category.equals(row.get("cat"))
                || keyword != null && !keyword.isEmpty() && !(row.get("title") + row.getOrDefault("subtitle", "") + row.get("text")).contains(keyword));
        rows.sort((a, b) -> b.get("date").compareTo(a.get("date")));

        int from = 1;
        int to = rows.size();
        if (request.param("fromItemIndex") != null) {
            from = Math.max(1, Integer.parseInt(request.param("fromItemIndex")));
            to = Math.min(rows.size(), from - 1 + Integer.parseInt(request.param("pageSize")));
            xml.append("<PartiallyLoadInfo allItemCount=\"").append(rows.size()).append("\" startItemIndex=\"").append(from)
                    .append("\" endItemIndex=\"").append(to).append("\"/>");
        }
        if (list.get("members") != null) {
            xml.append(reader == null ? "<LoginInfo logined=\"false\" display=\"帳號或密碼錯誤\"/>"
                    : "<LoginInfo logined=\"true\" display=\"" + LibraryService.esc(reader.get("name")) + " 您好\" name=\""
                    + LibraryService.esc(reader.get("name")) + "\" tokenId=\"" + LibraryService.esc(reader.get("card")) + "\"/>");
        }
        String display = list.get("display");
        if ("Y".equals(request.param("showXCat")) || display != null) {
            xml.append("<CatList").append(display == null ? "" : " displayType=\"" + display + "\"")
                    .append("tab".equals(display) ? " allArticleTab=\"first\"" : "").append(">");
            for (Map<String, String> cat : categories.get(id)) {
                List<String> images = new ArrayList<>();
                int count = 0;
                for (Map<String, String> row : all) {
                    if (cat.get("code").equals(row.get("cat"))) {
                        count++;
                        if (row.get("image") != null && images.size() < 3) {
                            images.add(row.get("image"));
                        }
                    }
                }
                xml.append("<CatItem><CatCode>").append(cat.get("code")).append("</CatCode><CatName>").append(LibraryService.esc(cat.get("name")))
                        .append("</CatName><CatCount>").append(count).append("</CatCount>");
                if (cat.get("url") != null) {
                    xml.append("<url>").append(LibraryService.esc(cat.get("url"))).append("</url>");
                }
                for (String image : images) {
                    xml.append("<image>").append(LibraryService.esc(image)).append("</image>");
                }
                xml.append("</CatItem>");
            }
            xml.append("</CatList>");
        }
        xml.append("<Articles").append(list.get("columns") == null ? "" : " columnCount=\"" + list.get("columns") + "\"").append(">");
        for (Map<String, String> row : rows.subList(Math.min(from - 1, to), to)) {
            xml.append("<Article");
            if (reader != null) {
                xml.append(" targetType=\"cp\" targetId=\"").append(row.get("id")).append("\">");
            } else {
                String type = row.getOrDefault("targetType", "cp");
                xml.append(" targetType=\"").append(type).append("\" targetId=\"").append(LibraryService.esc(row.getOrDefault("targetId", row.get("id"))));
                for (String attribute : new String[]{"targetUrl", "targetPath", "getLPCategory", "openWithBrowser"}) {
                    xml.append("\" ").append(attribute).append("=\"").append(LibraryService.esc(row.getOrDefault(attribute, "")));
                }
                xml.append("\">");
            }
            xml.append("<title>").append(LibraryService.esc(row.get("title"))).append("</title><subtitle>")
                    .append(LibraryService.esc(row.getOrDefault("subtitle", row.get("date")))).append("</subtitle>");
            if (row.get("image") != null) {
                xml.append("<image>").append(LibraryService.esc(row.get("image"))).append("</image>");
            }
            if (row.get("cat") != null) {
                xml.append("<CatCode>").append(row.get("cat")).append("</CatCode>");
            }
            if (reader != null) {
                xml.append("<itemAction type=\"delete\" url=\"cms/message/delete?id=").append(row.get("id"))
                        .append("&amp;tokenId=").append(LibraryService.esc(reader.get("card"))).append("\"/>");
            }
            xml.append("</Article>");
        }
        return xml.append("</Articles></Page>").toString();
    }

    /**
     * A content page in the form PageXmlHandler reads, or null: a stored page, an article's page,
     * or a member's message ("id&tokenId=card", the form the members' list opens).
     */
    private synchronized String page(String id) throws Exception {
        if (id == null) {
            return null;
        }
        if (pages.containsKey(id)) {
            StringWriter out = new StringWriter();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            for (Element e : children(pages.get(id))) {
                transformer.transform(new DOMSource(e), new StreamResult(out));
            }
            return "<Page>" + out + "</Page>";
        }
        String unit = null;
        Map<String, String> found = null;
        if (id.contains("&tokenId=")) {
            String token = id.substring(id.indexOf("&tokenId=") + "&tokenId=".length());
            for (Map<String, String> message : messages) {
                Map<String, String> reader = library.find("Reader", "id", message.get("reader"));
                if (id.startsWith(message.get("id") + "&") && reader != null && token.equals(reader.get("card"))) {
                    found = message;
                    unit = lists.get("40").get("title");
                }
            }
        } else {
            for (Map<String, String> article : articles) {
                if (id.equals(article.get("id")) && article.get("targetType") == null) {
                    found = article;
                    unit = lists.get(article.get("list")).get("title");
                }
            }
        }
        if (found == null) {
            return null;
        }
        String title = LibraryService.esc(found.get("title"));
        String date = found.get("date");
        StringBuilder xml = new StringBuilder("<Page><UnitName>").append(LibraryService.esc(unit)).append("</UnitName><PageTitle>")
                .append(title).append("</PageTitle><FieldList><Field type=\"title\">").append(title).append("</Field>");
        if (found.get("image") != null) {
            xml.append("<Field type=\"image\">").append(LibraryService.esc(found.get("image"))).append("</Field>");
        }
        if (found.get("subtitle") != null) {
            xml.append("<Field type=\"description\">").append(LibraryService.esc("<p>" + LibraryService.esc(found.get("subtitle")) + "</p>")).append("</Field>");
        }
        xml.append("</FieldList><Title>").append(title).append("</Title><Text>").append(date)
                .append(found.get("place") == null ? "" : "\n" + LibraryService.esc(found.get("place"))).append("</Text><Text>")
                .append(LibraryService.esc(found.get("text"))).append("</Text>");
        if (found.get("place") != null) {
            xml.append("<Actions><Action type=\"addToCalendar\"><ActionName>加入行事曆</ActionName><EventTitle>").append(title)
                    .append("</EventTitle><EventTime>").append(date.replace('/', '-')).append("</EventTime></Action></Actions>");
        }
        return xml.append("</Page>").toString();
    }

    /** Removes a member's message when the token is its reader's card. */
    private synchronized boolean deleteMessage(String id, String token) {
        for (Map<String, String> message : messages) {
            Map<String, String> reader = library.find("Reader", "id", message.get("reader"));
            if (message.get("id").equals(id) && reader != null && reader.get("card").equals(token)) {
                messages.remove(message);
                return true;
            }
        }
        return false;
    }

    private void image(Request request, String name) throws IOException {
        try (InputStream in = name.matches("[\\w-]+\\.png") ? LocalServer.class.getResourceAsStream("data/img/" + name) : null) {
            if (in == null) {
                request.reply(404, "text/plain", "no such image");
                return;
            }
            byte[] bytes = in.readAllBytes();
            request.exchange.getResponseHeaders().set("Content-Type", "image/png");
            request.exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = request.exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** The site's pages: /web/<path>, an article's page /web/article/<id>, the library's news /web/news/<n>. */
    synchronized void web(Request request) throws IOException {
        String path = request.path.substring("/web/".length());
        Map<String, String> found = web.get(path);
        if (path.startsWith("article/")) {
            for (Map<String, String> article : articles) {
                if (article.get("id").equals(path.substring("article/".length()))) {
                    found = article;
                }
            }
        }
        for (Map<String, String> news : library.table("News")) {
            if (news.get("url").endsWith(request.path)) {
                found = new LinkedHashMap<>();
                found.put("title", news.get("title"));
                found.put("text", news.get("date") + " " + news.get("division"));
            }
        }
        if (found == null) {
            page(request, null, null);
        } else {
            page(request, found.get("title"), "<p>" + LibraryService.esc(found.get("text")) + "</p>");
        }
    }

    /** A page of the site: the title as its heading above the body (HTML), or 404 with no title. */
    static void page(Request request, String title, String body) throws IOException {
        if (title == null) {
            request.reply(404, "text/html", "<html><body>找不到網頁</body></html>");
        } else {
            title = LibraryService.esc(title);
            request.reply(200, "text/html", "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
                    + "</h1>" + body + "</body></html>");
        }
    }
}
