/*
 * Counts an order response in pay statistics as a success when it carries data, otherwise as a
 * failure keyed by its error code as text.
 */
package cn.uc.paysdk.core.utils;

import cn.uc.paysdk.core.auth.OrderResponse;
import cn.uc.paysdk.stat.PayStatistics;

public class StatUtils {
    public static void recordResponse(String name, OrderResponse response, long ms) {
        if (response.getData() != null) {
            PayStatistics.recordSuccess(name);
        } else {
            PayStatistics.recordFailure(name, String.valueOf(response.getErrorCode()));
        }
    }
}
