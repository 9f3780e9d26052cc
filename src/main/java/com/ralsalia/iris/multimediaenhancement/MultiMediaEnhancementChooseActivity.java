/*
 * The screen where apps are toggled for multimedia enhancement. It listens to its chooser
 * preference and marks the activity result as OK on any switch change. The settings screen relies
 * on that result to refresh its list.
 */
package com.ralsalia.iris.multimediaenhancement;

import android.app.ActionBar;
import android.os.Bundle;
import android.widget.CompoundButton;

import com.ralsalia.iris.BaseActivity;
import com.vng.pubgmobile.R;

public class MultiMediaEnhancementChooseActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.multi_media_enhancement_choose);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        MultiMediaEnhancementAppsPreference mRootPref = (MultiMediaEnhancementAppsPreference) findPreference("key_iris_multimedia_choose");
        mRootPref.setmCheckChange(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Set on every change, even if the switch is toggled back. With no change at all, the
        // default cancelled result is returned.
        setResult(RESULT_OK);
    }
}
