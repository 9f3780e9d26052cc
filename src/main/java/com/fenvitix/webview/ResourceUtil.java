/*
 * Maps drawable and string names to resource ids in the context's own package. Both return 0 for a
 * null context or for a name that getIdentifier cannot find.
 */
package com.fenvitix.webview;

import android.content.Context;

public class ResourceUtil {

    public static int getDrawableId(Context context, String resourceName) {
        if (context == null) return 0;
        return context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
    }

    public static int getStringId(Context context, String resourceName) {
        if (context == null) return 0;
        return context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
    }
}
