/*
 * Preference-screen base activity that disables every top-level preference while the system night
 * display setting is on and enables them while it is off. A content observer, registered in
 * onCreate and unregistered in onDestroy, reacts to changes of that setting. onResume applies the
 * current state again and removes the list dividers.
 */
package com.ralsalia.iris;

import android.app.ActionBar;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.provider.Settings;

import com.vng.pubgmobile.R;

public class BaseActivity extends PreferenceActivity {
    /**
     * Must be the same instance that onDestroy passes to unregisterContentObserver.
     */
    private ContentObserver mNightObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The main-looper Handler makes onChange run on the UI thread, where the preferences are
        // changed.
        mNightObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                // onChange can arrive with a null Uri. Only a Uri whose last segment names the
                // night display setting is acted on.
                String letPath = uri == null ? null : uri.getLastPathSegment();
                if (letPath == null)
                    return;
                if (letPath.equals(Settings.Secure.NIGHT_DISPLAY_ACTIVATED)) {
                    resetAllPreference(!isNightModeActivated());
                }
            }
        };

        // notifyForDescendants is false, so only changes to this exact setting Uri are delivered.
        getContentResolver().registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.NIGHT_DISPLAY_ACTIVATED), false, mNightObserver);

        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_back_settings);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applies the current state each time the activity comes to the foreground, including the
        // first time after onCreate.
        resetAllPreference(!isNightModeActivated());

        if (getListView() != null) {
            getListView().setDivider(null);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(mNightObserver);
    }

    /**
     * Only a stored value of 1 counts as active. An absent setting reads as the default 0, and a
     * thrown SettingNotFoundException leaves the result false.
     */
    public boolean isNightModeActivated() {

        boolean acitvate = false;
        try {
            acitvate = Settings.Secure.getIntForUser(getContentResolver(), Settings.Secure.NIGHT_DISPLAY_ACTIVATED, 0) == 1;

        } catch (Settings.SettingNotFoundException e) {
        }
        return acitvate;
    }

    /**
     * Sets only the direct children of the preference screen. Nothing happens while no screen has
     * been set.
     */
    protected void resetAllPreference(boolean enable) {
        if (getPreferenceScreen() == null)
            return;
        int count = getPreferenceScreen().getPreferenceCount();
        for (int i = 0; i < count; i++) {
            getPreferenceScreen().getPreference(i).setEnabled(enable);
        }
    }
}
