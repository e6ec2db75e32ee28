package localserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The library system's data, read from data/library.xml: one table per element name (Reader,
 * Branch, Book, Copy, Loan, Hold, ...), one row of attributes per element. A date written "+n"
 * or "-n" is n days from today.
 */
public class LibraryData {
    public static final String DATE = "yyyy/MM/dd";
    private final Map<String, List<Map<String, String>>> tables = new HashMap<>();

    void load() throws IOException {
        tables.clear();
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(LocalServer.read("library.xml").getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            NodeList rows = root.getChildNodes();
            for (int i = 0; i < rows.getLength(); i++) {
                if (rows.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Map<String, String> row = new LinkedHashMap<>();
                    NamedNodeMap attributes = rows.item(i).getAttributes();
                    for (int j = 0; j < attributes.getLength(); j++) {
                        String value = attributes.item(j).getNodeValue();
                        row.put(attributes.item(j).getNodeName(), value.matches("[+-]\\d+") ? day(Integer.parseInt(value.replace("+", ""))) : value);
                    }
                    table(rows.item(i).getNodeName()).add(row);
                }
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The rows of a table, which may be changed. */
    public synchronized List<Map<String, String>> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** The first row whose attribute has the value, or null. */
    public synchronized Map<String, String> find(String table, String attribute, String value) {
        for (Map<String, String> row : table(table)) {
            if (value != null && value.equals(row.get(attribute))) {
                return row;
            }
        }
        return null;
    }

    /** All rows whose attribute has the value. */
    public synchronized List<Map<String, String>> all(String table, String attribute, String value) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> row : table(table)) {
            if (value != null && value.equals(row.get(attribute))) {
                found.add(row);
            }
        }
        return found;
    }

    /** The reader whose id and password these are, or null. */
    public Map<String, String> reader(String id, String pw) {
        Map<String, String> reader = find("Reader", "id", id);
        return reader != null && reader.get("password").equals(pw) ? reader : null;
    }

    /** A date plus the given days. */
    public static String plus(String date, int days) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new SimpleDateFormat(DATE).parse(date));
            calendar.add(Calendar.DATE, days);
            return new SimpleDateFormat(DATE).format(calendar.getTime());
        } catch (ParseException e) {
            throw new IllegalArgumentException(date);
        }
    }

    /** Today plus the given days, as the library system writes dates. */
    public static String day(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, days);
        return new SimpleDateFormat(DATE).format(calendar.getTime());
    }
}
