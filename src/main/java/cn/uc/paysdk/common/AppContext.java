/*
 * Plain static fields shared process-wide, with no synchronization or volatile.
 */
package cn.uc.paysdk.common;

import android.content.Context;

/**
 * Global state of the SDK, filled by PayManager.init.
 */
public final class AppContext {
    public static Context context;
    /**
     * The strings start as "" rather than null.
     */
    public static String gameId = "", bizId = "", channelId = "", userId = "", operator = "", phone = "",
            imsi = "", imei = "", mac = "", model = "", os = "", osVersion = "", signKey = "",
            serverPublicKey = "", defaultPhoneNumber = "", appVersion = "", gameSdkVersion = "", sdkVersion = "";
    public static String platform = "";
    /**
     * Stays false until set by other code.
     */
    public static boolean SDK_ACTIVITY_IS_SHOW;
}
