/*
 * Abstract base type with no members, returned by UsersManager.getCurrentUser.
 */
package com.caldavio.connect.schema;

public abstract class User {

}
