/*
 * Drives one run of the SDK under Robolectric. A HostActivity passes its callbacks to
 * AppLifeCycleMgr, and a StorageManager and a FlurryTTAgent are registered with it; the agent then
 * logs events before and after configure, and the activity is stopped and restarted. settle
 * follows each step, so the work queued by StorageManager has run before the next step starts. At
 * the end, the log lines under the tags in TAGS are printed.
 */
package com.privotec.publishingsdk.analytics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.privotec.publishingsdk.analyticsagents.flurryanalytics.FlurryTTAgent;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The caller's part: a game's Activity that hands its life cycle to AppLifeCycleMgr, a
 * StorageManager and a FlurryTTAgent, events before and after configure, and a stop and start.
 * Run with: mvn -q test -Dtest=AnalyticsExample
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsExample {
    /**
     * Only these tags are printed: the agent's, the storage's, and the tag the FlurryAgent class
     * logs under, which shows what reached the SDK.
     */
    static final List<String> TAGS = Arrays.asList(FlurryTTAgent.TAG, StorageManager.TAG, "FlurryAgent");

    /** The game's Activity, handing its life cycle to the SDK. */
    public static class HostActivity extends Activity {
        /**
         * This is created with the activity, but nothing is registered until run. The create,
         * start and resume that setup() drives therefore reach no delegate, and only the later
         * pause, stop, restart and resume do.
         */
        public final AppLifeCycleMgr mAppLifeCycleMgr = new AppLifeCycleMgr();

        @Override
        protected void onStart() {
            super.onStart();
            // Android requires the super call, and making it first means the SDK hears of each
            // step only after the activity itself has gone through it.
            mAppLifeCycleMgr.onStart();
        }

        @Override
        protected void onPause() {
            super.onPause();
            mAppLifeCycleMgr.onPaused();
        }

        @Override
        protected void onResume() {
            super.onResume();
            mAppLifeCycleMgr.onResume();
        }

        @Override
        protected void onStop() {
            super.onStop();
            // This sets mStopped in the manager, so the resume from controller.restart().resume()
            // is reported as ALCRS_RESUME_FROM_BACKGROUND.
            mAppLifeCycleMgr.onStop();
        }
    }

    /** Waits for StorageManager's thread, then runs what it handed to the UI thread. */
    static void settle(StorageManager storageManager) throws Exception {
        // get() blocks until this empty task has run; on a pool that runs its tasks one at a time
        // in order, every task queued before it has run too.
        storageManager.mExecutionPool.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
        // Runs what the pool's tasks posted to the main looper, so their effects are visible when
        // settle returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds {"flurry": {"key": key}}. configure reads the agent's section under
     * getServiceParamKey, and the tests show the key given here reaching FlurryAgent.init.
     */
    static Map<String, Object> flurryConfig(String key) {
        Map<String, Object> flurry = new HashMap<>();
        flurry.put("key", key);
        Map<String, Object> config = new HashMap<>();
        config.put("flurry", flurry);
        return config;
    }

    @Test
    public void run() throws Exception {
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        HostActivity activity = controller.get();
        PublishingSDKAppInfo appInfo = new PublishingSDKAppInfo(activity);
        StorageManager storageManager = new StorageManager(appInfo);
        activity.mAppLifeCycleMgr.register(storageManager);
        // An empty configuration and a null delegate; the agent starts in stored mode and
        // registers itself with the same manager.
        FlurryTTAgent agent = new FlurryTTAgent(appInfo, new HashMap<String, Object>(), storageManager, activity.mAppLifeCycleMgr, null);

        // Until configure, events go to StorageManager rather than to Flurry; AnalyticsJobsTest
        // shows that the timed one is dropped with a warning.
        agent.logEvent("Level Start", new JSONObject().put("level", 1), false);
        agent.logEvent("Shop Open", null, false);
        agent.logEvent("Boss Fight", null, true);
        settle(storageManager);

        // A usable key makes the agent initialise Flurry, start a session and replay the events
        // stored so far.
        agent.configure(flurryConfig("EXAMPLE_KEY"), true);
        settle(storageManager);

        agent.logEvent("Level End", new JSONObject().put("level", 1).put("score", 3), false);
        agent.logEvent("Boss Fight", new JSONObject().put("boss", "Dragon"), true);
        agent.endTimedEvent("Boss Fight", new JSONObject().put("won", true));
        settle(storageManager);

        // pause then stop ends the Flurry session, which the printed line below shows as false.
        controller.pause().stop();
        settle(storageManager);
        System.out.println("after stop, session active: " + agent.isFlurrySessionActive());
        // restart and resume come after a stop, so the session starts again with the same key.
        controller.restart().resume();
        settle(storageManager);
        System.out.println("after start, session active: " + agent.isFlurrySessionActive() + ", key: " + agent.getFlurryAPIKey());

        // ShadowLog has kept every android.util.Log call made during the test.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (TAGS.contains(item.tag)) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
    }
}
