// Stand-in for Splunk Mint: session, breadcrumbs, events and exceptions go to the Android log.
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public final class Mint {
    private static final String TAG = "Mint";

    private Mint() {
    }

    /** Nothing is sent over the network anyway. */
    public static void disableNetworkMonitoring() {
    }

    /**
     * Only logs here; the real call starts a crash-reporting session with the MINT service.
     */
    public static void initAndStartSession(Context context, String apiKey) {
        Log.i(TAG, "session started: " + apiKey);
    }

    public static void addExtraData(String key, String value) {
        Log.i(TAG, "extra data: " + key + " = " + value);
    }

    public static void leaveBreadcrumb(String breadcrumb) {
        Log.i(TAG, "breadcrumb: " + breadcrumb);
    }

    public static void logEvent(String event, MintLogLevel level) {
        Log.i(TAG, "event (" + level + "): " + event);
    }

    public static void logException(Exception exception) {
        Log.e(TAG, "exception", exception);
    }
}
