package io.flutter.embedding.engine.dart;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Stand-in for the Flutter embedding's DartExecutor (the Flutter engine is a host not served
 * here). No Dart VM runs: the entrypoint is only recorded. The executor is the messenger between
 * both sides: the platform registers its handlers, and whoever plays the Dart side registers its
 * own with {@link #setDartMessageHandler} and sends with {@link #handleMessageFromDart}.
 */
public class DartExecutor implements BinaryMessenger {
    private static final String TAG = "DartExecutor";

    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint(io.flutter.FlutterInjector.instance().flutterLoader().findAppBundlePath(), "main");
        }
    }

    private final Map<String, MethodChannel.MethodCallHandler> platformHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();
    private final List<Object[]> pending = new ArrayList<>();
    private DartEntrypoint entrypoint;

    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
        if (entrypoint != null) {
            Log.w(TAG, "Attempted to run a DartExecutor that is already running.");
            return;
        }
        entrypoint = dartEntrypoint;
        Log.i(TAG, "Executing Dart entrypoint: " + dartEntrypoint.dartEntrypointFunctionName + " in " + dartEntrypoint.pathToBundle);
    }

    public boolean isExecutingDart() {
        return entrypoint != null;
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) platformHandlers.remove(channel);
        else platformHandlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall message, MethodChannel.Result callback) {
        MethodChannel.Result reply = callback != null ? callback : new DropReply();
        MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
        if (handler == null) {
            // Like the engine's channel buffers: kept until Dart listens on the channel.
            Log.d(TAG, "buffered " + message.method + " on " + channel);
            pending.add(new Object[]{channel, message, reply});
            return;
        }
        handler.onMethodCall(message, reply);
    }

    /** The Dart side: sets its handler of messages the platform sends on the channel. */
    public void setDartMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            dartHandlers.remove(channel);
            return;
        }
        dartHandlers.put(channel, handler);
        for (Object[] m : new ArrayList<>(pending)) {
            if (!channel.equals(m[0])) continue;
            pending.remove(m);
            handler.onMethodCall((MethodCall) m[1], (MethodChannel.Result) m[2]);
        }
    }

    /** The Dart side: sends a message to the platform's handler on the channel. */
    public void handleMessageFromDart(String channel, MethodCall message, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = platformHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        handler.onMethodCall(message, reply);
    }

    private static class DropReply implements MethodChannel.Result {
        public void success(Object result) {}

        public void error(String errorCode, String errorMessage, Object errorDetails) {}

        public void notImplemented() {}
    }
}
