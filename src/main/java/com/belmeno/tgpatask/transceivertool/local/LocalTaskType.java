package com.belmeno.tgpatask.transceivertool.local;

/** 本地任务类型：一次性任务或定时监控 */
public enum LocalTaskType {
    UNKNOWN("unknown"),
    TASK("task"),
    MONITOR("monitor");

    private final String type;

    LocalTaskType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public static LocalTaskType getByType(String type) {
        for (LocalTaskType taskType : values()) {
            if (taskType.type.equalsIgnoreCase(type)) {
                return taskType;
            }
        }
        return UNKNOWN;
    }
}
