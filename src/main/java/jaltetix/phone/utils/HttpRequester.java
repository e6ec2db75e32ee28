/*
 * Sends HTTP GET or POST requests on a background AsyncTask and hands the parsed response back
 * through a ResponseCallback. Each request method builds a new task, sets this object as its
 * callback and executes it with URL, method, format and optional POST parameters. For GET, the
 * parameters are first turned into a query string appended to the URL. The task reads the response
 * body and parses it as a JSONObject, JSONArray, DOM document or plain text into its own result
 * field. When the task finishes, onValue forwards URL, format and result to listener together with
 * callbackTag.
 */
package jaltetix.phone.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.InputSource;

public class HttpRequester implements ValueCallback {
    /**
     * Receives each finished response; while null, onValue does nothing with the result.
     */
    public ResponseCallback listener = null;
    /**
     * Passed back unchanged with each response and read at delivery time, so changing it between a
     * request and its response changes the tag that response carries.
     */
    public Object callbackTag = null;

    /**
     * Sends parameters as a JSON body for POST (method compared ignoring case) and as a query
     * string for any other method; in both cases the response is parsed as a JSONObject.
     */
    public void requestJson(String urlStr, String method, JSONObject parameters) {
        JsonRequestTask requestTask = new JsonRequestTask();
        requestTask.callback = this;
        if (method.equalsIgnoreCase("POST")) {
            requestTask.execute(urlStr, "POST", "JSON", parameters);
        } else {
            String parameterStr = "";
            if ( parameters != null) {
                StringBuilder sb = new StringBuilder();
                Iterator<String> keys = parameters.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // The first key gets "?" and later ones "&"; for keys a then b with values "x
                    // y" and "1" the suffix is ?a=x+y&b=1. Only values are URL-encoded, keys are
                    // appended as they are.
                    sb.append(sb.length() == 0 ? "?" : "&");
                    sb.append(key);
                    sb.append("=");
                    try {
                        sb.append(URLEncoder.encode(parameters.optString(key), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                parameterStr = sb.toString();
            }
            // A null parameters object sends the URL unchanged.
            requestTask.execute(urlStr + parameterStr, "GET", "JSON");
        }
    }

    /**
     * Like requestJson, but parameters are a string map sent as a UTF-8 form body on POST; the
     * response is still parsed as a JSONObject for both methods.
     */
    public void requestForm(String urlStr, String method, HashMap<String, String> parameters) {
        FormRequestTask requestTask = new FormRequestTask();
        requestTask.callback = this;
        if (method.equalsIgnoreCase("POST")) {
            requestTask.execute(urlStr, "POST", "JSON", parameters);
        } else {
            String parameterStr = "";
            if (parameters != null) {
                StringBuilder sb = new StringBuilder();
                Set<String> keys = parameters.keySet();
                // Keys come in HashMap order, so the order of parameters in the query string is
                // not fixed.
                for(String key : keys) {
                    sb.append(sb.length() == 0 ? "?" : "&");
                    sb.append(key);
                    sb.append("=");
                    try {
                        sb.append(URLEncoder.encode(parameters.get(key), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                parameterStr = sb.toString();
            }
            requestTask.execute(urlStr + parameterStr, "GET", "JSON");
        }
    }

    /**
     * Same flow as requestForm, but the response body is parsed into a DOM Document instead of
     * JSON.
     */
    public void requestXml(String urlStr, String method, HashMap<String, String> parameters) {
        FormRequestTask requestTask = new FormRequestTask();
        requestTask.callback = this;
        if (method.equalsIgnoreCase("POST")) {
            requestTask.execute(urlStr, "POST", "XML", parameters);
        } else {
            String parameterStr = "";
            if (parameters != null) {
                StringBuilder sb = new StringBuilder();
                Set<String> keys = parameters.keySet();
                for(String key : keys) {
                    sb.append(sb.length() == 0 ? "?" : "&");
                    sb.append(key);
                    sb.append("=");
                    try {
                        sb.append(URLEncoder.encode(parameters.get(key), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                parameterStr = sb.toString();
            }
            requestTask.execute(urlStr + parameterStr, "GET", "XML");
        }
    }

    /**
     * Called from the task's onPostExecute, so on the main thread; result is null if the request,
     * the read or the parse failed.
     */
    @Override
    public void onValue(String url, String format, Object result) {
        if ( listener != null) {
            listener.onResponse(url, format, result, callbackTag);
        }
    }

    /** Closes the response stream, if one was opened, and shuts the client's connections down. */
    private static void release(InputStream inputStream, HttpClient httpClient) {
        // A failure to close is swallowed so that the shutdown below still runs; the stream is
        // null when the request itself failed.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception closeEx) {
            }
        }
        // Each task creates its own DefaultHttpClient, so shutting this one down affects no other
        // request.
        httpClient.getConnectionManager().shutdown();
    }

    /**
     * An AsyncTask instance can execute only once, so each request method creates a new one. The
     * fields keep the request and its outcome so that onPostExecute can report them after
     * doInBackground returns.
     */
    private class FormRequestTask extends AsyncTask<Object, Void, Object> {
        public ValueCallback callback = null;

        private String method;
        private String format;

        private HashMap<String, String> postParams;

        private InputStream inputStream = null;
        private String responseBody = "";

        private String url = "";
        /**
         * Parsed response; stays null if the request, the read or the parse fails, or if the
         * format matches no branch.
         */
        private Object result = null;

        @Override
        protected Object doInBackground(Object[] objects) {
            // The return value is always null; the outcome reaches the callback through the result
            // field instead.
            return request(objects);
        }

        /**
         * Params are URL, method and format, with an optional string map of POST fields at index
         * 3, so at least three entries are required.
         */
        protected String request(Object... params) {
            url = (String) params[0];
            method = (String) params[1];
            format = (String) params[2];
            if ( params.length > 3) {
                postParams = (HashMap<String, String>) params[3];
            }
            Log.d("mydebug", "urlStr = " + url + ", method = " + method + ", format = " + format + ", postParams = " + postParams);

            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpResponse httpResponse = null;
                // Exact, case-sensitive match; the request methods pass only "POST" or "GET".
                if ( method.equals("POST")) {
                    HttpPost httpPost = new HttpPost(url);
                    List<NameValuePair> parameters = new ArrayList<NameValuePair>();
                    if ( postParams != null) {
                        Set<String> keys = postParams.keySet();
                        for (String key : keys) {
                            String val = postParams.get(key);
                            parameters.add(new BasicNameValuePair(key, val));
                        }
                    }
                    // Null POST parameters give an empty form body rather than no body.
                    httpPost.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
                    httpResponse = httpClient.execute(httpPost);
                } else {
                    HttpGet httpGet = new HttpGet(url);
                    httpResponse = httpClient.execute(httpGet);
                }
                HttpEntity httpEntity = httpResponse.getEntity();
                inputStream = httpEntity.getContent();
            } catch (Exception ex) {
                Log.e("mydebug", "exception @ QueryStringFromURL.doInBackground:" + ex.getLocalizedMessage());
            }

            try {
                // Lines are rejoined with "\n", so the body always ends with a newline and CRLF
                // endings become LF; JSON and XML parsing tolerate that whitespace.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();

                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }

                inputStream.close();
                responseBody = sb.toString();

                // JSON, JSONArray and XML must match exactly, while text ignores case; any other
                // format leaves result null.
                if ( format.equals("JSON")) {
                    result = new JSONObject(responseBody);
                } else if ( format.equals("JSONArray")) {
                    result = new JSONArray(responseBody);
                } else if ( format.equals("XML")) {
                    DocumentBuilderFactory msXMLFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder msXMLBuilder = msXMLFactory.newDocumentBuilder();
                    InputSource msXMLInputSource = new InputSource(new StringReader(responseBody));
                    result = msXMLBuilder.parse(msXMLInputSource);
                } else if ( format.equalsIgnoreCase("text")) {
                    result = responseBody;
                }
            } catch (Exception e) {
                Log.e("StringBuilding & BufferedReader", "Error converting result " + e.toString());
            } finally {
                // Runs whether or not reading and parsing succeeded.
                release(inputStream, httpClient);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object message) {
            // Runs on the main thread after request returns; message is always null and is
            // ignored.
            if (callback != null) {
                callback.onValue(url, format, result);
            }
        }
    }

    /**
     * Same as FormRequestTask, except that POST data is a JSONObject sent as a JSON text body.
     */
    private class JsonRequestTask extends AsyncTask<Object, Void, Object> {
        public ValueCallback callback = null;

        private String method;
        private String format;

        private JSONObject postParams;

        private InputStream inputStream = null;
        private String responseBody = "";

        private String url = "";
        private Object result = null;

        @Override
        protected Object doInBackground(Object[] objects) {
            return request(objects);
        }

        protected String request(Object... params) {
            url = (String) params[0];
            method = (String) params[1];
            format = (String) params[2];
            // Index 3, when present, must be a JSONObject.
            if ( params.length > 3) {
                postParams = (JSONObject) params[3];
            }
            Log.d("mydebug", "urlStr = " + url + ", method = " + method + ", format = " + format + ", postParams = " + postParams);

            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpResponse httpResponse = null;
                if ( method.equals("POST")) {
                    HttpPost httpPost = new HttpPost(url);
                    List<NameValuePair> parameters = new ArrayList<NameValuePair>();
                    // With no parameters the POST body is empty and gets no JSON content type.
                    StringEntity se = new StringEntity(postParams != null ? postParams.toString() : "", "UTF-8");
                    if ( postParams != null) {
                        se.setContentType("application/json;charset=UTF-8");
                        se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json;charset=UTF-8"));
                    }
                    httpPost.setEntity(se);
                    httpResponse = httpClient.execute(httpPost);
                } else {
                    HttpGet httpGet = new HttpGet(url);
                    httpResponse = httpClient.execute(httpGet);
                }
                HttpEntity httpEntity = httpResponse.getEntity();
                inputStream = httpEntity.getContent();
            } catch (Exception ex) {
                // As in FormRequestTask, a failure here leaves inputStream null, so result ends up
                // null.
                Log.e("mydebug", "exception @ QueryStringFromURL.doInBackground:" + ex.getLocalizedMessage());
            }

            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();

                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }

                inputStream.close();
                responseBody = sb.toString();

                if ( format.equals("JSON")) {
                    result = new JSONObject(responseBody);
                } else if ( format.equals("JSONArray")) {
                    result = new JSONArray(responseBody);
                } else if ( format.equals("XML")) {
                    DocumentBuilderFactory msXMLFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder msXMLBuilder = msXMLFactory.newDocumentBuilder();
                    InputSource msXMLInputSource = new InputSource(new StringReader(responseBody));
                    result = msXMLBuilder.parse(msXMLInputSource);
                } else if ( format.equalsIgnoreCase("text")) {
                    result = responseBody;
                }
            } catch (Exception e) {
                Log.e("StringBuilding & BufferedReader", "Error converting result " + e.toString());
            } finally {
                release(inputStream, httpClient);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object message) {
            if (callback != null) {
                callback.onValue(url, format, result);
            }
        }
    }
}
