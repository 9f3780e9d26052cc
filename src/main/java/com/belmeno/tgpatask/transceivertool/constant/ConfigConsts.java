/*
 * Central constants of the task module: build version, log tag, cache file paths, relative server
 * endpoint paths, probing defaults and size or count limits. Fields marked final are fixed at
 * compile time. The non-final static ones (server domains, cloud URLs, the QoS cache path and the
 * probe hosts) start with defaults and can be reassigned at runtime by any code in the process.
 * Readers get whatever value is current when they read it, so BaseConfig, for instance, copies
 * QCLOUD_URL only at the moment an instance is constructed.
 */
package com.belmeno.tgpatask.transceivertool.constant;

/** TASK模块的内部配置 */
public class ConfigConsts
{
    public static final String VERSION = "4.2.0.4";
    public static final int VERSIONCODE= 4204;
    /**
     * Built at class init: "tgpa" upper-cased plus "Task" gives "TGPATask", the tag used by the
     * log calls in the other classes.
     */
    public static final String LOG_TAG = "tgpa".toUpperCase() + "Task";
    public static final String SDK_CLOSE_LOG = "D99QmaNDQhsfTUJMkWj";
    public static final String SDK_OPEN_LOG = "D00QPGxYAdSXy67zRwv";
    public static String SECURITY_TOKEN_URL = "";
    public static final String DEBUG_LOG_FILE = "vmpdebug.log";
    /**
     * Resolves to "TGPA/.tgpacloud"; the leading dot makes the file hidden on Unix-like file
     * systems.
     */
    public static final String CLOUDCONTROLFILE = "tgpa".toUpperCase() + "/.tgpacloud";      //云控缓存文件名
    public static String QOSLOCALFILE = "ENQSDK" + "/.enq";               //qos缓存文件名
    public static final int MAX_TASK_NUM = 10;
    public static final int MAX_TASKLIST_SIZE = 100;
    /**
     * 1,000,000 bytes, the decimal reading of the 1000k in the note, not 1024 × 1000.
     */
    public static final int MAX_RANGE_SIZE = 1000000;	//range test传输数据的最大值1000k
    public static final int MAX_HTTPTIME = 1000;
    public static final int MAX_HTTPSTIME = 3000;
    public static final int MAX_SOCKTIME = 1500;
    public static final int MAX_SLEEPTIME = 2000;
    public static final int MAX_EXECUTE_COUNT = 3; //最大执行次数

    public static String LDNS_DOMAIN = ""; //服务器域名
    public static String V6IP_DOMAIN = ""; //服务器域名

    /**
     * These endpoint paths carry no host and no scheme.
     */
    public static final String LDNS_LOCATION = "enq/probe_redis";
    public static final String V6IP_LOCATION = "enq/getip";
    public static final String TASK_LOCATION = "enq/probe_server";      //结果上报到云后台

    public static final String UPLOADFILE_LOCATION = "enq/getfiletoken";
    public static final String MONITOR_LOCATION = "enq/monitor_server";

    public static final String UPLOADFILE_LOCATION_TGPA = "task/getfiletoken";
    public static final String CUSTOMPIPE_LOCATION = "enq/custompipe";      //上传自定义数据pipe
    public static final String CLOUDCONTROL_LOCATION = "cloudctrl/cloud_ctrl";      //自动下发云控
    public static final String QUERY_QOS = "enq/queryQos";  //请求QOS结果
    public static final String START_QOS = "enq/startQos";  //开始QOS探测
    public static final String STOP_QOS = "enq/stopQos";    //结束QOS探测
    public static final String CMCC_QOS = "cmcc4G"; //中国移动QOS查询条件
    public static final String CTCC_QOS = "ctcc4G"; //中国电信QOS查询条件
    public static final String Q_CLOUD_QOS = "qCloud";  //腾讯云qos查询条件
    public static final int MIN_OSVERSON = 21;
    public static final int MIN_QUERY_TASKCLOUD_INTERVAL = 10000;
    public static final String COS_DEFAULT_BUCKET = "transceivertool";
    public static final String QUERY_TAPDTEMP_TGPA = "task/query_tapd_template"; //查询TAPD上报数据项模板 HTTP接口地址
    public static final String QUERY_TAPDOPTION_TGPA = "task/query_tapd_option"; //查询TAPD上报数据项操作选择 HTTP接口地址
    public static final String SIMPLE_REPORT_DATA_TGPA = "task/report_data"; //上报数据结果到云端
    /**
     * 1024 × 1024 × 20 = 20,971,520 bytes.
     */
    public static final int FILE_COMPRESS_MAXSIZE = 1024 * 1024 * 20; //需要压缩的文件最大值
    public static String QCLOUD_URL = ".myqcloud.com";
    public static final String BUGLYSDKID = "YOUR_BUGLY_APP_ID";
    public static final String COS_DEFAULT_BUCKET_SG = "transceivertoolsg";
    public static String CLOUD_URL = "";                                    //新云控配置地址格式

    /**SDK组件相关参数*/
    public static final int FILE_DEFAUT_MAXNUM = 10;                        //缓存的压缩文件数目 最大值
    /**
     * 1024 × 1024 × 100 = 104,857,600 bytes, which fits well inside int range.
     */
    public static final int FILE_DEFAUT_MAXSIZE = 1024 * 1024 * 100;        //日志及数据库文件最大值100M
    public static final int DEFAULT_TRACERT_METHOD = 1;                     //traceroute默认使用的方法，1为ICMP_ECHO、6为nativecode
    public static final int NATIVE_TRACERT_METHOD = 6;
    public static final int DEFAULT_TRACERT_MAX_HOP = 30;                   //tracert最多的跳数
    public static final int TDM_SRCID = 20014;                              //跨进程通信的源ID
    public static final int DEFAULT_PING_SIZE = 16;                         //默认ping时候填充的数值
    public static final int DEFAULT_UDP_INTERVAL = 10;                      //默认udp探测的间隔，10毫秒
    public static final int DEFAULT_PING_COUNT = 3;                         //默认ping的包数目
    public static final int DEFAULT_PING_DURATION = 20;                     //默认ping的间隔时间，即read超时时间
    /**
     * Route probe targets of NetUtil.getNetworkProtocol; not final, so a host can point them
     * elsewhere.
     */
    public static String PROBE_HOST_V4 = "1.1.1.1";
    /**
     * The brackets keep the IPv6 literal usable where a host may be followed by ":port", because
     * the colons inside the address would otherwise be ambiguous.
     */
    public static String PROBE_HOST_V6 = "[2001:4860:4860::6464]";
    public static final int PROBE_UDP_PORT = 6666;

}
