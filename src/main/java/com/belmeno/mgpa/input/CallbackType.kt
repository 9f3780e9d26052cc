/*
 * Marks how a key listener is delivered; fromCode turns unknown codes into JAVA.
 */
package com.belmeno.mgpa.input

enum class CallbackType(
    val code: Int
) {
    JAVA(0),
    CPP(1);

    companion object {
        fun fromCode(code: Int): CallbackType {
            return values().find { it.code == code } ?: JAVA
        }
    }
}
