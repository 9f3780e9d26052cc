// Stand-in for Qt for Android's QtApplication (the Qt host program, not served here): a plain
// android.app.Application, so the app's Application subclass runs under Robolectric.
package org.qtproject.qt5.android.bindings;

public class QtApplication extends android.app.Application {
}
