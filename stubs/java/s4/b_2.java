package s4;

import android.content.Context;

/**
 * Stand-in for the native-library loader that comes with the xlog file logger ("marsxlog"): it loads
 * the library with System.loadLibrary, which fails on this JVM (the caller catches that).
 */
public class b_2 {
    public static void a(Context context, String library) {
        System.loadLibrary(library);
    }
}
