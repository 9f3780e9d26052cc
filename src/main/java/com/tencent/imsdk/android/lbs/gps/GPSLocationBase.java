/*
 * Empty abstract class with no members; subclasses inherit nothing from it.
 */
package com.tencent.imsdk.android.lbs.gps;

public abstract class GPSLocationBase {
}
