package com.jalnovel.oversea.httpdns.base.log;

/**
 * 日志输出节点, DnsLog 把每行日志交给所有已添加的节点
 */
public interface ILogNode {

    void println(int priority, String tag, String msg, Throwable t);
}
