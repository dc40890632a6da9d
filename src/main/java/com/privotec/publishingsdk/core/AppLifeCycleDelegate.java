package com.privotec.publishingsdk.core;

/**
 * Receives the host app's life cycle from AppLifeCycleMgr. Each callback does nothing unless
 * overridden.
 */
public class AppLifeCycleDelegate {

    public void onStart() {
    }

    public void onStop() {
    }

    public void onPaused() {
    }

    public void onResume(AppLifeCycleResumeState resumeState) {
    }
}
