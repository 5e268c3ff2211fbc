/*
 * Thin wrappers over android.util.Log. The coded variants prefix the message with the code and a
 * colon, so code 6 with "bad sign" logs "6: bad sign". Only the four-argument error with upload
 * set to true also records an error event in PayStatistics. That event is logged back through d as
 * a debug line named error.<code>.
 */
package cn.uc.paysdk.lib.logger;

import android.util.Log;

import cn.uc.paysdk.stat.PayStatistics;

/**
 * SDK logging over android.util.Log. Codes prefix the message; an uploaded error is also counted
 * in PayStatistics.
 */
public class Logs {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, int code, String msg) {
        Log.w(tag, code + ": " + msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, int code, String msg) {
        e(tag, code, msg, false);
    }

    public static void e(String tag, int code, String msg, boolean upload) {
        Log.e(tag, code + ": " + msg);
        if (upload) {
            PayStatistics.logEvent("error", String.valueOf(code));
        }
    }

    public static void event(String tag, String name, String msg) {
        Log.i(tag, "event " + name + ": " + msg);
    }

    public static void action(String tag, String name, String msg) {
        Log.i(tag, "action " + name + ": " + msg);
    }
}
