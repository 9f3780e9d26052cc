package app.pip

import android.content.Context
import pip.player.BasePipController

/**
 * Shows one picture-in-picture player at a time; the media source (1, 2 or 3) picks the player
 * controller.
 */
class PipManager private constructor(private val context: Context) {
    private var controller: BasePipController? = null

    fun showPip(
        playUrl: String?,
        feedId: String?,
        mediaSource: Int?,
        isMute: Boolean,
        hardwareAcceleration: Boolean?,
        args: Map<String?, Any>
    ) {
        dismissPip()
        val c = BasePipController.createController(context, mediaSource ?: 0) ?: return
        controller = c
        c.showPipVideo(playUrl ?: "", null, true, hardwareAcceleration, args)
    }

    fun dismissPip() {
        controller?.removePipVideo()
        controller = null
    }

    companion object {
        @Volatile
        private var instance: PipManager? = null

        fun getInstance(context: Context): PipManager =
            instance ?: synchronized(this) { instance ?: PipManager(context.applicationContext ?: context).also { instance = it } }
    }
}
