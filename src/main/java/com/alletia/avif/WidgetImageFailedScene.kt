package com.alletia.avif

/** Where a widget image that failed to load was meant to show; logged with the failure. */
enum class WidgetImageFailedScene {
    NOT_SET,
    CALENDAR_BG,
    COMMERCIAL_ICON,
    COMMERCIAL_BG,
    COMMERCIAL_LIST,
    PK_AVATAR,
    PK_GIFT,
}
