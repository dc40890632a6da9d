/*
 * Hands the host Activity's life cycle to each registered delegate, in the order they registered,
 * and remembers whether the last step was a stop so that the next resume can be reported as a
 * return from the background.
 */
package com.privotec.publishingsdk.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The host Activity calls onStart, onPaused, onResume and onStop from its own callbacks; each is
 * handed to every registered delegate.
 */
public class AppLifeCycleMgr {
    protected List<AppLifeCycleDelegate> mDelegates = new ArrayList<>();
    protected boolean mStopped = false;

    public void register(AppLifeCycleDelegate delegate) {
        // Nothing stops a delegate from being added twice; if it is, it gets every callback twice.
        mDelegates.add(delegate);
    }

    public void onStart() {
        for (AppLifeCycleDelegate delegate : mDelegates) {
            delegate.onStart();
        }
    }

    public void onPaused() {
        for (AppLifeCycleDelegate delegate : mDelegates) {
            delegate.onPaused();
        }
    }

    public void onResume() {
        // A resume after onStop reports ALCRS_RESUME_FROM_BACKGROUND; clearing mStopped next makes
        // a later pause and resume report plain ALCRS_RESUME.
        AppLifeCycleResumeState resumeState = mStopped ? AppLifeCycleResumeState.ALCRS_RESUME_FROM_BACKGROUND : AppLifeCycleResumeState.ALCRS_RESUME;
        mStopped = false;
        for (AppLifeCycleDelegate delegate : mDelegates) {
            delegate.onResume(resumeState);
        }
    }

    public void onStop() {
        mStopped = true;
        for (AppLifeCycleDelegate delegate : mDelegates) {
            delegate.onStop();
        }
    }
}
