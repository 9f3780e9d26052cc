package com.caldavio.connect.errors;

// Different exceptions for the exceptional edge cases
public abstract class NativeError extends RuntimeException {
  /**
   * Declared by Router.route for incoming input it cannot turn into an Action.
   */
  public static abstract class UnsupportedAction extends NativeError {

  }
}
