package com.brataza.cad;

import com.alletia.meemo.utils.AppEnvInfo;
import com.belmeno.mgpa.gradish.DeviceTokenManager;
import com.kuaiyou.open.InitSDKManager;

import org.qtproject.qt5.android.bindings.QtApplication;

/**
 * Runs once per process, before any activity. The SDK is initialized first and its global switches
 * are set right after.
 */
public class Application extends QtApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        //广告初始化
        InitSDKManager.getInstance().init(this);
        //开启内容缓存
        InitSDKManager.spreadCacheEnable(true);
        //关闭应用下载控制弹窗
        InitSDKManager.setDownloadControlEnable(false);

        //需要用户再次确认点击事件
        InitSDKManager.needConfirmClicked(1);

        AppEnvInfo.Companion.init(this);
        DeviceTokenManager.fetchOaid(this);
    }
}
