/*
 * Decodes an image from the assets directory named by ChannelListSetting.IMAGE_DIR and wraps it as
 * a drawable, optionally scaled, with null for any failure.
 */
package cn.uc.paysdk.core.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import cn.uc.paysdk.core.storage.ChannelListSetting;

import java.io.IOException;
import java.io.InputStream;

/**
 * 从assets的图片目录加载图片。
 */
public class DrawableLoader {

    /**
     * @param scale 缩放比例，不大于0时保持原尺寸
     * @return 图片不存在或无法解码时返回null
     */
    public static Drawable load(Context context, String name, float scale) {
        // try-with-resources closes the asset stream on every path, including the early null
        // return.
        try (InputStream in = context.getAssets().open(ChannelListSetting.IMAGE_DIR + name)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                return null;
            }
            if (scale > 0) {
                // Each side is rounded and kept at least 1px, because createScaledBitmap rejects a
                // zero size; e.g. a 3x2 image at scale 0.2 becomes 1x1, not 1x0.
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            }
            return new BitmapDrawable(context.getResources(), bitmap);
        } catch (IOException e) {
            return null;
        }
    }
}
