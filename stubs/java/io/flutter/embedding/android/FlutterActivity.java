package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Stand-in for the Flutter embedding's FlutterActivity (the Flutter engine is a host not served
 * here): an Activity that owns a FlutterEngine (a new one, or the cached one its intent names with
 * "cached_engine_id"), lets the subclass configure it, attaches the engine's plugins to itself,
 * starts Dart at the initial route and hands activity results on to the plugins. Nothing is drawn.
 */
public class FlutterActivity extends Activity implements ExclusiveAppComponent<Activity> {
    private static final String TAG = "FlutterActivity";

    private FlutterEngine flutterEngine;
    private boolean engineFromCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String cachedEngineId = getIntent().getStringExtra("cached_engine_id");
        if (cachedEngineId != null) flutterEngine = FlutterEngineCache.getInstance().get(cachedEngineId);
        engineFromCache = flutterEngine != null;
        if (flutterEngine == null) flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        flutterEngine.getActivityControlSurface().attachToActivity(this);
        DartExecutor executor = flutterEngine.getDartExecutor();
        if (!executor.isExecutingDart()) {
            String route = getInitialRoute();
            Log.v(TAG, "Executing Dart entrypoint: main, and sending initial route: " + route);
            flutterEngine.getNavigationChannel().setInitialRoute(route != null ? route : "/");
            executor.executeDartEntrypoint(new DartExecutor.DartEntrypoint(
                    FlutterInjector.instance().flutterLoader().findAppBundlePath(), "main"));
        }
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /** The intent's "route" extra, else the deep link's path and query when deep linking is on. */
    public String getInitialRoute() {
        if (getIntent().hasExtra("route")) return getIntent().getStringExtra("route");
        Uri data = getIntent().getData();
        if (data != null && shouldHandleDeeplinking()) {
            String route = data.getPath() == null || data.getPath().isEmpty() ? "/" : data.getPath();
            if (data.getQuery() != null) route += "?" + data.getQuery();
            return route;
        }
        return null;
    }

    /** The activity's meta-data "flutter_deeplinking_enabled". */
    public boolean shouldHandleDeeplinking() {
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            return info.metaData != null && info.metaData.getBoolean("flutter_deeplinking_enabled");
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        flutterEngine.getActivityControlSurface().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        flutterEngine.getActivityControlSurface().detachFromActivity();
        if (!engineFromCache) flutterEngine.destroy();
    }

    @Override
    public void detachFromFlutterEngine() {
        Log.w(TAG, "The FlutterEngine was attached to another activity.");
    }

    @Override
    public Activity getAppComponent() {
        return this;
    }
}
