/*
 * Facade with one shared instance. It forwards ability queries and switch changes, keyed by an int
 * vendor type, to VendorAbilityService.INSTANCE and returns its int results unchanged.
 */
package com.belmeno.mgpa.superframe.service;

import com.belmeno.mgpa.superframe.SwitchState;

import org.json.JSONException;

public final class ServiceManager {

    public static final ServiceManager INSTANCE = new ServiceManager();

    private ServiceManager() {
    }

    public final int getAbilityState(int vendorType) throws InterruptedException, JSONException {
        return VendorAbilityService.INSTANCE.getSwitchState(vendorType);
    }

    public final int isSupported(int vendorType) throws InterruptedException, JSONException {
        return VendorAbilityService.INSTANCE.isSupported(vendorType);
    }

    /**
     * Only the exact ON state code switches the ability on. Any other value, including an
     * unrecognized one, is treated as a request to switch off.
     */
    public final int setAbilityState(int vendorType, int vendorState) throws InterruptedException, JSONException {
        if (vendorState == SwitchState.ON.getState()) {
            return VendorAbilityService.INSTANCE.setSwitchOn(vendorType);
        }
        return VendorAbilityService.INSTANCE.setSwitchOff(vendorType);
    }
}
