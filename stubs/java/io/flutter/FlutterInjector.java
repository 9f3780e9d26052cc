package io.flutter;

import io.flutter.embedding.engine.loader.FlutterLoader;

/**
 * Stand-in for the Flutter embedding's FlutterInjector (the Flutter engine is a host not served
 * here): the process-wide holder of the FlutterLoader.
 */
public final class FlutterInjector {
    private static final FlutterInjector INSTANCE = new FlutterInjector();

    private final FlutterLoader flutterLoader = new FlutterLoader();

    public static FlutterInjector instance() {
        return INSTANCE;
    }

    public FlutterLoader flutterLoader() {
        return flutterLoader;
    }
}
