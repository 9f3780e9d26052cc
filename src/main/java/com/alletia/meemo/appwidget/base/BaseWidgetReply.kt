package com.alletia.meemo.appwidget.base

import androidx.annotation.Keep

/** Common part of widget answers: the md5 of the content, which a request sends back to skip unchanged data. */
@Keep
open class BaseWidgetReply {
    var md5: String = ""
}
