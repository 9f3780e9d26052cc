/*
 * Maps int vendor type codes onto the two VendorAbilityType values, frame interpolation and super
 * resolution. Each query or switch change is forwarded to one static VendorAbilitySwitcher. Every
 * public method answers an unrecognized code by logging it and returning the
 * VENDOR_ABILITY_UNKNOWN error code instead of throwing. init subscribes a listener to
 * VendorDataObserver and logs the support and switch state of both abilities.
 */
package com.belmeno.mgpa.superframe.service;

import com.belmeno.mgpa.superframe.SuperFrameErrorCode;
import com.belmeno.mgpa.superframe.VendorAbilityListener;
import com.belmeno.mgpa.superframe.VendorAbilityType;
import com.belmeno.mgpa.superframe.VendorDataObserver;
import com.belmeno.mgpa.superframe.vendor.VendorAbilitySwitcher;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import org.json.JSONException;

public final class VendorAbilityService {

    /**
     * Shared by every call made through INSTANCE.
     */
    private static VendorAbilitySwitcher vendorSwitcher;

    static {
        // This static block comes before INSTANCE in the class, so the switcher exists before the
        // instance is built.
        vendorSwitcher = new VendorAbilitySwitcher();
    }

    public static final VendorAbilityService INSTANCE = new VendorAbilityService();

    private VendorAbilityService() {
    }

    /**
     * Unknown codes fall through both branches to the error return, so callers must tell a real
     * state apart from VENDOR_ABILITY_UNKNOWN's code.
     */
    public final int getSwitchState(int vendorType) throws InterruptedException, JSONException {
        if(vendorType ==VendorAbilityType.VendorFrameInterpolation.getType()){
          return vendorSwitcher.getSwitchState(VendorAbilityType.VendorFrameInterpolation);
        }else if(vendorType==VendorAbilityType.VendorSuperResolution.getType()){
          return vendorSwitcher.getSwitchState(VendorAbilityType.VendorSuperResolution);
        }
        LogUtil.e("[SuperFrame]", "Unknown ability type: " + vendorType);
        return SuperFrameErrorCode.VENDOR_ABILITY_UNKNOWN.getCode();
    }

    public final void init(VendorAbilityListener vendorAbilityListener) throws InterruptedException, JSONException {
        // The observer is cleared before the new listener is subscribed. The four queries that
        // follow only feed the two log lines, and their results are not kept.
        VendorDataObserver.INSTANCE.clear();
        VendorDataObserver.INSTANCE.subscribeSystemInfo(vendorAbilityListener);
        int frcIsSupported = vendorSwitcher.isSupported(VendorAbilityType.VendorFrameInterpolation);
        int frcIsSwitchOn = vendorSwitcher.getSwitchState(VendorAbilityType.VendorFrameInterpolation);
        int srIsSupported = vendorSwitcher.isSupported(VendorAbilityType.VendorSuperResolution);
        int srIsSwitchOn = vendorSwitcher.getSwitchState(VendorAbilityType.VendorSuperResolution);
        LogUtil.print("[SuperFrame]" + ": Vendor FRC Support: " + frcIsSupported  + " , switch state: "+frcIsSwitchOn);
        LogUtil.print("[SuperFrame]" + ": Vendor SR Support: " + srIsSupported  + " , switch state: "+srIsSwitchOn);
    }

    public final int isSupported(int vendorType) throws InterruptedException, JSONException {
        if(vendorType ==VendorAbilityType.VendorFrameInterpolation.getType()){
            return vendorSwitcher.isSupported(VendorAbilityType.VendorFrameInterpolation);
        }else if(vendorType==VendorAbilityType.VendorSuperResolution.getType()){
            return vendorSwitcher.isSupported(VendorAbilityType.VendorSuperResolution);
        }
        LogUtil.error("[SuperFrame]" + ": Unknown ability type: " + vendorType);
        return SuperFrameErrorCode.VENDOR_ABILITY_UNKNOWN.getCode();
    }


    public final int setSwitchOff(int vendorType) throws InterruptedException, JSONException {
        if(vendorType ==VendorAbilityType.VendorFrameInterpolation.getType()){
            // The switcher returns a result object whose getCode gives the int returned here,
            // matching the int form of the unknown-type path.
            return vendorSwitcher.setSwitchOff(VendorAbilityType.VendorFrameInterpolation).getCode();
        }else if(vendorType==VendorAbilityType.VendorSuperResolution.getType()){
            return vendorSwitcher.setSwitchOff(VendorAbilityType.VendorSuperResolution).getCode();
        }
        LogUtil.error("[SuperFrame]" + ": Unknown ability type: " + vendorType);
        return SuperFrameErrorCode.VENDOR_ABILITY_UNKNOWN.getCode();
    }


    public final int setSwitchOn(int vendorType) throws InterruptedException, JSONException {
        if(vendorType ==VendorAbilityType.VendorFrameInterpolation.getType()){
            // Mirrors setSwitchOff: the same type mapping, with the switcher's result converted
            // through getCode.
            return vendorSwitcher.setSwitchOn(VendorAbilityType.VendorFrameInterpolation).getCode();
        }else if(vendorType==VendorAbilityType.VendorSuperResolution.getType()){
            return vendorSwitcher.setSwitchOn(VendorAbilityType.VendorSuperResolution).getCode();
        }
        LogUtil.error("[SuperFrame]" + ": Unknown ability type: " + vendorType);
        return SuperFrameErrorCode.VENDOR_ABILITY_UNKNOWN.getCode();
    }

}
