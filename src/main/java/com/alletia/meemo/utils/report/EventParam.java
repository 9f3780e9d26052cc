/*
 * Defines the fixed string keys used as parameter names for reported events, so every report uses
 * the same spelling for each key.
 */
package com.alletia.meemo.utils.report;

/**
 * 事件参数字段
 */
public final class EventParam {

    //渠道号
    public static final String CHANNEL = "channel";
    //SDK版本号
    public static final String SDK_VERSION = "sdk_version";
    //游戏角色ID
    public static final String ROLE_ID = "role_id";
    //服务器环境
    public static final String ENV = "env";
    //使用时长
    public static final String DURATION = "duration";
    //事件发生时间
    public static final String TIME = "time";
    //唯一标识ID
    public static final String ID = "id";
    //服务器返回code
    public static final String CODE = "code";
    /**
     * Key with the literal value "long_str"; like the other constants, its string is what gets
     * used as the parameter name, so changing the value changes the key itself.
     */
    public static final String LONG_STR = "long_str";
    //服务器返回描述
    public static final String DESC = "desc";
    //大小
    public static final String SIZE = "size";
    //类型
    public static final String TYPE = "type";
    //场景入口
    public static final String FROM = "from";
    //包ID
    public static final String PKG_ID = "pkg_id";
    //事件场景
    public static final String SCENE = "scence";
    //扩展字段
    public static final String EXTRA = "extra";
    //名称
    public static final String NAME = "name";
    //openId
    public static final String OPEN_ID = "openid";
    //第三方code
    public static final String THIRD_CODE = "third_code";

    /**
     * Single shared instance; all the keys are static, so reading them does not need it.
     */
    public static final EventParam INSTANCE = new EventParam();

    /**
     * A private constructor plus the final class means no other instance or subclass can be made.
     */
    private EventParam() {}
}
