package com.tencent.kk_image.region

import java.util.concurrent.Executors

/** Runs region decodes one after another on their own thread. */
internal object RegionDecodeRunner {
    private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "kk_image-decode").apply { isDaemon = true } }

    fun submit(task: BaseDecodeTask) {
        executor.execute(task)
    }
}
