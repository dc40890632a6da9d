package com.privotec.publishingsdk.analytics;

import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.AnalyticsDelegate;

import java.util.Map;

import org.json.JSONObject;

/**
 * Base of the analytics agents. An agent starts enabled and in stored mode, where its events go
 * to StorageManager; configure reads the agent's section of the configuration, and
 * endStoredMode hands the stored events back through StorageManager.flush.
 */
public abstract class AnalyticsAgent extends AppLifeCycleDelegate {
    protected static final String CONFIG_KEY = "key";
    protected static final String CONFIG_ENABLED = "enabled";

    protected PublishingSDKAppInfo mAppInfo;
    protected ConfigurationFetcherHelper mConfig;
    protected StorageManager mStorageManager;
    protected AppLifeCycleMgr mAppLifeCycleMgr;
    protected AnalyticsDelegate mDelegate;
    protected String mKey;
    protected String mPreviousKey;
    protected boolean mEnabled = true;
    protected boolean mStoreEventsMode = true;

    public AnalyticsAgent(PublishingSDKAppInfo appInfo, Map<String, Object> config, StorageManager storageManager, AppLifeCycleMgr appLifeCycleMgr, AnalyticsDelegate delegate) {
        mAppInfo = appInfo;
        mConfig = new ConfigurationFetcherHelper(config);
        mStorageManager = storageManager;
        mAppLifeCycleMgr = appLifeCycleMgr;
        mDelegate = delegate;
        mAppLifeCycleMgr.register(this);
    }

    /**
     * Takes the configuration fetched anew; succeed tells whether fetching it succeeded. Returns
     * what agentConfigure returns, or false when the agent's section disables it.
     */
    public boolean configure(Map<String, Object> config, boolean succeed) {
        mConfig = new ConfigurationFetcherHelper(config);
        mPreviousKey = mKey;
        ConfigurationFetcherHelper agentConfig = mConfig.getHelper(getServiceParamKey());
        mKey = (agentConfig != null) ? agentConfig.getString(CONFIG_KEY, null) : null;
        mEnabled = (agentConfig == null) || agentConfig.getBool(CONFIG_ENABLED, true);
        if (!mEnabled) {
            Log.v(getName(), "disabled by configuration");
            return false;
        }
        return agentConfigure(succeed);
    }

    protected void endStoredMode() {
        mStoreEventsMode = false;
        mStorageManager.flush(this);
    }

    /**
     * Called by StorageManager when the stored events have been replayed.
     */
    public void flushIsDone() {
        Log.v(getName(), "stored events flushed");
    }

    public abstract void logEvent(String eventName, JSONObject params, boolean timed);

    public abstract void endTimedEvent(String eventName, JSONObject params);

    protected abstract boolean agentConfigure(boolean succeed);

    public abstract String getFlurryAPIKey();

    public abstract boolean isFlurrySessionActive();

    protected abstract void validateParams(String eventName, JSONObject params);

    protected abstract void agentValidateParams(String eventName, JSONObject params);

    public abstract String getName();

    protected abstract String getServiceParamKey();
}
