package com.belmeno.mgpa.toolkit.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StringUtil {
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Also counts text that is only blanks as empty.
     */
    public static boolean isEmptyChar(CharSequence str) {
        return str == null || str.toString().trim().length() == 0;
    }

    /**
     * Empty, blank or the text "null".
     */
    public static boolean isNullChar(String str) {
        return isEmptyChar(str) || "null".equalsIgnoreCase(str.trim());
    }

    /**
     * True for a JSON object or array.
     */
    public static boolean isJSONValid(String str) {
        if (isEmptyChar(str)) {
            return false;
        }
        try {
            new JSONObject(str);
        } catch (JSONException e) {
            try {
                new JSONArray(str);
            } catch (JSONException e1) {
                return false;
            }
        }
        return true;
    }

    /**
     * The text as a quoted JSON string literal, e.g. {"a":1} becomes "{\"a\":1}".
     */
    public static String quoteJsonString(String str) {
        return JSONObject.quote(str);
    }
}
