// Stand-in for Fabric, the crash-reporting host that starts the Crashlytics kit; it starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
