package com.alletia.flutter.im

/**
 * Build switches of the community SDK in this game.
 */
object FlutterConfig {
    /** The SDK runs at all in this build. */
    const val enabled = true

    /**
     * Flutter resources (flutter_assets, snapshots) come with the app; a remote package from
     * ConchDownloader is used only when this is on.
     */
    const val USE_REMOTE_RES = false

    /** The Flutter .so files (libapp.so, libflutter.so …) come from the game's OBB, not the APK. */
    const val dynamicSoEnabled = true

    /** The engine runs the AOT library extracted from the OBB (slice mode). */
    const val ENABLE_SLICE_MODE = true
}
