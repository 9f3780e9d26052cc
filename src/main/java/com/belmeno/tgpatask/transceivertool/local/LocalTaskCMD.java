package com.belmeno.tgpatask.transceivertool.local;

/**
 * 本地任务指令. The cmd strings are the names the cloud config lists in its func arrays.
 */
public enum LocalTaskCMD {
    UNKNOWN("unknown"),
    LOG("log"),
    DNS("dns"),
    COUTOMEPIPE("custompipe"),
    ICMP("icmp"),
    PING("ping"),
    UDP("udp"),
    QOS("qos"),
    TAPD("tapd"),
    TAPDTEMP("tapdtemp"),
    TAPDOPTION("tapdoption");

    private final String cmd;

    LocalTaskCMD(String cmd) {
        this.cmd = cmd;
    }

    public String getCMD() {
        return cmd;
    }

    public static LocalTaskCMD getByCMD(String cmd) {
        for (LocalTaskCMD taskCMD : values()) {
            if (taskCMD.cmd.equalsIgnoreCase(cmd)) {
                return taskCMD;
            }
        }
        return UNKNOWN;
    }
}
