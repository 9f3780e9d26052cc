package com.jalnovel.oversea.httpdns.test;

import com.jalnovel.oversea.httpdns.HttpDnsResolver;
import com.jalnovel.oversea.httpdns.base.log.ILogNode;
import com.jalnovel.oversea.httpdns.platform.Platform;

/**
 * 把带 [Test] 前缀的日志行发给引擎, 供测试工具查看
 */
public final class TestLogPublisher implements ILogNode {

    @Override
    public void println(int priority, String tag, String msg, Throwable t) {
        if (msg != null && msg.startsWith(HttpDnsResolver.TEST_LOG_PREFIX)) {
            Platform.sendMessage(msg);
        }
    }
}
