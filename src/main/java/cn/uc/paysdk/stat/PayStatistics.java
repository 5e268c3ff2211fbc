/*
 * Turns statistic records into debug log lines through Logs.d, naming each one with a dotted key
 * plus optional detail. For example, recordEvent("T", "pay", "open", "3", true) logs "pay.open
 * value=3&flag=true" under tag T. The other methods always log under the PayStatistics tag.
 */
package cn.uc.paysdk.stat;

import cn.uc.paysdk.lib.logger.Logs;

/**
 * Pay statistics: every record is logged.
 */
public class PayStatistics {
    private static final String TAG = "PayStatistics";

    private static void log(String tag, String name, String detail) {
        // A null detail adds nothing, not even a trailing space.
        Logs.d(tag, name + (detail == null ? "" : " " + detail));
    }

    public static void logEvent(String category, String event) {
        log(TAG, category + "." + event, null);
    }

    public static void recordEvent(String tag, String category, String event, String value, boolean flag) {
        log(tag, category + "." + event, "value=" + value + "&flag=" + flag);
    }

    public static void recordSuccess(String name) {
        log(TAG, name + ".success", null);
    }

    public static void recordFailure(String name, String reason) {
        log(TAG, name + ".failure", "reason=" + reason);
    }

    public static void recordDuration(String name, long ms) {
        log(TAG, name + ".duration", ms + "ms");
    }
}
