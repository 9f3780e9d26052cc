/*
 * Declares native entry points that read, update (from a JSON string) and clear an activity
 * through a native handle.
 */
package com.caldavio.connect.jni;

import com.caldavio.connect.schema.Activity;

public final class ActivitiesManager {
  private native Activity get(long handle);

  private native void update(long handle, String activityJson);

  private native void clear(long handle);
}
