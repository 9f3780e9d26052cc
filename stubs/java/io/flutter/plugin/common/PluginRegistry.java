package io.flutter.plugin.common;

import android.content.Intent;

/**
 * Stand-in for the Flutter embedding's PluginRegistry listener types (the Flutter engine is a host
 * not served here).
 */
public interface PluginRegistry {
    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
