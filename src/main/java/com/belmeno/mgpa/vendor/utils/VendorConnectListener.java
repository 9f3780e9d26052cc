package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.IVendorBridge;
import com.belmeno.mgpa.vendor.VendorKey;

/**
 * 绑定厂商提供的监听接口
 */
public interface VendorConnectListener {
    /**
     * 连接成功
     */
    void onConnectSuccess(IVendorBridge sdk);

    /**
     * 连接失败
     */
    void onConnectFail(IVendorBridge sdk);

    /**
     * 已经连接上的服务断开了
     */
    void onConnectionBroken(IVendorBridge sdk);

    /**
     * 处理链上的厂商桥检查结束之后，执行这个回调
     */
    void onConnectFinished();

    /**
     * 更新手机环境信息
     */
    void onUpdatePhoneInfo(VendorKey key, String data);

    /**
     * 更新手机环境信息
     */
    void onUpdatePhoneInfo(String key, String data);

}
