package com.belmeno.mgpa.vendor.utils;

/**
 * Which OPPO game service a GameManagerState is connected to.
 */
public enum ServiceState {
    NONE,
    COSASERVICE,
    OIFACESERVICE
}
