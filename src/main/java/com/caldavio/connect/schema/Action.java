/*
 * Abstract base type with no members, returned by Router.route.
 */
package com.caldavio.connect.schema;

public abstract class Action {

}
