/*
 * Builds background drawables in code: a solid rounded rectangle of one colour, and a state list
 * that shows one drawable while pressed and another otherwise.
 */
package cn.uc.paysdk.lib.graphics.drawable;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

public class GradientFactory {

    /** 纯色圆角背景 */
    public static Drawable create(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /** 按下时显示pressed，其余状态显示normal */
    public static Drawable createGradient(Drawable pressed, Drawable normal) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] {android.R.attr.state_pressed}, pressed);
        // The empty state set matches every state, and StateListDrawable uses the first entry that
        // matches, so this entry must come after the pressed one or the pressed drawable would
        // never show.
        drawable.addState(new int[0], normal);
        return drawable;
    }
}
