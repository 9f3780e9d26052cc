package com.belmeno.mgpa.vendor;

/**
 * The kinds of vendor bridge. The cloud's vendor list names them by getName().
 */
public enum VendorBridgeType {
    NONE("none"),
    SOCKET("socket"),
    KOGSOCKET("kogsocket"),
    VIVO_SOCKET("vivo_socket"),
    VIVO_BINDER("vivo_binder"),
    VIVO_KOG_BINDER("vivo_kog_binder"),
    OPPO("oppo"),
    OPPO_COSA("oppo_cosa"),
    XIAOMI("xiaomi"),
    SAMSUNG_INTERNATIONAL("samsung_international"),
    STANDARD_BINDER_V1("standard_binder_v1"),
    STANDARD_BINDER_V2("standard_binder_v2"),
    TGPABINDER_INTERNATIONAL("tgpabinder_international");

    private final String name;

    VendorBridgeType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * NONE for a name that is null or names no type; the case is ignored.
     */
    public static VendorBridgeType getTypeByStr(String name) {
        for (VendorBridgeType type : values()) {
            if (type.name.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return NONE;
    }
}
