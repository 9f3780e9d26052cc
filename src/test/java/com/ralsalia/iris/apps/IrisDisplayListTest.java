package com.ralsalia.iris.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The per-app white and black lists kept in secure settings. */
@RunWith(RobolectricTestRunner.class)
public class IrisDisplayListTest {

    @Test
    public void packagesMatchWholeAndRemovedDefaultsStayOut() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), "iris_test", "com.abc, com.b");
        IrisDisplayList list = new IrisDisplayList(app, new Handler(Looper.getMainLooper()), "iris_test");
        list.init();
        assertTrue(list.inWhitelist("com.abc"));
        assertFalse(list.inWhitelist("com.a"));

        list.removeFromList("com.b");
        shadowOf(Looper.getMainLooper()).idle();
        list.addDefault("com.b");
        assertEquals("com.abc", Settings.Secure.getString(app.getContentResolver(), "iris_test"));
        assertEquals("com.b", Settings.Secure.getString(app.getContentResolver(), "iris_test_black"));
    }
}
