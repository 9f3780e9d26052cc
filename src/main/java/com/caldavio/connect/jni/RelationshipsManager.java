/*
 * Declares a native relationships lookup that reports back through a GetCallback.
 */
package com.caldavio.connect.jni;

public final class RelationshipsManager {
  private native void get(long handle, boolean ohNo, GetCallback cb);

  public interface GetCallback {

  }
}
