package com.alletia.flutter.engine

/**
 * A loaded Flutter resource package: its folder and what it holds apart from the app
 * ([ExtObj] flags are 1 for on).
 */
class AssetsInfo(val localAssetsPath: String, val extObj: ExtObj?) {
    class ExtObj(val separateAssets: Int, val separateSo: Int, val dartVmLeakSwitch: Int)
}
