package io.flutter.embedding.engine;

import android.content.Intent;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the Flutter embedding's FlutterShellArgs (the Flutter engine is a host not served
 * here): the engine switches added to it (the SDK's Intents carry none). Only the members the SDK calls.
 */
public class FlutterShellArgs {
    private final Set<String> args = new LinkedHashSet<>();

    public static FlutterShellArgs fromIntent(Intent intent) {
        return new FlutterShellArgs();
    }

    public void add(String arg) {
        args.add(arg);
    }

    public String[] toArray() {
        return args.toArray(new String[0]);
    }
}
