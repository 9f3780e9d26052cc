package com.dalvolin.common.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * The AppLauncher class is responsible for launching an app using its package name.
 * It does this by using the Android API to retrieve information about the app and
 * its launch intent and then using the shell to start the app's activity. If the
 * shell fails to start the app, the AppLauncher will fall back to
 * using the Android API to start the app's activity.
 */

public class AppLauncher {
    public static boolean launchApp(Context context, String packageName) {
        // Passing null makes the call use a new default ShellStarter.
        return launchAppWithShell(context, packageName, null);
    }

    private static Intent getLaunchIntent(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            try {
                // A null result means the package has no launchable activity, and the launch then
                // fails.
                return pm.getLaunchIntentForPackage(packageName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    static boolean launchAppWithShell(Context context, String packageName, ShellStarter shellStarter) {
        if (packageName == null || packageName.length() == 0) {
            return false;
        }
        try {
            Intent launchIntent = getLaunchIntent(context, packageName);
            if (launchIntent == null) {
                return false;
            }

            if (shellStarter == null) {
                shellStarter = new ShellStarter();
            }
            // The shell launch is tried first; the context launch is used only when no start line
            // is read, or the last one is followed by an error line.
            if (shellStarter.startActivityByShell(launchIntent, null)) {
                return true;
            }
            // A context that is not an Activity may throw here without a new-task flag; the catch
            // below turns that into false.
            context.startActivity(launchIntent);
            return true;
        } catch (Throwable t) {
            // The app can not be launched.
        }
        return false;
    }

    static String toComponentString(Intent intent) {
        if (intent == null) {
            return null;
        }
        ComponentName componentName = intent.getComponent();
        if (componentName != null) {
            // Gives the package/class form that "am start" expects, for example
            // "com.example/com.example.Main".
            return String.format("%s/%s", componentName.getPackageName(), componentName.getClassName());
        }
        return null;
    }

    static class ShellProcessBuilder {
        private final ProcessBuilder builder = new ProcessBuilder();

        public Process start() throws IOException {
            return builder.start();
        }

        public void setRedirectErrorStream(boolean value) {
            builder.redirectErrorStream(value);
        }

        public void setCommand(String[] command) {
            builder.command(command);
        }
    }

    static class ShellStarter {
        public boolean startActivityByShell(Intent intent, ShellProcessBuilder processBuilder) {
            String componentString = toComponentString(intent);
            if (componentString == null) {
                return false;
            }
            if (processBuilder == null) {
                processBuilder = new ShellProcessBuilder();
            }
            // The user is fixed as 0, so the activity starts for that user only.
            processBuilder.setCommand(new String[]{"am", "start", "--user", "0", componentString});
            BufferedReader reader = null;
            try {
                // Merging stderr into stdout lets error text from the command change the result
                // and stops it from filling an unread pipe.
                processBuilder.setRedirectErrorStream(true);
                Process process = processBuilder.start();
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                boolean isStarting = false;
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    // Lowercasing with a fixed locale keeps the matches stable under any device
                    // language.
                    line = line.toLowerCase(Locale.US);
                    if (line.contains("starting: intent")) {
                        isStarting = true;
                    } else if (line.contains("error") || line.contains("exception")) {
                        // An error line resets the result; reading goes on
                        isStarting = false;
                    }
                }
                // The result follows the last matching line, so an error after a start line gives
                // false.
                return isStarting;
            } catch (IOException ignored) {
            } catch (RuntimeException ignored) {
            }

            return false;
        }
    }

}
