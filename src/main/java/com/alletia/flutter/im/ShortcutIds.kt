package com.alletia.flutter.im

/** Resources of the club's pinned home-screen shortcut. */
object ShortcutIds {
    /** The shortcut's icon. */
    val SHORTCUT_ICON = R.drawable.club_shortcut_icon
}
