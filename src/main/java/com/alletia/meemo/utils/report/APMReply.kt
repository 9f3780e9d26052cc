package com.alletia.meemo.utils.report

import androidx.annotation.Keep

/** Answer of the QAPM report endpoint; it carries nothing past the code and message. */
@Keep
class APMReply
