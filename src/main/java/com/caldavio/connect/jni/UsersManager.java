/*
 * Fetches the current user from native code, given a native handle.
 */
package com.caldavio.connect.jni;

import com.caldavio.connect.schema.User;

public final class UsersManager {
  private native User getCurrentUser(long handle);
}
