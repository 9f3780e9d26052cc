/*
 * Defines integer IDs for SDK methods, grouped by module into ranges of one hundred: auth in the
 * 100s, friend 200s, web view 300s, push 400s, notice 500s, tools 600s, device and analytics 700s,
 * compliance 900s, then hot update, customer center, LBS, extend and DNS from 1001 to 1401. Each
 * field is a compile-time constant, so Java copies its value into calling code, and changing a
 * number needs those callers rebuilt. The numbers overlap with INTLObserverID, so an int alone
 * does not say which table it came from.
 */
package com.fenvitix.core;

public class INTLMethodID {
    //auth报错错误码
    public static final int INTL_METHOD_ID_AUTH_AUTOLOGIN = 101;
    /**
     * Auth IDs climb by one from 101 through 125 across the next blocks, so the position of a
     * constant matches its value.
     */
    public static final int INTL_METHOD_ID_AUTH_LOGIN = 102;
    public static final int INTL_METHOD_ID_AUTH_BIND = 103;
    public static final int INTL_METHOD_ID_AUTH_GET_AUTH_RESULT = 104;
    public static final int INTL_METHOD_ID_AUTH_SWITCH_USER = 105;
    public static final int INTL_METHOD_ID_AUTH_QUERY_USER_INFO = 106;
    public static final int INTL_METHOD_ID_AUTH_LOGOUT = 107;
    public static final int INTL_METHOD_ID_AUTH_LOGIN_WITH_CONFIRM_CODE = 108;
    public static final int INTL_METHOD_ID_AUTH_WAKEUP = 109;
    public static final int INTL_METHOD_ID_AUTH_SCHEME = 110;

    public static final int INTL_METHOD_ID_AUTH_RESET_GUEST = 111;
    public static final int INTL_METHOD_ID_AUTH_QUERY_CAN_BIND = 112;
    public static final int INTL_METHOD_ID_AUTH_QUERY_ACTIVE_USER = 113;
    public static final int INTL_METHOD_ID_AUTH_SHOW_ACCOUNT_PICKER = 114;
    public static final int INTL_METHOD_ID_AUTH_CHECK_ACTIVE_USER = 115;
    public static final int INTL_METHOD_ID_AUTH_NEED_REFRESH_USER = 116;
    public static final int INTL_METHOD_ID_AUTH_REQUEST_VERIFY_CODE = 117;
    public static final int INTL_METHOD_ID_AUTH_RESET_PASSWORD = 118;
    public static final int INTL_METHOD_ID_AUTH_MODIFY_ACCOUNT = 119;
    public static final int INTL_METHOD_ID_AUTH_LOGIN_WITH_CODE = 120;

    public static final int INTL_METHOD_ID_AUTH_QUERY_REGISTER_STATUS = 121;
    public static final int INTL_METHOD_ID_AUTH_QUERY_VERIFY_CODE_STATUS = 122;

    public static final int INTL_METHOD_ID_AUTH_QUERY_IS_RECEIVE_EMAIL = 123;
    public static final int INTL_METHOD_ID_AUTH_REGISTER = 124;
    public static final int INTL_METHOD_ID_AUTH_MODIFY_PROFILE = 125;

    /**
     * The auth range resumes at 132, leaving 126 to 129 and 131 unassigned; 130 is taken by the ID
     * token query below, so a new auth method needs a free number such as 138.
     */
    public static final int INTL_METHOD_ID_AUTH_UNBIND = 132;
    public static final int INTL_METHOD_ID_AUTH_QUERY_USERNAME_STATUS = 133;
    public static final int INTL_METHOD_ID_AUTH_QUERY_DATA_PROTECTION_ACCEPTANCE = 134;
    public static final int INTL_METHOD_ID_AUTH_MODIFY_DATA_PROTECTION_ACCEPTANCE = 135;
    public static final int INTL_METHOD_ID_AUTH_QUERY_ACCOUNT_PROFILE = 136;
    public static final int INTL_METHOD_ID_AUTH_LAUNCH_ACCOUNT_UI = 137;

    /**
     * Though declared outside the auth groups, 130 sits inside the auth range between 125 and 132.
     */
    public static final int INTL_METHOD_ID_QUERY_ID_TOKEN = 130;

    //合规错误码
    public static final int INTL_METHOD_ID_COMPLIANCE_SET_USERPROFILE = 901;
    /**
     * Compliance IDs run 901 to 907, then 909 to 911 and 917, leaving 908 and 912 to 916 free.
     */
    public static final int INTL_METHOD_ID_COMPLIANCE_QUERY_USERStATUS = 902;
    public static final int INTL_METHOD_ID_COMPLIANCE_SET_ADULTHOOD = 903;
    public static final int INTL_METHOD_ID_COMPLIANCE_SET_EUAGREESTATUS = 904;
    public static final int INTL_METHOD_ID_COMPLIANCE_SEND_EMAIL = 905;
    public static final int INTL_METHOD_ID_COMPLIANCE_COMMMIT_BIRTHDAY = 906;
    public static final int INTL_METHOD_ID_COMPLIANCE_SET_PARENT_CERTIFICATE_STATUS = 907;
    public static final int INTL_METHOD_ID_COMPLIANCE_OPEN_AGE_GATE = 909;
    public static final int INTL_METHOD_ID_COMPLIANCE_OPEN_CONSENT = 910;
    public static final int INTL_METHOD_ID_COMPLIANCE_CLEAR_USER_STATUS = 911;
    public static final int INTL_METHOD_ID_COMPLIANCE_CHANGE_REGION = 917;

    //Friend错误码
    public static final int INTL_METHOD_ID_FRIEND_SHARE = 201;
    /**
     * Friend IDs fill 201 to 203 with no gaps.
     */
    public static final int INTL_METHOD_ID_FRIEND_SEND_MESSAGE = 202;
    public static final int INTL_METHOD_ID_FRIEND_QUERY_FRIENDS = 203;

    //Notice错误码
    public static final int INTL_METHOD_ID_NOTICE_REQUEST_DATA = 501;

    //Push错误码
    public static final int INTL_METHOD_ID_PUSH_REGISTER = 401;
    /**
     * Push IDs run without gaps from 401 to 411, so the next push method would take 412.
     */
    public static final int INTL_METHOD_ID_PUSH_UNREGISTER = 402;
    public static final int INTL_METHOD_ID_PUSH_SET_TAG = 403;
    public static final int INTL_METHOD_ID_PUSH_DELETE_TAG = 404;
    public static final int INTL_METHOD_ID_PUSH_ADD_LOCAL_NOTIFICATION = 405;
    public static final int INTL_METHOD_ID_PUSH_CLEAR_LOCAL_NOTIFICATIONS = 406;
    public static final int INTL_METHOD_ID_PUSH_NOTIFICATION_CALLBACK = 407;
    public static final int INTL_METHOD_ID_PUSH_NOTIFICATION_SHOW = 408;
    public static final int INTL_METHOD_ID_PUSH_NOTIFICATION_CLICK = 409;
    public static final int INTL_METHOD_ID_PUSH_SET_ACCOUNT = 410;
    public static final int INTL_METHOD_ID_PUSH_DELETE_ACCOUNT = 411;

    //WebView错误码
    public static final int INTL_METHOD_ID_WEBVIEW_CLOSE_URL = 301;
    /**
     * Web view IDs fill 301 to 305 in order.
     */
    public static final int INTL_METHOD_ID_WEBVIEW_GET_ENCRYPT_URL = 302;
    public static final int INTL_METHOD_ID_WEBVIEW_JS_CALL = 303;
    public static final int INTL_METHOD_ID_WEBVIEW_JS_SHARE = 304;
    public static final int INTL_METHOD_ID_WEBVIEW_JS_SEND_MESSAGE = 305;

    //工具错误码
    public static final int INTL_METHOD_ID_TOOLS_OPEN_DEEP_LINK = 601;
    /**
     * Tools uses 601 and 602, and the cutout ID below takes 603 in the same range; device level
     * 703 and analytics 701 likewise share the 700 range.
     */
    public static final int INTL_METHOD_ID_TOOLS_CONVERT_SHORT_URL = 602;

    //刘海错误码
    public static final int INTL_METHOD_ID_DISPLAY_CUTOUT = 603;

    //Device错误码
    public static final int INTL_METHOD_ID_DEVICE_LEVEL = 703;

    //Analytics错误码
    public static final int INTL_METHOD_ID_ANALYTICS_CRASH_EXTRA_MESSAGE = 701;

    //热更新错误码
    public static final int INTL_METHOD_ID_UDPATE_START_REPO_NEW_VERSION_INFO = 1001;
    /**
     * Hot update IDs 1001 to 1004 open the four-digit ranges; the modules after them start at
     * 1101, 1201, 1301 and 1401, one hundred apart, each with one ID so far.
     */
    public static final int INTL_METHOD_ID_UDPATE_PROGRESS = 1002;
    public static final int INTL_METHOD_ID_UDPATE_RESULT = 1003;
    public static final int INTL_METHOD_ID_UDPATE_OPTIONAL_REPO_INIT_RESULT = 1004;

    //拓展平台
    public static final int INTL_METHOD_ID_EXTEND_INVOKE = 1301;

    //LBS错误码
    public static final int INTL_METHOD_ID_LBS_REQUEST_IPINFO = 1201;

    //DNS错误码
    public static final int INTL_METHOD_ID_DNS_QUERY_IP_BY_HOST = 1401;

    //客服中心
    public static final int INTL_METHOD_ID_CUSTOMER_LAUNCH_UI = 1101;

}
