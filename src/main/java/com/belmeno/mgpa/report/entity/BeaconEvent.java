package com.belmeno.mgpa.report.entity;

/**
 * Names of the events the SDK reports.
 */
public enum BeaconEvent {
    VMP_WM_REPORT("vmp_wm_report"),
    VMP_IN_GAME_PRE_DOWNLOAD("vmp_in_game_pre_download"),
    VMP_PRE_DOWNLOAD("vmp_pre_download"),
    VMP_FPS("vmp_fps"),
    VMP_SCENE_SWITCH("vmp_scene_switch"),
    VMP_VENDOR_DATA("vmp_vendor_data");

    private final String value;

    BeaconEvent(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
