package jaltetix.phone.utils;

public interface ValueCallback {
    void onValue(String key, String title, Object value);
}
