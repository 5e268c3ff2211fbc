/*
 * Logs a step number together with the current wall-clock time in milliseconds.
 */
package cn.uc.sdk.common.base.core.track;

import cn.uc.paysdk.lib.logger.Logs;

public class StepTracker {
    public static void mark(int step) {
        Logs.d("StepTracker", "step=" + step + "&time=" + System.currentTimeMillis());
    }
}
