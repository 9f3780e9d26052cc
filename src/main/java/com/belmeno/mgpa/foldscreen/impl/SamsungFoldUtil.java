/*
 * Reads a hidden integer field from the application's Configuration by reflection and treats two
 * of its values as a foldable device.
 */
package com.belmeno.mgpa.foldscreen.impl;

import android.content.res.Configuration;

import com.belmeno.mgpa.foldscreen.FoldScreenHelper;

import java.lang.reflect.Field;

public abstract class SamsungFoldUtil {
    public static int getSamsungDisplayDeviceType() {
        try {
            if (FoldScreenHelper.getInstance().getAppContext() != null) {
                Configuration configuration = FoldScreenHelper.getInstance().getAppContext().getResources().getConfiguration();
                if (configuration != null) {
                    Class<?> cls = configuration.getClass();
                    // getDeclaredField throws on configurations without this field, and the catch
                    // turns that into -1. A missing context or a non-Integer value also gives -1.
                    Field semDisplayDeviceType = cls.getDeclaredField("semDisplayDeviceType");
                    semDisplayDeviceType.setAccessible(true);
                    Object result = semDisplayDeviceType.get(configuration);
                    if (result instanceof Integer) {
                        return (Integer) result;
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static boolean isFoldDeviceType() {
        int type = getSamsungDisplayDeviceType();
        // Only 0 and 5 count as foldable, so -1 from a failed read does not.
        return type == 0 || type == 5;
    }
}
