package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.GameKey;

/**
 * Names the vivo bridges give game keys in JSON. This build has no vivo bridge, so no key is
 * renamed.
 */
public enum VivoKeyMapping {
    ;

    public final GameKey gameKey;
    public final String keyName;

    VivoKeyMapping(GameKey gameKey, String keyName) {
        this.gameKey = gameKey;
        this.keyName = keyName;
    }
}
