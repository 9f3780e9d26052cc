package com.belmeno.mgpa.gradish;

/**
 * Holds only a static check and is never meant to be instantiated.
 */
public abstract class CastGuard {
    /**
     * Throws a ClassCastException when the given object is not null.
     *
     * @param object the object
     */
    public static void ensureNull(Object object) {
        // Any non-null argument is rejected, and null passes through silently.
        if (object != null) {
            throw new ClassCastException();
        }
    }
}
