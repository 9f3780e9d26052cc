package com.belmeno.mgpa.toolkit.constant;

/**
 * Keys of the phone-state values in the vendor callback JSON sent to the game.
 */
public enum VendorKey {
    TEMPERATURE_LEVEL(1),
    FREQUENCY_SIGNAL(2),
    FREQUENCY_LEVEL(3);

    /**
     * FREQUENCY_SIGNAL value telling the game that the phone lowers its frequency for heat.
     */
    public static final int FREQUENCY_SIGNAL_HIGH_TEMP = 1;

    private final int key;

    VendorKey(int key) {
        this.key = key;
    }

    public String getKeyStr() {
        return String.valueOf(key);
    }
}
