/*
 * Resolves a Lua module name to a file under scriptDir, mapping the path the same way as the asset
 * loader, and compiles it with the given globals. It checks that the file exists first, so a
 * missing file and a failed read or compile are logged and returned as different message strings
 * instead of throwing.
 */
package com.alletia.meemo.appwidget.dynamic

import com.alletia.common.log.TLog
import org.luaj.vm2.Globals
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.TwoArgFunction
import java.io.File
import java.io.FileInputStream

/**
 * 从下载目录加载 Lua（按 useBytecode 选择 .luac 或 .lua）
 */
class DownloadedLuaLoader(
    private val scriptDir: File,
    private var globals: Globals,
    private val useBytecode: Boolean
) : TwoArgFunction() {

    override fun call(modname: LuaValue, env: LuaValue): LuaValue {
        val name = modname.checkjstring()
        val ext = if (useBytecode) ".luac" else ".lua"
        var path = name.replace('.', '/') + ext
        // 路径映射 "lua/" -> WidgetPatchConfig.LUA_PATH
        if (path.contains("lua/")) {
            path = WidgetPatchConfig.LUA_PATH + "/" + path.removePrefix("lua/")
        }
        
        val file = File(scriptDir, path)
        if (!file.exists()) {
            TLog.d("SdcardLoader", "file not found in downloaded dir: $path")
            return LuaValue.valueOf("\n\tno downloaded file: $path")
        }
        
        return try {
            val inputStream = FileInputStream(file)
            TLog.d("SdcardLoader", "load downloaded file: $path")
            // The env argument is ignored: the chunk's environment is always the globals this
            // loader was built with.
            globals.load(inputStream, "@$path", "bt", globals)
        } catch (e: Exception) {
            TLog.d("SdcardLoader", "failed to load downloaded file: $path, error: ${e.message}")
            LuaValue.valueOf("\n\tfailed to load downloaded file: $path")
        }
    }
}
