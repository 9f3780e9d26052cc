package com.alletia.flutter.engine

/** Progress and outcome of one [AssetsLoader.load]; override what you need. */
open class LoadAssetsCallback {
    open fun onLoaded(status: Int, localAssetsPath: String?, assetsInfo: AssetsInfo?) {}
}
