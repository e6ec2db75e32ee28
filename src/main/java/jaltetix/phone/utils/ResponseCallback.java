/*
 * Receives a finished request's URL, format, parsed result and caller tag.
 */
package jaltetix.phone.utils;

public interface ResponseCallback {
    void onResponse(String url, String format, Object result, Object tag);
}
