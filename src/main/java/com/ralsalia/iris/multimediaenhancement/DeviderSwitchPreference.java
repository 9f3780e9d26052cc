/*
 * A switch preference that adds a second tap target: after each bind it looks for the rel_widget
 * view in the row and routes taps on it to an optional title-click listener. The switch behaviour
 * itself comes unchanged from DisEnableCloseSwitchPreference.
 */
package com.ralsalia.iris.multimediaenhancement;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ralsalia.iris.DisEnableCloseSwitchPreference;
import com.vng.pubgmobile.R;

public class DeviderSwitchPreference extends DisEnableCloseSwitchPreference {
    private onTitleClickListener titleClickListener;
    public void setTitleClickListener(onTitleClickListener titleClickListener) {
        this.titleClickListener = titleClickListener;
    }

    public DeviderSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public DeviderSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DeviderSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DeviderSwitchPreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The lookup runs on every bind because rows can be rebound to new views. If the layout
        // has no rel_widget, no handler is attached and taps there do nothing extra.
        View rel_widget = view.findViewById(R.id.rel_widget);
        if (rel_widget!=null){
            rel_widget.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at tap time, so setting it after binding still takes
                    // effect.
                    if (titleClickListener!=null){
                        titleClickListener.onTitleClick();
                    }
                }
            });
        }
    }
    /**
     * Callback for taps on the rel_widget area of the row.
     */
    public interface onTitleClickListener{
         void onTitleClick();
    }
}
