package com.privotec.publishingsdk.core;

import android.app.Activity;

/**
 * What the SDK knows of the host app: its Activity.
 */
public class PublishingSDKAppInfo {
    protected Activity mActivity;

    public PublishingSDKAppInfo(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }
}
