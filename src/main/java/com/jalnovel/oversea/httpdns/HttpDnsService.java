/*
 * Implements the exported DNS service API on top of the HttpDnsResolver singleton. The constructor
 * installs the platform message channel and registers three log nodes before any init, so the
 * resolver skips its own default node. init then configures the resolver with the shared remote
 * config provider and records the package name for OverseaCloud, and getState reports whether an
 * init has finished. Most lookups first reject an empty openId, then build fresh oversea configs
 * from ConfigManager's app id, timeout and file path. They hand these to the resolver and return
 * its "ipv4;ipv6" strings. The remaining setters forward to Platform or OverseaCloud and return 0.
 */
package com.jalnovel.oversea.httpdns;

import android.content.Context;

import com.jalnovel.oversea.httpdns.base.log.AndroidLogNode;
import com.jalnovel.oversea.httpdns.cloud.OverseaCloud;
import com.jalnovel.oversea.httpdns.config.GCloudCoreRemoteConfigProvider;
import com.jalnovel.oversea.httpdns.core.config.ConfigManager;
import com.jalnovel.oversea.httpdns.core.config.HttpUrlConfigs;
import com.jalnovel.oversea.httpdns.core.config.IRemoteConfigProvider;
import com.jalnovel.oversea.httpdns.log.GCloudLogNode;
import com.jalnovel.oversea.httpdns.platform.IMessageChannelConfig;
import com.jalnovel.oversea.httpdns.platform.Platform;
import com.jalnovel.oversea.httpdns.plugin.HttpUrlConfigsCreator;
import com.jalnovel.oversea.httpdns.test.JniWrapper;
import com.jalnovel.oversea.httpdns.test.TestLogPublisher;

public final class HttpDnsService implements IHttpDnsService {

    /**
     * A single provider instance is shared by every service object and handed to the resolver at
     * each init.
     */
    static private IRemoteConfigProvider sRemoteConfigProvider = new GCloudCoreRemoteConfigProvider();

    static private String sRecursiveTokenFromUser = "";

    /**
     * Static, so once any instance has been initialized it stays true for all of them.
     */
    private static boolean sIsInit = false;

    public HttpDnsService() {
        // Supplies Platform with the JNI class and the game object name used for messages such as
        // the async lookup reply.
        Platform.install(new IMessageChannelConfig() {
            @Override
            public Class getJniClass() {
                return JniWrapper.class;
            }

            @Override
            public String getUnityGameObjectName() {
                return "HTTPDNSCallbackGameObj";
            }
        });

        // Because nodes are registered here, the resolver's init finds a non-empty list and adds
        // no default Android node of its own.
        HttpDnsResolver.getInstance().addLogNode(new AndroidLogNode());

        HttpDnsResolver.getInstance().addLogNode(new GCloudLogNode());

        HttpDnsResolver.getInstance().addLogNode(new TestLogPublisher());
    }

    /**
     * 初始化入口
     */
    @Override
    public void init(Context context, String openId, boolean isOpenLog, int expireSeconds) {
        // expireSeconds is converted to milliseconds for the resolver's timeout parameter: 5
        // becomes 5000.
        HttpDnsResolver.getInstance().init(context, openId, isOpenLog, expireSeconds * 1000);

        HttpDnsResolver.getInstance().setRemoteConfigProvider(sRemoteConfigProvider);

        OverseaCloud.setOverseaPackageName(context.getPackageName());

        // Set last, so getState turns true only after the steps above return without throwing.
        sIsInit = true;
    }

    @Override
    public void init(Context context, String openId, String aid, String wx_appid, boolean isOpenLog, int expireSeconds) {
        HttpDnsResolver.getInstance().init(context, openId, aid, wx_appid, isOpenLog, expireSeconds * 1000);

        HttpDnsResolver.getInstance().setRemoteConfigProvider(sRemoteConfigProvider);

        OverseaCloud.setOverseaPackageName(context.getPackageName());

        sIsInit = true;
    }

    @Override
    public String getAddrByName(String origDomain) {
        return getAddrByName(origDomain, "");
    }

    /**
     * 根据域名获取IP.
     *
     * @param origDomain 要进行dns解析的域名
     * @param netinfo    本次dns请求时的网络信息
     * @return 返回域名解析的结果，格式为 IPv4;IPv6，如果dns失败，就返回 "0;0"
     */
    @Override
    public String getAddrByName(String origDomain, String netinfo) {
        // Configs are built anew from ConfigManager on every call rather than cached.
        HttpUrlConfigs configs = HttpUrlConfigsCreator.createOverseaConfigs(ConfigManager.getAppId(),
                ConfigManager.getTimeout(),
                ConfigManager.getOverseaFilePath());
        return HttpDnsResolver.getInstance().getAddrByName(origDomain, netinfo, configs);
    }

    /**
     * 在后台线程中解析指定域名，结果通过 OnHttpDnsResponse 消息返回.
     *
     * @param origDomain 要查询的域名
     * @param netinfo    本次dns请求时的网络信息
     */
    @Override
    public void getAddrByNameAsync(String origDomain, String netinfo) {
        // Each call starts a new thread. The reply message is
        // "OnHttpDnsResponse:<ipv4>;<ipv6>;<domain>;<netinfo>", and the lookup inside uses the
        // one-argument getAddrByName.
        final String domain = origDomain;
        final String net = netinfo;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Platform.sendMessage("OnHttpDnsResponse:" + getAddrByName(domain) + ";" + domain + ";" + net);
            }
        }).start();
    }

    /**
     * 根据域名获取ip列表.
     *
     * @param openId     用户ID
     * @param origDomain 要进行dns解析的域名
     * @return 返回域名解析的结果，格式为 IPv4;IPv6，如果dns失败，就返回 "0;0"
     */
    @Override
    public String getHostByName(String openId, String origDomain, int dnsIPType) {
        // Same as getHostByNameInChannel with empty network information.
        return getHostByNameInChannel(openId,origDomain, "", dnsIPType);
    }

    @Override
    public String getHostByNameForAll(String openId, String origDomain, int dnsIPType) {
        // A null or empty openId fails at once with "0;0", without building configs or contacting
        // the service.
        if (openId == null || openId.isEmpty()) {
            return "0;0";
        }
        HttpUrlConfigs configs = HttpUrlConfigsCreator.createOverseaConfigs(ConfigManager.getAppId(),
                ConfigManager.getTimeout(),
                ConfigManager.getOverseaFilePath());
        return HttpDnsResolver.getInstance().getHostByNameForAll(openId, origDomain, "", dnsIPType, configs);
    }

    @Override
    public String getHostByNameForAllRecursive(String openId, String origDomain, int dnsIPType) {
        if (openId == null || openId.isEmpty()) {
            return "0;0";
        }
        HttpUrlConfigs configs = HttpUrlConfigsCreator.createOverseaConfigs(ConfigManager.getAppId(),
                ConfigManager.getTimeout(),
                ConfigManager.getOverseaFilePath());
        return HttpDnsResolver.getInstance().getHostByNameForAllRecursive(openId, origDomain, "", dnsIPType, configs);
    }

    @Override
    public String getHostByNameForAllRecursiveErrCode(String openId, String origDomain, int dnsIPType) {
        // The error-code variants add a third "-1" field to the failure string, so callers can
        // still split it into three values.
        if (openId == null || openId.isEmpty()) {
            return "0;0;-1";
        }
        HttpUrlConfigs configs = HttpUrlConfigsCreator.createOverseaConfigs(ConfigManager.getAppId(),
                ConfigManager.getTimeout(),
                ConfigManager.getOverseaFilePath());
        return HttpDnsResolver.getInstance().getHostByNameForAllRecursiveErrCode(openId, origDomain, "", dnsIPType, configs);
    }

    @Override
    public String getHostByNameRecursive(String openId, String origDomain, int dnsIPType) {
        if (openId == null || openId.isEmpty()) {
            return "0;0";
        }
        HttpUrlConfigs configs = HttpUrlConfigsCreator.createOverseaConfigs(ConfigManager.getAppId(),
                ConfigManager.getTimeout(),
                ConfigManager.getOverseaFilePath());
        return HttpDnsResolver.getInstance().getHostByNameRecursive(openId, origDomain, "", dnsIPType, configs);
    }

    @Override
    public String getHostByNameRecursiveErrCode(String openId, String origDomain, int dnsIPType) {
        if (openId == null || openId.isEmpty()) {
            return "0;0;-1";
        }
        HttpUrlConfigs configs = HttpUrlConfigsCreator.createOverseaConfigs(ConfigManager.getAppId(),
                ConfigManager.getTimeout(),
                ConfigManager.getOverseaFilePath());
        return HttpDnsResolver.getInstance().getHostByNameRecursiveErrCode(openId, origDomain, "", dnsIPType, configs);
    }

    @Override
    public String getHostByNameInChannel(String openId, String origDomain, String netinfo, int dnsIPType) {
        if (openId == null || openId.isEmpty()) {
            return "0;0";
        }
        HttpUrlConfigs configs = HttpUrlConfigsCreator.createOverseaConfigs(ConfigManager.getAppId(),
                ConfigManager.getTimeout(),
                ConfigManager.getOverseaFilePath());
        return HttpDnsResolver.getInstance().getHostByName(openId, origDomain, netinfo, dnsIPType, configs);
    }

    /**
     * 设置OpenId
     *
     * @param origOpenId 要设置进去的OpenId
     * @return 始终返回 true
     */
    @Override
    public boolean setOpenId(final String origOpenId) {
        // Forwards to the resolver, whose WGSetDnsOpenId always returns true.
        return HttpDnsResolver.getInstance().WGSetDnsOpenId(origOpenId);
    }

    @Override
    public boolean getState() {
        return sIsInit;
    }

    @Override
    public void setBridge(long bridgePtr) {
        // Hands the native bridge pointer to Platform unchanged.
        Platform.setMsgBridgePtr(bridgePtr);
    }

    @Override
    public int setCloudCtlBackupOpen(boolean enable) {
        OverseaCloud.setCloudCtlBackupOpen(enable);
        // Returns 0 without checking what OverseaCloud did; setOverseaCloudIp and setOverseaToken
        // do the same.
        return 0;

    }

    @Override
    public int setOverseaCloudIp(String ip, String ipv6) {
        OverseaCloud.setOverseaCloudCtlIp(ip, ipv6);
        return 0;
    }

    @Override
    public int setOverseaToken(String overseaToken) {
        OverseaCloud.setOverseaToken(overseaToken);
        return 0;
    }

    /**
     * 设置解析专用token
     */
    @Override
    public int setRecursiveToken(String token) {
        // Only stored in a static field shared by all instances.
        sRecursiveTokenFromUser = token;
        return 0;
    }
}
