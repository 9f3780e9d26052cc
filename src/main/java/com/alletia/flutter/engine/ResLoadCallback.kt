package com.alletia.flutter.engine

/** Told once the Flutter resources are ready (status 0) or failed to load. */
interface ResLoadCallback {
    fun onLoaded(status: Int, localAssetsPath: String?, assetsInfo: AssetsInfo?)
}
