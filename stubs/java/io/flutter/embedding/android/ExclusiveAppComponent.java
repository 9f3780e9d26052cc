package io.flutter.embedding.android;

/**
 * Stand-in for the Flutter embedding's ExclusiveAppComponent (the Flutter engine is a host not
 * served here): the one Activity that owns an engine at a time.
 */
public interface ExclusiveAppComponent<T> {
    void detachFromFlutterEngine();

    T getAppComponent();
}
