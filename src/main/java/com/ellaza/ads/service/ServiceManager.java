package com.ellaza.ads.service;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one instance of each ad service, created with its no-argument constructor on first use.
 */
public class ServiceManager {

    private static final Map<Class<?>, Object> sServices = new HashMap<>();

    public static synchronized Object getService(Class<?> cls) {
        Object service = sServices.get(cls);
        if (service == null) {
            try {
                service = cls.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create service " + cls.getName(), e);
            }
            sServices.put(cls, service);
        }
        return service;
    }
}
