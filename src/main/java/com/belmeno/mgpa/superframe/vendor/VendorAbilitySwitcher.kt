package com.belmeno.mgpa.superframe.vendor

import com.belmeno.mgpa.superframe.SuperFrameErrorCode
import com.belmeno.mgpa.superframe.SupportState
import com.belmeno.mgpa.superframe.SwitchState
import com.belmeno.mgpa.superframe.VendorAbilityType
import com.belmeno.mgpa.superframe.VendorDataObserver
import com.belmeno.mgpa.toolkit.util.LogUtil
import com.belmeno.mgpa.vendor.VendorBridgeManager
import com.belmeno.mgpa.vendor.VendorBridgeType
import com.belmeno.mgpa.vendor.VendorKey
import org.json.JSONObject

/**
 * Asks the connected vendor bridge about frame interpolation and super resolution. Each request
 * ({"action": ...}) goes out as system data; an answer the bridge gives at once is handed to
 * VendorDataObserver here, one the vendor sends later through its callback reaches it through
 * VendorSync. The observer publishes it to the listeners, and the result is read from its state.
 */
class VendorAbilitySwitcher {

  fun isSupported(abilityType: VendorAbilityType): Int {
    ask(abilityType, JSONObject().put("action", "isSupport")) ?: return SuperFrameErrorCode.SERVICE_UNAVAILABLE.code
    return if (VendorDataObserver.isSupported(abilityType)) SupportState.SUPPORTED.state else SupportState.UNSUPPORTED.state
  }

  fun getSwitchState(abilityType: VendorAbilityType): Int {
    ask(abilityType, JSONObject().put("action", "getSwitchState")) ?: return SuperFrameErrorCode.SERVICE_UNAVAILABLE.code
    return if (VendorDataObserver.isEnabled(abilityType)) SwitchState.ON.state else SwitchState.OFF.state
  }

  fun setSwitchOn(abilityType: VendorAbilityType): SuperFrameErrorCode = setSwitch(abilityType, true)

  fun setSwitchOff(abilityType: VendorAbilityType): SuperFrameErrorCode = setSwitch(abilityType, false)

  /**
   * SUCCESS only when the vendor answers with the state asked for.
   */
  private fun setSwitch(abilityType: VendorAbilityType, on: Boolean): SuperFrameErrorCode {
    val request = JSONObject().put("action", "setSwitchState").put(AbilityKey.SWITCH_STATE.key, on.toString())
    ask(abilityType, request) ?: return SuperFrameErrorCode.SERVICE_UNAVAILABLE
    return if (VendorDataObserver.isEnabled(abilityType) == on) {
      SuperFrameErrorCode.SUCCESS
    } else {
      SuperFrameErrorCode.VENDOR_SWITCH_STATE_DATA_INCORRECT
    }
  }

  /**
   * The vendor's answer, or null when no bridge is connected or none came within the timeout.
   */
  private fun ask(abilityType: VendorAbilityType, request: JSONObject): String? {
    val key = when (abilityType) {
      VendorAbilityType.VendorFrameInterpolation -> VendorKey.FrameInterpolation
      VendorAbilityType.VendorSuperResolution -> VendorKey.SuperResolution
      else -> return null
    }
    if (VendorBridgeManager.getAvailableVendorBridgeType() == VendorBridgeType.NONE) {
      LogUtil.debug("[SuperFrame] no vendor bridge for ability ${abilityType.type}.")
      return null
    }
    // answers left over from earlier requests are dropped first
    while (VendorDataObserver.pollFirst(key, 0) != null) {
    }
    val answer = VendorBridgeManager.getSystemData(key, request.toString())
    if (!answer.isNullOrEmpty()) {
      VendorDataObserver.offer(key, answer)
    }
    return VendorDataObserver.pollFirst(key, ANSWER_TIMEOUT_MS)
  }

  companion object {
    private const val ANSWER_TIMEOUT_MS = 500L
  }
}
