// Stand-in for the TouchShare (gamespace) SDK's file kinds (a vendor SDK, not served here).
package com.gamespace.ts;

public enum TSFileType {
    OBB
}
