package app.assets

import java.io.File

/**
 * Adds a folder to the native library path of an app class loader (its DexPathList), so
 * System.loadLibrary finds the .so files extracted there.
 */
object DexInjector {
    fun inject(classLoader: ClassLoader, soDir: File) {
        var type: Class<*>? = classLoader.javaClass
        while (type != null && type.declaredFields.none { it.name == "pathList" }) type = type.superclass
        val field = (type ?: throw NoSuchFieldException("pathList in ${classLoader.javaClass}")).getDeclaredField("pathList")
        field.isAccessible = true
        val pathList = field.get(classLoader)!!
        val add = pathList.javaClass.getDeclaredMethod("addNativePath", Collection::class.java)
        add.isAccessible = true
        add.invoke(pathList, listOf(soDir.absolutePath))
    }
}
