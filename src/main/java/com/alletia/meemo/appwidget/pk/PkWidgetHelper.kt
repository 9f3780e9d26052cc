/*
 * Fills a PK home-screen widget's RemoteViews from a PKWidgetReply and binds its click targets.
 * updateNormalUI is the entry point: it hides the rank icons, then picks one of three top-level
 * parts (prepare, in-progress or match layout) from the round's pkStatus and hands off to a bind
 * helper for that state. bindOpenGameEvent and bindSettingEvent attach PendingIntents separately.
 * RemoteViews replays its actions in the order they were added, so helpers that run later in a
 * pass, such as bindPkInfo and applyTextColors, override texts and colors set earlier. Countdown
 * text comes from formatCountdown, which compares an end time with the current time and returns a
 * day, hour and minute string.
 */
package com.alletia.meemo.appwidget.pk

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import com.alletia.avif.CloudInfinite
import com.alletia.avif.WidgetImageFailedScene
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.ColorRes
import com.alletia.meemo.appwidget.DimenRes
import com.alletia.meemo.appwidget.DrawableRes
import com.alletia.meemo.appwidget.IdRes
import com.alletia.meemo.appwidget.StringRes
import com.alletia.meemo.appwidget.pk.PK.PKInfo
import com.alletia.meemo.appwidget.pk.PK.PKPlayer
import com.alletia.meemo.appwidget.pk.PK.PKPopularity
import com.alletia.meemo.appwidget.pk.PK.PKPrepareData
import com.alletia.meemo.appwidget.pk.PK.PKRewardStatus
import com.alletia.meemo.appwidget.pk.PK.PKRound
import com.alletia.meemo.appwidget.pk.PK.PKStatus
import com.alletia.meemo.appwidget.pk.PK.PKType
import com.alletia.meemo.appwidget.pk.PK.PKWidgetType
import com.alletia.meemo.utils.config.PBConfigMgr
import java.util.Calendar
import kotlin.math.roundToInt
import app.widget.pk.PkLevelIcons
import app.widget.pk.PkWidgetHelper as PkMatchHelper

object PkWidgetHelper {
    /**
     * Base for PendingIntent request codes; bindSignUp adds the widget id to it so each widget
     * gets its own code.
     */
    private const val baseRequestCode = 101101
    val secondRequestCode = baseRequestCode + 1
    val thirdRequestCode = baseRequestCode + 2


    /**
     * Converts endSeconds to milliseconds and compares it with the current time. A null endSeconds
     * becomes 0, an end far in the past, so the result is the "ending" text rather than the empty
     * string formatCountdown returns for a null end.
     */
    private fun formatEndCountdown(context: Context,endSeconds:Long?):String{
        // 获取当前时间
        val currentCalendar = Calendar.getInstance()
        // Calendar.getInstance().time.time is the current epoch time in milliseconds; the time
        // zone does not change it.
        val currentTimeMillis = currentCalendar.time.time
        return formatCountdown(context,currentTimeMillis, (endSeconds ?: 0L).times(1000))
    }
    /**
     * Builds a PendingIntent that opens this app's launcher activity with the jump URL as its
     * intent data, or returns null when the package has no launch intent. The URL gets type=8 and
     * scence=default added. When the deprecated_open_game config flag is on they are added as raw
     * text; otherwise they go through AppWidgetHelper.getFinalJumpUri and Uri.Builder. Failures
     * while building the URL are only printed, and url keeps its last value.
     */
    private fun buildJumpIntent(
        context: Context,
        requestCode: Int,
        jumpURI: String?,
        pkStatus: PK.PKStatus?,
        reply: PK.PKWidgetReply?
    ): PendingIntent? {
        val packageName = context.packageName
        // With no launch intent there is nothing to open, so the caller gets null and binds no
        // click.
        val queryIntent = context.packageManager.getLaunchIntentForPackage(packageName) ?: return null
        var url = jumpURI
        try {
            // Null or empty URLs skip the rewriting; an empty one still reaches Uri.parse below.
            if (!url.isNullOrEmpty()) {
                val isOpenGameV2 = PBConfigMgr.getInstance().getBoolean("deprecated_open_game",false)
                if (isOpenGameV2) {
                    // The parameters are appended as plain, unencoded text, and a separating "&"
                    // is added only when the URL contains none yet.
                    url += "${if (url.contains("&")) "" else "&"}type=8&scence=default"
                } else {
                    // On this path the reply's stat cookie goes into getFinalJumpUri, and
                    // appendQueryParameter encodes each value. If getFinalJumpUri yields null, the
                    // safe-call chain makes url null, and the intent then carries no data.
                    url = AppWidgetHelper.getFinalJumpUri(url, reply?.statCookie, null)?.buildUpon()?.apply {
                        appendQueryParameter("type", "8")
                        appendQueryParameter("scence", "default")
                    }?.build()?.toString()
                }
            }
            TLog.d("PKWidgetHelper", "final url:$url")
        } catch (t: Throwable) {
            t.printStackTrace()
        }

        try {
            // A null url clears the intent data, so a click just opens the launcher activity.
            queryIntent.data = if (url == null) null else Uri.parse(url)
            TLog.e("PKWidgetHelper", "bind pk reqCode:$requestCode jump url:$url")
        } catch (t:Throwable){
            t.printStackTrace()
        }
        // FLAG_CANCEL_CURRENT drops any earlier matching PendingIntent with the same request code,
        // so the newest URL is the one used. From Android 12 (API 31) a mutability flag is
        // required, hence FLAG_IMMUTABLE on that branch.
        return PendingIntent.getActivity(
            context, requestCode,
            queryIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_CANCEL_CURRENT
        )
    }

    /**
     * Both rank icons become INVISIBLE and keep their space. updateNormalUI calls this first, so
     * only paths that later run bindRankIcons show them.
     */
    private fun hideRankIcons(remoteViews: RemoteViews, context: Context) {
        remoteViews.setViewVisibility(
            IdRes.leftRankIcon,
            View.INVISIBLE
        )
        remoteViews.setViewVisibility(
            IdRes.rightRankIcon,
            View.INVISIBLE
        )
    }

    /**
     * Colors the nicknames, round text, countdown and add-score row for the popularity PK case;
     * continuePk means an estimated add score is shown. With continuePk, both names get the
     * highlight color, round and countdown get the hint color with the highlighted countdown icon,
     * and the add-score title reads the estimate title. Without it, each name gets its own side
     * color, round and countdown get the highlight color with the plain icon, and the title reads
     * the team stat title.
     */
    private fun applyTextColors(
        remoteViews: RemoteViews,
        resources: Resources,
        continuePk: Boolean
    ) {
        if (continuePk){
            val nameColor = resources.getColor(ColorRes.highlightText)
            remoteViews.setTextColor(
                IdRes.leftNickname,
                nameColor
            )
            remoteViews.setTextColor(
                IdRes.rightNickname,
                nameColor
            )
        } else {
            remoteViews.setTextColor(
                IdRes.leftNickname,
                resources.getColor(ColorRes.leftNickname)
            )
            remoteViews.setTextColor(
                IdRes.rightNickname,
                resources.getColor(ColorRes.rightNickname)
            )
        }
        val hintTextColor = resources.getColor(if(continuePk){ColorRes.hintText}else{ColorRes.highlightText})
        //对局的颜色
        remoteViews.setTextColor(
            IdRes.roundText,
            hintTextColor
        )
        //结束时间的颜色
        remoteViews.setTextColor(
            IdRes.countdownText,
            hintTextColor
        )
        remoteViews.setImageViewResource(
            IdRes.countdownIcon,
            if (!continuePk) DrawableRes.countdownIcon else DrawableRes.countdownIconHighlight
        )

        // The add-score title and value are highlight-colored in both cases.
        val timeAddColor = resources.getColor(ColorRes.highlightText)
        remoteViews.setTextColor(
            IdRes.addScoreTitle, timeAddColor
        )
        remoteViews.setTextColor(
            IdRes.addScoreValue, timeAddColor
        )
        // This runs after bindInProgressPk or bindHomesteadPk has set the title, so it replaces
        // any title those wrote earlier in the same pass.
        val timeAddTitle = resources.getText(if (continuePk) { StringRes.estimateAddScoreTitle } else { StringRes.teamStatTitle })
        remoteViews.setTextViewText(
            IdRes.addScoreTitle, timeAddTitle
        )
    }

    /**
     * Writes both nicknames and loads both round avatars for this widget id. The first PKPlayer
     * parameter fills the left avatar and nickname, and the last one fills the right.
     */
    private fun bindPlayers(
        context: Context,
        attacker: PKPlayer,
        remoteViews: RemoteViews,
        appWidgetId: Int,
        defenser: PKPlayer
    ) {
        // getDimensionPixelOffset truncates the dimension to whole pixels, and the same value is
        // used for width and height.
        val avatarSize = context.resources.getDimensionPixelOffset(DimenRes.pkAvatarSize)
        CloudInfinite.asyncGetCircleIconBitmap(
            context, remoteViews, IdRes.leftAvatar, appWidgetId, attacker.avatar ,
            avatarSize,avatarSize,
            false,
            WidgetImageFailedScene.PK_AVATAR
        )

        CloudInfinite.asyncGetCircleIconBitmap(
            context, remoteViews, IdRes.rightAvatar, appWidgetId, defenser.avatar ,
            avatarSize,avatarSize,
            false,
            WidgetImageFailedScene.PK_AVATAR
        )

        remoteViews.setTextViewText(
            IdRes.leftNickname,
            attacker.nickname
        )
        remoteViews.setTextViewText(
            IdRes.rightNickname,
            defenser.nickname
        )
    }

    /**
     * Reads only the first two entries, so the list must hold at least two: entry 0 is the left
     * side and entry 1 the right. The bar's max is the sum of both counts and its progress is the
     * left count, clamped to between 10% and 90% of that sum. The text labels show the unclamped
     * counts.
     */
    private fun bindPopularityBar(
        popularity: List<PKPopularity>,
        remoteViews: RemoteViews
    ) {
        var attackPop: Int = popularity.get(0).popularity.toInt()
        var defencePop: Int = popularity.get(1).popularity.toInt()

        val total: Int
        var progressNum: Int
        // Both counts at zero would make the ratio 0/0, so a fixed total of 100 with progress 50
        // draws an even bar.
        if (attackPop == 0 && defencePop == 0) {
            total = 100
            progressNum = total / 2
        } else {
            total = attackPop + defencePop
            val progressRatio = (attackPop.toDouble() / total)
            // Example: 95 vs 5 gives total 100 and ratio 0.95, so progress is 90. 3 vs 97 gives
            // ratio 0.03 and progress 10. 40 vs 60 keeps progress at 40.
            progressNum = if (progressRatio > 0.9) {
                (total * 0.9).roundToInt()
            } else if (progressRatio < 0.1) {
               (total * 0.1).roundToInt()
            } else {
                attackPop
            }
        }
        remoteViews.setProgressBar(
            IdRes.popularityProgress,
            total,
            progressNum,
            false
        )

        remoteViews.setTextViewText(
            IdRes.leftPopularity,
            "${attackPop}"
        )
        remoteViews.setTextViewText(
            IdRes.rightPopularity,
            "${defencePop}"
        )
    }

    /**
     * Draws the in-progress layout for a homestead PK whose round is matching or done. It hides
     * the settling hint, hint-colors the round and countdown, binds the rank icons, and for any
     * type but 1v1 shows a team stat row. It ends with bindPkInfo with continuePk false; for
     * exactly two popularity entries that call reruns the color logic, so those later colors are
     * the ones displayed.
     */
    private fun bindHomesteadPk(
        remoteViews: RemoteViews,
        context: Context,
        pkRound: PKRound,
        widgetReply: PK.PKWidgetReply,
        appWidgetId: Int
    ) {
        remoteViews.setViewVisibility(
            IdRes.settlingHint,
            View.INVISIBLE
        )
        //对局的颜色
        val hintTextColor = context.resources.getColor(ColorRes.hintText)
        remoteViews.setTextColor(
            IdRes.roundText,
            hintTextColor
        )
        //结束时间的颜色
        remoteViews.setTextColor(
            IdRes.countdownText,
            hintTextColor
        )
        remoteViews.setImageViewResource(
            IdRes.countdownIcon,
            DrawableRes.countdownIconHighlight
        )
        //左右段位的图标
        bindRankIcons(widgetReply,remoteViews)

        //正在对局的部分
        remoteViews.setViewVisibility(
            IdRes.inProgressLayout,
            View.VISIBLE
        )
        //准备中部分
        remoteViews.setViewVisibility(
            IdRes.prepareLayout,
            View.GONE)
        remoteViews.setViewVisibility(
            IdRes.matchLayout,
            View.GONE
        )
        // A 1v1 round has no team stat row; every other type shows it under the team stat title.
        if (pkRound.pkType == PKType.PK_TYPE_1V1){
            remoteViews.setViewVisibility(
                IdRes.addScoreLayout,
                View.GONE
            )
        } else {
            remoteViews.setViewVisibility(
                IdRes.addScoreLayout,
                View.VISIBLE
            )
            remoteViews.setTextViewText(
                IdRes.addScoreTitle,
                context.resources.getString(StringRes.teamStatTitle)
            )
            remoteViews.setTextViewText(
                IdRes.addScoreValue, pkRound.teamStat
            )
            remoteViews.setTextColor(
                IdRes.addScoreTitle, hintTextColor
            )
            remoteViews.setTextColor(
                IdRes.addScoreValue, hintTextColor
            )
        }

        // bindPkInfo below writes roundText and countdownText again from pkInfo, and RemoteViews
        // applies actions in order, so the round text and the zero countdown set here are
        // replaced.
        val roundHint = context.getString(StringRes.roundFormat)
        remoteViews.setTextViewText(
            IdRes.roundText,
            String.format(roundHint,pkRound.round))
        //倒计时
        val hintText = context.getString(StringRes.hourMinuteFormat)
        remoteViews.setTextViewText(IdRes.countdownText, String.format(hintText,0,0)
        )
        bindPkInfo(remoteViews, context, widgetReply.pkInfo, appWidgetId,false)
    }

    /**
     * 更新正在pk中的文本以及图标
     */
    private fun updateInProgressIcon(
        resources: Resources,
        remoteViews: RemoteViews,
        appWidgetId: Int,
        continuePk: Boolean
    ) {
        //是否正在对抗pk
        val pkInfo = PkInfoReqService.getPKPlayerInfo(appWidgetId)
        TLog.d(
            "PKWidgetHelper",
            "updateInProgressTxtAndIconByPkType appWidgetId:$appWidgetId " +
                    "pkInfo null:${pkInfo.isNullOrEmpty()} isLastDayPk:$continuePk"
        )
        // The widget counts as a CP PK when PkInfoReqService holds info for this widget id and its
        // first entry is anything other than "FOR_POPULARITY_PK"; with no stored info it is
        // treated as a popularity PK. The CP case gets CP icons, one shared nickname color and
        // hint-colored round, countdown and add-score texts. The popularity case hands the colors
        // to applyTextColors and shows the settling hint only when continuePk is true.
        val hasCp = (pkInfo != null && pkInfo[0] != "FOR_POPULARITY_PK")
        val drawable = if (hasCp) DrawableRes.pkIconCp else DrawableRes.pkIconPopularity
        remoteViews.setImageViewResource(IdRes.leftPkIcon,drawable)
        remoteViews.setImageViewResource(IdRes.rightPkIcon,drawable)

        if (!hasCp){
            applyTextColors(remoteViews,resources,continuePk)
            //隐藏结算中的提示
            remoteViews.setViewVisibility(
                IdRes.settlingHint,
                if (continuePk) View.VISIBLE else View.INVISIBLE
            )
        } else {
            //显示pk中的icon颜色
            val nameColor = resources.getColor(ColorRes.cpNickname)
            remoteViews.setTextColor(
                IdRes.leftNickname,
                nameColor
            )
            remoteViews.setTextColor(
                IdRes.rightNickname,
                nameColor
            )
            //对局的颜色
            val hintTextColor = resources.getColor(ColorRes.hintText)
            remoteViews.setTextColor(
                IdRes.roundText,
                hintTextColor
            )
            //结束时间的颜色
            remoteViews.setTextColor(
                IdRes.countdownText,
                hintTextColor
            )
            // In the CP case the highlighted countdown icon is used whatever continuePk is.
            remoteViews.setImageViewResource(
                IdRes.countdownIcon,
                DrawableRes.countdownIconHighlight
            )

            remoteViews.setTextColor(
                IdRes.addScoreTitle, hintTextColor
            )
            remoteViews.setTextColor(
                IdRes.addScoreValue, hintTextColor
            )
        }
    }

    /**
     * Shows the in-progress layout for a round in PK_STATUS_IN_PROGRESS and sets the add-score
     * row, flags and rank icons, then calls bindPkInfo for the rest. The add-score row is decided
     * twice: first by pkType, then overridden when estimateAddScore is above 0. Any exception is
     * logged and leaves the views with whatever was set before it.
     */
    private fun bindInProgressPk(
        remoteViews: RemoteViews,
        widgetReply: PK.PKWidgetReply,
        context: Context,
        appWidgetId: Int,
        pkWidgetType: PKWidgetType
    ) {
       try {
           //正在对局的部分
           remoteViews.setViewVisibility(
               IdRes.inProgressLayout,
               View.VISIBLE
           )
           //准备中
           remoteViews.setViewVisibility(
               IdRes.prepareLayout,
               View.GONE)
           remoteViews.setViewVisibility(
               IdRes.matchLayout,
               View.GONE
           )
           val pkInfo = widgetReply.pkInfo
           val pkRound = pkInfo?.pkRound
           val pkType = pkRound?.pkType


           TLog.d(
               "PKWidgetHelper",
               "pkWidgetType:${pkWidgetType} pkType:$pkType pkPopularity:${pkInfo?.pkPopularity?.size} estimateAddScore:${pkInfo?.estimateAddScore}"
           )

           // 1v1 hides the add-score row and 4v4 shows the team stat. A null or other type only
           // logs and leaves the row as the layout had it.
           when (pkType) {
               PKType.PK_TYPE_1V1 -> {
                   remoteViews.setViewVisibility(
                       IdRes.addScoreLayout,
                       View.GONE
                   )
               }
               PKType.PK_TYPE_4V4 -> {
                   remoteViews.setViewVisibility(
                       IdRes.addScoreLayout,
                       View.VISIBLE
                   )
                   remoteViews.setTextViewText(
                       IdRes.addScoreTitle,
                       context.resources.getText(StringRes.teamStatTitle)
                   )
                   // A null teamStat leaves the value text empty.
                   remoteViews.setTextViewText(IdRes.addScoreValue, pkRound?.teamStat)
               }
               else -> {
                   TLog.e("PKWidgetHelper", "no such status")
               }
           }

           // hasAddScore is also passed to bindPkInfo as continuePk, where it drives the colors,
           // title and settling hint in applyTextColors.
           val hasAddScore = (pkInfo != null) && pkInfo.estimateAddScore > 0

           // Example: an estimateAddScore of 12 shows the row as "+12" under the estimate title,
           // whatever the pkType branch above decided.
           if (hasAddScore) {
               //预估加分大于0，则展示加分
               remoteViews.setViewVisibility(
                   IdRes.addScoreLayout,
                   View.VISIBLE
               )
               remoteViews.setTextViewText(
                   IdRes.addScoreTitle,
                   context.resources.getText(StringRes.estimateAddScoreTitle)
               )
               remoteViews.setTextViewText(IdRes.addScoreValue, "+${pkInfo?.estimateAddScore}")
               val xPops = widgetReply.pkInfo?.pkPopularity
               //插旗
               if (xPops != null && xPops.size >= 2) {
                   // The side with more popularity gets the win flag, and a tie gives both sides
                   // the normal flag. Flags are set only here, so without an add score or without
                   // two popularity entries they keep the image the layout or an earlier action
                   // gave them.
                   val leftWin = xPops[0].popularity > xPops[1].popularity
                   val rightWin = xPops[0].popularity < xPops[1].popularity
                   if (leftWin) {
                       remoteViews.setImageViewResource(
                           IdRes.leftFlag,
                           DrawableRes.flagWin
                       )
                       remoteViews.setImageViewResource(
                           IdRes.rightFlag,
                           DrawableRes.flagNormal
                       )
                   } else if (rightWin) {
                       remoteViews.setImageViewResource(
                           IdRes.leftFlag,
                           DrawableRes.flagNormal
                       )
                       remoteViews.setImageViewResource(
                           IdRes.rightFlag,
                           DrawableRes.flagWin
                       )
                   } else {
                       remoteViews.setImageViewResource(
                           IdRes.leftFlag,
                           DrawableRes.flagNormal
                       )
                       remoteViews.setImageViewResource(
                           IdRes.rightFlag,
                           DrawableRes.flagNormal
                       )
                   }
               }
           } else {
               // With no add score, a 1v1 round hides the row as INVISIBLE, keeping its space
               // instead of the GONE set above. Every other type, including a null one, shows it.
               val visibleOrGone = if (pkType==PKType.PK_TYPE_1V1) View.INVISIBLE else View.VISIBLE
               remoteViews.setViewVisibility(
                   IdRes.addScoreLayout,
                   visibleOrGone
               )
           }
           //段位
           bindRankIcons(widgetReply, remoteViews)
           //结束时间
           bindPkInfo(remoteViews, context, pkInfo, appWidgetId,hasAddScore)
       } catch (t:Throwable){
           t.printStackTrace()
           TLog.e("PKWidgetHelper","",t)
       }
    }

    /**
     * Always shows the round row and writes the round number (0 when missing) and the countdown to
     * pkRound.endTime. With no popularity entries it blanks both sides: empty names, a 50/100 bar
     * with zero counts and fresh PKPlayer objects for the avatars. With exactly two entries it
     * binds the bar, avatars and names, then runs updateInProgressIcon. Any other count leaves
     * those views untouched.
     */
    private fun bindPkInfo(
        remoteViews: RemoteViews,
        context: Context,
        pkInfo: PKInfo?,
        appWidgetId: Int,
        continuePk: Boolean) {
        val pkRound = pkInfo?.pkRound
        val xPops = pkInfo?.pkPopularity
        //对局轮数
        remoteViews.setViewVisibility(
            IdRes.roundLayout,
            View.VISIBLE
        )
        val roundFormat = context.getString(StringRes.roundFormat)
        val round = String.format(roundFormat,(pkRound?.round?.toInt() ?: 0))
        remoteViews.setTextViewText(
            IdRes.roundText,
            round
        )

        //倒计时
        var hintText = formatEndCountdown(context, pkRound?.endTime)
        remoteViews.setTextViewText(IdRes.countdownText, hintText)

        if (xPops.isNullOrEmpty()) {
            remoteViews.setTextViewText(
                IdRes.leftNickname,
               ""
            )
            remoteViews.setTextViewText(
                IdRes.rightNickname,
               ""
            )
            // One zeroed entry is passed twice, which meets bindPopularityBar's need for two
            // entries and hits its both-zero case.
            val popularity = PKPopularity()
            popularity.popularity = 0
            popularity.player = PKPlayer()
            bindPopularityBar(listOf(popularity,popularity), remoteViews)
            //头像
            val player = PKPlayer()
            bindPlayers(context, player, remoteViews, appWidgetId, player)
        } else {
            // Entry 0 feeds the left side and entry 1 the right, the same order bindPopularityBar
            // and bindRankIcons use.
            if (xPops.size == 2) {
                //对抗平台颜色及icon
                val attacker = xPops[0].player
                val defenser = xPops[1].player
                //对抗数量
                bindPopularityBar(xPops,remoteViews)
                //头像
                bindPlayers(context, attacker, remoteViews, appWidgetId, defenser)
                TLog.d(
                    "PKWidgetHelper", "estimateAddScore:${pkInfo?.estimateAddScore}" +
                            " isLastDayPk:$continuePk"
                )
                val resources = context.resources
                // Only the two-entry case reaches updateInProgressIcon, so a blank or odd-sized
                // list keeps the colors from earlier actions.
                updateInProgressIcon(resources, remoteViews, appWidgetId,continuePk)
            }
        }
    }

    /**
     * Shows a level icon on each side from the pkLevel of the first two popularity entries, using
     * PkLevelIcons.pkLevelIcon; a negative level hides that side. With no pkInfo or fewer than two
     * entries, both icons are hidden. Example: levels 3 and -1 show the left icon for level 3 and
     * hide the right one.
     */
    private fun bindRankIcons(
        widgetReply: PK.PKWidgetReply,
        remoteViews: RemoteViews
    ) {
        val xPops = widgetReply.pkInfo?.pkPopularity
        if (xPops != null && xPops.size >= 2) {
            val attacker = xPops[0]
            val defencer = xPops[1]
            if (attacker.pkLevel < 0) {
                remoteViews.setViewVisibility(
                    IdRes.leftRankIcon,
                    View.INVISIBLE
                )
            } else {
                val levelIcon =
                    PkLevelIcons.pkLevelIcon(
                        attacker.pkLevel
                    )
                remoteViews.setImageViewResource(
                    IdRes.leftRankIcon,
                    levelIcon
                )
                remoteViews.setViewVisibility(
                    IdRes.leftRankIcon,
                    View.VISIBLE
                )
            }
            if (defencer.pkLevel < 0) {
                remoteViews.setViewVisibility(
                    IdRes.rightRankIcon,
                    View.INVISIBLE
                )
            } else {
                val levelIcon1 =
                    PkLevelIcons.pkLevelIcon(defencer.pkLevel)
                remoteViews.setImageViewResource(
                    IdRes.rightRankIcon,
                    levelIcon1
                )
                remoteViews.setViewVisibility(
                    IdRes.rightRankIcon,
                    View.VISIBLE
                )
            }
        } else {
            remoteViews.setViewVisibility(
                IdRes.leftRankIcon,
                View.INVISIBLE
            )
            remoteViews.setViewVisibility(
                IdRes.rightRankIcon,
                View.INVISIBLE
            )
        }
    }

    /**
     * Switches to the prepare layout for PK_STATUS_PREPARE, fills the owner avatar, sets the
     * prepare icon, text color and text, and starts loading the gift background when one is given.
     */
    private fun bindPrepare(
        remoteViews: RemoteViews,
        appWidgetId: Int,
        widgetReply: PK.PKWidgetReply,
        context: Context,
        pkWidgetType: PKWidgetType
    ) {
         //正在对局
        remoteViews.setViewVisibility(
            IdRes.inProgressLayout,
            View.GONE
        )
        remoteViews.setViewVisibility(
            IdRes.matchLayout,
            View.GONE
        )
        //准备中
        remoteViews.setViewVisibility(
            IdRes.prepareLayout,
            View.VISIBLE)

        // data may be null; for a popularity widget bindOwnerAvatar then hides the owner avatar.
        val data = widgetReply.pkInfo?.pkPrepareData
        bindOwnerAvatar(context, remoteViews, data, pkWidgetType,appWidgetId)

        remoteViews.setImageViewResource(
            IdRes.prepareStatusIcon,
            DrawableRes.prepareStatus
        )

        remoteViews.setTextColor(
            IdRes.prepareStatusText,
            context.resources.getColor(ColorRes.prepareText)
        )

        remoteViews.setTextViewText(
            IdRes.prepareStatusText,
            context.resources.getString(StringRes.prepareStatusText)
        )
        val pkRound = widgetReply.pkInfo?.pkRound
        val background = pkRound?.giftBackground
        // This check covers both a missing round and an empty background string; in either case
        // the background view is left as it was.
        if (!background.isNullOrEmpty()) {
            Log.d("PKWidgetHelper","download background")
            // The background loads asynchronously into the given RemoteViews, keyed by the widget
            // id.
            CloudInfinite.downloadBgAsync(context, background, remoteViews, 1, IdRes.giftBackground, appWidgetId, WidgetImageFailedScene.PK_GIFT)
        }
    }

    /**
     * Attaches the open-game PendingIntent to the part the current status shows. The appWidgetId
     * argument becomes the request code; bindSignUp passes baseRequestCode plus the widget id here
     * instead. The URL comes from jumpURI and, when widgetReply is given, its stat cookie. With no
     * launch intent, nothing is bound.
     */
    fun bindOpenGameEvent(context: Context,appWidgetId:Int, noAuth: Boolean, targetRemoteViews: RemoteViews,
                          jumpURI: String? = "", pkStatus: PK.PKStatus?, widgetReply: PK.PKWidgetReply? = null) {
        val pkInfo = widgetReply?.pkInfo
        val pendingIntent = buildJumpIntent(
            context, appWidgetId, jumpURI, pkStatus,widgetReply
        )
        TLog.d("PKWidgetHelper","bindOpenGameEvent noAuth:$noAuth pkStatus:${pkStatus} $pendingIntent")
        if (pendingIntent == null) {
            TLog.e("AppWidgetHelper", "queryGameIntent is null for pkg:${context.packageName}")
            return
        }
        //无登录时都打开游戏
        if (noAuth) {
            // Without login the root layout takes the click whatever the status is.
            targetRemoteViews.setOnClickPendingIntent(
                IdRes.rootLayout,
                pendingIntent
            )
            return
        }

        when(pkStatus){
            // Unspecified, prepare and sign-up all show the prepare layout in updateNormalUI, so
            // the click goes there. This also writes the prepare status text, which bindSignUp and
            // bindUnspecified do not set themselves.
            PKStatus.PK_STATUS_UNSPECIFIED,PK.PKStatus.PK_STATUS_PREPARE,PK.PKStatus.PK_STATUS_SIGN_UP -> {
                targetRemoteViews.setOnClickPendingIntent(
                    IdRes.prepareLayout,
                    pendingIntent
                )
                targetRemoteViews.setTextViewText(IdRes.prepareStatusText,context.getText(StringRes.prepareStatusText))
            }
            PKStatus.PK_STATUS_MATCHING,PKStatus.PK_STATUS_DONE -> {
                val rewardStatus = pkInfo?.pkMatchData?.rewardStatus
                // With an enabled reward, the click is bound to the match layout, matching the
                // layout updateNormalUI shows in that case.
                if (rewardStatus == PKRewardStatus.PK_REWARD_STATUS_ENABLE){
                    targetRemoteViews.setOnClickPendingIntent(
                        IdRes.matchLayout,
                        pendingIntent
                    )
                    return
                }
                targetRemoteViews.setOnClickPendingIntent(
                    IdRes.matchLayout,
                    pendingIntent
                )
            }
            else -> {
                // Any other status, including in-progress and null, binds the click to the
                // in-progress layout.
                targetRemoteViews.setOnClickPendingIntent(
                    IdRes.inProgressLayout,
                    pendingIntent
                )
            }
        }
    }

    /**
     * Opens PkConfigActivity for this widget from the setting button. The widget id is sent as
     * EXTRA_APPWIDGET_ID and also serves as the request code, so each widget has its own
     * PendingIntent, and FLAG_CANCEL_CURRENT replaces only that widget's previous one.
     * FLAG_IMMUTABLE is set here without the version check used in buildJumpIntent.
     */
    fun bindSettingEvent(context: Context,appWidgetId:Int, targetRemoteViews: RemoteViews) {
        val intent = Intent(context, PkConfigActivity::class.java)
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        TLog.d("PKWidgetHelper","bindSettingEvent for $appWidgetId")
        val pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // 设置点击事件监听器
        targetRemoteViews.setOnClickPendingIntent(IdRes.settingButton, pendingIntent)
    }

    // 传递毫秒级时间戳，计算并格式化倒计时
    fun formatCountdown(context: Context, currentTimeMillis: Long, endTimeMillis: Long?): String {
        // 计算时间差
        val timeDifference = (endTimeMillis ?: return "") - currentTimeMillis
        // 计算天数、小时数和分钟数
        val days = timeDifference / (24 * 60 * 60 * 1000)
        // The modulo keeps hours in 0..23 after whole days are taken out. Minutes are likewise
        // kept below 60. A negative difference gives negative parts, which falls into the "ending"
        // branch, as does the last minute of the final hour.
        val hours = (timeDifference / (60 * 60 * 1000)) % 24
        val minutes = (timeDifference / (60 * 1000)) % 60
        TLog.d("PKWidgetHelper","days:$days hour:$hours min:$minutes")
        // 格式化倒计时字符串
        return if (days > 0) {
            // Example: 1 day, 1 hour, 1 minute and 1 second is 90,061,000 ms. That gives days 1,
            // hours 25 % 24 = 1 and minutes 1,501 % 60 = 1, so the day-hour format shows 1 and 1.
            // Minutes are dropped once a whole day remains.
            context.getString(StringRes.dayHourFormat).format(days, hours)
        } else if (hours < 0 || (hours == 0L && minutes <= 1)) {
            // Example: 90 seconds left gives hours 0 and minutes 1, which reads as ending. 2
            // minutes 30 seconds gives minutes 2 and the hour-minute format with 0 and 2.
            context.getString(StringRes.countdownEnding)
        } else {
            context.getString(StringRes.hourMinuteFormat).format(hours, minutes)
        }
    }


    /**
     * Shows the prepare layout with the owner avatar and gift background, like bindPrepare. The
     * prepare status icon, color and text are left to earlier actions or to bindOpenGameEvent.
     * updateNormalUI uses it for PK_STATUS_UNSPECIFIED and for a missing status.
     */
    private fun bindUnspecified(
        remoteViews: RemoteViews,
        context: Context,
        appWidgetId: Int,
        widgetReply: PK.PKWidgetReply,
        pkStatus: PKStatus?,
        pkWidgetType: PKWidgetType
    ) {
        //正在对局
        remoteViews.setViewVisibility(
            IdRes.inProgressLayout,
            View.GONE
        )
        remoteViews.setViewVisibility(
            IdRes.matchLayout,
            View.GONE
        )
        //准备中部分
        remoteViews.setViewVisibility(
            IdRes.prepareLayout,
            View.VISIBLE
        )


        val data = widgetReply.pkInfo?.pkPrepareData
        bindOwnerAvatar(context, remoteViews, data, pkWidgetType,appWidgetId)

        val pkRound = widgetReply?.pkInfo?.pkRound
        Log.d("PKWidgetHelper","giftBackground:${pkRound?.giftBackground}")
        val background = pkRound?.giftBackground
        if (!background.isNullOrEmpty()) {
            CloudInfinite.downloadBgAsync(context, background, remoteViews, 1,
                IdRes.giftBackground,appWidgetId, WidgetImageFailedScene.PK_GIFT)
        }
    }

    /**
     * Shows the prepare layout in its sign-up look: owner avatar, sign-up icon, sign-up text color
     * and gift background. It binds its own click through bindOpenGameEvent with noAuth false and
     * SIGN_UP, which puts the PendingIntent on the prepare layout. No reply is passed, so the URL
     * carries no stat cookie.
     */
    private fun bindSignUp(
        remoteViews: RemoteViews,
        context: Context,
        appWidgetId: Int,
        widgetReply: PK.PKWidgetReply,
        pkStatus: PKStatus?,
        pkWidgetType: PKWidgetType
    ) {
    //正在对局
        remoteViews.setViewVisibility(
            IdRes.inProgressLayout,
            View.GONE
        )
        remoteViews.setViewVisibility(
            IdRes.matchLayout,
            View.GONE
        )
        //准备中部分
        remoteViews.setViewVisibility(
            IdRes.prepareLayout,
            View.VISIBLE)
        val pkInfo = widgetReply.pkInfo
        val data = pkInfo?.pkPrepareData
        bindOwnerAvatar(context, remoteViews, data, pkWidgetType,appWidgetId)

        remoteViews.setImageViewResource(
            IdRes.prepareStatusIcon,
            DrawableRes.signUpStatus
        )

        remoteViews.setTextColor(
            IdRes.prepareStatusText,
            context.resources.getColor(ColorRes.signUpText)
        )
        // Example: widget id 7 gives request code 101108, so each widget's sign-up intent has its
        // own code.
        val requestCode = baseRequestCode + appWidgetId
        bindOpenGameEvent(context, requestCode, false,remoteViews, widgetReply.pkInfo?.jump,pkStatus)
        val pkRound = widgetReply.pkInfo?.pkRound
        val endTime = formatEndCountdown(context,pkRound?.signUpEndTime)
        val background = pkRound?.giftBackground
        if (!background.isNullOrEmpty()) {
            CloudInfinite.downloadBgAsync(context, background, remoteViews, 1, IdRes.giftBackground,appWidgetId,
                WidgetImageFailedScene.PK_GIFT)
        }
    }

    /**
     * Only a FOR_POPULARITY_PK widget shows the owner. Its cover is first reset to the default
     * avatar, and the owner layout becomes INVISIBLE when there is no owner or the avatar is
     * empty. Otherwise the level icon shows unless the level is negative, and the round avatar
     * loads at DimenRes.ownerAvatarSize. Any other widget type gets the default cover and the
     * owner layout is removed with GONE. Exceptions are only printed.
     */
    private fun bindOwnerAvatar(
        context: Context,
        remoteViews: RemoteViews,
        data: PKPrepareData?,
        pkWidgetType: PKWidgetType,
        appWidgetId:Int
    ) {
        try {
            if (pkWidgetType == PKWidgetType.FOR_POPULARITY_PK) {
                //头像
                remoteViews.setViewVisibility(IdRes.ownerAvatarLayout, View.VISIBLE)
                remoteViews.setImageViewResource(IdRes.prepareCover,
                    DrawableRes.defaultAvatar)//默认头像
                val owner = data?.ownerPlayer
                val originAvatar = owner?.avatar
                TLog.d("PKWidgetHelper", "${owner?.nickname} avatar:$originAvatar")
                if (owner==null || owner.avatar.length <= 0) {
                    remoteViews.setViewVisibility(IdRes.ownerAvatarLayout, View.INVISIBLE)
                    // Returning here skips the level icon and the avatar load, so those views keep
                    // their earlier images.
                    return
                }
                remoteViews.setViewVisibility(IdRes.ownerAvatarLayout, View.VISIBLE)
                val hideLevelIcon = owner.level < 0
                remoteViews.setViewVisibility(IdRes.ownerLevelIcon, if (hideLevelIcon) View.INVISIBLE else View.VISIBLE)
                val levelIcon = PkLevelIcons.playerLevelIcon(owner.level)
                remoteViews.setImageViewResource(IdRes.ownerLevelIcon, levelIcon)

                val avatarSize = context.resources.getDimensionPixelOffset(DimenRes.ownerAvatarSize)

                CloudInfinite.asyncGetCircleIconBitmap(context, remoteViews,
                    IdRes.ownerAvatar, appWidgetId, owner.avatar ,
                    avatarSize,avatarSize,
                    false, WidgetImageFailedScene.PK_AVATAR)
            } else {
                remoteViews.setImageViewResource(IdRes.prepareCover, DrawableRes.defaultCover)
                remoteViews.setViewVisibility(IdRes.ownerAvatarLayout, View.GONE)
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Chooses the bind path from pkInfo.pkRound.pkStatus; a missing round or status takes the
     * unspecified path. Statuses not listed get only the hidden rank icons. Any exception is
     * logged, and the RemoteViews keeps whatever was set up to that point.
     */
    fun updateNormalUI(
        context: Context,
        remoteViews: RemoteViews,
        appWidgetId: Int,
        widgetReply: PK.PKWidgetReply,
        pkWidgetType: PKWidgetType
    ) {
        try {
            val pkRound = widgetReply?.pkInfo?.pkRound
            val pkStatus = pkRound?.pkStatus
            val rewardStatus = widgetReply.pkInfo?.pkMatchData?.rewardStatus
            TLog.i("PKWidgetHelper", "updateNormalUI status $pkStatus " +
                    "widgetType:$pkWidgetType rewardStatus:${rewardStatus}")
            // Rank icons are hidden first, so only the homestead and in-progress paths, which call
            // bindRankIcons, show them.
            hideRankIcons(remoteViews,context)
            when (pkStatus) {
                PKStatus.PK_STATUS_UNSPECIFIED, null -> {
                    bindUnspecified(remoteViews, context, appWidgetId, widgetReply, pkStatus, pkWidgetType)
                }

                PKStatus.PK_STATUS_PREPARE -> {
                    bindPrepare(remoteViews, appWidgetId, widgetReply, context, pkWidgetType)
                }

                PKStatus.PK_STATUS_SIGN_UP -> {
                    bindSignUp(remoteViews, context, appWidgetId, widgetReply, pkStatus, pkWidgetType)
                }

                PKStatus.PK_STATUS_MATCHING,PKStatus.PK_STATUS_DONE -> {
                    if (pkWidgetType == PKWidgetType.FOR_HOMESTEAD_PK){
                        // pkStatus is read from pkRound, so reaching this branch means pkRound is
                        // non-null and the !! holds. A homestead widget stays on the in-progress
                        // layout here instead of the match layout.
                        bindHomesteadPk(remoteViews, context,pkRound!!,widgetReply, appWidgetId)
                        return
                    }

                    // The match helpers set only the containers inside matchLayout, so the three
                    // parts are set here.
                    remoteViews.setViewVisibility(IdRes.inProgressLayout, View.GONE)
                    remoteViews.setViewVisibility(IdRes.prepareLayout, View.GONE)
                    remoteViews.setViewVisibility(IdRes.matchLayout, View.VISIBLE)
                    // An enabled reward takes priority, then a present pkResultData shows the
                    // match end, and otherwise the preparing view is shown. All three sit inside
                    // matchLayout, which is where bindOpenGameEvent binds the click for these
                    // statuses.
                    if (rewardStatus == PKRewardStatus.PK_REWARD_STATUS_ENABLE){
                        PkMatchHelper.bindPkMatching(context, remoteViews, widgetReply.pkInfo, appWidgetId)
                        return
                    }

                    if (widgetReply.pkInfo?.pkResultData != null){
                        PkMatchHelper.bindPkMatchEnd(context, remoteViews, widgetReply.pkInfo, appWidgetId)
                        return
                    }

                    PkMatchHelper.bindPkPreparing(context, remoteViews, widgetReply.pkInfo, appWidgetId)
                }

                PKStatus.PK_STATUS_IN_PROGRESS -> {
                    bindInProgressPk(remoteViews, widgetReply, context, appWidgetId, pkWidgetType)
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            TLog.e("PKWidgetHelper","",t)
        }
    }

}
