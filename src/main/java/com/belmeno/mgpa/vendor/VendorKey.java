package com.belmeno.mgpa.vendor;

/**
 * Keys of the phone data that vendors report or answer, also those of the phone-state JSON the
 * game gets. In JSON a key is its number's text (getKeyStr).
 */
public enum VendorKey {
    UNKNOWN(-1),
    TEMPERATURE_LEVEL(1),
    FREQUENCY_SIGNAL(2),
    FREQUENCY_LEVEL(3),
    STRATEGY_SUPPORT(4),
    STA_STATUS(5),
    AVAILABLE_BSS_LIST(6),
    SUPPORT_DUAL_WIFI(7),
    UNIQUE_ID(8),
    CTRL_PRE_DOWNLOAD_SERVICE_SWITCH(9),
    FrameInterpolation(10),
    SuperResolution(11);

    /**
     * FREQUENCY_SIGNAL value telling the game that the phone lowers its frequency for heat.
     */
    public static final int FREQUENCY_SIGNAL_HIGH_TEMP = 1;

    private final int key;

    VendorKey(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    public String getKeyStr() {
        return String.valueOf(key);
    }

    /**
     * UNKNOWN for a text that is no key's.
     */
    public static VendorKey getVendorKey(String keyStr) {
        for (VendorKey vendorKey : values()) {
            if (vendorKey != UNKNOWN && vendorKey.getKeyStr().equals(keyStr)) {
                return vendorKey;
            }
        }
        return UNKNOWN;
    }
}
