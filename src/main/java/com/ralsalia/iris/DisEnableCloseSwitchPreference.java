/*
 * Switch preference that normally behaves like SwitchPreference, with two changes. When its key is
 * "adaptive_light", it stays disabled unless IrisEnhanceActivity.isViVidMode reports true for the
 * stored preferences. Whenever it is disabled, its switch widget is shown off. Every constructor
 * loads the default SharedPreferences that setEnabled reads. While the row is disabled, onBindView
 * installs its own listener that ignores changes.
 */
package com.ralsalia.iris;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.Switch;

public class DisEnableCloseSwitchPreference extends SwitchPreference {

    /**
     * Loaded in each constructor, because setEnabled may be called as soon as the preference is
     * inflated.
     */
    private SharedPreferences sp;

    public DisEnableCloseSwitchPreference(Context context, AttributeSet attrs,
            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public DisEnableCloseSwitchPreference(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public DisEnableCloseSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public DisEnableCloseSwitchPreference(Context context) {
        super(context);
        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // A key is required here, since getKey() is dereferenced directly. Any key other than
        // "adaptive_light" gets the plain enable behavior.
        if (!getKey().equals("adaptive_light")) {

            super.setEnabled(enabled);
        } else {
            // Example: key "adaptive_light" with vivid mode off, then setEnabled(true), leaves the
            // preference disabled. With vivid mode on, the requested value is passed through.
            if (IrisEnhanceActivity.isViVidMode(sp)) {
                super.setEnabled(enabled);
            } else {
                super.setEnabled(false);
            }
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Enabled rows keep the binding done by SwitchPreference.
        if (isEnabled()) {
            return;
        }

        Log.d("DisEnableCloseSwitchPre",
                "onBindView() isEnabled called with: view = [" + view + "]");

        View checkableView = view
                .findViewById(android.R.id.switch_widget);
        // Only the widget is reset to off. The preference's stored checked value is not changed.
        if (checkableView != null && checkableView instanceof Checkable) {
            final boolean isSwitch = checkableView instanceof Switch;
            // The listener is removed first so that setChecked(false) on the view doesn't report a
            // change. It is then replaced by mListener rather than the one the superclass
            // installed.
            if (isSwitch) {
                ((Switch) checkableView).setOnCheckedChangeListener(null);
            }

            ((Checkable) checkableView).setChecked(false);
            if (isSwitch) {
                ((Switch) checkableView).setOnCheckedChangeListener(mListener);
            }
        }
    }

    /**
     * Built once per preference and reused on every bind of a disabled row.
     */
    private final DListener mListener = new DListener();

    private class DListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
            // Changes made while the preference is disabled are ignored.
            if (!isEnabled()) {
                return;
            }

            if (!callChangeListener(isChecked)) {
                // Listener didn't like it, change it back.
                // CompoundButton will make sure we don't recurse.
                buttonView.setChecked(!isChecked);
                return;
            }

            // Stores and applies the accepted value through SwitchPreference.setChecked.
            setChecked(isChecked);
        }
    }
}
