package com.alletia.meemo.appwidget

/** Dimension resources of the widgets. */
object DimenRes {
    val avatarSize = R.dimen.meemo_avatar_size
    val bgSize = R.dimen.meemo_bg_size
    val centerImageSize = R.dimen.meemo_center_image_size
    val coverCorner = R.dimen.meemo_cover_corner
    val coverHeight = R.dimen.meemo_cover_height
    val coverWidth = R.dimen.meemo_cover_width
    val headerBgWidth = R.dimen.meemo_header_bg_width
    val itemImageSize = R.dimen.meemo_item_image_size
    val labelMinWidth = R.dimen.meemo_label_min_width
    val labelOffset = R.dimen.meemo_label_offset
    val labelPaddingH = R.dimen.meemo_label_padding_h
    val labelPaddingV = R.dimen.meemo_label_padding_v
    val labelRadius = R.dimen.meemo_label_radius
    val labelTextSize = R.dimen.meemo_label_text_size
    val ownerAvatarSize = R.dimen.meemo_owner_avatar_size
    val pkAvatarSize = R.dimen.meemo_pk_avatar_size
    val progressIconSize = R.dimen.meemo_progress_icon_size
    val rewardIconSize = R.dimen.meemo_reward_icon_size
    val rewardSize = R.dimen.meemo_reward_size
    val subtitleIconBgWidth = R.dimen.meemo_subtitle_icon_bg_width
    val subtitleIconSize = R.dimen.meemo_subtitle_icon_size
    val tabIconSize = R.dimen.meemo_tab_icon_size
    val tagBgHeight = R.dimen.meemo_tag_bg_height
    val tagBgRadius = R.dimen.meemo_tag_bg_radius
    val tagBgWidth = R.dimen.meemo_tag_bg_width
    val titleMaxWidth = R.dimen.meemo_title_max_width
    val titleMaxWidthWithExt = R.dimen.meemo_title_max_width_with_ext
}
