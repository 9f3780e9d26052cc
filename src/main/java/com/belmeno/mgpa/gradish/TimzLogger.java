/*
 * Formats a message with its arguments and prefixes it with "TIMZ: ". It goes to the debug level
 * of the Logger2 set through setLogger, or to standard output while none is set.
 */
package com.belmeno.mgpa.gradish;

public abstract class TimzLogger {
    private static Logger2 logger;

    public static void setLogger(Logger2 loggerInstance) {
        logger = loggerInstance;
    }

    public static void log(String formattedLogContent, Object... args) {
        String content = String.format(formattedLogContent, args);
        String tgpaContent = String.format("%s: %s", "TIMZ", content);

        if (logger != null) {
            logger.debug(tgpaContent);
            return;
        }

        System.out.println(String.format("%s: %s", "TIMZ", content));
    }
}
