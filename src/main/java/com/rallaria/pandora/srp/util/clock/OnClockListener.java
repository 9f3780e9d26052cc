package com.rallaria.pandora.srp.util.clock;

public interface OnClockListener {
    /**
     * @return true to keep the clock running, false to cancel it
     */
    boolean onClockArrived(Clock clock);
}
