package com.alletia.meemo.plugins.video_processer.compress

/** The device facts the compress policy is checked against (max CPU frequency in Hz, screen in px). */
class DeviceBaseInfo {
    var cpuNum: Int = 0
    var maxFreq: Long = 0
    var sdkVer: Int = 0
    var width: Int = 0
    var height: Int = 0

    override fun toString() = "DeviceBaseInfo(cpuNum=$cpuNum, maxFreq=$maxFreq, sdkVer=$sdkVer, ${width}x$height)"
}
