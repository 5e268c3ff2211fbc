/*
 * Copies one asset into a file path, logging the failure and returning false on any error.
 */
package cn.uc.paysdk.core.utils;

import cn.uc.paysdk.common.AppContext;
import cn.uc.paysdk.lib.logger.Logs;

/**
 * assets 文件的释放。
 */
public class AssetUtil {

    /** 把 asset 复制到 dest（自动创建目录），失败返回 false */
    public static boolean copyAsset(String asset, String dest) {
        try {
            // readBytes reads the asset stream to the end and closes it, so it isn't left open
            // once reading starts.
            return FileUtils.writeFile(dest, FileUtils.readBytes(AppContext.context.getAssets().open(asset)));
        } catch (Exception e) {
            Logs.e("AssetUtil", "copy " + asset + " failed: " + e);
            return false;
        }
    }
}
