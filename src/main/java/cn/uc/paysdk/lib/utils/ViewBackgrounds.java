/*
 * Sets a drawable as a view's background through View.setBackground, which exists from API level
 * 16.
 */
package cn.uc.paysdk.lib.utils;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ViewBackgrounds {

    public static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }
}
