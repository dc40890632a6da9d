/*
 * Declares the analytics contract of the publishing SDK: methods that log named events with
 * parameters, end timed events, request engagement at a decision point and report purchases. It
 * also holds the shared event names, parameter keys and parameter values that callers pass as
 * eventName and as JSON keys. The target of an event is a long, and the ANALYTICS_TARGET constants
 * are of that type. Two older methods remain, marked deprecated, for flat string maps and
 * untargeted complex events.
 */
package com.privotec.publishingsdk.core;

import java.util.Map;

import org.json.JSONObject;

public interface Analytics {

    enum AnalyticsType {
        AT_GAME,
        AT_PSDK
    }

    /**
     * The timed flag pairs with endLogEvent, which closes an event by the same eventName;
     * parameters travel as a JSONObject, not a string map.
     */
    void logEvent(long target, String eventName, JSONObject jsonParamsToAdd, boolean timed);

    /**
     * The entity is typed only as Object, so the interface puts no constraint on what it may be.
     */
    void endLogEvent(String eventName, Object entity);

    /**
     * Returns a boolean result for the request; the JSON argument carries any nested parameters.
     */
    boolean requestEngagement(String decisionPoint, JSONObject jsonComplexParams);

    /**
     * Price is a String, not a number, so its formatting is left to the caller.
     */
    void reportPurchase(String price, String currency, String productId);

    /**
     * Fields in an interface are implicitly public static final. The values 1, 2 and 4 are
     * distinct powers of two, and 3 equals 1 | 2, so ORing 1 and 2 yields the same value as
     * ANALYTICS_PSDK_INTERNAL_TARGETS.
     */
    long ANALYTICS_TARGET_FLURRY = 1;
    long ANALYTICS_TARGET_TT_ANALYTICS = 2;
    long ANALYTICS_PSDK_INTERNAL_TARGETS = 3;
    long ANALYTICS_TARGET_DELTA_DNA = 4;

    String ANALYTICS_CONFIGURATION_FETCHER_REPORT = "ConfigurationFetcher time to report";
    String ANALYTICS_CONFIGURATION_FETCHER_CONNECTION = "Connection";
    String ANALYTICS_CONFIGURATION_FETCHER_TIME = "Time";

    String ANALYTICS_RTC_EVENT_RUNTIME_CONFIG = "Run Time Config";
    /**
     * These four strings are outcome values for the run time config event, not parameter keys.
     */
    String ANALYTICS_RTC_PARAM_SUCCESS = "Success";
    String ANALYTICS_RTC_PARAM_FAILED = "Failed";
    String ANALYTICS_RTC_PARAM_ABORT = "Abort";
    String ANALYTICS_RTC_PARAM_UPTODATE = "UpToDate";

    String ANALYTICS_LOCATION_MGR_EVENT_IMPRESSION = "Location Manager Pop Ups - Impression";
    String ANALYTICS_LOCATION_MGR_EVENT_CLICK = "Location Manager Pop Ups - Click";
    String ANALYTICS_LOCATION_MGR_PARAM_APPSHELF = "app shelf";
    String ANALYTICS_LOCATION_MGR_PARAM_INTERSTITIAL = "inter";
    String ANALYTICS_LOCATION_MGR_PARAM_CAMPAIGN = "Promotion Page";
    String ANALYTICS_LOCATION_MGR_PARAM_CHARTBOOST = "CB";

    String ANALYTICS_APPSHELF_PARAM_INSTALLED_LOCATION = "Location";
    String ANALYTICS_APPSHELF_PARAM_OPEN_APP_NUMBER = "App Number";
    String ANALYTICS_APPSHELF_PARAM_OPEN_APP_NAME = "App Name";
    String ANALYTICS_APPSHELF_PARAM_OPEN_TOTAL_APPS_COUNT = "Total Apps Count";

    // Promo Page Events
    String ANALYTICS_PROMO_PAGE_EVENT_USAGE = "TT Stand Usage / Duration";

    // Rewarded Ads Events and Params
    String ANALYTICS_REWARDEDADS_EVENT_VIEW = "Rewarded Ads View";
    String ANALYTICS_REWARDEDADS_EVENT_COMPLETED = "Rewarded Ads Complete View";
    String ANALYTICS_REWARDEDADS_EVENT_REWARD = "Rewarded Ads Reward Achieved";
    String ANALYTICS_REWARDEDADS_EVENT_ADISREADY = "Rewarded Ads Ad Is Ready";
    String ANALYTICS_REWARDEDADS_EVENT_RECIEVED = "Rewarded Ads Received";

    String ANALYTICS_REWARDEDADS_PARAM_PROVIDER = "Ad Provider";
    String ANALYTICS_REWARDEDADS_PARAM_ADISREADY = "Ad Is Ready";
    String ANALYTICS_REWARDEDADS_PARAM_ADID = "Unique Ad ID";
    String ANALYTICS_REWARDEDADS_PARAM_COUNTER = "Times Per Session";

    String ANALYTICS_APPSHELF_EVENT_USAGE = "Application Shelf Usage / Duration";
    String ANALYTICS_APPSHELF_PARAM_APPSHELF_SKIN_TYPE = "App Shelf Skin Type";
    String ANALYTICS_APPSHELF_EVENT_INSTALLED_APPS_NUM = "Number Of Installed Apps";
    String ANALYTICS_APPSHELF_PARAM_INSTALLED_APPS_NUM = "Apps Num";
    String ANALYTICS_APPSHELF_EVENT_OPEN = "Application Shelf - Open App";
    String ANALYTICS_APPSHELF_EVENT_CLOSED = "AppShelf Closed";

    String ANALYTICS_APPSHELF_PARAM_OPEN_PROMO_BOX_TYPE = "Promo Box Type";

    String ANALYTICS_APPSHELF_PARAM_CLOSED_SCROLL = "Scroll";

    String ANALYTICS_LOCATION_MGR_PARAM_REQUEST = "Request";
    String ANALYTICS_LOCATION_MGR_PARAM_VIEW = "View";
    String ANALYTICS_LOCATION_MGR_EVENT_LOCATION_SESSION_START_CACHE_TIME = "start session pop up cache - post launch";

    String ANALYTICS_HOUSEADS_EVENT_HOUSE_ADS = "House ads";
    String ANALYTICS_HOUSEADS_PARAM_BUNDLE_ID = "Bundle Id";
    String ANALYTICS_HOUSEADS_EVENT_HOUSE_ADS_VIEW = "House ads View";
    
    String ANALYTICS_DEVICE_MODEL = "Device model";

    String ANALYTICS_OS = "OS";
    String ANALYTICS_APPLICATION_LAUNCH_TIME = "Application Launch Time";
    
    String ANALYTICS_MEDIATION_INTERSTITIAL_EVENT_TT_MEDIATION = "TT Mediation Interstitial Ads";
    String ANALYTICS_MEDIATION_BANNER_EVENT_TT_MEDIATION = "TT Mediation Banner Ads";
    String ANALYTICS_MEDIATION_PARAM_AD_REQUEST = "Ad Request";
    String ANALYTICS_MEDIATION_PARAM_AD_IMPRESSION = "Ad Impression";
    String ANALYTICS_MEDIATION_PARAM_AD_CLICK = "Ad Click";
    String ANALYTICS_MEDIATION_PARAM_AD_RECEIVED = "Ad Received";

    /**
     * Parameters here are a flat String to String map, so nested values cannot be expressed, and
     * no target is given.
     */
    @Deprecated
    void logEvent(String eventName, Map<String, String> params, boolean timed);

    /**
     * Takes nested JSON parameters but has no target argument and no timed flag.
     */
    @Deprecated
    void logComplexEvent(String eventName, JSONObject jsonComplexParams);

}
