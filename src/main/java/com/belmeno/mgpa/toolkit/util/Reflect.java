package com.belmeno.mgpa.toolkit.util;

/**
 * Fluent reflection over an object or class (call, field, create, proxy), done by jOOR. Failures
 * throw org.joor.ReflectException, a RuntimeException.
 */
public class Reflect {
    private final org.joor.Reflect reflect;

    private Reflect(org.joor.Reflect reflect) {
        this.reflect = reflect;
    }

    public static Reflect on(Object object) {
        return new Reflect(org.joor.Reflect.on(object));
    }

    public static Reflect onClass(String name) {
        return new Reflect(org.joor.Reflect.onClass(name));
    }

    public Reflect create(Object... args) {
        return new Reflect(reflect.create(args));
    }

    public Reflect call(String name, Object... args) {
        return new Reflect(reflect.call(name, args));
    }

    public Reflect field(String name) {
        return new Reflect(reflect.field(name));
    }

    public <T> T get() {
        return reflect.get();
    }

    /**
     * A proxy of the interface type whose calls go to the same-named methods of the wrapped
     * object.
     */
    public <P> P as(Class<P> proxyType) {
        return reflect.as(proxyType);
    }
}
