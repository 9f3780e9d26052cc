/*
 * A preference that shows a demo image, on or off, matching the stored multimedia_enhancement
 * value. It listens to the default preferences to swap the image when that key changes. When the
 * preference is disabled, devices with the Qualcomm flag show a notice text. On other devices a
 * night-mode toast appears one second later.
 */
package com.ralsalia.iris;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vng.pubgmobile.R;

public class TctTrueVisionImagePreference extends Preference implements SharedPreferences.OnSharedPreferenceChangeListener {
    public TctTrueVisionImagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.iris_demo_image);
    }

    private ImageView ivDemo;
    private SharedPreferences sharedPreferences;
    private TextView tvNotice;

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        tvNotice = (TextView) view.findViewById(R.id.tv_notice_sddddd);
        ivDemo = (ImageView) view.findViewById(R.id.iv_demo_img);
        // On Qualcomm-flagged devices the notice appears only while the preference is disabled.
        // Elsewhere it stays hidden and setEnabled shows a toast instead.
        if(App.isQualcom){
            tvNotice.setVisibility(!isEnabled()?View.VISIBLE:View.GONE);
        }else {
            tvNotice.setVisibility(View.GONE);
        }

        // The listener is registered on every bind, and onDetached removes it.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        initDemoImage(sharedPreferences);
    }


    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (App.isQualcom){
            // tvNotice is null until the first onBindView, so an earlier setEnabled changes only
            // the enabled state.
            if (tvNotice != null) {
                tvNotice.setVisibility(enabled ? View.GONE : View.VISIBLE);
            }
        } else {
            if (!enabled) {
                onCheckEyeComfortToast();
            }
        }
    }



    public void onDetached() {
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("multimedia_enhancement".equals(key)) {
            initDemoImage(sharedPreferences);
        }

    }

    private void initDemoImage(SharedPreferences sharedPreferences) {
        boolean multimediaOpen = IrisEnhanceActivity.getMultimediaEnhancementSpValue(sharedPreferences);
        onMultimediaEnhancementStatusChange(multimediaOpen);
    }

    /**
     * Uses ivDemo, which is set in onBindView, so this must be called only after the view is
     * bound.
     */
    public void onMultimediaEnhancementStatusChange(boolean multimediaOpen) {
        ivDemo.setImageResource(multimediaOpen ? R.drawable.picture_mode_show_on : R.drawable.picture_mode_show_off);
    }

    private void onCheckEyeComfortToast() {
        // The handler posts to the calling thread's looper, and the toast shows 1000 ms later.
        new Handler().postDelayed(() -> {
            Toast.makeText(getContext(), R.string.iris_night_mode_notice, Toast.LENGTH_SHORT).show();
        }, 1000);
    }

}
