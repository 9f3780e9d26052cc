/*
 * Abstract base for strategies that hand out acceleration data as a byte array, built through the
 * MetaDataProvider that subclasses receive.
 */
package com.dalvolin.common.accel;

/**
 * 加速数据提供者
 * 策略相关的抽象基类
 */
abstract public class AccelDataProvideStrategy {

    public final MetaDataProvider provider;

    public AccelDataProvideStrategy(MetaDataProvider provider) {
        this.provider = provider;
    }

    /**
     * 要求提供加速数据
     *
     * @return 返回字节数组，是加速数据
     */
    public abstract byte[] getData();
}
