/*
 * Empty abstract class with no fields or methods for subclasses to inherit.
 */
package com.rallaria.pandora.srp.media.record;

abstract public class RecordBaseThree {
}
