package i8

import android.content.Context
import java.io.File

/** Files the widgets keep in the app's files dir. */
object FileHelper {
    fun getLocalFilePath(context: Context, name: String): String = File(File(context.filesDir, "widget"), name).absolutePath
}
