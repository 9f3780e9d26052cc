/*
 * Wraps a native login session behind a long handle, where zero means no session; close frees it
 * once and then zeroes the handle, so later closes do nothing.
 */
package com.caldavio.connect.jni;

import java.io.Closeable;

import lombok.NonNull;

public final class LoginSession implements Closeable, AutoCloseable {
  private long handle;

  public boolean isValid() { return this.handle != 0; }

  @Override
  public void close() {
    if (this.isValid()) {
      destroy(handle);
      handle = 0;
    }
  }

  private native void destroy(long loginSessionHandle);

  /**
   * Takes the handle of a native core and returns the handle of the new session.
   */
  private static native long newInstance(
      long coreHandle,
      @NonNull String codeChallenge,
      @NonNull String[] permissions);

  @NonNull
  private native String getAuthorizationUrl(long loginSessionHandle);

  @NonNull
  private native String getAuthorizationQuery(long loginSessionHandle);
}
