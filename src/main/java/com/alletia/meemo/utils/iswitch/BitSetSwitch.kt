/*
 * Holds one process-wide set of feature switches, where bit i is the state of the SwitchBit with
 * ordinal i. The set starts from each entry's built-in status. updateSwitches replaces it with the
 * binary form of a decimal number. isEnabled reads single bits, and getSwitchValue packs them back
 * into an Int.
 */
package com.alletia.meemo.utils.iswitch

import android.util.Log
import java.math.BigInteger
import java.util.BitSet

enum class BitSetSwitch {
    UniversalBitSwitch;

    private var switches: BitSet = BitSet()
    private var bitString: String = "0"
    private var lastUpdateSwitchFlags: String = "0"

    init {
        SwitchBit.values().forEach {
            if (it.status) {
                switches.set(it.ordinal)
            }
        }
        println("local switches: $switches")
    }

    // Bit i of the result is bit i of the number, counted from the least significant end
    private fun toBitSet(integer: BigInteger) = integer.toByteArray().let { bytes ->
        BitSet().apply {
            for (i in 0 until bytes.size * 8) {
                if (bytes[bytes.size - i / 8 - 1].toInt() and (1 shl (i % 8)) > 0) set(i)
            }
            bitString = integer.toString(2)
        }
    }

    // The first SwitchBit ends up as the least significant bit
    fun getSwitchValue(): Int {
        // values() returns a fresh array, so reversing it is local; with the built-in defaults,
        // ordinals 0, 4, 5, 6, 8 and 10 are on, giving 1+16+32+64+256+1024 = 1393.
        return SwitchBit.values().apply { reverse() }.fold(0) { acc, switchBit ->
            (acc shl 1) or (if (UniversalBitSwitch.isEnabled(switchBit)) 1 else 0)
        }
    }

    /**
     * Bits past the highest set bit read as false.
     */
    fun isEnabled(switchBit: SwitchBit) = switches[switchBit.ordinal]
    fun updateSwitches(configs: String) {
        // Because lastUpdateSwitchFlags starts as "0", a first config of "0" is skipped and the
        // built-in defaults stay.
        if (configs.isEmpty() || configs == lastUpdateSwitchFlags) {
            Log.d(
                TAG,
                "empty config, skip, configs:$configs lastUpdateSwitchFlags:$lastUpdateSwitchFlags"
            )
            return
        }

        val switch: BitSetSwitch = UniversalBitSwitch
        println("BitSetSwitch $switch")

        try {
            // A non-decimal string throws here, before anything is stored, so the switches and
            // lastUpdateSwitchFlags stay unchanged; "5" turns on ordinals 0 and 2 only.
            val bitInt = BigInteger(configs, 10)
            lastUpdateSwitchFlags = configs
            switches = toBitSet(bitInt)
            println("BitSetSwitch updated   $switch")
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    override fun toString(): String {
        val bits: StringBuilder = StringBuilder()
        SwitchBit.values().forEach {
            bits.append("\t$it,\n")
        }
        val switchValue = getSwitchValue()
        val bitStr = BigInteger(switchValue.toString()).toString(2)
        return "switches=$switches curCnf='$switchValue', bitString: $bitStr\nBitSetSwitch(\t\n $bits)"
    }

    companion object {
        private const val TAG = "BitSetSwitch"
    }
}
