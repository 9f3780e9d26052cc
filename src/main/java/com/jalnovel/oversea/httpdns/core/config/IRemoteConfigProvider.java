package com.jalnovel.oversea.httpdns.core.config;

/**
 * 远程配置读取接口, 每个方法在没有该配置时返回传入的默认值
 */
public interface IRemoteConfigProvider {

    boolean getBool(String key, boolean def);

    double getDouble(String key, double def);

    int getInt(String key, int def);

    long getLong(String key, long def);

    String getString(String key, String def);
}
