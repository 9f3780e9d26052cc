package com.ralsalia.iris.multimediaenhancement;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.vng.pubgmobile.R;

/**
 * Setup-wizard content: the multimedia enhancement switch and the screen colour mode.
 */
public class DisplayEnhancemntSetupFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.display_enhancement_suw);
    }
}
