package com.rallaria.pandora.srp.util;

public class StringUtils {
    /**
     * Parses value into the type of defaultValue (Integer, Float or Boolean); empty or unparsable
     * text gives defaultValue.
     */
    @SuppressWarnings("unchecked")
    public static <T> T transStringToSafe(String value, T defaultValue) {
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        String text = value.trim();
        try {
            if (defaultValue instanceof Integer) {
                return (T) Integer.valueOf(text);
            } else if (defaultValue instanceof Float) {
                return (T) Float.valueOf(text);
            } else if (defaultValue instanceof Boolean) {
                if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
                    return (T) Boolean.TRUE;
                } else if ("false".equalsIgnoreCase(text) || "0".equals(text)) {
                    return (T) Boolean.FALSE;
                }
            }
        } catch (NumberFormatException e) {
            // falls through to the default
        }
        return defaultValue;
    }
}
