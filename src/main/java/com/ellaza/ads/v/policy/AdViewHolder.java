package com.ellaza.ads.v.policy;

import android.view.View;

/**
 * The views of a shown ad: the ad itself and its close button, which may be null.
 */
public class AdViewHolder {

    private final View view;
    private final View closeView;

    public AdViewHolder(View view, View closeView) {
        this.view = view;
        this.closeView = closeView;
    }

    public View getView() {
        return view;
    }

    public View getCloseView() {
        return closeView;
    }
}
