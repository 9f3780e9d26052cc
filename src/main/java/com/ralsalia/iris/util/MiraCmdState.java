/*
 * Extends BaseCmdState with two plain boolean flags, content-adaptive and ultra-dimming, each with
 * a getter and a setter and no other logic; both start false as Java field defaults.
 */
package com.ralsalia.iris.util;

public class MiraCmdState extends BaseCmdState {
    private boolean isOnContentAdaptive;
    private boolean isOnUltraDimming;

    public boolean isOnContentAdaptive() {
        return isOnContentAdaptive;
    }

    public void setOnContentAdaptive(boolean onContentAdaptive) {
        isOnContentAdaptive = onContentAdaptive;
    }

    public boolean isOnUltraDimming() {
        return isOnUltraDimming;
    }

    public void setOnUltraDimming(boolean onUltraDimming) {
        isOnUltraDimming = onUltraDimming;
    }
}
