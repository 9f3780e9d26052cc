/*
 * Defines a monitor that can be registered, unregistered and asked for its state and type.
 * DefaultImpls gives static fallbacks: the type VENDOR_BRIDGE and an inactive state.
 */
package com.belmeno.mgpa.input.listener;

import com.belmeno.mgpa.input.EventMonitorType;

public interface IEventMonitor {

    EventMonitorType getMonitorType();

    boolean isActive();

    void register();

    void unregister();

    final class DefaultImpls {
        public static EventMonitorType getMonitorType(IEventMonitor monitor) {
            return EventMonitorType.VENDOR_BRIDGE;
        }


        /**
         * This always returns false; BaseEventMonitor does not call it and keeps its own flag
         * instead.
         */
        public static boolean isActive(IEventMonitor monitor) {
            return false;
        }
    }


}
