package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry analytics SDK, which the registries here do not serve and whose service
 * is outside. It keeps only the calls that FlurryWrapper makes: it opens and closes the session
 * and reports each event it is sent through android.util.Log under the tag "FlurryAgent".
 */
public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static boolean logEvents = false;

    /** The stand-in has no log of its own beside the session and its events. */
    public static void setLogEnabled(boolean enabled) {
    }

    public static void setLogEvents(boolean enabled) {
        logEvents = enabled;
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "session started: " + apiKey);
    }

    public static void logEvent(String eventName) {
        if (logEvents)
            Log.i(TAG, "event: " + eventName);
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session ended");
    }
}
