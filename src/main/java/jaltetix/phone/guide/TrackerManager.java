package jaltetix.phone.guide;

import android.content.Context;

import java.util.Map;

/**
 * Usage tracking of page views and events. The analytics service cannot be reached, so the
 * records go to the log, shown when isShowLog is on.
 */
public class TrackerManager {
    private static String appName;

    public static void init(Context context) {
        appName = context.getPackageName();
    }

    public static void logView(String page) {
        AppConfig.logIfEnabled("TrackerManager", appName + " view: " + page);
    }

    public static void logEvent(String event, Map<String, String> params) {
        AppConfig.logIfEnabled("TrackerManager", appName + " event: " + event + " " + params);
    }
}
