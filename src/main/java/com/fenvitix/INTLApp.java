/*
 * Keeps the application context in a singleton and runs one-time setup: loading the native
 * library, initialising NDKHelper, then passing the context to INTLLog.
 */
package com.fenvitix;

import android.content.Context;

import com.fenvitix.foundation.INTLLog;
import com.fenvitix.foundation.NDKHelper;

public final class INTLApp {

    private Context mAppContext;
    private boolean mInitialized;

    public static final class Singleton {
        private static final INTLApp INSTANCE = new INTLApp();

        private Singleton() {
        }
    }

    private INTLApp() {
    }

    public static INTLApp getInstance() {
        return Singleton.INSTANCE;
    }

    public Context getAppContext() { return mAppContext; }

    public void init(Context appContext) {
        if (mInitialized) {
            return;
        }

        mAppContext = appContext;

        NDKHelper.loadSO();

        NDKHelper.init(appContext);

        INTLLog.setAppContext(appContext);

        // Set only after all three steps return, so an exception leaves it false and a later init
        // call retries.
        mInitialized = true;
    }
}
