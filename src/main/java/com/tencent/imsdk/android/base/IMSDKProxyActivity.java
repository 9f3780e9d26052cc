package com.tencent.imsdk.android.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Transparent screen started on top of the game's activity, so that a channel SDK can run in an
 * activity of its own; it hands its creation and its results to the registered callback.
 */
public class IMSDKProxyActivity extends Activity {

    private static LifeCycleCallback sCallback;

    public abstract static class LifeCycleCallback {

        protected abstract void onActivityCreate(Bundle savedInstanceState, Activity activity);

        /** Returns true when the callback took the result. */
        protected abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public static void registerLifeCycle(Activity activity, LifeCycleCallback callback) {
        sCallback = callback;
        activity.startActivity(new Intent(activity, IMSDKProxyActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (sCallback != null) {
            sCallback.onActivityCreate(savedInstanceState, this);
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (sCallback == null || !sCallback.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
