package com.dalvolin.common.accel;

import java.util.Locale;

/** 缺省值 */
public class Defaults {

    /** 格式化文本时使用的Locale，与设备语言无关 */
    public static final Locale LOCALE = Locale.US;
}
