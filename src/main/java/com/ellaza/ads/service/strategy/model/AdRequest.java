package com.ellaza.ads.service.strategy.model;

import com.ellaza.ads.common.AdType;

/**
 * The request an ad was served for: its kind and its ad unit (code) id.
 */
public class AdRequest {

    private final AdType adType;
    private final String codeId;

    public AdRequest(AdType adType, String codeId) {
        this.adType = adType;
        this.codeId = codeId;
    }

    public AdType getAdType() {
        return adType;
    }

    public String getCodeId() {
        return codeId;
    }
}
