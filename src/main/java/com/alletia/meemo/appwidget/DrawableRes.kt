package com.alletia.meemo.appwidget

/** Drawable resources of the widgets. */
object DrawableRes {
    val cellNormal = R.drawable.meemo_cell_normal
    val cellSelected = R.drawable.meemo_cell_selected
    val countBadgeAlt = R.drawable.meemo_count_badge_alt
    val countBadgeDefault = R.drawable.meemo_count_badge_default
    val countdownIcon = R.drawable.meemo_countdown_icon
    val countdownIconHighlight = R.drawable.meemo_countdown_icon_highlight
    val defaultAvatar = R.drawable.meemo_default_avatar
    val defaultCalendarBg = R.drawable.meemo_default_calendar_bg
    val defaultCover = R.drawable.meemo_default_cover
    val endingStyle = R.drawable.meemo_ending_style
    val flagNormal = R.drawable.meemo_flag_normal
    val flagWin = R.drawable.meemo_flag_win
    val headerBgDefault0 = R.drawable.meemo_header_bg_default0
    val headerBgDefault1 = R.drawable.meemo_header_bg_default1
    val headerBgDefault2 = R.drawable.meemo_header_bg_default2
    val newStyle = R.drawable.meemo_new_style
    val otherStyle = R.drawable.meemo_other_style
    val pkIconCp = R.drawable.meemo_pk_icon_cp
    val pkIconPopularity = R.drawable.meemo_pk_icon_popularity
    val pkLoseBadge = R.drawable.meemo_pk_lose_badge
    val pkMatchingIcon = R.drawable.meemo_pk_matching_icon
    val pkPreparingIcon = R.drawable.meemo_pk_preparing_icon
    val pkWinBadge = R.drawable.meemo_pk_win_badge
    val prepareStatus = R.drawable.meemo_prepare_status
    val refreshLoading = R.drawable.meemo_refresh_loading
    val refreshLoadingDark = R.drawable.meemo_refresh_loading_dark
    val refreshNormal = R.drawable.meemo_refresh_normal
    val refreshNormalDark = R.drawable.meemo_refresh_normal_dark
    val signUpStatus = R.drawable.meemo_sign_up_status
    val subtitleIconDefault = R.drawable.meemo_subtitle_icon_default
    val tabIcon0 = R.drawable.meemo_tab_icon0
    val tabIcon0Selected = R.drawable.meemo_tab_icon0_selected
    val tabIcon1 = R.drawable.meemo_tab_icon1
    val tabIcon1Selected = R.drawable.meemo_tab_icon1_selected
    val tabIcon2 = R.drawable.meemo_tab_icon2
    val tabIcon2Selected = R.drawable.meemo_tab_icon2_selected
    val titleIconNormal = R.drawable.meemo_title_icon_normal
    val titleIconStarted = R.drawable.meemo_title_icon_started
}
