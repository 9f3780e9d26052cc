package com.belmeno.mgpa.gradish;

import java.lang.reflect.Method;

public abstract class SystemPropertyReader {
    private static Class propertiesClass;
    private static Method getPropertyMethod;

    /**
     * Returns null when the property is absent, since null is passed as the default.
     */
    public static String get(String key) {
        return getWithDefault(key, null);
    }

    public static String getWithDefault(String key, String defValue) {
        try {
            // Class and method are looked up reflectively once and cached for later calls.
            if (propertiesClass == null) {
                propertiesClass = Class.forName("android.os.SystemProperties");
            }
            if (getPropertyMethod == null) {
                getPropertyMethod = propertiesClass.getMethod("get", String.class, String.class);
            }
            return (String) getPropertyMethod.invoke(null, key, defValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any reflection failure yields null, not defValue.
        return null;
    }
}
