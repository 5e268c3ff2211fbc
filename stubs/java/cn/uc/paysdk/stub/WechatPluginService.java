// Stand-in for the service of the WeChat security plugin app (cn.uc.paysdk.security.plugin.jy / .pp), which
// WechatPayServiceConnection binds. It pays nothing: sendRequest broadcasts the given action with int
// wechat_errcode -2 (cancelled) unless a test's own answerNext(0) sets paid.
package cn.uc.paysdk.stub;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.uc.paysdk.service.IWechatPayService;

public class WechatPluginService extends Service {
    private static int nextCode = -2;

    /** The answer to the next request only (0 paid, -2 cancelled). */
    public static void answerNext(int errCode) {
        nextCode = errCode;
    }

    private final IWechatPayService.binderAdapter binder = new IWechatPayService.binderAdapter() {
        @Override
        public boolean sendRequest(String action, String roleId, String payInfo) {
            int code = nextCode;
            nextCode = -2;
            Intent intent = new Intent(action);
            intent.putExtra("wechat_errcode", code);
            intent.putExtra("wechat_errstr", code == 0 ? "paid" : "cancelled");
            sendBroadcast(intent);
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
