/*
 * Sets up the process when the app starts. After the Qt base setup, it configures the ad SDK
 * singleton and then gives several library singletons the application context. Next it decides
 * from the device hardware name whether the device counts as Qualcomm, readies the command,
 * app-list and notification helpers, and starts one of two enhance services. It ends by starting
 * fold-screen, wireless-display and device-token setup.
 */
package com.brataza.cad;

import android.content.Intent;
import android.os.Build;

import com.alletia.meemo.utils.AppEnvInfo;
import com.fenvitix.INTLApp;
import com.belmeno.mgpa.foldscreen.FoldScreenHelper;
import com.belmeno.mgpa.gradish.DeviceTokenManager;
import com.belmeno.mgpa.gradish.WirelessDisplayDetector;
import com.kuaiyou.open.InitSDKManager;
import com.ralsalia.iris.App;
import com.ralsalia.iris.IrisEnhanceService;
import com.ralsalia.iris.MiravisionEnhanceService;
import com.ralsalia.iris.notification.IrisNotificationManager;
import com.ralsalia.iris.util.CmdFactory;
import com.ralsalia.iris.util.IrisAppListManager;

import cos.ContextHolder;
import device.SdkInfoWriter;

import org.qtproject.qt5.android.bindings.QtApplication;

public class Application extends QtApplication {
    @Override
    public void onCreate() {
        // The Qt base setup runs first, so every later initialiser gets a fully created
        // application context.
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
        INTLApp.getInstance().init(this);
        ContextHolder.init(this);
        SdkInfoWriter.writeSdkInfo(this);

        // Any hardware name that does not start with "mt" sets the flag to true; for example
        // "qcom" gives true and "mt6789" gives false. The flag must be set before the service
        // choice two steps below reads it.
        App.isQualcom = !Build.HARDWARE.startsWith("mt");
        CmdFactory.getCMDer().init(this);
        IrisAppListManager.getInstance().initList(this);
        IrisNotificationManager.getInstance().init(this);
        // Only one of the two services is started, chosen by the flag set above.
        startService(new Intent(this, App.isQualcom ? IrisEnhanceService.class : MiravisionEnhanceService.class));
        FoldScreenHelper.getInstance().init(this);
        WirelessDisplayDetector.INSTANCE.initialize();
        DeviceTokenManager.fetchOaid(this);
    }
}
