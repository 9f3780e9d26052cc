package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The app's plugin registrant (the Flutter tool writes this file into the host app): every engine
 * the app builds attaches these plugins.
 */
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(FlutterEngine flutterEngine) {
        try {
            flutterEngine.getPlugins().add(new com.alletia.meemo.calendar_tools.CalendarToolsPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin calendar_tools, com.alletia.meemo.calendar_tools.CalendarToolsPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.alletia.meemo.media_picker.MediaPickerPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin media_picker, com.alletia.meemo.media_picker.MediaPickerPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.tencent.kk_image.KKImagePlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin kk_image, com.tencent.kk_image.KKImagePlugin", e);
        }
    }
}
