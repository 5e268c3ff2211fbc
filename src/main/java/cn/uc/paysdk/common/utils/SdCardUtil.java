/*
 * Reports whether external storage is mounted and how many bytes are free on it, falling back to
 * 0.
 */
package cn.uc.paysdk.common.utils;

import android.os.Environment;
import android.os.StatFs;

/**
 * 外部存储状态。
 */
public class SdCardUtil {

    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** 外部存储可用字节数，不可用为 0 */
    public static long getFreeSpace() {
        if (!isAvailable()) {
            return 0;
        }
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Free bytes are the available blocks times the block size; for example, 1000 blocks
            // of 4096 bytes give 4096000.
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (Exception e) {
            return 0;
        }
    }
}
