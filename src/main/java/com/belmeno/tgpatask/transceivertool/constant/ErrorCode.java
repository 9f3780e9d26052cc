package com.belmeno.tgpatask.transceivertool.constant;

/** 错误码：0为成功，其余按类别分段 */
public enum ErrorCode {
    SUCCESS(0),
    FAILED(-1),

    ERROR_PARAM_TASK_INVALID(101),      //任务参数不合法
    ERROR_PARAM_REQ_INVALID(102),       //请求数据生成失败
    ERROR_CONFIG_FUNC_CLOSE(103),       //功能被云控关闭
    ERROR_CONFIG_PARAM_INVALID(104),    //云控参数不合法
    ERROR_IP_NOT_IN_WHITELIST(105),     //目的地址不在白名单中
    NO_CALLBACK(106),                   //未设置回调

    ERROR_DATA_INIT_INVALID(201),       //未初始化
    ERROR_DATA_INIT_PARSE(202),         //初始化数据解析失败
    ERROR_DATA_DNS_PARSE(203),          //域名解析失败
    ERROR_AUTH_DECRYPT(204),            //解密失败

    ERROR_HTTP_RESP_NULL(301),          //无响应，可重试
    ERROR_HTTP_RESP_ERROR(302),         //服务端返回错误
    ERROR_HTTP_RESP_INVALID(303),       //响应格式错误
    ERROR_HTTP_TIMEOUT(304),            //请求超时

    ERROR_NETENV_UNSUPPORT(401),        //网络环境不支持
    ERROR_NETSTACK_UNSUPPORT(402),      //协议栈不支持
    ERROR_OSVERSION_UNSUPPORT(403),     //系统版本不支持

    ERROR_SYSTEM_IO(501),
    ERROR_SYSTEM_NO_FILE(502),
    ERROR_SYSTEM_FILE_SIZE(503),
    ERROR_SYSTEM_FILELIST_EMPTY(504),
    ERROR_SYSTEM_COMPRESS(505),
    ERROR_PRIVATE_FILE(506),            //文件不在用户目录下

    ERROR_PROCESS_NO_CMD(601),          //无处理者
    ERROR_PROCESS_EXECUTE_READ(602),    //命令执行或读取失败
    ERROR_STATUS_UNSUPPORT(603),        //当前状态不可执行
    ERROR_TASK_OVER_MAXIMUM(604),       //超过最大次数或队列上限
    ERROR_TASK_FAIL_UNKNOWN(605);       //未知错误

    private final int key;

    ErrorCode(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    public String getKeyStr() {
        return String.valueOf(key);
    }

    /** An unknown code maps to FAILED. */
    public static ErrorCode getByCode(int code) {
        for (ErrorCode errorCode : values()) {
            if (errorCode.key == code) {
                return errorCode;
            }
        }
        return FAILED;
    }
}
