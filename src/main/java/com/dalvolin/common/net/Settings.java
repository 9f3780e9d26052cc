package com.dalvolin.common.net;

/**
 * 服务器访问的附加设置，由调用者传入，随Endpoint保存
 */
public class Settings {
}
