package com.privotec.publishingsdk.core.utils;

import java.util.Map;

/**
 * Reads values from the fetched configuration, a map whose sections are nested maps.
 */
public class ConfigurationFetcherHelper {
    protected Map<String, Object> mConfig;

    public ConfigurationFetcherHelper(Map<String, Object> config) {
        mConfig = config;
    }

    /**
     * Returns the helper of the section under key, or null where there is none.
     */
    @SuppressWarnings("unchecked")
    public ConfigurationFetcherHelper getHelper(String key) {
        Object value = mConfig.get(key);
        return (value instanceof Map) ? new ConfigurationFetcherHelper((Map<String, Object>) value) : null;
    }

    public boolean getBool(String key, boolean defaultValue) {
        Object value = mConfig.get(key);
        return (value instanceof Boolean) ? (Boolean) value : defaultValue;
    }

    public String getString(String key, String defaultValue) {
        Object value = mConfig.get(key);
        return (value instanceof String) ? (String) value : defaultValue;
    }
}
