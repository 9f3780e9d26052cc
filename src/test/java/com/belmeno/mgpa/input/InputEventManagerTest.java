package com.belmeno.mgpa.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import com.belmeno.mgpa.gradish.ConfigParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputEventManagerTest {
    @Test
    public void shoulderKeysOfTheActivityReachTheListenerAsL1AndR1() {
        new ConfigParser().parse("{\"switch\":{\"inputKey\":true}}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> keys = new ArrayList<>();
        InputEventManager.INSTANCE.init(EventMonitorType.ACTIVITY, activity);
        InputEventManager.INSTANCE.registerKeyListener(new InputEventListener() {
            @Override
            public boolean dispatchKeyEvent(int keyCode, KeyEvent event) {
                keys.add(keyCode);
                return true;
            }
        });

        assertTrue(InputEventManager.INSTANCE.isSupported());
        assertTrue(InputEventManager.INSTANCE.dispatchActivityKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1)));
        InputEventManager.INSTANCE.dispatchActivityKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1));
        assertFalse(InputEventManager.INSTANCE.dispatchActivityKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        InputEventManager.INSTANCE.setKeyEventEnabled(KeyCodes.KEY_PHONE_R1, false);
        InputEventManager.INSTANCE.dispatchActivityKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1));

        assertEquals("[507, 508]", keys.toString());
    }
}
