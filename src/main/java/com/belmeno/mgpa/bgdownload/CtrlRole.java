package com.belmeno.mgpa.bgdownload;

/**
 * Who starts the downloads: the game (by calling start) or the SDK (as soon as new tasks arrive).
 */
public enum CtrlRole {
    GAME,
    SDK;

    /**
     * "game" (any case) is GAME; anything else is SDK.
     */
    public static CtrlRole toCtrlRole(String role) {
        return "game".equalsIgnoreCase(role) ? GAME : SDK;
    }
}
