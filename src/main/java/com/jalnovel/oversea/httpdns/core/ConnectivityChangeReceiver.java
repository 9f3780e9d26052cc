/*
 * Watches connectivity broadcasts and acts only when the network type really differs from the last
 * one seen. On a change it clears the DNS cache first, then notifies every registered listener in
 * order of registration. The listener list is guarded by the receiver's own monitor, shared by
 * addListener and onReceive.
 */
package com.jalnovel.oversea.httpdns.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalnovel.oversea.httpdns.base.log.DnsLog;
import com.jalnovel.oversea.httpdns.DnsCache;
import com.jalnovel.oversea.httpdns.NetworkTypeUtils;

import java.util.ArrayList;
import java.util.List;

public final class ConnectivityChangeReceiver extends BroadcastReceiver {

  /**
   * -1 marks "no type seen yet"; volatile so a type written on one thread is seen by the next
   * broadcast.
   */
  private volatile int mCurNetworkType = -1;

  List<NetworkChangeListener> mNetworkChangeListenerList = new ArrayList<>();

  private boolean isNetworkChanged(Context context) {

    if (context == null) {
      // A null context cannot be queried, so it is treated as a change and the cache is cleared.
      return true;
    }

    int type = NetworkTypeUtils.getNetworkType(context);

    // The first broadcast only records the baseline: for example, the type stays -1 until a wifi
    // broadcast sets it, and that broadcast reports no change.
    if (mCurNetworkType == -1) {
      mCurNetworkType = type;
      return false;
    }

    if (mCurNetworkType != type) {
      mCurNetworkType = type;
      return true;
    }

    return false;
  }

  public void addListener(NetworkChangeListener listener) {
    synchronized (this) {
      // Null and duplicate listeners are ignored, so a listener is called at most once per change.
      if (listener != null && !mNetworkChangeListenerList.contains(listener)) {
        mNetworkChangeListenerList.add(listener);
      }
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (isNetworkChanged(context)) {
      DnsLog.d("Network change.");
      DnsCache.clearCache();
      // Holding the same lock as addListener keeps the list from being modified while it is being
      // walked.
      synchronized (this) {
        for (NetworkChangeListener listener : mNetworkChangeListenerList) {
          listener.onChange();
        }
      }
    }
  }
}
