/*
 * Empty abstract class with no members, so it adds no behaviour to subclasses.
 */
package com.belmeno.tgpatask.transceivertool.util;

public abstract class TransceiverUtilBase {
}
