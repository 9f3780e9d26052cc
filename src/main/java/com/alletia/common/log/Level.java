package com.alletia.common.log;

/** Log levels of {@link TLog}, lowest first. */
public enum Level {
    VERBOSE, DEBUG, INFO, WARN, ERROR
}
