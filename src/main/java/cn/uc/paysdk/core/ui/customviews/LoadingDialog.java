/*
 * An enum singleton. show always dismisses the held dialog before building a new one on the given
 * context. dismiss forgets the dialog even when closing it throws, so a later call is a no-op.
 */
package cn.uc.paysdk.core.ui.customviews;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.WindowManager;

/**
 * 支付过程中的等待框，同一时间只显示一个。
 */
public enum LoadingDialog {
    INSTANCE;

    private ProgressDialog dialog;

    public void show(Context context, String message) {
        dismiss();
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        // 不抢占焦点，收银台窗口失去焦点只发生在跳转到支付应用时
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                // 宿主窗口已销毁
            }
            dialog = null;
        }
    }
}
