/*
 * Stand-in for the Flurry SDK, whose FlurryAgent API that this library calls is not served and
 * whose servers can't be reached: what logEvent answers.
 */
package com.flurry.android;

public enum FlurryEventRecordStatus {
    kFlurryEventFailed,
    kFlurryEventRecorded
}
