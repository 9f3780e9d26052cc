package com.belmeno.mgpa.superframe

/**
 * Results of ability requests and of reading the vendor's answers; failures are negative.
 */
enum class SuperFrameErrorCode(val code: Int) {
  SUCCESS(0),
  SUPPORTED(1),
  SERVICE_UNAVAILABLE(-1),
  VENDOR_RESPONSE_EMPTY(-2),
  VENDOR_SUPPORT_DATA_INCORRECT(-3),
  VENDOR_SWITCH_STATE_DATA_INCORRECT(-4),
  VENDOR_RESPONSE_INVALID_ACTION(-5),
  VENDOR_SUPPORT_DATA_JSON_EXCEPTION(-6),
  VENDOR_ABILITY_UNKNOWN(-7)
}
