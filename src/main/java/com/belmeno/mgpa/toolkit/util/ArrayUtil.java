/*
 * Static helpers that join string, integer or float collections into one string with a separator
 * between items, and test arrays for a member. Both float joiners format every value through one
 * shared two-decimal pattern.
 */
package com.belmeno.mgpa.toolkit.util;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ArrayUtil {
    /**
     * The ".00" pattern keeps two fraction digits and no required integer digit, so 3.14159
     * becomes "3.14" and 0.5 becomes ".50".
     */
    private static DecimalFormat decimalFormat = new DecimalFormat(".00");

    public static String ArrayToString(ArrayList<String> input_list, String splitChar) {
        String result = "";
        if (input_list == null) {
            return result;
        }
        // The flag adds the separator only before the second and later items, so ["a","b"] with
        // "," gives "a,b" and an empty list gives "".
        boolean begin = false;
        for (String step : input_list) {
            if (begin) {
                result += splitChar;
            } else {
                begin = true;
            }
            result += step;
        }
        return result;
    }

    public static boolean Contain(String[] input_list, String target) {
        // A null array, or a null element reached before a match, throws NullPointerException.
        for (String step : input_list) {
            if (step.equals(target)) {
                return true;
            }
        }
        return false;
    }

    public static boolean Contain(int[] input_list, int target) {
        for (int step : input_list) {
            if (step == target) {
                return true;
            }
        }
        return false;
    }

    public static String ItegerArrayToString(ArrayList<Integer> input_list, String splitChar) {
        String result = "";
        if (input_list == null) {
            return result;
        }
        boolean begin = false;
        for (Integer step : input_list) {
            if (begin) {
                result += splitChar;
            } else {
                begin = true;
            }
            // A null element is appended as the text "null".
            result += step;
        }
        return result;
    }

    public static String floatArrayToString(float[] input_list, String splitChar) {
        String result = "";
        if (input_list == null) {
            return result;
        }
        boolean begin = false;
        for (float step : input_list) {
            if (begin) {
                result += splitChar;
            } else {
                begin = true;
            }
            result += decimalFormat.format(step);
        }
        return result;
    }

    public static String FloatArrayToString(ArrayList<Float> input_list, String splitChar) {
        String result = "";
        if (input_list == null) {
            return result;
        }
        boolean begin = false;
        // Each Float is unboxed here, so a null element throws NullPointerException.
        for (float step : input_list) {
            if (begin) {
                result += splitChar;
            } else {
                begin = true;
            }
            result += decimalFormat.format(step);
        }
        return result;
    }
}
