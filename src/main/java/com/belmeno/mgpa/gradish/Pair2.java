package com.belmeno.mgpa.gradish;

/**
 * Immutable pair whose elements may be null; equality and hash use both elements.
 */
public final class Pair2 {
    private final Object first;
    private final Object second;

    private Pair2(Object obj, Object obj2) {
        this.first = obj;
        this.second = obj2;
    }

    public static Pair2 of(Object obj, Object obj2) {
        return new Pair2(obj, obj2);
    }

    public Object getFirst() {
        return this.first;
    }

    public Object getSecond() {
        return this.second;
    }

    @Override
    public boolean equals(Object obj) {
        boolean z = true;
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match, so only another Pair2 can be equal.
        if (Pair2.class != obj.getClass()) {
            return false;
        }
        Pair2 pair2 = (Pair2) obj;
        Object obj2 = this.first;
        if (obj2 == null) {
            if (pair2.first != null) {
                return false;
            }
        } else if (!obj2.equals(pair2.first)) {
            return false;
        }
        Object obj3 = this.second;
        if (obj3 == null) {
            if (pair2.second != null) {
                return false;
            }
            return z;
        } else if (!obj3.equals(pair2.second)) {
            return false;
        }
        z = true;
        return z;
    }

    @Override
    public int hashCode() {
        int i = 0;
        Object obj = this.first;
        // Null elements hash as 0. Example: first hash 1, second hash 2 gives (1+31)*31+2 = 994,
        // so swapped elements usually hash differently.
        int hashCode = ((obj == null ? 0 : obj.hashCode()) + 31) * 31;
        Object obj2 = this.second;
        if (obj2 != null) {
            i = obj2.hashCode();
        }
        return hashCode + i;
    }

    @Override
    public String toString() {
        return "first = " + this.first + " , second = " + this.second;
    }
}
