/*
 * Interface for a callback that takes a key event with an integer view identifier and returns a
 * boolean.
 */
package com.belmeno.mgpa.input;

import android.view.KeyEvent;

public interface InputEventListener {
    boolean dispatchKeyEvent(int mView, KeyEvent mEvent);
}
