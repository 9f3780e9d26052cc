package com.caldavio.connect.jni;

import java.io.Closeable;

/**
 * A core instance for interacting with the native Discord Connect library.
 * This is a POJO wrapper around the native "Core" object.
 *
 * Just treat like any other `Closeable`!
 */
public final class Core implements Closeable, AutoCloseable {
  /**
   * Pointer to the native Core; zero means none was made or it has been closed.
   */
  long handle;

  public boolean isValid() { return this.handle != 0; }

  @Override
  public void close() {
    // Zeroing after destroy makes close repeatable: a second call skips the native destroy.
    if (this.isValid()) {
      destroy(this.handle);
      this.handle = 0;
    }
  }

  private native void destroy(long coreHandle);

  public static native void initNative();

  private static native long newInstance(String applicationId, EventHandler eventHandler);

  public interface EventHandler {

  }
}
