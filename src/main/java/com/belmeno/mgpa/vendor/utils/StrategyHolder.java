package com.belmeno.mgpa.vendor.utils;

/**
 * The vendor strategy a SystemDataSourceWrapper is built from.
 */
public final class StrategyHolder {
}
