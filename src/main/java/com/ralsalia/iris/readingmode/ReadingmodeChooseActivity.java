package com.ralsalia.iris.readingmode;

import android.app.ActionBar;
import android.os.Bundle;
import android.widget.CompoundButton;

import com.ralsalia.iris.BaseActivity;
import com.vng.pubgmobile.R;

/**
 * Chooser of the reading-mode apps; any toggle marks the result OK so the caller reloads its list.
 */
public class ReadingmodeChooseActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    private ReadingModeAppsPreference mRootPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.reading_mode_choose);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        mRootPref = (ReadingModeAppsPreference) findPreference("key_iris_readingmode_choose");
        mRootPref.setmCheckChange(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        setResult(RESULT_OK);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mRootPref.onDestroy();
    }
}
