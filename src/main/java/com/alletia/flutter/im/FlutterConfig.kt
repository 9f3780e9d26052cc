package com.alletia.flutter.im

/**
 * How the SDK's Flutter part is delivered in this build: [enabled] Flutter is in use;
 * [ENABLE_SLICE_MODE] its .so files come from the game's OBB (or the APK's bundled OBB) instead of
 * the APK's lib dir; [USE_REMOTE_RES] its assets are downloaded. The host sets them before start.
 */
object FlutterConfig {
    @JvmField
    var enabled = true

    @JvmField
    var ENABLE_SLICE_MODE = false

    @JvmField
    var USE_REMOTE_RES = false

    /** The .so files are loaded from the extracted dir, so they are checked before launch. */
    val dynamicSoEnabled: Boolean get() = ENABLE_SLICE_MODE
}
