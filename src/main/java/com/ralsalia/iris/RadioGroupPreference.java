/*
 * A preference that shows three radio buttons for the colour profile and stores the choice as an
 * int under the preference key: 0 standard, 1 vivid, 2 gentle, defaulting to 1. Each getView
 * reloads the stored value, wires the click listener and checks the matching button. The gentle
 * button is shown only on OLED devices. While multimedia enhancement is on, standard and gentle
 * are disabled, leaving vivid selectable. The owner calls onMultimediaEnhanceSpValueChange to
 * reapply that rule.
 */
package com.ralsalia.iris;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.vng.pubgmobile.R;

public class RadioGroupPreference extends Preference implements View.OnClickListener {
    private RadioButton mRaidoButtonGentle;
    private SharedPreferences sp;
    private RadioButton mRadioButtonStandard;

    public RadioGroupPreference(Context context) {
        super(context);
        setLayoutResource(R.layout.preference_radiogroup);

    }

    public RadioGroupPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_radiogroup);
        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private int checkTag;


    @Override
    public View getView(View convertView, ViewGroup parent) {
        View parentView = super.getView(convertView, parent);
        // Reloading before the switch makes a rebuilt view show the stored value even if it was
        // changed elsewhere.
        initCheck();

        RadioButton vvid = (RadioButton) parentView.findViewById(R.id.preference_radiobutton_vivid);
        mRadioButtonStandard = (RadioButton) parentView.findViewById(R.id.preference_radiobutton_standard);
        mRaidoButtonGentle = (RadioButton) parentView.findViewById(R.id.preference_radiobutton_gentle);

        mRaidoButtonGentle.setVisibility(App.IS_OLED ? View.VISIBLE : View.GONE);


        mRadioButtonStandard.setOnClickListener(this);
        vvid.setOnClickListener(this);
        mRaidoButtonGentle.setOnClickListener(this);

        initRadioButtonEnableStatus();

        // A stored value outside 0 to 2 leaves no button checked.
        switch (checkTag) {
            case 0:
                mRadioButtonStandard.setChecked(true);
                break;
            case 1:
                vvid.setChecked(true);
                break;
            case 2:
                mRaidoButtonGentle.setChecked(true);
                break;

        }
        return parentView;
    }

    public void onMultimediaEnhanceSpValueChange() {
        initRadioButtonEnableStatus();
    }

    private void initRadioButtonEnableStatus() {
        boolean multimediaOpen = IrisEnhanceActivity.getMultimediaEnhancementSpValue(sp);
        // The buttons exist only after getView has run, so an earlier call skips the update.
        if (mRadioButtonStandard != null && mRaidoButtonGentle != null) {
            mRadioButtonStandard.setEnabled(!multimediaOpen);
            mRaidoButtonGentle.setEnabled(!multimediaOpen);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.preference_radiobutton_vivid:
                setChecked(1);
                break;
            case R.id.preference_radiobutton_standard:
                setChecked(0);
                break;
            case R.id.preference_radiobutton_gentle:
                setChecked(2);
                break;
        }

    }


    private void initCheck() {
        checkTag = getPreferenceManager().getSharedPreferences().getInt(getKey(), 1);
    }

    /**
     * Clicking the already-selected button does nothing. Otherwise the value is saved before
     * notifyChanged rebuilds the view and before the listener is told. The listener's return value
     * is ignored, so it cannot undo the change. For example, clicking vivid while standard is
     * stored saves 1.
     */
    private void setChecked(int checkTag) {
        boolean isChangedValue = this.checkTag != checkTag;
        if (isChangedValue) {
            this.checkTag = checkTag;
            getPreferenceManager().getSharedPreferences().edit().putInt(getKey(), checkTag).apply();
            notifyChanged();
            if (getOnPreferenceChangeListener() != null) {
                getOnPreferenceChangeListener().onPreferenceChange(this, checkTag);
            }

        }
    }

}
