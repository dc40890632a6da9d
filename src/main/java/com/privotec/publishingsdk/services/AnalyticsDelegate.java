package com.privotec.publishingsdk.services;

/**
 * Handed to analytics agents by the SDK; this part calls none of its members.
 */
public interface AnalyticsDelegate {
}
