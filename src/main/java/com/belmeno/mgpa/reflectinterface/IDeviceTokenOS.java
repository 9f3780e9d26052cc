package com.belmeno.mgpa.reflectinterface;

/**
 * The SDK's brand and manufacturer source as handed to the device id module.
 */
public interface IDeviceTokenOS {
    String getBrand();

    String getManufacturer();
}
