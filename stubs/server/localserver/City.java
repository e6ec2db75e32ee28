package localserver;

import static localserver.LibraryService.esc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the city's open-data services under /city/, from data/city.xml: the bus routes
 * (JSON), their stops and a route's arrival estimates (XML) worked out from the timetable at the
 * time of the request, the foods lists as LP pages, the class timetable page of a student or a
 * teacher, and the notarial certificate copy query.
 */
public class City {
    static final ZoneId ZONE = ZoneId.of("Asia/Taipei");
    private static final String WEEK = "一二三四五六日";

    private final LibraryData library;
    private Element data;
    /** The time estimates are worked out for: the system clock, or one a caller sets. */
    public Clock clock;

    City(LibraryData library) {
        this.library = library;
    }

    void reset() throws IOException {
        try {
            data = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(LocalServer.read("city.xml").getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            throw new IOException(e);
        }
        clock = Clock.system(ZONE);
    }

    void handle(Request request) throws IOException {
        switch (request.path) {
            case "/city/bus/routes":
                routes(request);
                break;
            case "/city/bus/stops":
                stops(request);
                break;
            case "/city/bus/estimate":
                estimates(request, request.param("routeId"));
                break;
            case "/city/foods":
                foods(request);
                break;
            case "/city/class/student":
                classes(request, "student", request.param("id"));
                break;
            case "/city/class/teacher":
                classes(request, "teacher", request.param("id"));
                break;
            case "/city/copyquery":
                certificate(request, request.param("no"));
                break;
            default:
                request.reply(404, "text/plain", "no such service");
        }
    }

    private List<Element> children(Element parent, String name) {
        List<Element> found = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            found.add((Element) nodes.item(i));
        }
        return found;
    }

    private Element find(String name, String attribute, String value) {
        for (Element element : children(data, name)) {
            if (element.getAttribute(attribute).equals(value)) {
                return element;
            }
        }
        return null;
    }

    /** The route list: a JSON array with each route's id, names and ends. */
    private void routes(Request request) throws IOException {
        StringBuilder json = new StringBuilder("[");
        for (Element route : children(data, "Route")) {
            json.append(json.length() > 1 ? "," : "").append('{')
                    .append(pair("ID", route.getAttribute("id"))).append(',')
                    .append(pair("ProviderId", route.getAttribute("provider"))).append(',')
                    .append(pair("nameZh", route.getAttribute("name"))).append(',')
                    .append(pair("gxcode", route.getAttribute("gxcode"))).append(',')
                    .append(pair("ddesc", route.getAttribute("departure") + "-" + route.getAttribute("destination"))).append(',')
                    .append(pair("departureZh", route.getAttribute("departure"))).append(',')
                    .append(pair("destinationZh", route.getAttribute("destination"))).append('}');
        }
        request.json(json.append(']').toString());
    }

    private static String pair(String key, String value) {
        return '"' + key + "\":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    /** The stops of every route, each once per direction, named by the route's name. */
    private void stops(Request request) throws IOException {
        StringBuilder xml = new StringBuilder("<BusDynInfo>").append(essentialInfo()).append("<BusInfo>");
        for (Element route : children(data, "Route")) {
            for (int goBack = 1; goBack <= 2; goBack++) {
                List<Element> stops = stopsOf(route, goBack);
                for (int i = 0; i < stops.size(); i++) {
                    Element stop = stops.get(i);
                    xml.append("<Stop Id=\"").append(stop.getAttribute("id"))
                            .append("\" routeId=\"").append(esc(route.getAttribute("name")))
                            .append("\" nameZh=\"").append(esc(stop.getAttribute("name")))
                            .append("\" seqNo=\"").append(i + 1)
                            .append("\" pgp=\"0\" terminal=\"").append(i == 0 || i == stops.size() - 1 ? 1 : 0)
                            .append("\" districtId=\"").append(stop.getAttribute("district"))
                            .append("\" GoBack=\"").append(goBack)
                            .append("\" latitude=\"").append(stop.getAttribute("latitude"))
                            .append("\" longitude=\"").append(stop.getAttribute("longitude"))
                            .append("\" EXTVoiceNO=\"").append(stop.getAttribute("id")).append("\"/>");
                }
            }
        }
        request.xml(xml.append("</BusInfo></BusDynInfo>").toString());
    }

    /** A route's stops in the order a run of that direction passes them. */
    private List<Element> stopsOf(Element route, int goBack) {
        List<Element> stops = children(route, "Stop");
        if (goBack == 2) {
            Collections.reverse(stops);
        }
        return stops;
    }

    private String essentialInfo() {
        return "<EssentialInfo><Location name=\"高雄市\"/><CenterName>高雄市公車動態資訊</CenterName><UpdateTime>"
                + LocalDateTime.now(clock).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                + "</UpdateTime><CoordinateSystem>WGS84</CoordinateSystem></EssentialInfo>";
    }

    /**
     * Each stop's next bus in each direction, from the timetable and the time now: Value 0 when
     * it is at the stop, 1 when it comes within 2 minutes, 2 when that run has not left its end
     * yet, else the minutes to wait; comeTime is the time it comes, carId the car of that run.
     */
    private void estimates(Request request, String routeId) throws IOException {
        StringBuilder xml = new StringBuilder("<BusDynInfo>").append(essentialInfo()).append("<BusInfo>");
        Element route = find("Route", "id", routeId);
        if (route != null) {
            xml.append("<Route ID=\"").append(routeId).append("\" nameZh=\"").append(esc(route.getAttribute("name"))).append("\">");
            LocalDateTime time = LocalDateTime.now(clock);
            int now = time.getHour() * 60 + time.getMinute();
            int first = minutes(route.getAttribute("first"));
            int last = minutes(route.getAttribute("last"));
            int every = Integer.parseInt(route.getAttribute("every"));
            String[] cars = route.getAttribute("cars").split(" ");
            List<Element> all = children(route, "Stop");
            int length = Integer.parseInt(all.get(all.size() - 1).getAttribute("minute"));
            for (int goBack = 1; goBack <= 2; goBack++) {
                List<Element> stops = stopsOf(route, goBack);
                for (int i = 0; i < stops.size(); i++) {
                    Element stop = stops.get(i);
                    int minute = Integer.parseInt(stop.getAttribute("minute"));
                    int offset = goBack == 1 ? minute : length - minute;
                    int run = 0;
                    int start = first + 24 * 60;
                    for (int k = 0; first + k * every <= last; k++) {
                        if (first + k * every + offset >= now) {
                            run = k;
                            start = first + k * every;
                            break;
                        }
                    }
                    int wait = start + offset - now;
                    String value = start > now ? "2" : wait == 0 ? "0" : wait <= 2 ? "1" : String.valueOf(wait);
                    int come = (start + offset) % (24 * 60);
                    xml.append("<EstimateTime StopID=\"").append(stop.getAttribute("id"))
                            .append("\" SID=\"").append(stop.getAttribute("id"))
                            .append("\" StopName=\"").append(esc(stop.getAttribute("name")))
                            .append("\" GoBack=\"").append(goBack)
                            .append("\" seqNo=\"").append(i + 1)
                            .append("\" Value=\"").append(value)
                            .append("\" comeTime=\"").append(String.format("%02d:%02d", come / 60, come % 60))
                            .append("\" IVRNO=\"").append(stop.getAttribute("id"))
                            .append("\" carId=\"").append(cars[(run + goBack - 1) % cars.length])
                            .append("\" EXTVoiceNo=\"").append(stop.getAttribute("id")).append("\"/>");
                }
            }
            xml.append("</Route>");
        }
        request.xml(xml.append("</BusInfo></BusDynInfo>").toString());
    }

    private static int minutes(String time) {
        return Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3));
    }

    /** A foods list as an LP page of map items, from fromItemIndex (1-based), pageSize items. */
    private void foods(Request request) throws IOException {
        Element list = find("Foods", "id", request.param("list"));
        if (list == null) {
            request.reply(404, "text/xml", "<Page/>");
            return;
        }
        List<Element> foods = children(list, "Food");
        int from = request.param("fromItemIndex") == null ? 1 : Integer.parseInt(request.param("fromItemIndex"));
        int size = request.param("pageSize") == null ? 20 : Integer.parseInt(request.param("pageSize"));
        int end = Math.min(foods.size(), from - 1 + size);
        StringBuilder xml = new StringBuilder("<Page><UnitName>").append(esc(list.getAttribute("name"))).append("</UnitName>")
                .append("<Template default=\"food\"/>")
                .append("<PartiallyLoadInfo allItemCount=\"").append(foods.size()).append("\" startItemIndex=\"").append(from)
                .append("\" endItemIndex=\"").append(end).append("\"/><Articles>");
        for (Element food : foods.subList(Math.min(from - 1, end), end)) {
            xml.append("<Article targetType=\"map\" latitude=\"").append(food.getAttribute("latitude"))
                    .append("\" longitude=\"").append(food.getAttribute("longitude")).append("\">")
                    .append("<title>").append(esc(food.getAttribute("name"))).append("</title>")
                    .append("<subtitle>").append(esc(food.getAttribute("kind") + " " + food.getAttribute("address"))).append("</subtitle>")
                    .append("</Article>");
        }
        request.xml(xml.append("</Articles></Page>").toString());
    }

    /**
     * The timetable page of a student (a reader id) or of a teacher (a teacher id): the classes
     * by weekday and period; a teacher's lists how many students each class has.
     */
    private void classes(Request request, String role, String id) throws IOException {
        boolean student = role.equals("student");
        // each class once: its cells with the teacher (a student's page), and how many take it
        Map<String, Integer> classes = new LinkedHashMap<>();
        List<Element> rows = children(data, "Class");
        rows.sort((a, b) -> (WEEK.indexOf(a.getAttribute("day")) + a.getAttribute("period"))
                .compareTo(WEEK.indexOf(b.getAttribute("day")) + b.getAttribute("period")));
        for (Element row : rows) {
            if (row.getAttribute(role).equals(id)) {
                String cells = "<td>" + row.getAttribute("day") + "</td><td>" + row.getAttribute("period") + "</td><td>"
                        + esc(row.getAttribute("course")) + "</td><td>" + row.getAttribute("room") + "</td>";
                classes.merge(student ? cells + "<td>" + esc(name("Teacher", row.getAttribute("teacher"))) + "</td>" : cells, 1, Integer::sum);
            }
        }
        String who = name(student ? "Reader" : "Teacher", id);
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>課表</title></head><body><h3>")
                .append(esc(who == null ? id : who)).append(student ? " 學生課表" : " 教師課表").append("</h3>");
        if (classes.isEmpty()) {
            html.append("<p>查無課表</p>");
        } else {
            html.append("<table border=\"1\"><tr><th>星期</th><th>節次</th><th>課程</th><th>教室</th><th>")
                    .append(student ? "教師" : "學生數").append("</th></tr>");
            for (Map.Entry<String, Integer> row : classes.entrySet()) {
                html.append("<tr>").append(row.getKey()).append(student ? "" : "<td>" + row.getValue() + "</td>").append("</tr>");
            }
            html.append("</table>");
        }
        request.reply(200, "text/html", html.append("</body></html>").toString());
    }

    private String name(String table, String id) {
        if (table.equals("Reader")) {
            Map<String, String> reader = library.find("Reader", "id", id);
            return reader == null ? null : reader.get("name");
        }
        Element teacher = find(table, "id", id);
        return teacher == null ? null : teacher.getAttribute("name");
    }

    /** The copy query: the record of the notarial certificate with this number. */
    private void certificate(Request request, String no) throws IOException {
        Element found = find("Certificate", "no", no);
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>公證書查詢</title></head><body><h3>公證書字號 ")
                .append(esc(no)).append("</h3>");
        if (found == null) {
            html.append("<p>查無此公證書</p>");
        } else {
            html.append("<table border=\"1\"><tr><th>公證處</th><td>").append(esc(found.getAttribute("office")))
                    .append("</td></tr><tr><th>種類</th><td>").append(esc(found.getAttribute("kind")))
                    .append("</td></tr><tr><th>日期</th><td>").append(found.getAttribute("date"))
                    .append("</td></tr><tr><th>狀態</th><td>").append(esc(found.getAttribute("status"))).append("</td></tr></table>");
        }
        request.reply(200, "text/html", html.append("</body></html>").toString());
    }
}
