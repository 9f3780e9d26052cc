package com.belmeno.mgpa.superframe

/**
 * The abilities the game can ask for, by the number it passes.
 */
enum class VendorAbilityType(val type: Int) {
  UNKNOWN(0),
  MTKFRC(1),
  VendorFrameInterpolation(2),
  VendorSuperResolution(3)
}
