package com.alletia.meemo.plugins.video_processer.compress.bean

/**
 * When and how far videos are compressed: the longest edge, frame rate and bits per pixel per
 * frame of the output, the smallest file (MB) and excess rate worth compressing, and the devices
 * that may do it (CPU frequency in MHz).
 */
class VideoCompresserPolicy {
    var maxWH: Int = 0
    var frameRate: Int = 0
    var dataRatePerPix: Double = 0.0
    var fileSize: Long = 0
    var minRate: Double = 0.0
    var deviceRequire = DeviceRequire()

    class DeviceRequire {
        var minWH: Int = 0
        var sdkVer: Int = 0
        var cpu: List<Cpu> = emptyList()
    }

    class Cpu {
        var cpuNum: Int = 0
        var cpuFreq: Double = 0.0
    }

    override fun toString() = "VideoCompresserPolicy(maxWH=$maxWH, frameRate=$frameRate, dataRatePerPix=$dataRatePerPix, fileSize=$fileSize, minRate=$minRate)"
}
