// Stand-in for Google Play Games Services v2's PlayGamesSdk (see PlayGames).
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    static boolean initialized;

    public static void initialize(Context context) {
        initialized = true;
    }
}
