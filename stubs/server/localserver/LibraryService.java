package localserver;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the library system. A request names "Module:Method" in its action parameter, each
 * "parameter" value is "name:value" (split at the first colon; a value with no colon is a bare
 * name), and id/pw carry the signed-in reader. Each area of the system registers its methods here
 * and keeps its own data, reloaded by reset().
 */
public class LibraryService {
    public interface Method {
        void handle(Call call) throws Exception;
    }

    /** An area of the library system: its methods and its data. */
    interface Part {
        void register(LibraryService library);

        void reset() throws IOException;
    }

    private final Map<String, Method> methods = new HashMap<>();
    /** The readers, branches, books, copies, loans and holds that the areas share. */
    public final LibraryData data = new LibraryData();
    private final Part[] parts = {
            new Readers(data),
            new News(data),
            new Branches(data),
            new Account(data),
            new Circulation(data),
            new Catalog(data),
            new Loans(data),
            new Forms(data),
    };

    LibraryService() {
        for (Part part : parts) {
            part.register(this);
        }
    }

    void register(String action, Method method) {
        methods.put(action, method);
    }

    void reset() throws IOException {
        data.load();
        for (Part part : parts) {
            part.reset();
        }
    }

    void handle(Request request) throws Exception {
        Call call = new Call(request);
        Method method = methods.get(call.action);
        if (method == null) {
            request.reply(404, "text/xml", "<Root status=\"fail\"><Msg messageType=\"error\">no such method " + call.action + "</Msg></Root>");
        } else {
            method.handle(call);
        }
    }

    /** One call: its action, its parameters by name, the reader's id and password, and the reply. */
    public static class Call {
        public final Request request;
        public final String action;
        public final Map<String, String> parameters = new LinkedHashMap<>();
        public final String id;
        public final String pw;

        Call(Request request) {
            this.request = request;
            this.action = request.param("action");
            for (String parameter : request.params("parameter")) {
                int colon = parameter.indexOf(':');
                parameters.put(colon < 0 ? parameter : parameter.substring(0, colon), colon < 0 ? "" : parameter.substring(colon + 1));
            }
            this.id = request.param("id");
            this.pw = request.param("pw");
        }

        public String parameter(String name) {
            return parameters.get(name);
        }

        public void xml(String text) throws IOException {
            request.xml(text);
        }
    }

    /** Escapes text for an XML attribute or element. */
    public static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
