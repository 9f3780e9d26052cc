package app.assets

import java.io.File

/**
 * Adds a directory to the native-library search path of an Android class loader (its DexPathList),
 * so System.loadLibrary finds the .so files there. Throws when the loader is not a BaseDexClassLoader.
 */
object DexInjector {
    fun inject(classLoader: ClassLoader, soDir: File) {
        val pathList = findField(classLoader.javaClass, "pathList").get(classLoader)!!
        @Suppress("UNCHECKED_CAST")
        val dirs = findField(pathList.javaClass, "nativeLibraryDirectories").get(pathList) as MutableList<File>
        if (dirs.none { it == soDir }) dirs.add(0, soDir)
        val system = findField(pathList.javaClass, "systemNativeLibraryDirectories").get(pathList) as List<*>
        val all = ArrayList<File>(dirs)
        system.forEach { all.add(it as File) }
        val make = pathList.javaClass.getDeclaredMethod("makePathElements", List::class.java).apply { isAccessible = true }
        findField(pathList.javaClass, "nativeLibraryPathElements").set(pathList, make.invoke(null, all))
    }

    private fun findField(start: Class<*>, name: String): java.lang.reflect.Field {
        var c: Class<*>? = start
        while (c != null) {
            try {
                return c.getDeclaredField(name).apply { isAccessible = true }
            } catch (e: NoSuchFieldException) {
                c = c.superclass
            }
        }
        throw NoSuchFieldException(name)
    }
}
