package com.evrivel.ue4;

import android.content.Context;

import java.io.File;

import app.assets.DexInjector;

/**
 * Stand-in for the game engine's (UE4 host) native-library helper, which adds a directory to the
 * game's class-loader search path: here it does that through the SDK's DexInjector.
 */
public class LibraryLoaderHelper {
    public static void installNativeLibraryAB(Context context, String nativeLibraryDir) {
        DexInjector.INSTANCE.inject(context.getClassLoader(), new File(nativeLibraryDir));
    }
}
