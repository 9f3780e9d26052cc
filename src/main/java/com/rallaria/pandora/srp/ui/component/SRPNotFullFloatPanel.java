package com.rallaria.pandora.srp.ui.component;

import android.content.Context;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * A FloatPanel window only as large as its content; touches outside it go to the game.
 */
public class SRPNotFullFloatPanel extends FloatPanel {
    public SRPNotFullFloatPanel(Context context) {
        super(context);
        WindowManager.LayoutParams params = getAttributes();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        fixAndroidPDisplayCutout();
    }
}
