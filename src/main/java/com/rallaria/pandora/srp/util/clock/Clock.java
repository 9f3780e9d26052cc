package com.rallaria.pandora.srp.util.clock;

public abstract class Clock {
    public abstract void cancel();

    public abstract boolean isCanceled();
}
