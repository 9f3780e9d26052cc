package io.flutter.embedding.engine.plugins;

/**
 * Stand-in for the Flutter embedding's engine PluginRegistry (the Flutter engine is a host not
 * served here): the plugins attached to one engine.
 */
public interface PluginRegistry {
    void add(FlutterPlugin plugin);

    FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass);
}
