package com.jalnovel.oversea.httpdns.platform;

/**
 * Supplied to Platform.install; Platform.get refuses to work until one is set.
 */
public interface IMessageChannelConfig {
    /**
     * 获取 MessageChannel Jni 方法所在的类
     *
     * @return MessageChannel Jni 方法所在的类
     */
    Class<?> getJniClass();

    /**
     * 获取 Unity 下的游戏对象名称
     * <p>
     * 注意: 如果不使用 MessageChannel 转发 Cpp 层消息，可以 return null
     *
     * @return Unity 下的游戏对象名称
     */
    String getUnityGameObjectName();
}
