/*
 * Static accessors that return AppContext's shared fields under the names used elsewhere; for
 * example, getPRIVATE_KEY reads AppContext.signKey and getPUBLIC_KEY reads
 * AppContext.serverPublicKey. Each call reads the field anew, so values set after init are seen. A
 * field that has not been set yet is returned as it is.
 */
package cn.uc.paysdk.lib.protocol;

import android.content.Context;

import cn.uc.paysdk.common.AppContext;

/**
 * Read access to the shared values held in AppContext.
 */
public interface IShareVarsOperater {
    static String getPRIVATE_KEY() { return AppContext.signKey; }

    static String getPUBLIC_KEY() { return AppContext.serverPublicKey; }

    static Context getGlobalContext() { return AppContext.context; }

    static String getGAME_ID() { return AppContext.gameId; }

    static String getGAME_BIZ_ID() { return AppContext.bizId; }

    static String getAPP_VERSION_CODE() { return AppContext.appVersion; }

    static String getGAME_SDK_VER() { return AppContext.gameSdkVersion; }

    static String getSDK_VERSION() { return AppContext.sdkVersion; }

    static String getCHANNEL_ID() { return AppContext.channelId; }

    static String getSIM_OPERATOR() { return AppContext.operator; }

    static String getUSER_ID() { return AppContext.userId; }

    static String getPHONE_NUMBER() { return AppContext.phone; }

    static String getPHONE_IMSI() { return AppContext.imsi; }

    static String getEQUIPMENT_IMEI() { return AppContext.imei; }
}
