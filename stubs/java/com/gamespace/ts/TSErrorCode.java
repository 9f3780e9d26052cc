// Stand-in for the TouchShare (gamespace) SDK's result codes (a vendor SDK, not served here).
package com.gamespace.ts;

public enum TSErrorCode {
    OK,
    /** No nearby device offers the files. */
    NO_SOURCE
}
