/*
 * Declares the exported DNS service contract: two init forms, identity and bridge setters, and
 * control-service settings that return 0. It also declares synchronous lookups that return
 * "IPv4;IPv6" strings, with "0;0" on failure, and one asynchronous lookup answered by an
 * OnHttpDnsResponse message. Variants named Recursive select the recursive mode, and ErrCode
 * variants append an error-code field; lookups taking an openId need a user identifier.
 */
package com.jalnovel.oversea.httpdns;

import android.content.Context;

/**
 * 海外版HttpDns导出类
 */

public interface IHttpDnsService {

    /**
     * 初始化方法
     */
    void init(Context context, String uin, boolean isOpenLog, int expireSeconds);

    /**
     * Like the four-argument init, but also takes aid and wx_app_id, which the implementation
     * passes on to the resolver's six-argument init.
     */
    void init(Context context, String uin, String aid, String wx_app_id, boolean isOpenLog, int expireSeconds);

    /**
     * 设置标识
     */
    boolean setOpenId(final String openId);

    /**
     * Reports whether init has completed; the implementation keeps this in a static flag shared by
     * all instances.
     */
    boolean getState();

    /**
     * 设置java bridge 指针
     * @param bridgePtr
     */
    void setBridge(long bridgePtr);

    /**
     * 是否使用控制服插件获取域名解析后端服务器IP
     * @param isOpen
     * @return 返回0
     */
    int setCloudCtlBackupOpen(boolean isOpen);


    /**
     * 设置海外 HTTPDNS 控制服务的IP
     * @ip 字符串：ip地址
     * @ipv6 字符串：ipv6地址
     * @return 返回0
     */
    int setOverseaCloudIp(String ip, String ipv6);

    /**
     * 设置海外 HTTPDNS 控制服务的token
     * @param token 控制服务的token
     * @return 返回0
     */
    int setOverseaToken(String token);

    /**
     * 设置解析专用token
     * @return 返回0
     */
    int setRecursiveToken(String token);

    /**
     * 同步获取域名对应的IP
     *
     * @param domain 域名 ；
     * @param netInfo 网络信息 ；
     * @return "IPv4;IPv6" ；"0;0" 失败
     */
    String getAddrByName(String domain, String netInfo);

    /**
     * <p>
     * 同步获取指定域名的 IP 地址.</p>
     *
     * @param domain 域名
     * @return "IPv4;IPv6" ；"0;0" 失败
     */
    String getAddrByName(String domain);

    /**
     * <p>
     * 异步获取指定域名的 IP 地址，结果通过 OnHttpDnsResponse 消息返回.</p>
     *
     * @param domain 域名
     * @param netInfo 网络信息
     */
    void getAddrByNameAsync(String domain, String netInfo);

    /**
     * <p>
     * 获取指定域名的 IP 地址.</p>
     *
     * @param domain 域名
     * @return "IPv4;IPv6" ；"0;0" 失败
     */
    String getHostByName(String openId, String domain, int type);

    /**
     *  根据域名查询
     *  输入参数:
     *      openId -- 用户标识
     *      domain-- 域名(必要)，
     *      inProtocol -- 网络信息
     */
    String getHostByNameInChannel(String openId, String domain, String inProtocol, int type);

    /*********************************************************************
     * 海外版 DNS
     *
     ***/

    /**
     *  根据域名同步查询海外IP
     *  输入参数:
     *      openId -- 用户标识
     *      domain-- 域名(必要)，
     */
    String getHostByNameForAll(String openId, String domain, int type);

    /**
     * (递归模式)根据域名同步查询海外IP
     * 输入参数:
     *      openId -- 用户标识
     *      domain-- 域名(必要)，
     */
    String getHostByNameForAllRecursive(String openId, String domain, int dnsType);

    /**
     * (递归模式)根据域名同步查询海外IP，并附带错误码
     * 输入参数:
     *      openId -- 用户标识
     *      domain-- 域名(必要)，
     */
    String getHostByNameForAllRecursiveErrCode(String openId, String domain, int dnsType);

    /**
     * (递归模式)根据域名同步查询海外IP
     * 输入参数:
     *      openId -- 用户标识
     *      domain-- 域名(必要)，
     */
    String getHostByNameRecursive(String openId, String domain, int dnsType);

    /**
     * (递归模式)根据域名同步查询海外IP，并附带错误码
     * 输入参数:
     *      openId -- 用户标识
     *      domain-- 域名(必要)，
     */
    String getHostByNameRecursiveErrCode(String openId, String domain, int dnsType);
}
