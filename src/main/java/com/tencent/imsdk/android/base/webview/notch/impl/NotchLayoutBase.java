/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.tencent.imsdk.android.base.webview.notch.impl;

public abstract class NotchLayoutBase {}
