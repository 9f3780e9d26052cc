package com.ellaza.ads.service.strategy.model;

/**
 * A served ad, with the request it answers.
 */
public class AdResponse {

    private final AdRequest adRequest;

    public AdResponse(AdRequest adRequest) {
        this.adRequest = adRequest;
    }

    public AdRequest getAdRequest() {
        return adRequest;
    }
}
