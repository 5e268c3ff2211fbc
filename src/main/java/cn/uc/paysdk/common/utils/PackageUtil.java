/*
 * Thin wrappers over PackageManager and the install Intent; lookups that fail are folded into -1
 * instead of throwing.
 */
package cn.uc.paysdk.common.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import cn.uc.paysdk.lib.logger.Logs;

import java.io.File;

/**
 * 应用包的安装与版本查询。
 */
public class PackageUtil {
    private static final String TAG = "PackageUtil";

    /** 调起系统安装界面安装该 apk 文件 */
    public static void installApk(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        // NEW_TASK lets a non-Activity context start the installer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // A failed start is only logged, so the caller gets no signal.
            Logs.e(TAG, "install failed: " + e);
        }
    }

    public static boolean isInstalled(Context context, String pkg) {
        // Any lookup failure counts as not installed.
        return getInstalledVersionCode(context, pkg) != -1;
    }

    /** 已安装包的版本号，未安装为 -1 */
    public static int getInstalledVersionCode(Context context, String pkg) {
        try {
            // getPackageInfo throws for a missing package, and the catch turns that into -1.
            return context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        } catch (Exception e) {
            return -1;
        }
    }

    /** apk 文件的版本号，无法解析为 -1 */
    public static int getApkVersionCode(Context context, String path) {
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageArchiveInfo(path, 0);
        } catch (Exception e) {
            Logs.e(TAG, "read apk failed: " + e);
        }
        // A null result, from an unreadable file or a logged exception, gives -1.
        return info == null ? -1 : info.versionCode;
    }
}
