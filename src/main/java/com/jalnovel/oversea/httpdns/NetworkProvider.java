/*
 * Contract for one network route: whether it is available, resolving hosts over it, its type and
 * name, which IP stacks it supports, per-stack timeouts, and the Android Network behind it.
 */
package com.jalnovel.oversea.httpdns;

import android.content.Context;
import android.net.Network;

public interface NetworkProvider {

    boolean isAvailable(Context context);

    String[] resolveIps(String host);

    String getTypeName();

    int getNetworkType(Context context);

    boolean isStackSupported(int stackType);

    int getStackType(int stackType);

    int getTimeout(int stackType);

    Network getNetwork();
}
