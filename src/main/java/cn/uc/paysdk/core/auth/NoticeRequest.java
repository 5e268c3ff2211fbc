/*
 * send hands a new request to ThreadPool and returns at once. The worker passes it to
 * Gateway.request, which takes its service, params and secure mode from this class, and the
 * resulting error code is only logged.
 */
package cn.uc.paysdk.core.auth;

import cn.uc.paysdk.common.AppContext;
import cn.uc.paysdk.lib.logger.Logs;
import cn.uc.paysdk.lib.thread.ThreadPool;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A notice to the pay center whose answer is only logged, sent in the background.
 */
public class NoticeRequest implements Gateway.GatewayRequest {
    private static final String TAG = "NoticeRequest";

    private final String service;
    /**
     * Held as given, not copied, so changes the caller makes before the task runs are sent.
     */
    private final Map<String, Object> params;

    private NoticeRequest(String service, Map<String, Object> params) {
        this.service = service;
        this.params = params;
    }

    public static void send(final String service, final Map<String, Object> params) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // AppContext.context is read on the worker thread when the task runs, not when
                // send is called.
                OrderResponse response = Gateway.request(AppContext.context, new NoticeRequest(service, params));
                Logs.d(TAG, service + " " + params + " error=" + response.getErrorCode());
            }
        });
    }

    @Override
    public String getService() {
        return service;
    }

    @Override
    public void fillParams(JSONObject obj) throws JSONException {
        for (Map.Entry<String, Object> param : params.entrySet()) {
            obj.put(param.getKey(), param.getValue());
        }
    }

    @Override
    public String getSecureMode() {
        return Gateway.RSA_ALGORITHM;
    }
}
