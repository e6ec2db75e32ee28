/*
 * Callback that receives a result object together with the url and format strings it belongs to.
 */
package jaltetix.phone.utils;

public interface ValueCallback {
    void onValue(String url, String format, Object result);
}
