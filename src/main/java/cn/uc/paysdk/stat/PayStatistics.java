package cn.uc.paysdk.stat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.uc.paysdk.lib.logger.Logs;

/**
 * Pay statistics: every record is counted in memory by name and logged.
 */
public class PayStatistics {
    private static final String TAG = "PayStatistics";
    private static final Map<String, Integer> COUNTS = new ConcurrentHashMap<String, Integer>();

    private static void count(String tag, String name, String detail) {
        int n = COUNTS.merge(name, 1, Integer::sum);
        Logs.d(tag, name + " #" + n + (detail == null ? "" : " " + detail));
    }

    public static void logEvent(String category, String event) {
        count(TAG, category + "." + event, null);
    }

    public static void recordEvent(String tag, String category, String event, String value, boolean flag) {
        count(tag, category + "." + event, "value=" + value + "&flag=" + flag);
    }

    public static void recordSuccess(String name) {
        count(TAG, name + ".success", null);
    }

    public static void recordFailure(String name, String reason) {
        count(TAG, name + ".failure", "reason=" + reason);
    }

    public static void recordDuration(String name, long ms) {
        count(TAG, name + ".duration", ms + "ms");
    }
}
