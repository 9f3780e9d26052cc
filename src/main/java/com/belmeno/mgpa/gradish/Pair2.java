/*
 * Holds two values that never change after construction and compares pairs by value. equals
 * accepts only objects whose exact class is Pair2 and compares each field with a null-aware
 * equals. hashCode treats a null field as 0, so pairs that are equal get the same hash.
 */
package com.belmeno.mgpa.gradish;

public final class Pair2 {
    private final Object first;
    private final Object second;

    private Pair2(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public static Pair2 of(Object first, Object second) {
        return new Pair2(first, second);
    }

    public Object getFirst() {
        return this.first;
    }

    public Object getSecond() {
        return this.second;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Checks the exact class rather than instanceof, so objects of any other class never equal
        // a Pair2.
        if (Pair2.class != obj.getClass()) {
            return false;
        }
        Pair2 other = (Pair2) obj;
        Object first = this.first;
        if (first == null) {
            if (other.first != null) {
                return false;
            }
        } else if (!first.equals(other.first)) {
            return false;
        }
        Object second = this.second;
        if (second == null) {
            if (other.second != null) {
                return false;
            }
            return true;
        } else if (!second.equals(other.second)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int secondHash = 0;
        Object first = this.first;
        // Computes (h1 + 31) * 31 + h2; for example, hashes 1 and 2 give (1 + 31) * 31 + 2 = 994.
        int hashCode = ((first == null ? 0 : first.hashCode()) + 31) * 31;
        Object second = this.second;
        if (second != null) {
            secondHash = second.hashCode();
        }
        return hashCode + secondHash;
    }

    @Override
    public String toString() {
        // Null fields print as "null".
        return "first = " + this.first + " , second = " + this.second;
    }
}
