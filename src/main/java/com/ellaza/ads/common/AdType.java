package com.ellaza.ads.common;

/**
 * Kinds of ads.
 */
public enum AdType {
    BANNER,
    INTERSTITIAL,
    REWARD,
    FEED
}
