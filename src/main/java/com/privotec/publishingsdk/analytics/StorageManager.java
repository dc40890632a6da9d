/*
 * Buffers analytics events per agent name and keeps them as JSON array files under the external
 * cache directory, so they can later be replayed into an agent. Public calls only queue work on
 * one single-thread executor, which runs the internal methods one at a time in submission order.
 * Those methods share mEvents, mEventCounter and the file set. While the app is in the foreground,
 * events collect in memory and are written out on lifecycle callbacks or once 300 have
 * accumulated; after onStop each event is appended straight to disk. Reading a file deletes it, so
 * loading moves events from disk into memory.
 */
package com.privotec.publishingsdk.analytics;

import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StorageManager extends AppLifeCycleDelegate {
    protected static final String TAG = StorageManager.class.getSimpleName();
    protected static final String PSDK_STORAGE_NAME = "name";
    protected static final String PSDK_STORAGE_EVENT_DATA = "eventData";
    /**
     * Used twice: as the total number of buffered events that triggers a save, and as the most
     * events saveInternal writes into one file.
     */
    protected static final int EVENT_COUNT_LIMIT = 300;
    protected static final String FILE_POSTFIX = ".json";
    /**
     * Keyed by agent name, as passed to storeEvent and looked up again through
     * AnalyticsAgent.getName(). Each set holds objects of the form {name, eventData}.
     */
    protected Map<String, Set<JSONObject> > mEvents;
    protected PublishingSDKAppInfo mAppInfo;
    protected ExecutorService mExecutionPool;
    /**
     * Counts the events in mEvents across all agents. saveInternal resets it to 0, and
     * populateInternal recomputes it from every set.
     */
    protected int mEventCounter;
    protected String mCacheDir;
    /**
     * Written by onStop and onResume under this object's monitor, which storeEventInternal also
     * holds while it reads the flag.
     */
    protected boolean mInBackground;

    /**
     * Leaves every field unset, so the map, executor and cache path have to be assigned before any
     * other method runs.
     */
    protected StorageManager() {

    }

    public StorageManager(PublishingSDKAppInfo appInfo) {
        mEventCounter = 0;
        mEvents = new HashMap<>();
        mAppInfo = appInfo;
        mExecutionPool = Executors.newSingleThreadExecutor();
        // The trailing slash is needed because file names are appended directly to this path
        // everywhere else.
        mCacheDir = mAppInfo.getActivity().getExternalCacheDir().toString() + "/ttpsdk/analytics/";
        mInBackground = false;
    }

    /**
     * Returns at once. The event is built and placed later on the executor thread, after any save,
     * flush or populate queued before it.
     */
    public void storeEvent(final String agentClass, final String eventName, final JSONObject params) {
        mExecutionPool.submit( new Runnable() {
            @Override
            public void run() {
            storeEventInternal( agentClass, eventName, params);
            }
        });
    }

    protected void storeEventInternal( String agentClass, String eventName, JSONObject params) {
        try {
            Log.d(TAG, "storeEventInternal 0 " + params);
            JSONObject event = new JSONObject();
            event.put(PSDK_STORAGE_NAME, eventName);
            if (params != null)
                event.put(PSDK_STORAGE_EVENT_DATA, params);
            Log.d(TAG, "storeEventInternal 1 " + event);
            // The lock is held across the flag check and the buffer update, so a concurrent onStop
            // or onResume cannot switch modes halfway through.
            synchronized( this ) {
                Log.d(TAG, "storeEventInternal 2");
                if(mInBackground) {
                    Log.d(TAG, "storeEventInternal 3");
                    // In the background the event skips memory and is appended to this agent's
                    // newest file.
                    instantSave( agentClass, event );
                }
                else {
                    Log.d(TAG, "storeEventInternal 4");
                    if( mEvents.get( agentClass ) == null ) {
                        mEvents.put( agentClass, new HashSet<JSONObject>());
                    }
                    mEvents.get(agentClass).add(event);
                    ++mEventCounter;
                    // Example: the 300th buffered event, counted over all agents, calls
                    // saveInternal, which writes everything out and resets the count to 0.
                    if(mEventCounter >= EVENT_COUNT_LIMIT) {
                        Log.d(TAG, "storeEventInternal 5");
                        saveInternal();
                    }
                }
            }
        }
        catch (JSONException exception) {
            Log.e(TAG, "failed to create and store event - " + eventName + ". exception - " + exception.getMessage());
        }
    }


    public void flush(final AnalyticsAgent agent) {
        mExecutionPool.submit( new Runnable() {
            @Override
            public void run() {
               flushInternal( agent );
            }
       });
    }

    /**
     * Pulls disk events into memory first, so stored events are replayed too. Other agents' events
     * remain and are written back by saveInternal. flushIsDone is called even when nothing was
     * replayed.
     */
    protected void flushInternal( AnalyticsAgent agent ) {
        populateInternal();
        if( mEvents.containsKey( agent.getName()) ) {
            for( JSONObject event : mEvents.get(agent.getName()) ) {
                // Every event is replayed with timed set to false.
                agent.logEvent( event.optString(PSDK_STORAGE_NAME), event.optJSONObject( PSDK_STORAGE_EVENT_DATA), false);
            }
            // Cleared after the loop rather than during it, because the set cannot be modified
            // while it is being iterated.
            mEvents.get( agent.getName()).clear();
        }
        saveInternal();
        agent.flushIsDone();
    }

    public void populate() {
        Log.d(TAG, "instantSave populate");
        mExecutionPool.submit(new Runnable() {
            @Override
            public void run() {
                populateInternal();
            }
        });
    }

    /**
     * Each file name is cut at its first '_' to get the agent key; for example,
     * 'FlurryTTAgent_2.json' gives 'FlurryTTAgent'. getFromFile deletes each file after reading
     * it, so a second call does not load the same events twice. A JSON parse error leaves the
     * loop, which skips the remaining files and the recount.
     */
    protected void populateInternal() {
        Log.d(TAG, "populateInternal");
        PublishingSDKFileUtils fileUtils = new PublishingSDKFileUtils();
        File files[] = fileUtils.listFiles(mCacheDir);
        if( files != null && files.length > 0) {
            try {
                for(File f : files) {
                    String className = f.getName().substring(0, f.getName().indexOf('_'));
                    String arrStr = getFromFile(f.getName());
                    Log.d(TAG, "populateInternal className: " + className);
                    if( arrStr != null) {
                        Set<JSONObject> events = new HashSet<JSONObject>();
                        JSONArray jsonArray = new JSONArray(arrStr);
                        for (int i=0; i < jsonArray.length(); ++i) {
                            JSONObject event = jsonArray.getJSONObject(i);
                            if( event != null )
                                events.add(event);
                        }

                        if(mEvents.get(className) != null ) {
                            Log.d(TAG, "populateInternal add all className: " + className + " events num: " + events.size());
                            mEvents.get(className).addAll(events);
                        }
                        else {
                            Log.d(TAG, "populateInternal className: " + className + " events num: " + events.size());
                            mEvents.put(className, events);
                        }
                    }
                }
                // Recounts from every set, because the loaded events were merged with whatever was
                // already buffered.
                mEventCounter = 0;
                for( Set<JSONObject> eventSet : mEvents.values()) {
                    mEventCounter += eventSet.size();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void clean(final String className) {
        mExecutionPool.submit( new Runnable() {
            @Override
            public void run() {
               cleanInternal(className);
            }
       });
    }

    /**
     * Drops the agent's buffered events and deletes every cache file whose name contains className
     * anywhere in it.
     */
    protected void cleanInternal(String className) {
        Log.d(TAG, "cleanInternal");
        if(mEvents.containsKey(className)) {
            Log.d(TAG, "cleanInternal " + className);
            mEvents.remove(className);
        }

        PublishingSDKFileUtils fileUtils = new PublishingSDKFileUtils();
        File files[] = fileUtils.listFiles(mCacheDir);
        if( files != null && files.length > 0) {
            for(File f : files) {
                Log.d(TAG, "cleanInternal file " + f.getName());
                if(f.getName().contains(className)){
                    Log.d(TAG, "cleanInternal remove file " + f.getName());
                    fileUtils.removeFile(mCacheDir + f.getName());
                }
            }
        }
    }

    public void save() {
        mExecutionPool.submit( new Runnable() {
            @Override
            public void run() {
               saveInternal();
            }
        });
    }

    /**
     * Appends one event to the highest-numbered file for the agent, which is number 0 when none
     * exist. It reads that file (which deletes it), adds the event and writes the array back under
     * the same name.
     */
    protected void instantSave(String agentClass, JSONObject event) {
        try {
            Log.d(TAG, "instantSave Start");
            int fileCounter = getFileCount(agentClass);
            Log.d(TAG, "instantSave fileCounter: " + fileCounter);
            String arrStr = getFromFile(assembleFileName(agentClass, fileCounter));
            JSONArray array;
            if(arrStr != null)
                array = new JSONArray(arrStr);
            else
                array = new JSONArray();
            array.put(event);
            saveToFile( agentClass, fileCounter, array.toString());
            Log.d(TAG, "instantSave End");
        }  catch (JSONException exception) {
            Log.e(TAG, "failed to instantly save event - " + event.toString() + ". exception - " + exception.getMessage());
        }
    }

    /**
     * Writes each agent's buffer to new files numbered after that agent's current highest, in
     * chunks of up to 300, then empties memory. Example: 650 events with an existing maximum of 2
     * go to _3 (300 events), _4 (300) and _5 (50). Files keep the HashSet's iteration order, not
     * the order of arrival.
     */
    protected void saveInternal() {
        Log.d(TAG, "saveInternal Start");
        for( String key : mEvents.keySet()) {
            Set<JSONObject> storedEvents = mEvents.get(key);
            Log.d(TAG, "saveInternal storedEvents count: " + storedEvents.size() + " key: " + key);
            JSONArray jsonArray = new JSONArray();
            int eventCounter = 0;
            int fileCounter = getFileCount(key) + 1;
            Log.d(TAG, "saveInternal first loop fileCounter: " + fileCounter);
            for (JSONObject storedEvent : storedEvents) {
                jsonArray.put(storedEvent);
                ++eventCounter;
                if (eventCounter >= EVENT_COUNT_LIMIT) {
                    Log.d(TAG, "saveInternal eventCounter: " + eventCounter + "saveToFile");
                    saveToFile(key, fileCounter, jsonArray.toString());
                    ++fileCounter;
                    eventCounter = 0;
                    jsonArray = new JSONArray();
                }
            }
            Log.d(TAG, "saveInternal eventCounter after for loop");
            if (jsonArray.length() > 0) {
                Log.d(TAG, "saveInternal saving to file " + jsonArray.length() + " events");
                saveToFile(key, fileCounter, jsonArray.toString());
            }
        }

        Log.d(TAG, "saveInternal clear all events");
        mEvents.clear();
        mEventCounter = 0;
    }


    /**
     * Returns the largest number among files whose names start with fileName, parsed between the
     * first '_' and the first '.'. Returns 0 when nothing matches or the listing is null.
     */
    protected int getFileCount(String fileName) {
        PublishingSDKFileUtils fileUtils = createFileUtils();
        File files[] = fileUtils.listFiles(mCacheDir);
        int maxCount = 0;
        if(files != null) {
            for (File file : files) {
                String fn = file.getName();
                if (fn.startsWith(fileName)) {
                    String countStr = fn.substring(fn.indexOf('_') + 1, fn.indexOf('.'));
                    int currentCount = Integer.valueOf(countStr);
                    if (maxCount < currentCount)
                        maxCount = currentCount;
                }
            }
        }
        return maxCount;
    }

    protected boolean saveToFile(String agentName, int counter, String content) {
        boolean retcode = saveToFile(assembleFileName(agentName, counter), content);
        Log.d(TAG, "saveToFile " + agentName + " retcode: " + retcode);
        return retcode;
    }

    protected boolean saveToFile(String fileName, String content) {
        PublishingSDKFileUtils fileUtils = createFileUtils();
        // Makes sure the directory exists before every write, since the first save may happen
        // before any file was created.
        fileUtils.makeDir(mCacheDir);
        boolean retcode = fileUtils.saveStringToFile(mCacheDir + fileName, content);
        Log.d(TAG, "saveToFile " + fileName + " retcode: " + retcode);
        return retcode;
    }

    /**
     * A destructive read: the file is removed after its content is taken, whether or not reading
     * produced anything.
     */
    protected String getFromFile(String fileName) {
        PublishingSDKFileUtils fileUtils = createFileUtils();
        String cachePath = mCacheDir + fileName;
        String result = fileUtils.getStringFromFile(cachePath);
        fileUtils.removeFile(cachePath);
        return result;
    }

    /**
     * Factory used by the count, save and read helpers; populateInternal and cleanInternal
     * construct their own instance directly.
     */
    protected PublishingSDKFileUtils createFileUtils() {
        return new PublishingSDKFileUtils();
    }
    /**
     * Returns the external cache root, without the analytics subfolder that mCacheDir adds.
     */
    protected String getCacheDir() {
        return mAppInfo.getActivity().getExternalCacheDir().toString();
    }

    @Override
    public void onPaused() {
        Log.d(TAG, "onPaused ");
        save();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop ");
        save();
        // The save is queued before the flag is set, so events buffered so far are written to
        // files, and events handled after this point go straight to disk.
        synchronized (this) {
            mInBackground = true;
        }
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {
        // Queued before clearing the flag; events handled after this return to being buffered in
        // memory.
        save();
        synchronized (this) {
            mInBackground = false;
        }
    }

    /**
     * Example: ("FlurryTTAgent", 3) gives "FlurryTTAgent_3.json", the pattern that getFileCount
     * and populateInternal parse.
     */
    public String assembleFileName(String agentName, int count) {
        return agentName + "_" + count +  FILE_POSTFIX;
    }
}
