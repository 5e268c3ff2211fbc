/*
 * Hosts the checkout. onCreate hands itself to SdkViewController and shows the page from the
 * intent extras; every later lifecycle, focus and key event goes to the listener from setListener
 * as a numeric status code. Saved state stores SdkConfig.saveState() under the key state.
 */
package cn.uc.paysdk.core.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import cn.uc.paysdk.face.IActivityControl;
import cn.uc.paysdk.face.listener.CallbackListener;
import cn.uc.paysdk.lib.config.SdkConfig;

/**
 * 收银台宿主Activity：界面由SdkViewController构建，生命周期与按键事件以状态码转发给它。
 */
public class SdkActivity extends Activity implements IActivityControl {
    private CallbackListener<Boolean, Bundle> listener;

    @Override
    public void setListener(CallbackListener<Boolean, Bundle> listener) {
        this.listener = listener;
    }

    /**
     * Events arriving before setListener is called are dropped.
     */
    private void notify(int statuscode, Bundle data) {
        if (listener != null) {
            listener.callback(statuscode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getIntent().getExtras();
        // 被系统重建时只恢复保存的状态，不再建页面，故回到游戏
        if (savedInstanceState != null) {
            data = new Bundle();
            // Only the saved state bundle is passed on, under state; the original intent extras
            // are not.
            data.putBundle("state", savedInstanceState.getBundle("state"));
            finish();
        }
        SdkViewController.getInstance().init(this);
        SdkViewController.getInstance().onActivityShow(data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("state", SdkConfig.saveState());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Sent after the superclass call; onDestroy does the same with 6.
        notify(2, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        notify(6, null);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        notify(hasFocus ? 9 : 10, null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Bundle data = new Bundle();
        data.putInt("keyCode", keyCode);
        // Every key press, back included, is reported with code 11 and the key code under keyCode.
        notify(11, data);
        // 返回键由SdkViewController处理
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back doesn't finish the activity by itself; code
        // 14 leaves that to the listener.
        notify(14, null);
    }
}
