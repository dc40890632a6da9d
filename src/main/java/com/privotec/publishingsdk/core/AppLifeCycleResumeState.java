package com.privotec.publishingsdk.core;

/**
 * Tells a resume that follows onStop (back from the background) from one that does not.
 */
public enum AppLifeCycleResumeState {
    ALCRS_RESUME_FROM_BACKGROUND,
    ALCRS_RESUME
}
