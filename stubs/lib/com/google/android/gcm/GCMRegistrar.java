// Stand-in for the GCM client library: no registry serves it and Google shut its service down.
// A registration id is made on the device and handed to the app's GCMBroadcastReceiver as the
// service would hand it, so the app's callbacks run.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
    }

    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.putExtra("registration_id", UUID.randomUUID().toString());
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    public static void unregister(Context context) {
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.putExtra("unregistered", context.getPackageName());
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString("regId", "");
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString("regId", regId).commit();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean("onServer", false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean("onServer", flag).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }
}
