/*
 * Shared base for the id getters below: stores the Context they query and the IDeviceIDGetter they
 * report results to.
 */
package com.belmeno.mgpa.deviceid.base;

import android.content.Context;

import com.belmeno.mgpa.deviceid.IDeviceIDGetter;

abstract class BaseDeviceIdGetter {

    public Context context;
    public IDeviceIDGetter getter;

    public BaseDeviceIdGetter(Context mContext, IDeviceIDGetter getter) {
        this.context = mContext;
        this.getter = getter;
    }

}
