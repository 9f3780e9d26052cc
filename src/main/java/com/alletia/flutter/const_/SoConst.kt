package com.alletia.flutter.const_

/**
 * The .so files of slice mode and their expected length, CRC32 (decimal) and MD5 per version, keyed
 * "<so>_<version>_len" / "_crc" and "<so>_<version>". The release build fills the tables for the
 * files it ships; this build ships none, so they start empty.
 */
object SoConst {
    class SliceSo(val name: String, val required: Boolean)

    @JvmField
    val SLICE_SO_LIST = listOf(
        SliceSo("libapp.so", true),
        SliceSo("libflutter.so", true),
        SliceSo("libsentry.so", false),
        SliceSo("libsentry-android.so", false),
    )

    @JvmField
    val MAP_LEN_SO = HashMap<String, Long>()

    @JvmField
    val MAP_CRC_SO = HashMap<String, String>()

    @JvmField
    val MAP_MD5_SO = HashMap<String, String>()
}
