package com.belmeno.mgpa.vendor.utils;

/**
 * A source of the phone's system data for the bridges; SystemDataSourceWrapper is one.
 */
public interface SystemDataProvider {
}
