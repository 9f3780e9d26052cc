package com.belmeno.mgpa.superframe

/**
 * Whether the phone supports an ability; errors are SuperFrameErrorCode's negative codes.
 */
enum class SupportState(val state: Int) {
  UNSUPPORTED(0),
  SUPPORTED(1)
}
