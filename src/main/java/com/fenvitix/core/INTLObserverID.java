/*
 * Assigns integer IDs to result observers, using the same module ranges as INTLMethodID; many
 * numbers repeat across the two tables, e.g. 101 is auto-login there and auth result here.
 */
package com.fenvitix.core;

public class INTLObserverID {
    /**
     * Auth observer IDs run 101 to 108 without gaps.
     */
    public static final int INTL_OBSERVER_ID_AUTH_RESULT = 101;
    public static final int INTL_OBSERVER_ID_AUTH_BASE_RESULT = 102;
    public static final int INTL_OBSERVER_ID_AUTH_REALNAME = 103;
    public static final int INTL_OBSERVER_ID_AUTH_WAKE_UP = 104;
    public static final int INTL_OBSERVER_ID_AUTH_LOGOUT_PLUGIN = 105;
    public static final int INTL_OBSERVER_ID_AUTH_LOGIN_PLUGIN = 106;
    public static final int INTL_OBSERVER_ID_AUTH_ACCOUNT_RESULT = 107;
    public static final int INTL_OBSERVER_ID_AUTH_ID_TOKEN_RESULT = 108;

    public static final int INTL_OBSERVER_ID_FRIEND_BASE_RESULT = 201;

    public static final int INTL_OBSERVER_ID_FRIEND_QUERY_FRIEND_RESULT = 202;

    public static final int INTL_OBSERVER_ID_NOTICE_RESULT = 501;

    public static final int INTL_OBSERVER_ID_PUSH_BASE_RESULT = 401;
    public static final int INTL_OBSERVER_ID_PUSH_RECEIVE_NOTIFICATION_RESULT = 402;

    public static final int INTL_OBSERVER_ID_WEBVIEW_RESULT = 301;
    public static final int INTL_OBSERVER_ID_WEBVIEW_JS_SHARE = 302;

    public static final int INTL_OBSERVER_ID_TOOLS_RESULT = 601;

    /**
     * 703 and 701 equal the device level and crash extra message method IDs.
     */
    public static final int INTL_OBSERVER_ID_DEVICE_LEVEL = 703;

    public static final int INTL_OBSERVER_ID_ANALYTICS_CRASH_EXTRA_MESSAGE = 701;

    public static final int INTL_OBSERVER_ID_LBS_RESULT = 1201;

    public static final int INTL_OBSERVER_ID_EXTEND_RESULT = 1301;

    public static final int INTL_OBSERVER_ID_DNS_RESULT = 1401;

    public static final int INTL_OBSERVER_ID_COMPLIANCE_RESULT = 901;
    public static final int INTL_OBSERVER_ID_COMPLIANCE_CREDITCARD_CHECKOUT = 902;

    public static final int INTL_OBSERVER_ID_CUSTOMER_RESULT = 1101;

    /**
     * 903 continues the compliance run after 901 and 902 despite being declared after the customer
     * ID.
     */
    public static final int INTL_OBSERVER_ID_COMPLIANCE_AGE_GATE = 903;

    /**
     * Cutout results use 1501, a range of their own, while the cutout method ID is 603.
     */
    public static final int INTL_OBSERVER_ID_CUTOUT_RESULT = 1501;
}
