package com.alletia.meemo.appwidget

/** Text resources of the widgets. */
object StringRes {
    val countdownEnding = R.string.meemo_countdown_ending
    val dayHourFormat = R.string.meemo_day_hour_format
    val estimateAddScoreTitle = R.string.meemo_estimate_add_score_title
    val hourMinuteFormat = R.string.meemo_hour_minute_format
    val pkDraw = R.string.meemo_pk_draw
    val pkLose = R.string.meemo_pk_lose
    val pkLose4v4 = R.string.meemo_pk_lose4v4
    val pkMatching = R.string.meemo_pk_matching
    val pkPreparing = R.string.meemo_pk_preparing
    val pkWin = R.string.meemo_pk_win
    val pkWin4v4 = R.string.meemo_pk_win4v4
    val prepareStatusText = R.string.meemo_prepare_status_text
    val roundFormat = R.string.meemo_round_format
    val statusEnding = R.string.meemo_status_ending
    val statusNewToday = R.string.meemo_status_new_today
    val statusOther = R.string.meemo_status_other
    val teamStatTitle = R.string.meemo_team_stat_title
}
