package com.alletia.meemo.appwidget.dynamic

/** Where dynamic-widget Lua modules live, in the assets and in a downloaded patch alike. */
object WidgetPatchConfig {
    /** Folder that a module path's leading "lua/" stands for. */
    const val LUA_PATH = "widget_lua"
}
