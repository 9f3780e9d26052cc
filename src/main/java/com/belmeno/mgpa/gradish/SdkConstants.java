/*
 * Derives the SDK name and the hidden directory and key names built from it; for example,
 * CLOUD_DIR becomes ".tgpacloud" and CLOUD_URL_KEY becomes "TGPA_CLOUD_URL".
 */
package com.belmeno.mgpa.gradish;

public abstract class SdkConstants {
    public static final String UPPER_NAME = "tgpa".toUpperCase();

    public static final String NAME = UPPER_NAME;

    public static String CLOUD_DIR = "." + NAME.toLowerCase() + "cloud";
    public static String PD_CLOUD_DIR = "." + NAME.toLowerCase() + "pdcloud";
    public static String SPA_DIR = "." + NAME.toLowerCase() + "spa";

    public static final String CLOUD_URL_KEY = NAME + "_CLOUD_URL";

    public static final String DOMAIN_KEY = NAME + ".Domain";
}
