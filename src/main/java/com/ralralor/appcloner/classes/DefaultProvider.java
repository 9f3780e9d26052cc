package com.ralralor.appcloner.classes;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Calls into the secondary classes by name, relative to this package, through the app's class
 * loader. A class or method that is not there throws.
 */
public class DefaultProvider {
    private static final String PACKAGE = "com.ralralor.appcloner.classes.";

    /**
     * Creates the class with its no-argument constructor and calls method(Context) on it.
     */
    public static Object invokeSecondaryInstance(String className, String methodName, Context context) throws Exception {
        Class<?> cls = loadSecondaryClass(className, context);
        Method method = cls.getMethod(methodName, Context.class);
        return method.invoke(cls.getDeclaredConstructor().newInstance(), context);
    }

    /**
     * Calls the static method(Context, String, int) of the class.
     */
    public static Object invokeSecondaryStatic(String className, String methodName, Context context, String arg, int value) throws Exception {
        Method method = loadSecondaryClass(className, context).getMethod(methodName, Context.class, String.class, int.class);
        return method.invoke(null, context, arg, value);
    }

    private static Class<?> loadSecondaryClass(String className, Context context) throws ClassNotFoundException {
        return Class.forName(PACKAGE + className, true, context.getClassLoader());
    }
}
