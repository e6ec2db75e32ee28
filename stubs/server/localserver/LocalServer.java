package localserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.Executors;

/**
 * Stand-in for the servers the app talks to, on http://localhost:18080: the update check, and
 * the services added beside it. Each answer is computed from the data files in data/. It runs by
 * itself (main) or in-process (start), where reset() reloads its data.
 */
public class LocalServer {
    public static final int PORT = 18080;
    private static LocalServer shared;

    private final HttpServer http;
    /** Latest published version per package name. */
    final Properties versions = new Properties();
    /** The library system, answering data_source + "Module:Method&parameter=name:value&id=..&pw=..". */
    public final LibraryService library = new LibraryService();
    /** The push/app server: devices, their readers and nodes, sent messages. */
    public final Push push = new Push();
    /** The city's services: bus routes, stops and estimates, foods, class timetables, copy query. */
    public final City city = new City(library.data);
    /** The CMS, answering website_cp and website_lp, and the site's pages. */
    final Cms cms = new Cms(library.data);

    private LocalServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        route("/upgrade/checkUpgrade.php", this::checkUpgrade);
        route("/hylib", library::handle);
        route("/push/", push::handle);
        route("/rss/", new Rss()::handle);
        route("/web/rss/", new Rss()::page);
        route("/city/", city::handle);
        route("/cms", cms::handle);
        route("/web", cms::web);
        reset();
    }

    interface Service {
        void handle(Request request) throws Exception;
    }

    void route(String path, Service service) {
        http.createContext(path, exchange -> {
            try {
                service.handle(new Request(exchange));
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
    }

    /**
     * Starts the server once per class loader and gives it fresh data. A server that another
     * class loader of the process started (Robolectric loads the tests anew per sandbox) stops.
     */
    public static synchronized LocalServer start() throws IOException {
        if (shared == null) {
            Object running = System.getProperties().get(LocalServer.class.getName());
            if (running instanceof HttpServer) {
                ((HttpServer) running).stop(0);
            }
            shared = new LocalServer();
            shared.http.start();
            System.getProperties().put(LocalServer.class.getName(), shared.http);
        }
        shared.reset();
        return shared;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Local server on http://localhost:" + PORT + "/");
    }

    public synchronized void reset() throws IOException {
        library.reset();
        push.reset();
        city.reset();
        cms.reset();
        versions.clear();
        versions.load(new StringReader(read("versions.properties")));
    }

    /** A new version of an app in the store. */
    public synchronized void publish(String packageName, String version) {
        versions.setProperty(packageName, version);
    }

    static String read(String name) throws IOException {
        try (InputStream in = LocalServer.class.getResourceAsStream("data/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** checkUpgrade.php?OS=Android&packageName=..: the latest version published for the app. */
    private void checkUpgrade(Request request) throws IOException {
        String latest = "Android".equals(request.param("OS")) ? versions.getProperty(request.param("packageName")) : null;
        request.json(latest == null ? "{\"success\":false}" : "{\"success\":true,\"latestVersion\":\"" + latest + "\"}");
    }
}
