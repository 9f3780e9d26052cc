package com.belmeno.mgpa.toolkit.constant;

/**
 * Keys of report map entries that do not come from game data.
 */
public enum ReportKey {
    MAP_ID("map_id"),
    VENDOR_LEVEL("vendor_level");

    private final String key;

    ReportKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
