/*
 * Lists the feature switches with their built-in defaults; an entry's ordinal is its bit position
 * in BitSetSwitch, so inserting or reordering entries changes which config bit controls it.
 */
package com.alletia.meemo.utils.iswitch

@Suppress("UseWithIndex", "UseWithIndex")
enum class SwitchBit(val status: Boolean) {
    PRE_HANDLE_FLUTTER_DESTROY(true),   /* index:0 */
    INSTALLED_WIDGET(false),
    GET_ASSETS_INFO(false),
    NET_METRICS(false),
    LAUNCH_SDK_START(true),
    LAUNCH_SDK(true),
    SNS_ON_CREATE(true),
    SNS_ACTIVITY(false),
    ENABLE_NATIVE_QAPM(true),
    ENABLE_CACHE_FLUTTER_ENGINE(false),
    PRE_HANDLE_FLUTTER_REPORT_QAPM(true),
    LIFECYCLE_BIND_MEEMO_SERVICE(false),
    ENABLE_CS(false),
    ENABLE_WIDGET_AVIF(false),
    ;

    override fun toString(): String {
        return String.format("$name(status=%s)", status)
    }
}
