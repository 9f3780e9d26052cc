/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.rallaria.pandora.nsr;

public abstract class AbstractRecorderBase {
}
