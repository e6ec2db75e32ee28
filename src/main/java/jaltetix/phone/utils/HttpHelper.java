/*
 * Sends one HTTP request for each call to request() and returns the response body stream. Each
 * request uses the instance's fields: content type, a 200,000 ms connect and read timeout, extra
 * headers and an optional method. The status code and Content-Length header of the last call are
 * kept in fields.
 */
package jaltetix.phone.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpHelper {
    private String contentType = "text/xml";
    private int timeout = 200000;
    private int responseCode;
    private Map<String, String> headers = new HashMap<String, String>();
    private String method;
    private String contentLength;

    public InputStream request(String url, String... data) throws IOException {
        URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();

        con.setConnectTimeout(timeout);
        con.setReadTimeout(timeout);
        con.setUseCaches(false);
        con.setRequestProperty("Content-type", contentType);
        // Redirects are not followed, so a 3xx status is recorded rather than followed.
        con.setInstanceFollowRedirects(false);

        if (headers != null && !headers.isEmpty()) {
            for (String k : headers.keySet()) {
                con.setRequestProperty(k, headers.get(k));
            }
        }

        // An explicit method takes priority; otherwise a body means POST and no body means GET.
        if (this.method != null) {
            con.setRequestMethod(this.method);
        } else if (data.length != 0) {
            con.setRequestMethod("POST");
        } else {
            con.setRequestMethod("GET");
        }

        // Only data[0] is written, encoded as UTF-8; any further arguments are ignored.
        if (data.length != 0) {
            con.setDoOutput(true);

            OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream(),
                    "UTF-8");

            out.write(data[0]);
            out.flush();
            out.close();
        }

        responseCode = con.getResponseCode();
        contentLength = con.getHeaderField("Content-Length");
        // getInputStream throws IOException for status 400 and above. In that case responseCode is
        // already set but the caller gets an exception.
        return con.getInputStream();
    }
}
