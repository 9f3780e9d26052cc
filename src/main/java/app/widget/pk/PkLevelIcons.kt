package app.widget.pk

import com.alletia.meemo.appwidget.R

/** Icons of PK tiers and player levels; levels above the highest icon use the highest. */
object PkLevelIcons {
    private val pkIcons = intArrayOf(R.drawable.meemo_pk_level0, R.drawable.meemo_pk_level1, R.drawable.meemo_pk_level2, R.drawable.meemo_pk_level3, R.drawable.meemo_pk_level4)
    private val playerIcons = intArrayOf(R.drawable.meemo_player_level0, R.drawable.meemo_player_level1, R.drawable.meemo_player_level2, R.drawable.meemo_player_level3, R.drawable.meemo_player_level4)

    fun pkLevelIcon(level: Int): Int = pkIcons[level.coerceIn(0, pkIcons.size - 1)]

    fun playerLevelIcon(level: Int): Int = playerIcons[level.coerceIn(0, playerIcons.size - 1)]
}
