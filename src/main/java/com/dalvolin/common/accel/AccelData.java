package com.dalvolin.common.accel;

/**
 * 存放下载到的加速数据，由{@link MetaDataProvider}的实现填充和读取
 */
public class AccelData {
}
