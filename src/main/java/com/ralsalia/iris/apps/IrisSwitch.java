/*
 * Switch that carries the list position of its row, so a change listener can find that row's item.
 */
package com.ralsalia.iris.apps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class IrisSwitch extends Switch {

  /**
   * -1 until the adapter binds the row.
   */
  private int index = -1;
  public IrisSwitch(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }
}
