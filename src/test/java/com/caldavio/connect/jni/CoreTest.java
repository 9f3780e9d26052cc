package com.caldavio.connect.jni;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** The social SDK's bindings end at the native library, which is not loaded here. */
public class CoreTest {
    @Test
    public void closeFreesTheNativeCoreOnlyOnce() {
        Core core = new Core();
        core.close();
        assertFalse(core.isValid());

        core.handle = 42;
        assertThrows(UnsatisfiedLinkError.class, core::close);
        assertThrows(UnsatisfiedLinkError.class, () -> Router.route("connect://activity"));
    }
}
