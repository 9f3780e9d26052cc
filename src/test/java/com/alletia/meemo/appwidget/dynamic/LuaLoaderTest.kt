package com.alletia.meemo.appwidget.dynamic

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.jse.JsePlatform
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LuaLoaderTest {
    @Test
    fun requireFindsDownloadedModulesUnderThePatchPath() {
        val app = RuntimeEnvironment.getApplication()
        val dir = File(app.filesDir, "patch")
        File(dir, "${WidgetPatchConfig.LUA_PATH}/widget/main.lua").apply { parentFile!!.mkdirs() }
            .writeText("local M = {}\nfunction M.title(n) return 'Friends ' .. n end\nreturn M")
        val globals = JsePlatform.standardGlobals()
        val searchers = globals.get("package").get("searchers").checktable()
        searchers.insert(1, AssetLuaLoader(app, globals, false))
        searchers.insert(2, DownloadedLuaLoader(dir, globals, false))

        val module = globals.load("return require('lua.widget.main')").call()
        assertEquals("Friends 3", module.get("title").call(LuaValue.valueOf(3)).tojstring())
        val missing = AssetLuaLoader(app, globals, false).call(LuaValue.valueOf("lua.none"), globals)
        assertTrue(missing.tojstring().contains("no asset file: ${WidgetPatchConfig.LUA_PATH}/none.lua"))
    }
}
