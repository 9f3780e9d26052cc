/*
 * Declares Activity-based operations: checking for a notch, listing its rectangles, turning notch
 * use on or off, and init.
 */
package com.tencent.imsdk.android.base.webview.notch;

import android.app.Activity;
import android.graphics.Rect;

import java.util.List;

public interface INotch {

  boolean hasNotch(Activity activity);

  List<Rect> getNotchInfo(Activity activity);

  void useNotch(Activity activity);

  void cancelUsingNotch(Activity activity);

  void init(Activity activity);

  /**
   * Receives a list of notch rectangles.
   */
  interface NotchInfoCallback {

    void onResult(List<Rect> rectList);
  }
}
