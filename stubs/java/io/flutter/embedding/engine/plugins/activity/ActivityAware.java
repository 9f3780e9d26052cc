package io.flutter.embedding.engine.plugins.activity;

/**
 * Stand-in for the Flutter embedding's ActivityAware (the Flutter engine is a host not served
 * here): a plugin told when its engine is attached to and detached from an Activity.
 */
public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
