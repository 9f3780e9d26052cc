package com.belmeno.mgpa.superframe

/**
 * Whether an ability is switched on.
 */
enum class SwitchState(val state: Int) {
  OFF(0),
  ON(1)
}
