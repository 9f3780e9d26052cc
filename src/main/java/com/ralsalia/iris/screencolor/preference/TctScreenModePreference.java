/*
 * Provides a preference whose layout holds a color-temperature slider and a text control that
 * resets it to the default. Slider positions are turned into a CCT by a two-segment linear map and
 * sent through the CmdFactory command interface as the value changes. The CCT is persisted under
 * manual_screen_color only when dragging stops or the default is tapped. The thumb tint follows
 * progress along a two-color gradient. The enabled state is gated by the adaptive_light,
 * vivid-mode and reading_mode_always_enable preferences, both in setEnabled and in a listener
 * registered in the constructor, and onDetached must be called to remove that listener.
 */
package com.ralsalia.iris.screencolor.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralsalia.iris.App;
import com.ralsalia.iris.IrisEnhanceActivity;
import com.ralsalia.iris.screencolor.utils.LinearGradientUtil;
import com.ralsalia.iris.screencolor.utils.TctScreenModeUtil;
import com.ralsalia.iris.util.CmdFactory;
import com.ralsalia.iris.util.CmdInterface;
import com.ralsalia.iris.util.IrisCmdUtil;
import com.vng.pubgmobile.R;

public class TctScreenModePreference extends Preference implements SharedPreferences.OnSharedPreferenceChangeListener {
    private SeekBar mSeekBar;
    private TextView mCheckDefaultText;
    private TctScreenModeUtil mTctSceenModeUtil;
    private CmdInterface cmdUtil;
    private LinearGradientUtil mLinearGradientUtil;
    private SharedPreferences sp;
    /**
     * -1 means the slider has not moved since construction. After a move, later binds restore this
     * position instead of re-reading the stored CCT, so an unsaved position survives a rebind.
     */
    private int saveProgress = -1;
    private Context mContext;

    public TctScreenModePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        cmdUtil = CmdFactory.getCMDer();
        setLayoutResource(R.layout.preference_tct_screen_mode);
        mTctSceenModeUtil = new TctScreenModeUtil(context);
        // These are the gradient endpoints for the thumb tint: progress 0 gets the first color and
        // 130 the second.
        mLinearGradientUtil = new LinearGradientUtil(0xFFD8393A, 0xFF4C72BF);
        sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        sp.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d(
                "TctColorModePreference",
                "onSharedPreferenceChanged() called with: sharedPreferences = [" + sharedPreferences
                        + "], key = [" + key + "]");
        if ("adaptive_light".equals(key)) {
            boolean adaptiveLight = sharedPreferences.getBoolean(key, true);
            boolean isVivid = IrisEnhanceActivity.isViVidMode(sharedPreferences);
            boolean isReadingModeAlwaysON = sharedPreferences.getBoolean("reading_mode_always_enable", false);
            // The computed value goes through the overridden setEnabled, which can keep it or
            // force it to false but never turn it on against its own gate.
            setEnabled(!adaptiveLight && isVivid && !isReadingModeAlwaysON);
        }
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        View view = super.getView(convertView, parent);
        // Views are looked up and rewired on every bind, so mSeekBar always refers to the most
        // recently bound slider.
        createColorConfiguration(view);
        return view;
    }

    private void createColorConfiguration(View view) {
        mSeekBar = (SeekBar) view.findViewById(R.id.color_seekbar);
        mCheckDefaultText = (TextView) view.findViewById(R.id.text_default);
        mCheckDefaultText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the default text pushes the default CCT right away and stores it. It
                // then centers the slider at 65, which maps back to DEFAULT_VIVID_CCT.
                cmdUtil.setManualScreenColor(IrisCmdUtil.DEFAULT_VIVID_CCT);
                sp.edit().putInt("manual_screen_color", IrisCmdUtil.DEFAULT_VIVID_CCT).apply();
                mSeekBar.setProgress(130 / 2);

            }
        });
        // The max must be set before setProgress, or positions above SeekBar's default max of 100
        // would be clamped.
        mSeekBar.setMax(130);
        if (saveProgress == -1) {
            int defaultColor = sp.getInt("manual_screen_color", IrisCmdUtil.DEFAULT_VIVID_CCT);
            // The float result is truncated by the cast, so 64.9 becomes 64.
            mSeekBar.setProgress((int) getProgressFromCCT(defaultColor));
        } else {
            mSeekBar.setProgress(saveProgress);
        }
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                saveProgress = progress;
                // This runs for programmatic setProgress as well as for drags, so the CCT is sent
                // on every step. Nothing is saved until onStopTrackingTouch.
                cmdUtil.setManualScreenColor((int) getCCTFromProgress(progress));
                int color = mLinearGradientUtil.getColor((float) (progress / 130.0));
                seekBar.getThumb().setTint(color);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                sp.edit().putBoolean("use_default_color", false).apply();
                Log.d("TctColorModePreference",
                        "onStartTrackingTouch() called with: seekBar = [" + seekBar + "]");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sp.edit().putInt("manual_screen_color", (int) getCCTFromProgress(seekBar.getProgress())).apply();
            }
        });
        // A disabled slider gets the disabled thumb drawable and a fixed grey tint on both thumb
        // and track. An enabled one takes its tint from the gradient at progress/130.
        mSeekBar.setThumb(mContext.getDrawable(isEnabled() ? R.drawable.ic_seek_bar_btn : R.drawable.ic_seek_bar_btn_disable));
        mSeekBar.getThumb().setTint(isEnabled() ? mLinearGradientUtil.getColor((float) (mSeekBar.getProgress() / 130.0)) : 0xFFE2E2E2);
        mSeekBar.setProgressDrawable(getContext().getDrawable(R.drawable.ic_seek_bar_enable));
        if (!isEnabled()) {
            mSeekBar.getProgressDrawable().setTint(0xFFE2E2E2);
        }
    }

    public void onDetached() {
        Log.v("TctColorModePreference", "onDetached");
        mTctSceenModeUtil.releaseColorManager();
        sp.unregisterOnSharedPreferenceChangeListener(this);
    }

    // progress 0..130 maps to 4500..11000, with the default CCT at the midpoint
    private float getCCTFromProgress(int progress) {
        // Float arithmetic keeps fractional steps, since (progress - 65) is cast to float before
        // the multiply. Progress 130 gives DEFAULT + 65*(11000-DEFAULT)/65 = 11000, and progress 0
        // gives DEFAULT - 65*(DEFAULT-4500)/65 = 4500.
        if (progress > 130 / 2) {
            return IrisCmdUtil.DEFAULT_VIVID_CCT + (float) (progress - 130 / 2) * (11000 - IrisCmdUtil.DEFAULT_VIVID_CCT) / (130 / 2);
        } else {
            return IrisCmdUtil.DEFAULT_VIVID_CCT - (float) (130 / 2 - progress) * (IrisCmdUtil.DEFAULT_VIVID_CCT - 4500) / (130 / 2);
        }
    }

    private float getProgressFromCCT(int cct) {
        // This is the inverse map: (cct-DEFAULT)*6500/(11000-DEFAULT)/100 equals
        // (cct-DEFAULT)*65/(11000-DEFAULT). So 11000 gives 130, 4500 gives 0 and DEFAULT gives 65.
        if (cct >= IrisCmdUtil.DEFAULT_VIVID_CCT) {
            return (130 / 2) + ((cct - IrisCmdUtil.DEFAULT_VIVID_CCT) * (130 * 50.0f) / (11000 - IrisCmdUtil.DEFAULT_VIVID_CCT)) / 100.0f;
        } else {
            return (130 / 2) - ((IrisCmdUtil.DEFAULT_VIVID_CCT - cct) * (130 * 50.0f) / (IrisCmdUtil.DEFAULT_VIVID_CCT - 4500)) / 100.0f;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        boolean adaptiveLight = sp.getBoolean("adaptive_light", true);
        boolean isVivid = IrisEnhanceActivity.isViVidMode(sp);
        boolean isReadingModeAlwaysON = sp.getBoolean("reading_mode_always_enable", false);
        // Off Qualcomm, adaptive_light is left out of the gate and only vivid mode and reading
        // mode count.
        boolean isEnabled = App.isQualcom ? !adaptiveLight && isVivid && !isReadingModeAlwaysON : isVivid && !isReadingModeAlwaysON;
        // The caller's value is honored only when the gate passes; otherwise the preference is
        // forced off. For example, on Qualcomm with adaptive_light true the slider is disabled
        // whatever argument is given.
        if (isEnabled) {
            super.setEnabled(enabled);
            if(App.isDebug) Log.d("TctColorModePreference", "setenable" + enabled);
            // mSeekBar is null until the first bind. Before that, createColorConfiguration applies
            // the visuals when the view is created.
            if (mSeekBar != null) {
                mSeekBar.setEnabled(enabled);
                mSeekBar.setActivated(enabled);
                // isEnabled() already reflects super.setEnabled(enabled), so the thumb drawable
                // and tint match the requested state.
                mSeekBar.setThumb(mContext.getDrawable(isEnabled() ? R.drawable.ic_seek_bar_btn : R.drawable.ic_seek_bar_btn_disable));
                mSeekBar.getThumb().setTint(isEnabled() ? mLinearGradientUtil.getColor((float) (mSeekBar.getProgress() / 130.0)) : 0xFFE2E2E2);
            }
        } else {
            super.setEnabled(false);
        }
    }
}
