/*
 * Abstract contract for a monitor that is set up with an Android Context, released, checked for
 * being enabled, and sent reports.
 */
package com.belmeno.mgpa.gradish;

import android.content.Context;

public abstract class PerfMonitorBase {
    public abstract void init(Context context);

    public abstract void release();

    public abstract boolean isEnabled();

    public abstract void report(String data, int b2, int b3, int APILevel, int usefulBytes);
}
