/*
 * Caches vendor support and switch results, relays them to subscribed listeners, and queues the
 * raw vendor strings for callers that wait on them. offer parses a response, which may update the
 * cached flags and call every listener synchronously, then queues the unparsed string by key
 * whether parsing succeeded or not; pollFirst takes from the same per-key queue. Listeners only
 * see events published after subscribeSystemInfo adds them, and clear keeps the cached flags.
 */
package com.belmeno.mgpa.superframe

import com.belmeno.mgpa.superframe.vendor.AbilityKey
import com.belmeno.mgpa.toolkit.util.LogUtil
import com.belmeno.mgpa.vendor.VendorKey
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import org.json.JSONObject

internal object VendorDataObserver {
    /**
     * FrameInterpolation strings go to sNotifyDequeFRC and SuperResolution strings to
     * sNotifyDequeSR; other keys are never queued.
     */
    private var sNotifyDequeFRC = LinkedBlockingDeque<String?>()
    private var sNotifyDequeSR = LinkedBlockingDeque<String?>()

    private var sAbilityListenerList = mutableListOf<VendorAbilityListener>()

    /**
     * Flags start false and change only through the publish methods, so before any vendor message
     * both isSupported and isEnabled report false.
     */
    private var sIsFRCSupported = false
    private var sIsSRSupported = false
    private var sIsFRCEnabled = false
    private var sIsSREnabled = false

    /**
     * The queues and the registered listeners are emptied; the cached support and enable flags
     * remain.
     */
    fun clear() {
        sNotifyDequeFRC.clear()
        sNotifyDequeSR.clear()
        sAbilityListenerList.clear()
    }

    fun isSupported(abilityType: VendorAbilityType): Boolean {
        when (abilityType) {
            VendorAbilityType.VendorFrameInterpolation -> {
                return sIsFRCSupported
            }

            VendorAbilityType.VendorSuperResolution -> {
                return sIsSRSupported
            }
            else -> {
                return false
            }
        }
    }

    fun isEnabled(abilityType: VendorAbilityType): Boolean {
        return when (abilityType) {
            VendorAbilityType.VendorFrameInterpolation -> sIsFRCEnabled
            VendorAbilityType.VendorSuperResolution -> sIsSREnabled
            else -> false
        }
    }

    private fun parseVendorData(key: VendorKey, response: String?): SuperFrameErrorCode {
        // A null or empty response returns before any parsing, so no flag or listener is touched.
        if (response.isNullOrEmpty()) {
            return SuperFrameErrorCode.VENDOR_RESPONSE_EMPTY
        }

        try {
            LogUtil.debug("[SuperFrame] vendor callback data key: ${key.key} , response: $response")

            var data = JSONObject(response)
            // The payload may sit under key.keyStr or at the top level; if that member exists but
            // is not a JSON object, getJSONObject throws and the catch handles it.
            if (data.has(key.keyStr)) {
                data = data.getJSONObject(key.keyStr);
            }

            when {
                // IS_SUPPORT is checked first, so a payload carrying both keys only updates
                // support and its switch state is ignored.
                data.has(AbilityKey.IS_SUPPORT.key) -> {
                    val isSupported = data.getString(AbilityKey.IS_SUPPORT.key)
                    // Matching is exact and case-sensitive: "true" returns SUPPORTED, "false"
                    // returns SERVICE_UNAVAILABLE, and "TRUE" or any other text is published as
                    // unsupported and returns VENDOR_SUPPORT_DATA_INCORRECT.
                    when {
                        "true".equals(isSupported) -> {
                            publishAbilityIsSupported(key, true)

                            return SuperFrameErrorCode.SUPPORTED
                        }
                        "false".equals(isSupported) -> {
                            publishAbilityIsSupported(key, false)

                            return SuperFrameErrorCode.SERVICE_UNAVAILABLE
                        }
                        else -> {
                            publishAbilityIsSupported(key, false)

                            return SuperFrameErrorCode.VENDOR_SUPPORT_DATA_INCORRECT
                        }
                    }
                }

                data.has(AbilityKey.SWITCH_STATE.key) -> {
                    val switchState = data.getString(AbilityKey.SWITCH_STATE.key)
                    // Both valid values return SUCCESS; an unrecognised value still publishes the
                    // ability as disabled before returning VENDOR_SWITCH_STATE_DATA_INCORRECT.
                    when {
                        "true".equals(switchState) -> {
                            publishAbilityEnabled(key, true)

                            return SuperFrameErrorCode.SUCCESS
                        }
                        "false".equals(switchState) -> {
                            publishAbilityEnabled(key, false)

                            return SuperFrameErrorCode.SUCCESS
                        }
                        else -> {
                            publishAbilityEnabled(key, false)

                            return SuperFrameErrorCode.VENDOR_SWITCH_STATE_DATA_INCORRECT
                        }
                    }
                }

                else -> {
                    return SuperFrameErrorCode.VENDOR_RESPONSE_INVALID_ACTION
                }
            }
        } catch (e: Exception) {
            // Listeners run inside the try block, so an exception from a listener also lands here,
            // skips the listeners after it, and is reported as a JSON exception.
            return SuperFrameErrorCode.VENDOR_SUPPORT_DATA_JSON_EXCEPTION
        }
    }

    fun offer(dataKey: VendorKey, value: String) {
        // The result code is only logged; it does not decide whether the value is queued.
        val errorCode = parseVendorData(dataKey, value)
        LogUtil.debug("[SuperFrame] vendor data key: ${dataKey.key} , value: $value, parse ret: $errorCode")

        when (dataKey) {
            VendorKey.FrameInterpolation -> {
                sNotifyDequeFRC.offer(value)
            }
            VendorKey.SuperResolution -> {
                sNotifyDequeSR.offer(value)
            }
            else -> {
                //no-op
            }
        }
    }

    fun pollFirst(dataKey: VendorKey, timeout: Long): String? {
        when (dataKey) {
            VendorKey.FrameInterpolation -> {
                // Blocks up to timeout milliseconds for the oldest queued value and returns null
                // if none arrives; a timeout of 0 or less returns at once.
                return sNotifyDequeFRC.pollFirst(timeout, TimeUnit.MILLISECONDS)
            }
            VendorKey.SuperResolution -> {
                return sNotifyDequeSR.pollFirst(timeout, TimeUnit.MILLISECONDS)
            }
            else -> {
                return null
            }
        }
    }

    fun publishAbilityEnabled(abilityType: VendorAbilityType, state: SwitchState, reason: String) {
        // Any state other than SwitchState.ON is cached as disabled, while listeners still receive
        // state.state itself.
        val on = state == SwitchState.ON
        when (abilityType) {
            VendorAbilityType.VendorFrameInterpolation -> {
                sIsFRCEnabled = on
                // Listeners are called synchronously on the caller's thread in subscription order,
                // after the flag is updated, so a listener reading isEnabled sees the new value.
                for (listener in sAbilityListenerList) {
                    listener.switchStateChange(
                        VendorAbilityType.VendorFrameInterpolation, state.state, reason)
                }
            }

            VendorAbilityType.VendorSuperResolution -> {
                sIsSREnabled = on
                for (listener in sAbilityListenerList) {
                    listener.switchStateChange(
                        VendorAbilityType.VendorSuperResolution, state.state, reason)
                }
            }

            else -> {
                //no-op
            }
        }
    }

    fun publishAbilityIsSupported(abilityType: VendorAbilityType,
                                 isSupported: Boolean,
                                 reason: String) {
        LogUtil.debug("[SuperFrame]: publish ability type: $abilityType , supported: $isSupported")

        // Listeners receive the SupportState code as the Int, not the Boolean.
        val state = if (isSupported) {
            SupportState.SUPPORTED
        } else {
            SupportState.UNSUPPORTED
        }

        when (abilityType) {
            VendorAbilityType.VendorFrameInterpolation -> {
                sIsFRCSupported = isSupported
                for (listener in sAbilityListenerList) {
                    listener.isSupported(abilityType, state.state, reason)
                }
            }
            VendorAbilityType.VendorSuperResolution -> {
                sIsSRSupported = isSupported
                for (listener in sAbilityListenerList) {
                    listener.isSupported(abilityType, state.state, reason)
                }
            }
            else -> {
                //no-op
            }
        }
    }

    fun subscribeSystemInfo(listener: VendorAbilityListener?) {
        // Null is ignored; duplicates are not filtered, so a listener added twice is called twice
        // per event.
        listener ?: return

        sAbilityListenerList.add(listener)
    }

    fun publishAbilityEnabled(vendorKey: VendorKey, on: Boolean) {
        LogUtil.debug("[SuperFrame]: publish ability key: ${vendorKey.key} , enabled: $on")

        val state = if (on) {
            SwitchState.ON
        } else {
            SwitchState.OFF
        }
        // Only these two keys map to ability types, and the reason passed on is always empty; any
        // other key is logged and dropped.
        if (vendorKey == VendorKey.FrameInterpolation) {
            publishAbilityEnabled(VendorAbilityType.VendorFrameInterpolation, state, "")
        } else if (vendorKey == VendorKey.SuperResolution) {
            publishAbilityEnabled(VendorAbilityType.VendorSuperResolution, state, "")
        }
    }

    fun publishAbilityIsSupported(vendorKey: VendorKey, isSupported: Boolean) {
        // Keys other than FrameInterpolation and SuperResolution update no flag and notify no
        // listener.
        if (vendorKey == VendorKey.FrameInterpolation) {
            publishAbilityIsSupported(VendorAbilityType.VendorFrameInterpolation,
                                      isSupported,
                                      "")
        } else if (vendorKey == VendorKey.SuperResolution) {
            publishAbilityIsSupported(VendorAbilityType.VendorSuperResolution,
                                      isSupported,
                                      "")
        }
    }
}
