package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.GameKey;

/**
 * Names the OPPO-protocol bridges (OPPO, COSA, Samsung, Xiaomi) give game keys in JSON. These
 * vendors take every key by its number, so no key is renamed.
 */
public enum OppoKeyMapping {
    ;

    public final GameKey gameKey;
    public final String keyName;

    OppoKeyMapping(GameKey gameKey, String keyName) {
        this.gameKey = gameKey;
        this.keyName = keyName;
    }
}
