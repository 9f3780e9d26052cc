package com.alletia.meemo.appwidget

/** Kinds of the SDK's home-screen widgets. */
object WidgetCommonType {
    /** Widgets the game can ask to install; the ordinal is the widget type the game sends. */
    enum class WidgetType { TYPE_FRIEND, TYPE_FRIEND_SMALL, TYPE_ACTIVITY, TYPE_COMMERCIAL, TYPE_PK }

    /** Widgets by the data they show, for refreshes and request times. */
    enum class WidgetInternalType { TYPE_ACTIVITY, TYPE_COMMERCIAL, TYPE_FRIEND, TYPE_PK }
}

typealias WidgetType = WidgetCommonType.WidgetType
