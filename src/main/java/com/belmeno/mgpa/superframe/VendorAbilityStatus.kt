/*
 * Holds one vendor ability event and serialises it to a flat JSON string for the receiving side.
 */
package com.belmeno.mgpa.superframe

import org.json.JSONObject

internal class VendorAbilityStatus(
  val type: VendorAbilityType = VendorAbilityType.UNKNOWN,
  val action: VendorAbilityAction
) {
  var isSupported: Int = SuperFrameErrorCode.SERVICE_UNAVAILABLE.code
  var switchState: Int = SwitchState.OFF.state
  var param = ""

  /**
   * Enums are written as their codes under fixed key names, which receivers must match.
   */
  fun toJson(): String {
    val jsonObject = JSONObject()

    jsonObject.put("type", type.type)
    jsonObject.put("action", action.action)
    jsonObject.put("isSupported", isSupported)
    jsonObject.put("switchState", switchState)
    jsonObject.put("param", param)

    return jsonObject.toString()
  }
}
