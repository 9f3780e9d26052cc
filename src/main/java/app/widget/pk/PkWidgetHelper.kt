/*
 * Fills a home-screen widget's RemoteViews for three stages of a PK round: preparing, matching and
 * match end. Each bind function first switches which containers are visible, so only one stage
 * layout shows at a time. It then sets text, colours and icons from string, colour and drawable
 * resources and from PKInfo. Avatar and background images are handed to CloudInfinite's async
 * loaders together with the same RemoteViews and appWidgetId.
 */
package app.widget.pk

import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.view.View
import android.widget.RemoteViews

import com.alletia.avif.CloudInfinite
import com.alletia.avif.WidgetImageFailedScene
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.ColorRes
import com.alletia.meemo.appwidget.DrawableRes
import com.alletia.meemo.appwidget.IdRes
import com.alletia.meemo.appwidget.StringRes
import com.alletia.meemo.appwidget.pk.PK.PKInfo
import com.alletia.meemo.appwidget.pk.PK.PKResult
import com.alletia.meemo.appwidget.pk.PK.PKType

/**
 * Holds no state of its own; every call writes only into the RemoteViews passed in.
 */
object PkWidgetHelper {
    private const val TAG="PKWidgetHelper"

    fun bindPkPreparing(context: Context,remoteViews: RemoteViews, pkInfo: PKInfo?, appWidgetId:Int){
        remoteViews.setViewVisibility(IdRes.pkWaitingContainer, View.VISIBLE)
        remoteViews.setViewVisibility(IdRes.pkIdleContainer, View.GONE)
        remoteViews.setViewVisibility(IdRes.pkMatchEndContainer, View.GONE)
        remoteViews.setViewVisibility(IdRes.pkOwnerInfoContainer, View.VISIBLE)
        // With no owner player, the avatar and level icon are left as the RemoteViews already had
        // them.
        pkInfo?.pkPrepareData?.ownerPlayer?.let { player->
            CloudInfinite.asyncGetCircleIconBitmap(context, remoteViews, IdRes.pkPrepareAvatar, appWidgetId,player.avatar,null,null,scene = WidgetImageFailedScene.PK_AVATAR)
            val level = player.level
            when{
                // A negative level uses INVISIBLE rather than GONE, so the icon keeps its space
                // and the layout does not shift.
                level<0->{
                    remoteViews.setViewVisibility(IdRes.pkPrepareLevelIcon, View.INVISIBLE)
                }
                else->{
                    remoteViews.setViewVisibility(IdRes.pkPrepareLevelIcon, View.VISIBLE)
                    remoteViews.setImageViewResource(IdRes.pkPrepareLevelIcon, PkLevelIcons.playerLevelIcon( level))
                }
            }
        }
        remoteViews.setTextViewText(IdRes.pkStatusText,context.resources.getString(StringRes.pkPreparing))
        remoteViews.setImageViewResource(IdRes.pkStatusIcon,DrawableRes.pkPreparingIcon)
        remoteViews.setTextColor(IdRes.pkStatusText,context.resources.getColor(ColorRes.pkPreparingText))
        var url = pkInfo?.pkRound?.giftBackground
        TLog.d(TAG,"download background $url")
        // An empty URL is treated like a missing one, so no download starts and the current
        // background stays.
        if(url.isNullOrEmpty()){ url=null }
        url?.also { CloudInfinite.downloadBgAsync(context, pkInfo?.pkRound?.giftBackground, remoteViews,1, IdRes.pkBackground,appWidgetId,WidgetImageFailedScene.PK_GIFT) }
    }

    fun bindPkMatchEnd(context: Context,remoteViews: RemoteViews, pkInfo: PKInfo?, appWidgetId: Int){
        remoteViews.setViewVisibility(IdRes.pkWaitingContainer, View.GONE)
        remoteViews.setViewVisibility(IdRes.pkIdleContainer, View.GONE)
        remoteViews.setViewVisibility(IdRes.pkMatchEndContainer, View.VISIBLE)
        // The container visibility is already switched above, so with a null pkInfo the match-end
        // layout still shows, keeping whatever it displayed before.
        if(null==pkInfo){
            TLog.d("MatchEnd","setPkMatchEndUI pkInfo null")
            return
        }
        val is4v4 = pkInfo?.pkRound?.pkType ==PKType.PK_TYPE_4V4
        val player = pkInfo?.pkResultData?.ownerPlayer
        val pkResult = pkInfo?.pkResultData?.result
        val isWin = pkResult ==PKResult.PK_RESULT_WIN
        val isLose = pkResult ==PKResult.PK_RESULT_LOSE
        // A missing avatar is passed on as an empty string instead of null.
        val avatar = player?.avatar ?: ""
        TLog.d("MatchEnd","setPkMatchEndUI ${player?.nickname} pkResult:$pkResult avatar:$avatar")
        CloudInfinite.asyncGetCircleIconBitmap(context, remoteViews, IdRes.pkResultAvatar, appWidgetId,avatar,null,null,scene = WidgetImageFailedScene.PK_AVATAR)
        // Only win and lose have separate 4v4 texts; any other result, including null, falls
        // through to the draw text.
        val stringId = when{
            isWin -> if(is4v4) StringRes.pkWin4v4 else StringRes.pkWin
            isLose -> if(is4v4)  StringRes.pkLose4v4 else StringRes.pkLose
            else->  StringRes.pkDraw
        }
        // Only a win gets the win colour; lose and draw both use the lose colour, and the badge
        // below follows the same split.
        val resultColorId = when{
            isWin-> ColorRes.pkWinText
            else-> ColorRes.pkLoseText
        }
        remoteViews.setTextColor(IdRes.pkResultText,context.resources.getColor(resultColorId))
        remoteViews.setTextViewText(IdRes.pkResultText,context.resources.getText(stringId))
        remoteViews.setImageViewResource(IdRes.pkResultBadge,if(isWin)DrawableRes.pkWinBadge else DrawableRes.pkLoseBadge)

        // A missing level defaults to -1 and hides the container, while any other value, even a
        // different negative one, gets an icon.
        if((pkInfo?.pkResultData?.pkLevel ?: -1) ==-1){
            remoteViews.setViewVisibility(IdRes.pkResultLevelContainer, View.INVISIBLE)
        }else{
            remoteViews.setViewVisibility(IdRes.pkResultLevelContainer, View.VISIBLE)
            remoteViews.setImageViewResource(IdRes.pkResultLevelIcon,PkLevelIcons.pkLevelIcon(pkInfo?.pkResultData?.pkLevel ?: -1))
        }
        // Missing scores default to 0.
        val targetScore = pkInfo?.pkResultData?.targetScore ?: 0
        val finalScore = pkInfo?.pkResultData?.finalScore ?: 0
        val addScore = pkInfo?.pkResultData?.addScore ?: 0

        // The bar's maximum is targetScore and its progress is finalScore; addScore appears only
        // in the text below. For example, final 120, added 30 and target 200 fill the bar 120 of
        // 200 and read "120 (+30)/200" in bold.
        remoteViews.setProgressBar(IdRes.pkScoreProgress,targetScore,finalScore,false)
        // Score line: final (+added) / target
        val source = String.format("<b><font color='#66FFFFFF'>%d</font> (<font color='#FFDD21'>+%d</font>)/<font color='#66FFFFFF'>%d</font></b>",finalScore,addScore,targetScore)

        val spanned: Spanned
        // From API 24 the mode-taking fromHtml overload is used; older versions only have the
        // single-argument one.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.N){
            spanned = Html.fromHtml(source,Html.FROM_HTML_MODE_COMPACT)
        }else{
            spanned = Html.fromHtml(source)
        }
        remoteViews.setTextViewText(IdRes.pkScoreText,spanned)
    }

    fun bindPkMatching(context: Context,remoteViews: RemoteViews, pkInfo: PKInfo?, appWidgetId: Int){
        remoteViews.setViewVisibility(IdRes.pkWaitingContainer, View.VISIBLE)
        remoteViews.setViewVisibility(IdRes.pkIdleContainer, View.GONE)
        remoteViews.setViewVisibility(IdRes.pkMatchEndContainer, View.GONE)
        // Unlike the preparing stage, matching hides the owner info, so no avatar or level is
        // loaded here.
        remoteViews.setViewVisibility(IdRes.pkOwnerInfoContainer, View.GONE)
        remoteViews.setTextViewText(IdRes.pkStatusText,context.resources.getString(StringRes.pkMatching))
        remoteViews.setImageViewResource(IdRes.pkStatusIcon,DrawableRes.pkMatchingIcon)
        remoteViews.setTextColor(IdRes.pkStatusText,context.resources.getColor(ColorRes.pkMatchingText))

        var url = pkInfo?.pkRound?.giftBackground
        TLog.d(TAG,"download background $url")
        if(url.isNullOrEmpty()){ url=null }
        url?.also { CloudInfinite.downloadBgAsync(context, pkInfo?.pkRound?.giftBackground, remoteViews,1, IdRes.pkBackground,appWidgetId,WidgetImageFailedScene.PK_GIFT) }
    }
}
