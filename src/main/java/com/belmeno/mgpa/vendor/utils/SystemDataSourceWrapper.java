/*
 * Holds a StrategyHolder as the source behind the SystemDataProvider type.
 */
package com.belmeno.mgpa.vendor.utils;

public final class SystemDataSourceWrapper implements SystemDataProvider {
    public final StrategyHolder source;

    public SystemDataSourceWrapper(StrategyHolder source) {
        this.source = source;
    }
}
