/*
 * Java front end to a native real-time Vulkan renderer that shares the video decoder's surface.
 * The single instance is created eagerly, but no library is loaded at class initialization.
 * systemLoadLibrary must therefore succeed before any native method is called; otherwise those
 * calls throw UnsatisfiedLinkError.
 */
package com.rallaria.pandora.srp.sdk;

import android.content.res.AssetManager;
import android.view.Surface;

import com.rallaria.pandora.srp.util.log.LogUtil;

/**
 * 实时渲染模块
 *
 */
@SuppressWarnings({"JniMissingFunction", "unused"})
public class VulkanRTSdk {
    private static final String TAG = "PSR VulkanRTSdk";
    private static volatile VulkanRTSdk sInstance = new VulkanRTSdk();
    private static boolean isLoadSuccess;

    private VulkanRTSdk() {
    }

    public static VulkanRTSdk getInstance() {
        return sInstance;
    }

    public boolean isSystemLoadSuccess() {
        return isLoadSuccess;
    }

    // Loads vulkanrt only while no earlier load has succeeded, so calls after a success do
    // nothing. A failure is logged and leaves the flag false, allowing a later retry.
    public void systemLoadLibrary() {
        if (!isLoadSuccess) {
            try {
                System.loadLibrary("vulkanrt");
                isLoadSuccess = true;
                LogUtil.i(TAG, "VulkanRT isloadSuccess true: ");
            } catch (UnsatisfiedLinkError e) {
                isLoadSuccess = false;
                LogUtil.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * 初始化
     */
    public native boolean Init();

    /**
     * 解码Surface 共享
     */
    public native void SetCodecSurface(Surface surface);

    /**
     * 共享解码Surface Vulkan图片地址
     */
    public native void SetRTVkImage(long handle, int width, int height);

    /**
     * 设置AssetManager
     */
    public native void SetAssetManager(AssetManager assetManager);

    /**
     * 渲染
     */
    public native void Render();

    /**
     * 暂停
     */
    public native void Pause();

    /**
     * 恢复
     */
    public native void Resume();

    /**
     * 清除Vulkan相关资源
     */
    public native void CleanUp();

}
