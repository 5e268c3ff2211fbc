/*
 * Keeps a bound connection to a plugin service and sends pay requests over it. sendWechatPayReq
 * either calls the service at once or records its arguments and starts bindService.
 * onServiceConnected later wraps the binder, resends the recorded request through
 * sendWechatPayReq, and reports to the optional ConnectionCallback. service and bound are shared
 * state: disconnect clears both, while onServiceDisconnected clears only service, so the next
 * request binds again.
 */
package cn.uc.paysdk.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;

import cn.uc.paysdk.common.AppContext;
import cn.uc.paysdk.lib.logger.Logs;

import java.util.List;

/**
 * Binds to a separate plugin service and forwards pay requests to it. A request made before the
 * bind completes is stored and sent once when the connection arrives.
 */
public class WechatPayServiceConnection implements ServiceConnection {
    private static final String BIND_ACTION = "cn.uc.paysdk.security.plugin.wechat.bindParcelableMsgService";
    private static final String PLUGIN_PACKAGE = "cn.uc.paysdk.security.plugin";
    private static final String LOG_TAG = "";

    /**
     * The pending fields hold the last request until a call to the service returns without
     * RemoteException. A new request made before the bind overwrites them, so only the latest is
     * sent.
     */
    private String pendingAction;
    private String pendingRoleId;
    private String pendingTradeNo;
    private final Context context;
    private final ConnectionCallback callback;
    private IWechatPayService service;
    /**
     * Set from bindService's return value and cleared only by disconnect, which relies on it to
     * decide whether to unbind.
     */
    private boolean bound;

    public WechatPayServiceConnection(Context context, ConnectionCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Clears the reference before unbinding so that no later request reaches the old binder. Does
     * nothing if no bind was made.
     */
    public void disconnect() {
        if (this.bound) {
            this.bound = false;
            this.service = null;
            this.context.unbindService(this);
            Logs.d(LOG_TAG, "The connection to the service was closed.!");
        }
    }

    public boolean isSupported(String feature) {
        return false;
    }

    /**
     * Returns false whenever the service is not yet connected, even though the request is kept and
     * may be sent later; that later result does not reach the caller.
     */
    public boolean sendWechatPayReq(String action, String roleId, String tradeNo) {
        boolean sent = false;

        this.pendingAction = action;
        this.pendingRoleId = roleId;
        this.pendingTradeNo = tradeNo;
        Logs.d(LOG_TAG, "Trying to sendWechatPayReq to the Service.");
        if (this.service == null) {
            Logs.d(LOG_TAG, "The Service was not connected: service = " + this.service);
            // Each call made while unconnected starts another bind attempt.
            bindService();
        } else {
            try {
                sent = this.service.sendRequest(action, roleId, tradeNo);
                // Cleared only after a call that did not throw, so a RemoteException leaves the
                // request pending for the next connection.
                this.pendingAction = this.pendingRoleId = this.pendingTradeNo = null;
            } catch (RemoteException e) {
                Logs.e(LOG_TAG, 6027, "An error occured during the call: e =" + e.getMessage());
                e.printStackTrace();
            }
        }
        return sent;
    }


    /**
     * The target package depends on AppContext.platform, compared without case. "pp" selects the
     * ".pp" plugin and any other value selects ".jy".
     */
    public void bindService() {

        Intent intent = new Intent(BIND_ACTION);
        if (AppContext.platform.equalsIgnoreCase("pp")) {
            intent.setPackage(PLUGIN_PACKAGE + ".pp");
        } else {
            intent.setPackage(PLUGIN_PACKAGE + ".jy");
        }

        // Checks that a matching service is installed before binding. With none, the callback gets
        // -1 and bound is left unchanged.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if ((services == null) || (services.isEmpty())) {

            if (callback != null) {
                callback.onResult(new WechatResult("can't find remote service", -1));
            }
        } else {
            // BIND_AUTO_CREATE creates the service if needed; the binder arrives later through
            // onServiceConnected.
            bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            Logs.d(LOG_TAG, "The Service will be connected soon (asynchronus call)!");
        }
    }

    public PayQueryResult queryPayResult() {

        Logs.d(LOG_TAG, "Trying to query pay result from the Service.");
        return null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        Logs.d(LOG_TAG, "The service is now connected!");
        // The raw binder is wrapped through IWechatPayService.binderAdapter, and a null wrapper is
        // reported like a missing service.
        service = IWechatPayService.binderAdapter.asInterface(binder);

        if (this.service != null) {
            // Sends the request stored before the bind; one already sent is not sent again.
            if (this.pendingAction != null) {
                sendWechatPayReq(this.pendingAction, this.pendingRoleId, this.pendingTradeNo);
            }
            if (callback != null) {
                // Sent after the pending request is passed on, whatever that send returned.
                callback.onResult(new WechatResult("Remote Service Connected Success", 0));
            }
        } else if (callback != null) {
            callback.onResult(new WechatResult("can't find remote service", -1));
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Logs.d(LOG_TAG, "The connection to the service got disconnected");
        // bound stays true, so a later disconnect still unbinds.
        service = null;

        if (callback != null) {
            // Uses -1, the same code as a missing service.
            callback.onResult(new WechatResult("Remote Service Disconnected Success", -1));
        }
    }

    /**
     * Receives each bind outcome: 0 when the connection arrives, -1 when no service is found or
     * the connection drops.
     */
    public interface ConnectionCallback {
        void onResult(WechatResult result);
    }
}
