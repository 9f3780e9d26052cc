/*
 * Turns an incoming string into an Action in native code, or throws UnsupportedAction.
 */
package com.caldavio.connect.jni;

import com.caldavio.connect.errors.NativeError;
import com.caldavio.connect.schema.Action;

public final class Router {
  public static native Action route(String incoming) throws NativeError.UnsupportedAction;
}
