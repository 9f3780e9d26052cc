package app.widget

import android.content.Context
import android.content.Intent
import java.io.File

/**
 * Files of the lobby's pre-handle (the Flutter background service started there): the folder is
 * emptied on each lobby entry, and the entry's intent is kept in it as a URI.
 */
object FileOps {
    private var dir: File? = null

    fun cleanPreHandle(context: Context) {
        val folder = File(context.filesDir, "pre_handle")
        folder.deleteRecursively()
        folder.mkdirs()
        dir = folder
    }

    fun saveIntent(intent: Intent) {
        val folder = dir ?: return
        File(folder, "intent").writeText(intent.toUri(Intent.URI_INTENT_SCHEME))
    }
}
