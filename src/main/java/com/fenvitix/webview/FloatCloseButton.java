/*
 * An image button floated over a parent view, showing a drawable found by name. It tries a
 * preferred name first and falls back to a second name. If neither exists, it hides itself and
 * stays unavailable. Clicks go to the Callback given at construction. addToRoot attaches the
 * button at the bottom-end corner only when a drawable was found.
 */
package com.fenvitix.webview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.fenvitix.foundation.INTLLog;

public class FloatCloseButton extends ImageButton {

    private static final String TAG = "FloatCloseButton";
    private static final String RES_NAME_PREFERRED = "js_float_close";
    private static final String RES_NAME_FALLBACK = "intl_webview_btn_close";
    private static final int MARGIN_DP = 20;

    public interface Callback {
        void onClick();
    }

    private final Callback mCallback;
    private final boolean mAvailable;

    public FloatCloseButton(Context context, Callback callback) {
        super(context);
        mCallback = callback;

        int resId = context.getResources()
                .getIdentifier(RES_NAME_PREFERRED, "drawable", context.getPackageName());
        // getIdentifier returns 0 when no drawable of that name exists, so zero means the fallback
        // name is tried.
        if (resId == 0) {
            resId = context.getResources()
                    .getIdentifier(RES_NAME_FALLBACK, "drawable", context.getPackageName());
        }

        if (resId == 0) {
            INTLLog.w(TAG + " no drawable found for '" + RES_NAME_PREFERRED + "' or '" + RES_NAME_FALLBACK + "'"
                    + ", button will be hidden");
            setVisibility(View.GONE);
            mAvailable = false;
            return;
        }

        setImageResource(resId);
        // Makes the default button background fully transparent so only the icon shows.
        if (getBackground() != null) getBackground().setAlpha(0);
        setOnClickListener(v -> {
            if (mCallback != null) mCallback.onClick();
        });
        mAvailable = true;
    }

    public void addToRoot(ViewGroup root) {
        if (!mAvailable) return;

        // Converts the dp margin to pixels; for example, density 2.0 gives a 40-pixel margin from
        // the end and bottom edges.
        int marginPx = (int) (MARGIN_DP * getResources().getDisplayMetrics().density);

        int wrapContent = FrameLayout.LayoutParams.WRAP_CONTENT;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(wrapContent, wrapContent);
        params.gravity = Gravity.END | Gravity.BOTTOM;
        params.setMargins(0, 0, marginPx, marginPx);
        root.addView(this, params);
    }

    public boolean isAvailable() {
        return mAvailable;
    }
}
