package nativelib

import android.content.Context
import java.io.File

/** Loads a native library by name, from the system paths or else the app's native library dir. */
object SoLoader {
    fun loadLibrary(context: Context, name: String) {
        try {
            System.loadLibrary(name)
        } catch (e: UnsatisfiedLinkError) {
            val dir: String? = context.applicationInfo.nativeLibraryDir
            val file = File(dir ?: throw e, "lib$name.so")
            if (!file.exists()) throw e
            System.load(file.absolutePath)
        }
    }
}
