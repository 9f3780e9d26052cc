/*
 * Hosts the reading mode settings screen. It keeps the "always enable" switch in step with the
 * default shared preferences, which other writers such as ReadingmodeTile can change, and
 * refreshes the managed app list after the app picker returns. The preference listener is
 * registered in onCreate and removed in onDestroy, where the app list preference is also released.
 */
package com.ralsalia.iris.readingmode;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import com.ralsalia.iris.BaseActivity;
import com.vng.pubgmobile.R;

public class ReadingmodeActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private SwitchPreference mAlwaysEnableReadingMode;
    private ManageHeadReadingmodeAppsPreference mManageHeadReadingmodeAppsPreference;

    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.reading_mode_settings);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        mManageHeadReadingmodeAppsPreference = (ManageHeadReadingmodeAppsPreference) findPreference("key_iri_manager_readingmode_app");
        mAlwaysEnableReadingMode = (SwitchPreference) findPreference("reading_mode_always_enable");
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-evaluated on every resume, passing true only while night display is off, so changes
        // made while the screen was hidden are picked up.
        resetAllPreference(!isNightModeActivated());
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference.getKey().equals("reading_mode_add_apps") && preference.getIntent() != null) {
            // Request code 1 is what onActivityResult matches to refresh the managed list.
            startActivityForResult(preference.getIntent(), 1);
            return true;
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or any other request code, leaves the list unchanged.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            mManageHeadReadingmodeAppsPreference.refreshAfterChoose();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("reading_mode_always_enable".equals(key)) {
            boolean preState = sp.getBoolean("reading_mode_always_enable", false);
            // Setting the switch only when it differs from the stored value avoids a redundant
            // update when the switch itself caused the change.
            if (mAlwaysEnableReadingMode.isChecked() != preState) {
                mAlwaysEnableReadingMode.setChecked(preState);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here pairs with the registration in onCreate, so the listener lives
        // exactly as long as the activity.
        sp.unregisterOnSharedPreferenceChangeListener(this);
        mManageHeadReadingmodeAppsPreference.onDestroy();
    }
}
