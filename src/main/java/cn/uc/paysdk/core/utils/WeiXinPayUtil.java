/*
 * Manages a payment plugin APK that ships as a jar in assets. init picks the plugin package and
 * file paths, extracts the bundled jar to external storage, and overwrites it with a downloaded
 * copy when that copy has a higher version code. It then stores an encrypted MD5 of the extracted
 * file beside it. updatePluginState compares the installed package's version with the extracted
 * one to set pluginReady and restartRequired. launchPlugin reuses the extracted file only while
 * its MD5 still matches the stored one; otherwise it extracts again before installing. All state
 * is static, so init must run first or the paths and pluginSource stay null.
 */
package cn.uc.paysdk.core.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import cn.uc.paysdk.common.security.CryptoException;
import cn.uc.paysdk.common.security.SecurityUtil;
import cn.uc.paysdk.common.utils.PackageUtil;
import cn.uc.paysdk.common.utils.SdCardUtil;
import cn.uc.paysdk.lib.logger.Logs;
import cn.uc.paysdk.stat.PayStatistics;

import java.io.File;
import java.io.FileInputStream;

/**
 * 微信支付插件管理
 */
public class WeiXinPayUtil {

    /* 需要占用的最小空间 1M 单位大小:Byte*/
    private static final int MIN_FREE_SPACE = 1048576;

    private static final String TAG = "WeiXinPayUtil";
    /** 微信主程序的包名 */
    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    /**
     * JARS_DIR is both the folder inside assets and the sub-path of the downloaded copy under
     * internal storage.
     */
    private static final String JARS_DIR = "UCPaySDK/jars";
    /**
     * DATA_DIR and APKS_DIR are only used by LocalPluginSource to build the extraction path under
     * the external storage root.
     */
    private static final String DATA_DIR = "secpay/data";
    private static final String APKS_DIR = "apks";
    private static final String PLUGIN_JAR_NAME = "weixin_security_plugin.jar";
    /** 校验文件后缀 */
    private static final String VERIFY_SUFFIX = "_verify";

    /**
     * PP_PACKAGE is chosen only when platform equals "PP" ignoring case; any other value,
     * including null, selects JY_PACKAGE.
     */
    public static final String PP_PACKAGE = "cn.uc.paysdk.security.plugin.pp";
    public static final String JY_PACKAGE = "cn.uc.paysdk.security.plugin.jy";

    /** 微信支付插件包名 */
    static String pluginPackage;

    /** 插件文件来源 */
    private static PluginSource pluginSource;

    /** 释放后插件文件的版本号 */
    private static int installedVersion = -1;

    /** 插件是否就绪可用 */
    private static boolean pluginReady;

    /** 已安装插件低于释放的插件版本，且可安装新版 */
    private static boolean restartRequired;

    /** 监听插件安装 */
    private static PackageInstallWatcher watcher;

    /**
     * All four paths are set once in init. verifyPath is installedPath plus VERIFY_SUFFIX and
     * holds the encrypted MD5 written by verifyInstalledFile.
     */
    private static String installedPath;
    private static String verifyPath;
    private static String assetPath;
    private static String downloadPath;

    /** 停止监听插件安装 */
    public static void stopWatcher() {
        if (watcher != null) {
            watcher.stop();
        }
    }

    /** 安装释放后的插件并监听安装结果 */
    public static void launchPlugin(Activity activity) {
        // The existing extracted file is reused only if it and its verify file exist and the MD5s
        // match; otherwise loadPlugin runs again, and if that also fails nothing is installed.
        if (!isInstallValid() && !loadPlugin(activity)) {
            return;
        }
        PackageUtil.installApk(activity, installedPath);
        if (watcher != null) {
            watcher.watch(activity);
        }
    }

    public static void init(Context context, String platform) {
        pluginSource = new LocalPluginSource();
        watcher = new PackageInstallWatcher();

        if ("PP".equalsIgnoreCase(platform)) {
            pluginPackage = PP_PACKAGE;
        } else {
            pluginPackage = JY_PACKAGE;
        }

        Logs.d(TAG, "初始化微信插件apk包名：" + pluginPackage);

        // resolvePath must run before verifyPath and loadPlugin are used, because the copy methods
        // read these static paths rather than taking arguments.
        installedPath = pluginSource.resolvePath(context);
        verifyPath = installedPath + VERIFY_SUFFIX;

        Logs.d(TAG, "初始化微信插件apk释放后路径：" + installedPath);
        assetPath = JARS_DIR + File.separator + PLUGIN_JAR_NAME;
        Logs.d(TAG, "初始化微信插件apk在assets中的路径：" + assetPath);

        // 插件下载路径
        if ("PP".equalsIgnoreCase(platform)) {
            // Only the base folder differs by platform: PP downloads go under the files dir, all
            // others under the cache dir.
            downloadPath = context.getFilesDir().getAbsolutePath() + File.separator + JARS_DIR + File.separator + PLUGIN_JAR_NAME;
        } else {
            downloadPath = context.getCacheDir().getAbsolutePath() + File.separator + JARS_DIR + File.separator + PLUGIN_JAR_NAME;
        }
        Logs.d(TAG, "微信插件apk下载路径：" + downloadPath);

        // loadPlugin must precede updatePluginState, which compares against the installedVersion
        // set here; if no copy succeeds, installedVersion keeps its previous value, which is -1 on
        // the first init.
        loadPlugin(context);

        updatePluginState(context);
    }

    public static boolean loadPlugin(Context context) {
        // Without enough space nothing is copied, and installedVersion and the verify file are
        // left untouched.
        if (!hasEnoughSpace()) {
            return false;
        }

        boolean copied = false;
        if (isInAssets(context)) {
            if (pluginSource.copyFromAssets()) {
                copied = true;
                // 释放完成后，需要及时获取版本号，用于更新时比较
                installedVersion = PackageUtil.getApkVersionCode(context, installedPath);
            } else {
                if (SdCardUtil.isAvailable()) {
                    PayStatistics.logEvent("init", "init.wxplugin_from_assets_error");
                }
            }
        } else {
            Logs.w(TAG, 6039, "微信支付插件不在assets中");
            if ("4.1.2".compareTo("3.2.0") >= 0) {
                PayStatistics.logEvent("init", "init.wxplugin_not_in_assets_error");
            }
        }

        // 下载中心下载的更新文件若高于assets中释放的，则覆盖
        int downloadVersion = getDownloadedVersion(context);
        // For example, an assets copy of version 5 and a download of version 7 replace the file
        // and set installedVersion to 7. With no download file the result is -1, which never
        // exceeds installedVersion, so nothing is copied. Equal versions keep the assets copy.
        if (installedVersion < downloadVersion) {
            if (!pluginSource.copyFromDownload()) {
                if (SdCardUtil.isAvailable()) {
                    PayStatistics.logEvent("init", "init.wxplugin_from_upgrade_error");
                }
            } else {
                installedVersion = downloadVersion;
                copied = true;
            }
        }

        // 只为本次释放成功的文件写入校验
        return copied && verifyInstalledFile();
    }

    public static String getPluginPackage() {
        return pluginPackage;
    }

    public static boolean isPluginInstalled(Context context) {
        return PackageUtil.isInstalled(context, pluginPackage);
    }

    public static void updatePluginState(Context context) {
        // 未安装微信
        if (!isWeChatInstalled(context)) {
            pluginReady = false;
            restartRequired = false;
            return;
        }

        // 既未安装插件，也没有释放的插件文件
        int installedPkgVersion = PackageUtil.getInstalledVersionCode(context, pluginPackage);
        if (installedPkgVersion == -1 && installedVersion == -1) {
            pluginReady = false;
            restartRequired = false;
            return;
        }

        // 已安装的插件不低于释放的插件版本，可以直接使用
        if (installedPkgVersion >= installedVersion) {
            pluginReady = true;
            restartRequired = false;
            return;
        }

        // Reaching here means the extracted file is newer than the installed package, or no
        // package is installed.
        if (!hasEnoughSpace()) {
            // 空间不足时只能使用已安装的插件
            restartRequired = false;

            if (!isPluginInstalled(context)) {
                pluginReady = false;
            } else {
                pluginReady = true;
            }
        } else {
            // 存储空间足够，可安装更新版本的插件
            pluginReady = true;
            // restartRequired tells callers a newer extracted version can be installed over the
            // current one.
            restartRequired = true;
        }
    }

    /** 插件是否已经处于可用状态 */
    public static boolean isPluginReady() {
        return pluginReady;
    }

    /** 是否有更新版本的插件可安装 */
    public static boolean isRestartRequired() {
        return restartRequired;
    }

    public static boolean isWeChatInstalled(Context context) {
        return PackageUtil.isInstalled(context, WECHAT_PACKAGE);
    }

    private static int getDownloadedVersion(Context context) {
        return !(new File(downloadPath).exists())
                ? -1
                : PackageUtil.getApkVersionCode(context, downloadPath);
    }

    private static boolean isInAssets(Context context) {
        try {
            // The stream is opened only to test that the asset exists; any exception counts as
            // absent and is logged.
            context.getAssets().open(assetPath).close();
            return true;
        } catch (Exception e) {
            Logs.e(TAG, 6024, "asset中不存在apk：" + assetPath);
        }
        return false;
    }

    private static boolean hasEnoughSpace() {
        long freeSpace = SdCardUtil.getFreeSpace();
        Logs.d(TAG, "SD卡剩余空间：" + freeSpace);
        // Free space is read and logged before the availability check. The test is strict, so
        // exactly 1048576 free bytes is not enough.
        if (!SdCardUtil.isAvailable() || freeSpace <= MIN_FREE_SPACE) {
            return false;
        }
        return true;
    }

    private static boolean verifyInstalledFile() {
        boolean result = false;

        // The MD5 is taken from whatever file is now at installedPath, so it reflects the last
        // successful copy.
        String md5 = SecurityUtil.getFileMd5(installedPath);
        if (!TextUtils.isEmpty(md5)) {
            try {
                byte[] saved = SecurityUtil.encrypt(md5);
                result = FileUtils.writeFile(verifyPath, saved);
            } catch (CryptoException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    private static boolean isInstallValid() {
        // A missing extracted or verify file, an empty MD5 on either side, or a mismatch all
        // return false; only a mismatch is reported to PayStatistics.
        if (!(new File(installedPath)).exists()
                || !(new File(verifyPath)).exists()) {
            return false;
        }

        String installedMd5 = SecurityUtil.getFileMd5(installedPath);
        if (TextUtils.isEmpty(installedMd5)) {
            return false;
        }

        String verifiedMd5 = readFileMd5();
        if (TextUtils.isEmpty(verifiedMd5)) {
            return false;
        }

        if (!TextUtils.equals(installedMd5, verifiedMd5)) {
            PayStatistics.logEvent("init", "init.wxplugin_md5_error");
            return false;
        }

        return true;
    }

    private static String readFileMd5() {
        String md5 = null;
        try {
            // Any failure, such as a missing file or a decrypt error, is logged and yields null,
            // which isInstallValid treats as invalid.
            md5 = SecurityUtil.decrypt(FileUtils.readBytes(new FileInputStream(new File(verifyPath))));
        } catch (Exception e) {
            Logs.e(TAG, 6025, "从校验文件读取md5失败：" + e.toString());
        }
        return md5;
    }

    /**
     * The copy methods take no arguments and work on the static assetPath, downloadPath and
     * installedPath set in init.
     */
    private interface PluginSource {

        /** 插件释放后的路径 */
        String resolvePath(Context context);

        boolean copyFromAssets();

        boolean copyFromDownload();
    }

    static class LocalPluginSource implements PluginSource {

        @Override
        public String resolvePath(Context context) {
            // The host's package name is part of the path, so each host app extracts into its own
            // folder under the external storage root.
            return Environment.getExternalStorageDirectory() + File.separator
                    + DATA_DIR + File.separator + context.getPackageName() + File.separator
                    + APKS_DIR + File.separator + PLUGIN_JAR_NAME;
        }

        @Override
        public boolean copyFromAssets() {
            return AssetUtil.copyAsset(assetPath, installedPath);
        }

        @Override
        public boolean copyFromDownload() {
            return FileUtils.copyFile(downloadPath, installedPath);
        }
    }
}
