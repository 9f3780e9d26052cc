/*
 * Keeps a process-wide list of log nodes and fans each log line out to all of them. Every access
 * locks on the class, so nodes can be added from one thread while another prints.
 */
package com.jalnovel.oversea.httpdns;

import com.jalnovel.oversea.httpdns.base.log.ILogNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to manipulate log nodes.
 *
 */
public final class LogNodeRegistry {
    private static final List<ILogNode> logNodes = new ArrayList<ILogNode>();

    public static void addLogNode(ILogNode node) {
        // Null nodes are ignored, so printing never meets a null entry.
        if (null == node) {
            return;
        }
        synchronized (LogNodeRegistry.class) {
            logNodes.add(node);
        }
    }

    public static int getLogNodeCount() {
        synchronized (LogNodeRegistry.class) {
            return logNodes.size();
        }
    }

    public static void printToNodes(
            int priority, String tag, String msgTemplate, Throwable tr) {        // 打印日志
        synchronized (LogNodeRegistry.class) {
            for (ILogNode logNode : logNodes) {
                logNode.println(priority, tag, msgTemplate, tr);
            }
        }
    }
}
