package com.belmeno.mgpa.superframe.vendor

/**
 * Fields of the vendor's answers about an ability, each "true" or "false".
 */
enum class AbilityKey(val key: String) {
  IS_SUPPORT("isSupport"),
  SWITCH_STATE("switchState")
}
