/*
 * Builds fixed names by joining the module prefix and a suffix with an underscore, so initName is
 * "tgpa_Init". Locale.ENGLISH keeps the result independent of the device locale.
 */
package com.belmeno.mgpa.gradish;

import java.util.Locale;

public abstract class TgpaServiceNames {
    private static final String MODULE_NAME = "tgpa";
    private static final String splitName = "%s_%s";

    public static final String initName = String.format(Locale.ENGLISH, splitName, MODULE_NAME, "Init");
    public static final String mainHandlerName = String.format(Locale.ENGLISH, splitName, MODULE_NAME, "MainHandler");
    public static final String subHandlerName = String.format(Locale.ENGLISH, splitName, MODULE_NAME, "SubHandler");

    public static final String spaCollectorName = String.format(Locale.ENGLISH, splitName, MODULE_NAME, "SpaCollector");

    public static final String socket2VendorName = String.format(Locale.ENGLISH, splitName, MODULE_NAME, "Socket2Vendor");
}
