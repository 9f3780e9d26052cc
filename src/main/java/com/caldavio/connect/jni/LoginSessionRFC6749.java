/*
 * Holds a native authorization-code login session by its handle, with zero marking it as absent.
 * Native methods build the authorization URL and query, and exchangeAndDestroy trades a code and
 * state for a result delivered to an ExchangeCallback.
 */
package com.caldavio.connect.jni;

import java.io.Closeable;

import lombok.NonNull;

/**
 * Log in using the Discord OAuth2 API, using the authorize code flow.
 */
public final class LoginSessionRFC6749 implements Closeable, AutoCloseable {
  private long handle;

  public boolean isValid() { return this.handle != 0; }

  @Override
  public void close() {
    // Zeroing after destroy makes repeated close calls harmless.
    if (this.isValid()) {
      destroy(handle);
      handle = 0;
    }
  }

  private native void destroy(long loginSessionHandle);

  private static native long newInstance(
      long coreHandle,
      @NonNull String redirectUri,
      @NonNull String[] permissions);

  @NonNull
  private native String getAuthorizationUrl(long loginSessionHandle);

  @NonNull
  private native String getAuthorizationQuery(long loginSessionHandle);

  private native void exchangeAndDestroy(long loginSessionHandle, @NonNull String code, @NonNull String state, @NonNull ExchangeCallback cb);

  public interface ExchangeCallback {

  }
}
