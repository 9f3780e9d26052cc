package io.flutter.embedding.engine;

import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the Flutter embedding's FlutterShellArgs (the Flutter engine is a host not served
 * here): the engine switches an Intent carries, plus ones added. Only the members the SDK calls.
 */
public class FlutterShellArgs {
    private static final String[][] SWITCHES = {
            {"trace-startup", "--trace-startup"},
            {"start-paused", "--start-paused"},
            {"enable-dart-profiling", "--enable-dart-profiling"},
            {"verbose-logging", "--verbose-logging"},
    };

    private final Set<String> args;

    public FlutterShellArgs(String[] args) {
        this.args = new LinkedHashSet<>(java.util.Arrays.asList(args));
    }

    public static FlutterShellArgs fromIntent(Intent intent) {
        List<String> args = new ArrayList<>();
        for (String[] sw : SWITCHES) {
            if (intent.getBooleanExtra(sw[0], false)) args.add(sw[1]);
        }
        return new FlutterShellArgs(args.toArray(new String[0]));
    }

    public void add(String arg) {
        args.add(arg);
    }

    public void remove(String arg) {
        args.remove(arg);
    }

    public String[] toArray() {
        return args.toArray(new String[0]);
    }
}
