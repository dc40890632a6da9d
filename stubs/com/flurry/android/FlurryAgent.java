/*
 * Stand-in for the Flurry SDK, whose FlurryAgent API that this library calls is not served and
 * whose servers can't be reached. It keeps the key, opens and closes a session, and records
 * events and the ends of timed events by writing them with android.util.Log under its own tag,
 * instead of sending them.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private static boolean sLogEnabled = true;
    private static int sLogLevel = Log.INFO;
    private static boolean sCaptureUncaughtExceptions = true;
    private static String sApiKey;
    private static boolean sSessionActive;

    private FlurryAgent() {
    }

    private static void log(String message) {
        if (sLogEnabled) {
            // Every record, events included, is written here at the last level given to
            // setLogLevel, and only while logging is enabled. In the Flurry SDK, those settings
            // govern only its own diagnostic output.
            Log.println(sLogLevel, TAG, message);
        }
    }

    public static void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    public static void setLogLevel(int level) {
        sLogLevel = level;
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
        sCaptureUncaughtExceptions = capture;
    }

    public static void init(Context context, String apiKey) {
        sApiKey = apiKey;
        log("init key=" + apiKey + " captureUncaughtExceptions=" + sCaptureUncaughtExceptions);
    }

    public static void onStartSession(Context context, String apiKey) {
        if (apiKey == null || !apiKey.equals(sApiKey)) {
            log("no session started: key " + apiKey + " is not the initialised key " + sApiKey);
            return;
        }
        sSessionActive = true;
        log("session started key=" + apiKey);
    }

    public static void onEndSession(Context context) {
        if (sSessionActive) {
            sSessionActive = false;
            log("session ended");
        }
    }

    public static boolean isSessionActive() {
        return sSessionActive;
    }

    public static FlurryEventRecordStatus logEvent(String eventId, boolean timed) {
        return logEvent(eventId, null, timed);
    }

    public static FlurryEventRecordStatus logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        if (!sSessionActive) {
            log("event not recorded, no session: " + eventId);
            return FlurryEventRecordStatus.kFlurryEventFailed;
        }
        log("event recorded: " + eventId + " params=" + parameters + " timed=" + timed);
        return FlurryEventRecordStatus.kFlurryEventRecorded;
    }

    public static void endTimedEvent(String eventId, Map<String, String> parameters) {
        if (!sSessionActive) {
            log("timed event end not recorded, no session: " + eventId);
            return;
        }
        log("timed event ended: " + eventId + " params=" + parameters);
    }
}
