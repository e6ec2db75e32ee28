package localserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The push/app server under /push/: a device registers its token (gcm_server, a form POST; a
 * userId binds it to that reader), keeps the menu nodes it wants news of
 * (register_favorite_nodes_url) and unregisters (gcm_server + "/unregister"). send is the
 * operator's call: a message to the devices of a token, of a reader (account) or of a favourite
 * node; each is kept and the reply holds the payload the push service delivers to each device.
 * messages (gcm_server_receive_message, a JSON POST of token and account) lists what the device
 * and its reader received, newest first. data/push.xml holds messages sent to readers before.
 */
public class Push {
    /** A registered device: its OS, app, reader ("" for a guest) and favourite nodes. */
    public static class Device {
        public volatile String os, appId, reader = "";
        public final Set<String> nodes = Collections.synchronizedSet(new LinkedHashSet<>());
    }

    private static final String TIME = "yyyy/MM/dd HH:mm";
    private final Map<String, Device> devices = new LinkedHashMap<>();
    /** Sent messages: token (or null when sent to an account), account, message, time. */
    private final List<Map<String, String>> messages = new ArrayList<>();

    synchronized void reset() throws IOException {
        devices.clear();
        messages.clear();
        try {
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(LocalServer.read("push.xml").getBytes(StandardCharsets.UTF_8)))
                    .getElementsByTagName("Message");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                keep(null, e.getAttribute("account"), e.getTextContent(), LibraryData.day(Integer.parseInt(e.getAttribute("day"))) + " " + e.getAttribute("at"));
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The device registered under the token, or null. */
    public synchronized Device device(String token) {
        return devices.get(token);
    }

    synchronized void handle(Request request) throws IOException {
        String service = request.path.substring("/push/".length());
        if (service.equals("register")) {
            String token = request.param("deviceToken");
            if (token == null || token.isEmpty()) {
                request.json("{\"success\":\"NO\"}");
                return;
            }
            Device device = devices.computeIfAbsent(token, t -> new Device());
            device.os = request.param("OS");
            device.appId = request.param("AppId");
            if (request.param("userId") != null && !request.param("userId").isEmpty()) {
                device.reader = request.param("userId");
            }
            request.json("{\"success\":\"YES\"}");
        } else if (service.equals("register/unregister")) {
            request.json(devices.remove(request.param("deviceToken")) != null ? "{\"success\":\"YES\"}" : "{\"success\":\"NO\"}");
        } else if (service.equals("nodes")) {
            Device device = devices.get(request.param("deviceToken"));
            if (device != null) {
                device.nodes.clear();
                for (String node : request.params("nodes[]")) {
                    if (!node.isEmpty()) {
                        device.nodes.add(node);
                    }
                }
            }
            request.json(device != null ? "{\"success\":\"YES\"}" : "{\"success\":\"NO\"}");
        } else if (service.equals("messages")) {
            String token = field(request.body, "token");
            String account = field(request.body, "account");
            if (!devices.containsKey(token) && account == null) {
                request.json("{\"success\":\"NO\"}");
                return;
            }
            StringBuilder json = new StringBuilder();
            for (int i = messages.size() - 1; i >= 0; i--) {
                Map<String, String> m = messages.get(i);
                if (m.get("token") != null ? m.get("token").equals(token) : m.get("account").equals(account)) {
                    json.append(json.length() == 0 ? "" : ",").append("{\"message\":").append(str(m.get("message")))
                            .append(",\"time\":").append(str(m.get("time"))).append("}");
                }
            }
            request.json("{\"success\":\"YES\",\"messages\":[" + json + "]}");
        } else if (service.equals("send")) {
            send(request);
        } else {
            request.reply(404, "text/plain", "no such service");
        }
    }

    /** send?message=..&targetType=..&targetId=..&token=..|account=..|node=.. */
    private void send(Request request) throws IOException {
        String token = request.param("token"), account = request.param("account"), node = request.param("node");
        String text = request.param("message");
        String time = new SimpleDateFormat(TIME).format(new Date());
        String data = "{\"targetId\":" + str(request.param("targetId")) + ",\"targetType\":" + str(request.param("targetType")) + "}";
        if (account != null) {
            keep(null, account, text, time);
        }
        StringBuilder sent = new StringBuilder();
        for (Map.Entry<String, Device> device : devices.entrySet()) {
            if (device.getKey().equals(token) || device.getValue().reader.equals(account) || device.getValue().nodes.contains(node)) {
                if (account == null) {
                    keep(device.getKey(), null, text, time);
                }
                sent.append(sent.length() == 0 ? "" : ",").append("{\"token\":").append(str(device.getKey()))
                        .append(",\"message\":").append(str(text)).append(",\"additionalData\":").append(str(data)).append("}");
            }
        }
        request.json("{\"success\":\"YES\",\"sent\":[" + sent + "]}");
    }

    private void keep(String token, String account, String text, String time) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("token", token);
        m.put("account", account);
        m.put("message", text);
        m.put("time", time);
        messages.add(m);
    }

    /** A string field of a flat JSON object, or null. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : null;
    }

    private static String str(String text) {
        return text == null ? "\"\"" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
