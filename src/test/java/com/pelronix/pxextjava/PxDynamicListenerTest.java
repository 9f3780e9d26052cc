package com.pelronix.pxextjava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javassist.util.proxy.ProxyFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Listener calls reach the native side (libPxExtJava, not loaded here). */
@RunWith(RobolectricTestRunner.class)
public class PxDynamicListenerTest {

    public interface Listener {
        void onFlags(Boolean[] flags, int count);
    }

    public abstract static class Base {
        public abstract int onEvent(String name);

        public String version() {
            return "base-1";
        }

        public String check(String name) {
            throw new IllegalArgumentException("no " + name);
        }
    }

    @Test
    public void aBoxedArrayArgumentStillReachesTheNativeSide() {
        Listener listener = (Listener) Proxy.newProxyInstance(Listener.class.getClassLoader(),
                new Class<?>[]{Listener.class}, new PxDynamicListenerProxy("listener"));
        UnsatisfiedLinkError error = assertThrows(UnsatisfiedLinkError.class,
                () -> listener.onFlags(new Boolean[]{true, false}, 2));
        assertTrue(error.getMessage().contains("nativeListenerInvoke"));
    }

    @Test
    public void abstractMethodsGoNativeAndOthersKeepTheirBody() throws Exception {
        ProxyFactory factory = new ProxyFactory();
        factory.setSuperclass(Base.class);
        Base base = (Base) factory.create(new Class<?>[0], new Object[0], new PxDynamicListenerAbstract("Base", "Listener"));
        assertEquals("base-1", base.version());
        assertThrows(UnsatisfiedLinkError.class, () -> base.onEvent("tap"));
        assertEquals("no tap", assertThrows(IllegalArgumentException.class, () -> base.check("tap")).getMessage());
    }
}
