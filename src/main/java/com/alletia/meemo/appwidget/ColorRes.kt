package com.alletia.meemo.appwidget

/** Colour resources of the widgets. */
object ColorRes {
    val cpNickname = R.color.meemo_cp_nickname
    val highlightText = R.color.meemo_highlight_text
    val hintText = R.color.meemo_hint_text
    val leftNickname = R.color.meemo_left_nickname
    val pkLoseText = R.color.meemo_pk_lose_text
    val pkMatchingText = R.color.meemo_pk_matching_text
    val pkPreparingText = R.color.meemo_pk_preparing_text
    val pkWinText = R.color.meemo_pk_win_text
    val prepareText = R.color.meemo_prepare_text
    val rightNickname = R.color.meemo_right_nickname
    val selected = R.color.meemo_selected
    val signUpText = R.color.meemo_sign_up_text
    val statusAlt = R.color.meemo_status_alt
    val statusDefault = R.color.meemo_status_default
    val tagBg = R.color.meemo_tag_bg
    val tagBgStarted = R.color.meemo_tag_bg_started
    val textDark = R.color.meemo_text_dark
    val textHighlight = R.color.meemo_text_highlight
    val textLight = R.color.meemo_text_light
    val textPrimary = R.color.meemo_text_primary
    val textPrimaryStarted = R.color.meemo_text_primary_started
    val textSecondary = R.color.meemo_text_secondary
    val textSecondaryStarted = R.color.meemo_text_secondary_started
    val today = R.color.meemo_today
}
