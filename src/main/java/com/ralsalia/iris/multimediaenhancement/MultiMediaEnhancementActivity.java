/*
 * The main multimedia enhancement settings screen, inflated from multi_media_enhancement_settings.
 * A tap on the multimedia_add_apps preference launches that preference's intent for a result. When
 * that activity returns RESULT_OK, the managed-apps preference refreshes its checked-only list.
 * MultiMediaEnhancementChooseActivity sets that result whenever one of its switches changes.
 */
package com.ralsalia.iris.multimediaenhancement;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.ralsalia.iris.BaseActivity;
import com.vng.pubgmobile.R;

public class MultiMediaEnhancementActivity extends BaseActivity {
    private ManageHeadMultimediaEnhancementAppsPreference mManageHeadReadingmodeAppsPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.multi_media_enhancement_settings);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        mManageHeadReadingmodeAppsPreference =
                (ManageHeadMultimediaEnhancementAppsPreference) findPreference("key_iri_manager_multimedia_app");

    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference.getKey().equals("multimedia_add_apps")) {
            Intent intent = preference.getIntent();
            if (intent != null) {
                // Request code 1 is the code onActivityResult checks. Returning true stops default
                // handling, which would otherwise start the intent a second time without a result.
                startActivityForResult(intent, 1);
                return true;
            }
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled result or any other request code leaves the list as it was.
        if (requestCode==1&&resultCode==RESULT_OK){
            mManageHeadReadingmodeAppsPreference.refreshAfterChoose();
        }
    }
}
