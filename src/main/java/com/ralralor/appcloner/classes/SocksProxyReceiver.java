/*
 * Receives a broadcast that carries SOCKS proxy settings as intent extras and stores them in the
 * preferences returned by Utils.getAppClonerClassesPreferences. It then takes one of two paths.
 * Either it announces the change and kills the app's processes, or it builds a one-line proxy
 * description and passes it to the notification helper. Each extra is read in its own try block,
 * so an extra that can't be read leaves only that field at its default. All work after the reads
 * sits inside one catch that logs and swallows failures.
 */
package com.ralralor.appcloner.classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ralralor.appcloner.classes.util.Log;

public class SocksProxyReceiver extends BroadcastReceiver {
    private static final String TAG = "SocksProxyReceiver";

    @SuppressWarnings({"unused", "SpellCheckingInspection"})
    public static final String PREF_KEY_API_SOCKS_PROXY_NAME = "apiSocksProxyName";
    /**
     * Preference keys under which onReceive stores the extras: the port as an int and the other
     * four as strings.
     */
    public static final String PREF_KEY_API_SOCKS_PROXY_HOST = "apiSocksProxyHost";
    public static final String PREF_KEY_API_SOCKS_PROXY_PORT = "apiSocksProxyPort";
    public static final String PREF_KEY_API_SOCKS_PROXY_USERNAME = "apiSocksProxyUsername";
    public static final String PREF_KEY_API_SOCKS_PROXY_PASSWORD = "apiSocksProxyPassword";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive; intent: " + intent);

        // Every field starts at the value it keeps when its extra is absent or reading it throws:
        // null for strings, 1080 for the port and true for terminate.
        String name = null;
        try {
            name = intent.getStringExtra("name");
        } catch (Exception e) {
        }

        String host = null;
        try {
            host = intent.getStringExtra("host");
        } catch (Exception e) {
        }

        int port = 1080;
        try {
            port = intent.getIntExtra("port", 1080);
        } catch (Exception e) {
        }

        String username = null;
        try {
            username = intent.getStringExtra("username");
        } catch (Exception e) {
        }

        String password = null;
        try {
            password = intent.getStringExtra("password");
        } catch (Exception e) {
        }

        // Because the default is true, a broadcast without a "terminate" extra takes the
        // announce-and-kill path.
        boolean terminate = true;
        try {
            terminate = intent.getBooleanExtra("terminate", true);
        } catch (Exception e) {
        }

        try {
            // The password is logged as "***" when present and as null when absent, so the secret
            // never reaches the log.
            Log.i(TAG, "onReceive; apiSocksProxyName: " + name
                    + ", apiSocksProxyHost: " + host
                    + ", apiSocksProxyPort: " + port
                    + ", apiSocksProxyUsername: " + username
                    + ", apiSocksProxyPassword: " + (password != null ? "***" : null)
                    + ", terminate: " + terminate);

            // A null extra is written too, and putString with a null value removes that key.
            // commit() writes synchronously, so the new values are stored before the processes are
            // killed below.
            Utils.getAppClonerClassesPreferences(context).edit()
                    .putString(PREF_KEY_API_SOCKS_PROXY_NAME, name)
                    .putString(PREF_KEY_API_SOCKS_PROXY_HOST, host)
                    .putInt(PREF_KEY_API_SOCKS_PROXY_PORT, port)
                    .putString(PREF_KEY_API_SOCKS_PROXY_USERNAME, username)
                    .putString(PREF_KEY_API_SOCKS_PROXY_PASSWORD, password)
                    .commit();

            if (terminate) {
                try {
                    // The announce and kill calls each have their own catch, so a failure to
                    // announce still lets the kill run.
                    DefaultProvider.invokeSecondaryInstance("util.Utils", "announceSocksProxyChanged", context);
                } catch (Throwable t) {
                    Log.w(TAG, t);
                }

                try {
                    DefaultProvider.invokeSecondaryInstance("util.Utils", "killAppProcesses", context);
                } catch (Throwable t) {
                    Log.w(TAG, t);
                }

            } else {

                String line = host + ":" + port;
                // same as line, but with the password masked for logging
                String loggedLine = line;
                // Credentials are appended only when both username and password are non-empty; if
                // only one is set, neither is added.
                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                    line += ":" + username + ":" + password;
                    loggedLine += ":" + username + ":***";
                }
                if (!TextUtils.isEmpty(name)) {
                    line += " #" + name;
                    loggedLine += " #" + name;
                }
                Log.i(TAG, "onReceive; line: " + loggedLine);

                // The unmasked line, with credentials, is what the notification helper receives.
                DefaultProvider.invokeSecondaryStatic("ShowProxySelectorNotification", "setProxyInfoFromLine", context, line, -1);
            }

        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }
}
