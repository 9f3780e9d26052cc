/*
 * Finds a Lua module in the app's assets by name and compiles it with the given globals, returning
 * the chunk or, on any failure, a message string.
 */
package com.alletia.meemo.appwidget.dynamic

import android.content.Context
import com.alletia.common.log.TLog
import org.luaj.vm2.Globals
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.TwoArgFunction

/**
 * 从 assets 目录加载 Lua（按 useBytecode 选择 .luac 或 .lua）
 * 每次从 assets 直接读取
 * 路径映射 "lua/" -> WidgetPatchConfig.LUA_PATH
 */
class AssetLuaLoader(
    private val appContext: Context,
    private var globals: Globals,
    private val useBytecode: Boolean
) : TwoArgFunction() {

    override fun call(modname: LuaValue, env: LuaValue): LuaValue {
        val name = modname.checkjstring()
        val ext = if (useBytecode) ".luac" else ".lua"
        // Dots become slashes before the extension is added: with useBytecode, "lua.widget.main"
        // gives "lua/widget/main.luac", which the mapping below turns into LUA_PATH +
        // "/widget/main.luac".
        var path = name.replace('.', '/') + ext
        // 路径映射 "lua/" -> WidgetPatchConfig.LUA_PATH
        if (path.contains("lua/")) {
            path = WidgetPatchConfig.LUA_PATH + "/" + path.removePrefix("lua/")
        }
        return try {
            val inputStream = appContext.assets.open(path)
            TLog.d("AssetsLoader", "load asset file: $path  globals: $globals")
            // The "@" prefix marks the chunk name as a file name in Lua error messages, and mode
            // "bt" accepts either binary or text chunks.
            globals.load(inputStream, "@$path", "bt", globals)
        } catch (e: Exception) {
            TLog.d("AssetsLoader", "no asset file: $path")
            LuaValue.valueOf("\n\tno asset file: $path")
        }
    }
}
