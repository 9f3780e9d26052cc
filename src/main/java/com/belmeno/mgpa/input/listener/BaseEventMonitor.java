/*
 * Abstract monitor that keeps a volatile active flag and gives subclasses hooks around
 * registration. register sets the flag before calling onRegister, and unregister clears it before
 * calling onUnregister, so a hook sees the new state through isActive. The monitor type comes from
 * the interface's static default.
 */
package com.belmeno.mgpa.input.listener;

import com.belmeno.mgpa.input.EventMonitorType;

public abstract class BaseEventMonitor implements IEventMonitor {

    private volatile boolean mIsActive;

    protected final boolean getMIsActive() {
        return mIsActive;
    }

    @Override
    public EventMonitorType getMonitorType() {
        return DefaultImpls.getMonitorType(this);
    }

    @Override
    public boolean isActive() {
        return mIsActive;
    }

    protected void onRegister() {

    }

    protected void onUnregister() {

    }

    @Override
    public void register() {
        mIsActive = true;
        onRegister();
    }

    protected final void setMIsActive(boolean mIsActive) {
        this.mIsActive = mIsActive;
    }

    @Override
    public void unregister() {
        mIsActive = false;
        onUnregister();
    }
}
