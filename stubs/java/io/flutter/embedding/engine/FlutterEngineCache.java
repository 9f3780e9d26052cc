package io.flutter.embedding.engine;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Flutter embedding's FlutterEngineCache (the Flutter engine is a host not served
 * here): engines kept by id for reuse.
 */
public class FlutterEngineCache {
    private static final FlutterEngineCache INSTANCE = new FlutterEngineCache();

    private final Map<String, FlutterEngine> engines = new HashMap<>();

    public static FlutterEngineCache getInstance() {
        return INSTANCE;
    }

    public void put(String engineId, FlutterEngine engine) {
        if (engine != null) engines.put(engineId, engine);
        else engines.remove(engineId);
    }

    public FlutterEngine get(String engineId) {
        return engines.get(engineId);
    }

    void removeEngine(FlutterEngine engine) {
        engines.values().remove(engine);
    }
}
