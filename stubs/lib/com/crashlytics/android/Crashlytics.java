// Stand-in for the Crashlytics crash-reporting kit, a service this app cannot reach. It only keeps
// the user identifier that the app sets.
package com.crashlytics.android;

public class Crashlytics {
    private static String userIdentifier;

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }
}
