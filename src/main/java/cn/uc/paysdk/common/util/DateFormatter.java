/*
 * Builds a new SimpleDateFormat on each call, with Locale.US so the output does not follow the
 * device's locale.
 */
package cn.uc.paysdk.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {
    /** An empty pattern means yyyyMMddHHmmss. */
    public static String format(Date date, String pattern) {
        String p = pattern == null || pattern.isEmpty() ? "yyyyMMddHHmmss" : pattern;
        return new SimpleDateFormat(p, Locale.US).format(date);
    }
}
