package localserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * A reply of the library system in the list, detail and form format that the app reads with
 * parser/ApiResponse (described at its top): Root attributes, then Column, Row, ItemAction and the
 * other elements in the order they are added. Also the paging, sorting and message replies that
 * Catalog, Loans and Forms share.
 */
class Reply {
    private final StringBuilder root = new StringBuilder("<Root");
    private final StringBuilder body = new StringBuilder();

    /** Sets an attribute of Root. */
    Reply root(String name, Object value) {
        root.append(attrs(name, String.valueOf(value)));
        return this;
    }

    /** A shown field: its label, the row key and how it is drawn. */
    Reply column(String name, String tag, String type) {
        return add("Column", "name", name, "tag", tag, "type", type);
    }

    /** An empty element with the attributes given as name, value pairs (null values left out). */
    Reply add(String element, String... nameValues) {
        body.append('<').append(element).append(attrs(nameValues)).append("/>");
        return this;
    }

    Reply open(String element, String... nameValues) {
        body.append('<').append(element).append(attrs(nameValues)).append('>');
        return this;
    }

    Reply close(String element) {
        body.append("</").append(element).append('>');
        return this;
    }

    /** A field of the current row. */
    Reply value(String name, String text) {
        body.append("<Value name=\"").append(name).append("\">").append(LibraryService.esc(text)).append("</Value>");
        return this;
    }

    /** A form field with its options given as text, value pairs. */
    Reply field(String[] attributes, String... options) {
        open("Field", attributes);
        for (int i = 0; i + 1 < options.length; i += 2) {
            add("Option", "text", options[i], "value", options[i + 1]);
        }
        return close("Field");
    }

    @Override
    public String toString() {
        return root + ">" + body + "</Root>";
    }

    static String attrs(String... nameValues) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            if (nameValues[i + 1] != null) {
                text.append(' ').append(nameValues[i]).append("=\"").append(LibraryService.esc(nameValues[i + 1])).append('"');
            }
        }
        return text.toString();
    }

    /** The answer to an action: its message, shown red when it failed. */
    static String message(boolean success, String message) {
        return "<Root status=\"" + (success ? "success" : "fail") + "\"><Msg" + (success ? "" : " messageType=\"error\"") + ">"
                + LibraryService.esc(message) + "</Msg></Root>";
    }

    /** The page nowpage (from 1) of pagesize rows, as the call asks. */
    static <T> List<T> page(List<T> rows, LibraryService.Call call) {
        int size = number(call.parameter("pagesize"), 10), page = number(call.parameter("nowpage"), 1);
        int from = Math.min(rows.size(), (page - 1) * size);
        return new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + size)));
    }

    /** Sorts rows by the attribute the call names in sortfield ("field:<key>"), sorttype 1 descending. */
    static void sort(List<Map<String, String>> rows, LibraryService.Call call, String byDefault, boolean descending) {
        String key = call.parameter("sortfield") == null || call.parameter("sortfield").isEmpty() ? byDefault : call.parameter("sortfield");
        boolean down = call.parameter("sorttype") == null ? descending : "1".equals(call.parameter("sorttype"));
        Comparator<Map<String, String>> order = Comparator.comparing(row -> row.getOrDefault(key, ""));
        rows.sort(down ? order.reversed() : order);
    }

    static int number(String text, int otherwise) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }
}
