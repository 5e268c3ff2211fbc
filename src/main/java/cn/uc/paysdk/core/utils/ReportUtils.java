/*
 * Sends a report both to the event log and to pay statistics, and maps a pay type to a numeric
 * report id.
 */
package cn.uc.paysdk.core.utils;

import cn.uc.paysdk.core.constant.PayType;
import cn.uc.paysdk.lib.logger.Logs;
import cn.uc.paysdk.stat.PayStatistics;

public class ReportUtils {
    public static void report(String tag, String event, String params) {
        Logs.event(tag, event, params);
        PayStatistics.logEvent(tag, event);
    }

    /** 0 for no pay type, else its position in PayType counted from 1. */
    public static int getReportId(PayType type) {
        // Ids follow the declaration order of PayType constants, so the first reports 1 and
        // reordering them changes every id.
        return type == null ? 0 : type.ordinal() + 1;
    }
}
