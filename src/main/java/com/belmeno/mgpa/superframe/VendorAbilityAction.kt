package com.belmeno.mgpa.superframe

/**
 * What an ability event reports.
 */
enum class VendorAbilityAction(val action: Int) {
  IsSupported(0),
  SwitchStateChange(1)
}
