package com.alletia.meemo.appwidget.pk

import androidx.annotation.Keep
import com.alletia.meemo.appwidget.base.BaseWidgetReply

/** The PK (versus) widget's answer and its parts. */
@Keep
class PK {
    @Keep
    enum class PKStatus { PK_STATUS_UNSPECIFIED, PK_STATUS_PREPARE, PK_STATUS_SIGN_UP, PK_STATUS_MATCHING, PK_STATUS_DONE, PK_STATUS_IN_PROGRESS }

    @Keep
    enum class PKType { PK_TYPE_1V1, PK_TYPE_4V4 }

    /** What a PK widget instance follows, chosen in [PkConfigActivity]. */
    @Keep
    enum class PKWidgetType { FOR_POPULARITY_PK, FOR_HOMESTEAD_PK }

    @Keep
    enum class PKRewardStatus { PK_REWARD_STATUS_DISABLE, PK_REWARD_STATUS_ENABLE }

    @Keep
    enum class PKResult { PK_RESULT_DRAW, PK_RESULT_WIN, PK_RESULT_LOSE }

    /** [level] below 0 means no level. */
    @Keep
    class PKPlayer {
        var avatar: String = ""
        var nickname: String = ""
        var level: Int = -1
    }

    @Keep
    class PKPopularity {
        var popularity: Int = 0
        var player: PKPlayer = PKPlayer()
        var pkLevel: Int = -1
    }

    @Keep
    class PKPrepareData {
        var ownerPlayer: PKPlayer? = null
    }

    /** Times are in seconds. */
    @Keep
    class PKRound {
        var pkType: PKType? = null
        var teamStat: String = ""
        var round: Int = 0
        var endTime: Long? = null
        var signUpEndTime: Long? = null
        var giftBackground: String? = null
        var pkStatus: PKStatus? = null
    }

    @Keep
    class PKMatchData {
        var rewardStatus: PKRewardStatus? = null
    }

    @Keep
    class PKResultData {
        var ownerPlayer: PKPlayer? = null
        var result: PKResult? = null
        var pkLevel: Int = -1
        var targetScore: Int = 0
        var finalScore: Int = 0
        var addScore: Int = 0
    }

    @Keep
    class PKInfo {
        var pkRound: PKRound? = null
        /** Left side first, then right. */
        var pkPopularity: List<PKPopularity>? = null
        var estimateAddScore: Int = 0
        var pkPrepareData: PKPrepareData? = null
        var pkMatchData: PKMatchData? = null
        var pkResultData: PKResultData? = null
        var jump: String? = null
    }

    @Keep
    class PKWidgetReply : BaseWidgetReply() {
        var pkInfo: PKInfo? = null
        var statCookie: String? = null
    }
}
