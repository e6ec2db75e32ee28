package localserver;

import java.io.IOException;
import java.util.Map;

/**
 * The signed-in reader's account page: ReaderInfoModel:userInfoFunctions answers the functions of
 * the Function table as a list (the library system's list format), each with the reader's count
 * of the table it names (count="Loan" or "Hold"); the Logout row carries no target. Without a
 * valid id and password it answers no rows.
 */
class Account implements LibraryService.Part {
    private final LibraryData data;

    Account(LibraryData data) {
        this.data = data;
    }

    @Override
    public void register(LibraryService library) {
        library.register("ReaderInfoModel:userInfoFunctions", this::functions);
    }

    @Override
    public void reset() throws IOException {
    }

    private void functions(LibraryService.Call call) throws IOException {
        Map<String, String> reader = data.reader(call.id, call.pw);
        if (reader == null) {
            call.xml("<Root message=\"請先登入\"/>");
            return;
        }
        StringBuilder xml = new StringBuilder("<Root>"
                + "<Column name=\"\" tag=\"functionName\" type=\"title\"/><Column name=\"\" tag=\"count\" type=\"count\"/>");
        for (Map<String, String> function : data.table("Function")) {
            String method = LibraryService.esc(function.get("method"));
            xml.append("Logout".equals(function.get("method")) ? "<Row method=\"Logout\">"
                    : "<Row targetType=\"hylib\" module=\"" + LibraryService.esc(function.get("module")) + "\" method=\"" + method + "\" needLogin=\"true\">");
            xml.append("<Value name=\"functionName\">").append(LibraryService.esc(function.get("name"))).append("</Value>");
            if (function.get("count") != null) {
                xml.append("<Value name=\"count\">").append(data.all(function.get("count"), "reader", reader.get("id")).size()).append("</Value>");
            }
            xml.append("</Row>");
        }
        call.xml(xml.append("</Root>").toString());
    }
}
