package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.android.ExclusiveAppComponent;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.embedding.engine.systemchannels.NavigationChannel;

/**
 * Stand-in for the Flutter embedding's FlutterEngine (the Flutter engine is a host not served
 * here). No native engine or Dart VM runs; the engine holds its Dart executor (the messenger both
 * sides talk through), its navigation channel and its plugins. Like the real engine it registers
 * the app's generated plugins (io.flutter.plugins.GeneratedPluginRegistrant) when built, and hands
 * Activity attachment and results on to the plugins that are ActivityAware.
 */
public class FlutterEngine {
    private static final String TAG = "FlutterEngine";

    private final Context context;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final NavigationChannel navigationChannel = new NavigationChannel(dartExecutor);
    private final Plugins plugins;

    public FlutterEngine(Context context) {
        this(context, null);
    }

    public FlutterEngine(Context context, String[] dartVmArgs) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        plugins = new Plugins();
        Log.i(TAG, "engine created, args " + Arrays.toString(dartVmArgs));
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getDeclaredMethod("registerWith", FlutterEngine.class).invoke(null, this);
        } catch (Exception e) {
            Log.w(TAG, "Tried to automatically register plugins with FlutterEngine (" + this + ") but could not find or invoke the GeneratedPluginRegistrant.");
        }
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public NavigationChannel getNavigationChannel() {
        return navigationChannel;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public Plugins getActivityControlSurface() {
        return plugins;
    }

    public void destroy() {
        Log.v(TAG, "Destroying.");
        plugins.detachFromActivity();
        for (FlutterPlugin plugin : new ArrayList<>(plugins.plugins.values())) {
            plugin.onDetachedFromEngine(plugins.binding);
        }
        plugins.plugins.clear();
        FlutterEngineCache.getInstance().removeEngine(this);
    }

    /** The engine's plugin registry and Activity control surface. */
    public class Plugins implements PluginRegistry, ActivityPluginBinding {
        private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
        private final FlutterPlugin.FlutterPluginBinding binding =
                new FlutterPlugin.FlutterPluginBinding(context, FlutterEngine.this, dartExecutor);
        private final List<io.flutter.plugin.common.PluginRegistry.ActivityResultListener> resultListeners = new ArrayList<>();
        private ExclusiveAppComponent<Activity> component;

        @Override
        public void add(FlutterPlugin plugin) {
            if (plugins.containsKey(plugin.getClass())) {
                Log.w(TAG, "Attempted to register plugin (" + plugin + ") but it was already registered with this FlutterEngine (" + FlutterEngine.this + ").");
                return;
            }
            plugins.put(plugin.getClass(), plugin);
            plugin.onAttachedToEngine(binding);
            if (plugin instanceof ActivityAware && component != null) {
                ((ActivityAware) plugin).onAttachedToActivity(this);
            }
        }

        @Override
        public FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
            return plugins.get(pluginClass);
        }

        public void attachToActivity(ExclusiveAppComponent<Activity> exclusiveActivity) {
            if (component != null) component.detachFromFlutterEngine();
            detachFromActivity();
            component = exclusiveActivity;
            for (FlutterPlugin plugin : plugins.values()) {
                if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onAttachedToActivity(this);
            }
        }

        public void detachFromActivity() {
            if (component == null) return;
            for (FlutterPlugin plugin : plugins.values()) {
                if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onDetachedFromActivity();
            }
            resultListeners.clear();
            component = null;
        }

        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            boolean handled = false;
            for (io.flutter.plugin.common.PluginRegistry.ActivityResultListener l : new ArrayList<>(resultListeners)) {
                handled = l.onActivityResult(requestCode, resultCode, data) || handled;
            }
            return handled;
        }

        @Override
        public Activity getActivity() {
            return component != null ? component.getAppComponent() : null;
        }

        @Override
        public void addActivityResultListener(io.flutter.plugin.common.PluginRegistry.ActivityResultListener listener) {
            resultListeners.add(listener);
        }

        @Override
        public void removeActivityResultListener(io.flutter.plugin.common.PluginRegistry.ActivityResultListener listener) {
            resultListeners.remove(listener);
        }
    }
}
