package io.flutter.plugin.common;

/**
 * Stand-in for the Flutter embedding's MethodChannel (the Flutter engine is a host not served
 * here): only the reply and handler types the SDK uses.
 */
public class MethodChannel {
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }
}
