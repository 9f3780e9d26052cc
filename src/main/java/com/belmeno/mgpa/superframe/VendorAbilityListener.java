/*
 * Callbacks that receive, per vendor ability type, a new switch state or a support result along
 * with a message.
 */
package com.belmeno.mgpa.superframe;

import org.json.JSONException;

public interface VendorAbilityListener {

    void switchStateChange(VendorAbilityType vendorType, int newSwitchState, String msg) throws JSONException;

    void isSupported(VendorAbilityType vendorType, int isSupported, String msg) throws JSONException;

}
