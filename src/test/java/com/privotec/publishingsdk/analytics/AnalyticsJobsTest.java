/*
 * Checks the analytics path that AnalyticsExample drives, one test per job, and then the rules
 * that FlurryTTAgent and StorageManager follow beneath it. Each test gets a fresh activity,
 * StorageManager and agent, wired as in AnalyticsExample. Results are observed only from outside:
 * ShadowLog lines under the agent's tag (its warnings and errors) and under the FlurryAgent tag
 * (what reached the SDK), and the JSON files in the analytics cache folder. settle follows each
 * step, so queued storage work has finished before anything is asserted.
 */
package com.privotec.publishingsdk.analytics;

import static com.privotec.publishingsdk.analytics.AnalyticsExample.flurryConfig;
import static com.privotec.publishingsdk.analytics.AnalyticsExample.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.privotec.publishingsdk.analytics.AnalyticsExample.HostActivity;
import com.privotec.publishingsdk.analyticsagents.flurryanalytics.FlurryTTAgent;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The jobs of ../shared/JOBS.md, joined as AnalyticsExample joins them, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest {
    private ActivityController<HostActivity> mController;
    private StorageManager mStorage;
    private FlurryTTAgent mAgent;
    private File mCacheDir;

    @Before
    public void setUp() throws Exception {
        // FlurryAgent keeps its session in static fields that outlive a test, so a session left
        // open by an earlier test is closed here.
        FlurryAgent.onEndSession(null);
        mController = Robolectric.buildActivity(HostActivity.class).setup();
        HostActivity activity = mController.get();
        PublishingSDKAppInfo appInfo = new PublishingSDKAppInfo(activity);
        mStorage = new StorageManager(appInfo);
        activity.mAppLifeCycleMgr.register(mStorage);
        mAgent = new FlurryTTAgent(appInfo, new HashMap<String, Object>(), mStorage, activity.mAppLifeCycleMgr, null);
        // The folder the tests expect StorageManager's files in, named agent name, underscore,
        // number, ".json".
        mCacheDir = new File(activity.getExternalCacheDir(), "ttpsdk/analytics");
        // Drops the lines logged while the activity was set up, so each test sees only its own.
        ShadowLog.clear();
    }

    private List<String> logs(String tag, int level) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Log priorities rise with severity, so a level of Log.WARN (5) keeps WARN and ERROR
            // (6) lines and skips VERBOSE, DEBUG and INFO.
            if (item.tag.equals(tag) && item.type >= level) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    private List<String> flurry() {
        return logs("FlurryAgent", Log.VERBOSE);
    }

    private void configure(Map<String, Object> config) throws Exception {
        mAgent.configure(config, true);
        settle(mStorage);
    }

    private List<String> fileNames() {
        String[] names = mCacheDir.list();
        // list() gives null when the folder does not exist, which counts as no files; sorting
        // keeps comparisons independent of file system order.
        List<String> list = names == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(names));
        list.sort(null);
        return list;
    }

    /**
     * A file holds a JSON array of event objects with "name" and, when params were given,
     * "eventData".
     */
    private JSONArray readFile(String name) throws Exception {
        return new JSONArray(new PublishingSDKFileUtils().getStringFromFile(new File(mCacheDir, name).getPath()));
    }

    private void writeFile(String name, JSONArray events) throws Exception {
        PublishingSDKFileUtils fileUtils = new PublishingSDKFileUtils();
        fileUtils.makeDir(mCacheDir.getPath());
        fileUtils.saveStringToFile(new File(mCacheDir, name).getPath(), events.toString());
    }

    private static JSONArray events(int count) throws Exception {
        JSONArray array = new JSONArray();
        for (int i = 0; i < count; ++i) {
            array.put(new JSONObject().put("name", "e" + i));
        }
        return array;
    }

    // Job 1
    @Test
    public void storesEventsBeforeConfigureAndDropsTimedOnes() throws Exception {
        mAgent.logEvent("Stored", new JSONObject().put("level", 2), false);
        // A timed event in stored mode is not kept; the WARN line checked below names it.
        mAgent.logEvent("Timed", null, true);
        mStorage.save();
        settle(mStorage);

        // The first file for an agent is numbered 1 and named after getName().
        assertEquals(Arrays.asList("FlurryTTAgent_1.json"), fileNames());
        JSONArray saved = readFile("FlurryTTAgent_1.json");
        assertEquals(1, saved.length());
        assertEquals("Stored", saved.getJSONObject(0).getString("name"));
        assertEquals(2, saved.getJSONObject(0).getJSONObject("eventData").getInt("level"));
        assertTrue(logs(FlurryTTAgent.TAG, Log.WARN).get(0).contains("timed event - Timed"));
        assertTrue(flurry().isEmpty());
    }

    // Job 2
    @Test
    public void configureStartsSessionAndReplaysStoredEvents() throws Exception {
        mAgent.logEvent("Stored", new JSONObject().put("level", 2), false);
        configure(flurryConfig("K1"));

        // Init comes before the session and the replay after it; the stored JSON params arrive as
        // a map of strings.
        assertEquals(Arrays.asList("init key=K1 captureUncaughtExceptions=true", "session started key=K1",
                "event recorded: Stored params={level=2} timed=false"), flurry());
        assertTrue(logs(FlurryTTAgent.TAG, Log.VERBOSE).contains("stored events flushed"));
        // Replaying the stored events leaves no file behind.
        assertTrue(fileNames().isEmpty());
    }

    // Job 3
    @Test
    public void sendsLiveEventsWithParamsAsStrings() throws Exception {
        configure(flurryConfig("K1"));
        ShadowLog.clear();
        // JSON params reach Flurry as a string map, so {"score":3} shows as {score=3}; a null
        // JSONObject stays null.
        mAgent.logEvent("Live", new JSONObject().put("score", 3), true);
        mAgent.logEvent("Plain", null, false);
        settle(mStorage);

        assertEquals(Arrays.asList("event recorded: Live params={score=3} timed=true",
                "event recorded: Plain params=null timed=false"), flurry());
        assertTrue(logs(FlurryTTAgent.TAG, Log.ERROR).isEmpty());
    }

    // Job 4
    @Test
    public void endTimedEventHandsTheEndToFlurry() throws Exception {
        configure(flurryConfig("K1"));
        ShadowLog.clear();
        mAgent.endTimedEvent("Boss", new JSONObject().put("won", true));
        mAgent.endTimedEvent("Race", null);
        settle(mStorage);

        assertEquals(Arrays.asList("timed event ended: Boss params={won=true}", "timed event ended: Race params=null"), flurry());
    }

    // Job 5
    @Test
    public void lifeCycleReachesAgentAndStorage() throws Exception {
        configure(flurryConfig("K1"));
        ShadowLog.clear();
        mStorage.storeEvent("Other", "BeforeStop", null);
        settle(mStorage);
        mController.pause();
        settle(mStorage);
        // The pause has written the pending event to a file.
        assertEquals(1, readFile("Other_1.json").length());

        mController.stop();
        assertFalse(mAgent.isFlurrySessionActive());
        // While stopped, a stored event is written at once and appended to the same file.
        mStorage.storeEvent("Other", "WhileStopped", null);
        settle(mStorage);
        JSONArray saved = readFile("Other_1.json");
        assertEquals(2, saved.length());
        assertEquals("WhileStopped", saved.getJSONObject(1).getString("name"));

        mController.restart().resume();
        mStorage.storeEvent("Other", "AfterResume", null);
        settle(mStorage);
        assertTrue(mAgent.isFlurrySessionActive());
        // The stop ended the session and the resume from the background started it again with the
        // saved key.
        assertEquals(Arrays.asList("session ended", "session started key=K1"), flurry());
        assertEquals(Arrays.asList("Other_1.json"), fileNames());
        // After the resume, AfterResume stays in memory, so the file still holds two events.
        assertEquals(2, readFile("Other_1.json").length());
    }

    // Job 6
    @Test
    public void saveWritesFilesThatPopulateReadsBackAndCleanDrops() throws Exception {
        mStorage.storeEvent("Agent", "A", null);
        mStorage.storeEvent("Agent", "B", new JSONObject().put("n", 1));
        mStorage.save();
        settle(mStorage);
        assertEquals(2, readFile("Agent_1.json").length());

        // populate reads the files back into memory and deletes them; the save that follows writes
        // the same two events again.
        mStorage.populate();
        settle(mStorage);
        assertTrue(fileNames().isEmpty());
        mStorage.save();
        settle(mStorage);
        assertEquals(2, readFile("Agent_1.json").length());

        mStorage.storeEvent("Agent", "C", null);
        // clean drops the agent's events held in memory, so the save writes nothing.
        mStorage.clean("Agent");
        mStorage.save();
        settle(mStorage);
        assertTrue(fileNames().isEmpty());
    }

    // Job 7
    @Test
    public void agentAnswersKeySessionStateAndName() throws Exception {
        assertFalse(mAgent.isFlurrySessionActive());
        configure(flurryConfig("K1"));
        assertEquals("K1", mAgent.getFlurryAPIKey());
        assertTrue(mAgent.isFlurrySessionActive());
        assertEquals("FlurryTTAgent", mAgent.getName());
    }

    // The rules the jobs rest on: the agent

    @Test
    public void sameKeyStartsNothingNewAndNewKeyInitialisesAgain() throws Exception {
        configure(flurryConfig("K1"));
        ShadowLog.clear();
        // The same key again neither initialises nor starts anything.
        configure(flurryConfig("K1"));
        assertTrue(flurry().isEmpty());
        configure(flurryConfig("K2"));
        assertEquals(Arrays.asList("init key=K2 captureUncaughtExceptions=true", "session started key=K2"), flurry());
    }

    @Test
    public void sectionSettingsTurnOffCrashReportsAndTheAgent() throws Exception {
        Map<String, Object> config = flurryConfig("K1");
        ((Map<String, Object>) config.get("flurry")).put("enableFlurryCrashReports", false);
        configure(config);
        assertEquals("init key=K1 captureUncaughtExceptions=false", flurry().get(0));

        ShadowLog.clear();
        ((Map<String, Object>) config.get("flurry")).put("key", "K2");
        ((Map<String, Object>) config.get("flurry")).put("enabled", false);
        // enabled false makes configure return false; the agent then neither sends nor stores
        // events.
        assertFalse(mAgent.configure(config, true));
        mAgent.logEvent("Dropped", null, false);
        mAgent.endTimedEvent("Dropped", null);
        settle(mStorage);
        assertTrue(flurry().isEmpty());
        assertTrue(fileNames().isEmpty());
    }

    @Test
    public void withoutKeyNoSessionAndStatusIsLoggedAsError() throws Exception {
        // Without a flurry section the key is null, so no session starts. Each logEvent then logs
        // the kFlurryEventFailed answer as one error: two calls give two errors.
        configure(new HashMap<String, Object>());
        mAgent.logEvent("Lost", new JSONObject().put("a", "b"), false);
        mAgent.logEvent("Lost", null, false);
        settle(mStorage);
        assertFalse(mAgent.isFlurrySessionActive());
        assertEquals(2, logs(FlurryTTAgent.TAG, Log.ERROR).size());
        assertTrue(logs(FlurryTTAgent.TAG, Log.ERROR).get(0).contains("kFlurryEventFailed"));
    }

    @Test
    public void invalidParamsOnlyWarn() throws Exception {
        configure(flurryConfig("K1"));
        ShadowLog.clear();
        // The test asserts two warnings for this key and empty value, yet the event is still sent
        // unchanged.
        mAgent.logEvent("Odd", new JSONObject().put("bad/key", ""), false);
        settle(mStorage);
        assertEquals(2, logs(FlurryTTAgent.TAG, Log.WARN).size());
        assertEquals(Arrays.asList("event recorded: Odd params={bad/key=} timed=false"), flurry());
    }

    @Test
    public void storedModeIgnoresEndsAndLifeCycleBeforeInit() throws Exception {
        // In stored mode, ending a timed event and the life-cycle steps reach nothing in
        // FlurryAgent.
        mAgent.endTimedEvent("Early", null);
        mController.pause().stop().restart().resume();
        settle(mStorage);
        assertTrue(flurry().isEmpty());
    }

    // The rules the jobs rest on: StorageManager

    @Test
    public void saveNumbersAfterHighestFileAndSplitsAt300() throws Exception {
        // With Agent_4 already present, new events go to Agent_5: numbering continues after the
        // highest number.
        writeFile("Agent_4.json", events(1));
        for (int i = 0; i < 300; ++i) {
            mStorage.storeEvent("Agent", "e", null);
        }
        // Reaching 300 events writes a file without a call to save.
        settle(mStorage);
        assertEquals(Arrays.asList("Agent_4.json", "Agent_5.json"), fileNames());
        assertEquals(300, readFile("Agent_5.json").length());

        mStorage.populate();
        mStorage.save();
        settle(mStorage);
        // populate empties the folder, so numbering restarts at 1. The 301 events then span two
        // files.
        assertEquals(Arrays.asList("Agent_1.json", "Agent_2.json"), fileNames());
        assertEquals(301, readFile("Agent_1.json").length() + readFile("Agent_2.json").length());
    }

    @Test
    public void flushReplaysFilesAndWritesOtherAgentsBack() throws Exception {
        writeFile("FlurryTTAgent_2.json", new JSONArray().put(new JSONObject().put("name", "FromFile")));
        mStorage.storeEvent("Other", "Kept", null);
        // configure replays the agent's file; Other's event, still in memory, is written back as
        // Other_1.json.
        configure(flurryConfig("K1"));

        assertTrue(flurry().contains("event recorded: FromFile params=null timed=false"));
        assertEquals(Arrays.asList("Other_1.json"), fileNames());
        assertEquals("Kept", readFile("Other_1.json").getJSONObject(0).getString("name"));
    }
}
