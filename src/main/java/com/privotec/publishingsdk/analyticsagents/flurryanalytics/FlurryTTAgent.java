/*
 * Sends analytics events to the Flurry SDK on the UI thread. Until a session has been started, it
 * hands untimed events to StorageManager instead. agentConfigure calls startSession, which
 * configures and starts Flurry in a UI-thread task, calls endStoredMode and marks the agent
 * initialised; the lifecycle callbacks only start or end sessions after that. Parameters are
 * copied into string maps for Flurry and checked against count, length and character limits, which
 * only log warnings and never stop an event.
 */
package com.privotec.publishingsdk.analyticsagents.flurryanalytics;

import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;
import com.privotec.publishingsdk.analytics.AnalyticsAgent;
import com.privotec.publishingsdk.analytics.StorageManager;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.AnalyticsDelegate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FlurryTTAgent extends AnalyticsAgent {
    public static final String ANALYTICS_ENABLE_FLURRY_CRASH_REPORTS = "enableFlurryCrashReports";
    public static final String TAG = FlurryTTAgent.class.getSimpleName();
    /**
     * A key or value passes only if it is non-empty and made of letters, digits, '-', '_', ':',
     * '.' or space; 'level_1' passes, while 'a/b' and '' do not.
     */
    public static final String VALID_CHARACTERS = "^[a-zA-Z0-9-_:\\. ]+$";
    public static final int MAX_STRING_LENGTH = 256;
    public static final int MAX_PARAMS = 10;

    /**
     * Set in the UI-thread task once Flurry is initialised; onStart and onStop check it.
     */
    protected boolean mInitialised = false;

    public FlurryTTAgent(PublishingSDKAppInfo appInfo, Map<String, Object> config, StorageManager storageManager, AppLifeCycleMgr appLifeCycleMgr, AnalyticsDelegate delegate) {
        super(appInfo, config, storageManager, appLifeCycleMgr, delegate);
    }

    /**
     * Runs only when the key differs from the previous one, so configuring again with the same key
     * does not re-initialise Flurry. Crash capture stays on unless the service config explicitly
     * turns it off.
     */
    private void startSession() {
        if (mPreviousKey == null ||
            !mPreviousKey.equals(mKey)) {
            mAppInfo.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ConfigurationFetcherHelper agentConfig = mConfig.getHelper(getServiceParamKey());
                    boolean enableFlurryCrashReports = true;
                    if (agentConfig != null) {
                        enableFlurryCrashReports = agentConfig.getBool(ANALYTICS_ENABLE_FLURRY_CRASH_REPORTS, true);
                    }
                    FlurryAgent.setLogEnabled(true);
                    FlurryAgent.setLogLevel(Log.VERBOSE);
                    FlurryAgent.setCaptureUncaughtExceptions(enableFlurryCrashReports);
                    // init comes before onStartSession, and endStoredMode runs only after both,
                    // inside the same UI-thread task.
                    FlurryAgent.init(mAppInfo.getActivity(), mKey);
                    FlurryAgent.onStartSession(mAppInfo.getActivity(), mKey);
                    Log.v(getName(), "init Flurry with key - " + mKey);

                    endStoredMode();
                    mInitialised = true;
                }
            });
        }
    }

    @Override
    public void logEvent(final String eventName, final JSONObject params, final boolean timed) {
        // A disabled agent drops every event silently.
        if (mEnabled) {
            if (mStoreEventsMode) {
                // Only untimed events are stored. A timed event is dropped with a warning, and
                // endTimedEvent also does nothing in store mode.
                if (!timed) {
                    // getName() is also the StorageManager key, which flush uses to find this
                    // agent's events again.
                    mStorageManager.storeEvent(getName(), eventName, params);
                    Log.v(getName(), "storing event - " + eventName + " with Params : " + (params != null ? params.toString() : "null"));
                } else {
                    Log.w(TAG, "timed event - " + eventName + " called before Flurry was initialised. This event will not be stored or sent.");
                    return;
                }
            } else {
                mAppInfo.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Validation works on a copy made by reparsing the text, using '{}'
                            // for null params. A parse failure only logs, and sending continues.
                            agentValidateParams(eventName, new JSONObject(params == null ? "{}" : params.toString()));
                        } catch (JSONException exception) {
                            Log.e(getName(), "failed to parse params json. Exception - " + exception.getMessage());
                        }
                        if (params != null) {
                            HashMap<String, String> paramsMap = new HashMap<String, String>();
                            Iterator<String> iter = params.keys();
                            while (iter.hasNext()) {
                                try {
                                    String key = iter.next();
                                    Object val = params.get(key);
                                    // Non-string values are sent as their toString form; for
                                    // example, 5 becomes "5" and true becomes "true".
                                    String strVal = (val instanceof String) ? (String)val : val.toString();

                                    paramsMap.put(key, strVal);
                                } catch (JSONException exception) {
                                    Log.e(TAG, "failed to parse params for event - " + eventName + ". event will not be sent");
                                    // Returns from the whole UI task, so the entire event is
                                    // skipped, not just this key.
                                    return;
                                }
                            }

                            FlurryEventRecordStatus status = FlurryAgent.logEvent(eventName, paramsMap, timed);
                            if (status != FlurryEventRecordStatus.kFlurryEventRecorded)
                                Log.e(TAG, "FlurryAgent.logEvent return status - %d" + status);
                        } else {
                            FlurryEventRecordStatus status = FlurryAgent.logEvent(eventName, timed);
                            if (status != FlurryEventRecordStatus.kFlurryEventRecorded)
                                Log.e(TAG, "FlurryAgent.logEvent return status - %d" + status);
                        }

                        Log.v(getName(), "sent event - " + eventName + " with Params : " + (params != null ? params.toString() : "null") + ", Timed: " + timed);
                    }
                });
            }
        }
    }

    /**
     * Does nothing while disabled or in store mode. With null params Flurry receives a null map; a
     * value that cannot be read cancels the end call.
     */
    @Override
    public void endTimedEvent(final String eventName, final JSONObject params)
    {
        if (mEnabled && !mStoreEventsMode) {
            mAppInfo.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> paramsMap = null;
                    if (params != null) {
                        try {
                            agentValidateParams(eventName, new JSONObject(params.toString()));
                        } catch (JSONException exception) {
                            Log.e(getName(), "faled to parse params json. Exception - " + exception.getMessage());
                        }
                        paramsMap = new HashMap<String, String>();
                        Iterator<String> iter = params.keys();
                        while (iter.hasNext()) {
                            try {
                                String key = iter.next();
                                Object val = params.get(key);
                                String strVal = (val instanceof String) ? (String)val : val.toString();

                                paramsMap.put(key, strVal);
                            } catch (JSONException exception) {
                                Log.e(TAG, "failed to parse params for event - " + eventName + ". endLogEvent will not be sent");
                                return;
                            }
                        }
                    }

                    FlurryAgent.endTimedEvent(eventName, paramsMap);
                }
            });
        }
    }


    /**
     * Ignores succeed and always reports success, even though the session starts later on the UI
     * thread.
     */
    @Override
    protected boolean agentConfigure(boolean succeed) {
        startSession();
        return true;
    }

    /**
     * Skipped until the startSession task has run, so lifecycle calls that arrive earlier do not
     * touch Flurry.
     */
    @Override
    public void onStop() {
        if (mEnabled && mInitialised) {
            FlurryAgent.onEndSession(mAppInfo.getActivity());
        }
    }

    @Override
    public void onStart() {
        if (mEnabled && mInitialised) {
            FlurryAgent.onStartSession(mAppInfo.getActivity(), mKey);
        }
    }

    @Override
    public String getFlurryAPIKey() {
        return mKey;
    }

    @Override
    public boolean isFlurrySessionActive() { return FlurryAgent.isSessionActive(); }

    /**
     * Left empty; the actual checks run in agentValidateParams.
     */
    @Override
    protected void validateParams(String eventName, JSONObject params) {
    }

    /**
     * The simple class name, used as log tag, storage key and prefix of this agent's cache files.
     */
    @Override
    public String getName() {
        return TAG;
    }

    /**
     * The configuration section read for this agent's settings, such as the crash-report flag.
     */
    @Override
    protected String getServiceParamKey() { return "flurry"; }


    /**
     * Reports problems only as warnings, and the caller sends the event regardless. Example: 11
     * parameters log one count warning, and a 300-character value logs a length warning.
     */
    @Override
    protected void agentValidateParams(String eventName, JSONObject params) {
        final int paramCount = params.length();
        if (MAX_PARAMS < paramCount) {
            Log.w(TAG, "number of parameters " + paramCount + " exceeds the maximum allowed " + MAX_PARAMS);
        }

        Iterator<String> iter = params.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            if (key.length() > MAX_STRING_LENGTH) {
                Log.w(TAG, "At least one parameter's key length " + key.length() + " exceeds the maximum allowed " + MAX_STRING_LENGTH);
            }
            if (!key.matches(VALID_CHARACTERS)) {
                Log.w(TAG, "The parameter's key name: " + key + " contain invalid character");
            }

            // optString turns non-string values into text, so 42 is checked as "42" and passes; an
            // empty string fails the pattern.
            String val = params.optString(key, "");
            if (val.length() > MAX_STRING_LENGTH) {
                Log.w(TAG, "At least one parameter's value length " + val.length() + " exceeds the maximum allowed " + MAX_STRING_LENGTH);
            }
            if (!val.matches(VALID_CHARACTERS)) {
                Log.w(TAG, "The parameter's value name: " +  val + " contain invalid character");
            }
        }
    }
}
