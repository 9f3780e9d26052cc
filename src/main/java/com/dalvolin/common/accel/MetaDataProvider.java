package com.dalvolin.common.accel;

/**
 * 加速元数据的提供者，由使用SDK的一方实现并交给{@link DataProvideStrategies}
 */
public interface MetaDataProvider {

    /**
     * 开始下载加速数据
     *
     * @param listener 下载完成时被通知
     * @return 存放下载结果的对象
     */
    AccelData startDownload(Downloader.Listener listener);

    /**
     * 由下载到的数据生成加速数据
     */
    byte[] buildData(AccelData data);

    /**
     * 生成缺省的加速数据
     */
    byte[] buildDefaultData();
}
