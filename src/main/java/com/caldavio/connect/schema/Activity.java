/*
 * Abstract base type with no members, returned by ActivitiesManager.get.
 */
package com.caldavio.connect.schema;

public abstract class Activity {

}
